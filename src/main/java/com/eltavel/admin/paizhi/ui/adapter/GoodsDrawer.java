/*
 * Serializable holder for one goods drawer: its container, count, id, display name, motor status
 * code and the motor command used to find it when a status update comes in.
 */
package com.eltavel.admin.paizhi.ui.adapter;

import java.io.Serializable;

public class GoodsDrawer implements Serializable {
    private String containerName;
    private int num;
    private int drawerId;
    private String drawerName;
    // 0未知,1静止,2异常,3正转，4反转
    private int status;
    /**
     * The key GoodsAdapter.updateStatus compares, ignoring case, against incoming motor commands;
     * a drawer with a null command is never matched.
     */
    private String motorCommand;

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getDrawerId() {
        return drawerId;
    }

    public void setDrawerId(int drawerId) {
        this.drawerId = drawerId;
    }

    public String getDrawerName() {
        return drawerName;
    }

    public void setDrawerName(String drawerName) {
        this.drawerName = drawerName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMotorCommand() {
        return motorCommand;
    }

    public void setMotorCommand(String motorCommand) {
        this.motorCommand = motorCommand;
    }
}
