/*
 * Serializable data holder for one NV11 notification, with a command code, a poll code, a
 * read-success flag and a credit amount, each behind a plain getter and setter with no validation.
 */
package com.eltavel.admin.paizhi.nv11;

import java.io.Serializable;

/**
 * @description :nv11通知数据
 */
public class Nv11Result  implements Serializable{

    /**
     * Neither code field is checked against the CCommads constants, and both default to 0.
     */
    private int ssp_commmands;
    private int ssp_poll;
    private boolean isReadSuccess;
    private int creditAmount;

    public int getSsp_commmands() {
        return ssp_commmands;
    }

    public void setSsp_commmands(int ssp_commmands) {
        this.ssp_commmands = ssp_commmands;
    }

    public int getSsp_poll() {
        return ssp_poll;
    }

    public void setSsp_poll(int ssp_poll) {
        this.ssp_poll = ssp_poll;
    }

    public boolean isReadSuccess() {
        return isReadSuccess;
    }

    public void setReadSuccess(boolean readSuccess) {
        isReadSuccess = readSuccess;
    }

    public int getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(int creditAmount) {
        this.creditAmount = creditAmount;
    }
}
