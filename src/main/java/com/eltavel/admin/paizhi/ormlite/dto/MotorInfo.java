package com.eltavel.admin.paizhi.ormlite.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The last tested state of one motor, keyed by its pop command (status 1 is good).
 */
@DatabaseTable(tableName = "motor_info")
public class MotorInfo {
    @DatabaseField(id = true)
    private String command;
    @DatabaseField
    private int status;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
