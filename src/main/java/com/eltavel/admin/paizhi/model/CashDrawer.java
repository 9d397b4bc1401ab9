/*
 * Plain data holder for six int counts, one per field, each with a getter and setter that store
 * and return the value as given; nothing checks the range, so negative counts are kept as they
 * are.
 */
package com.eltavel.admin.paizhi.model;

public class CashDrawer {

    /**
     * All six counts start at 0 until a setter is called, and no total or other derived value is
     * kept.
     */
    private int oneYuan;
    private int fiveYuan;
    private int tenYyuan;
    private int tentyYuan;
    private int fiftyYuan;
    private int onehundredYuan;

    public int getOneYuan() {
        return oneYuan;
    }

    public void setOneYuan(int oneYuan) {
        this.oneYuan = oneYuan;
    }

    public int getFiveYuan() {
        return fiveYuan;
    }

    public void setFiveYuan(int fiveYuan) {
        this.fiveYuan = fiveYuan;
    }

    public int getTenYyuan() {
        return tenYyuan;
    }

    public void setTenYyuan(int tenYyuan) {
        this.tenYyuan = tenYyuan;
    }

    public int getTentyYuan() {
        return tentyYuan;
    }

    public void setTentyYuan(int tentyYuan) {
        this.tentyYuan = tentyYuan;
    }

    public int getFiftyYuan() {
        return fiftyYuan;
    }

    public void setFiftyYuan(int fiftyYuan) {
        this.fiftyYuan = fiftyYuan;
    }

    public int getOnehundredYuan() {
        return onehundredYuan;
    }

    public void setOnehundredYuan(int onehundredYuan) {
        this.onehundredYuan = onehundredYuan;
    }
}
