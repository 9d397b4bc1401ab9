/*
 * Wraps one NV11Serial behind a lazily created singleton and forwards each device operation to it.
 * The constructor calls setJNIEnv on the new NV11Serial before any other call can reach it. open
 * reads the port name from default shared preferences and opens it at address 0. Only
 * smartEmptyPayoutDevice returns the NV11Serial result to the caller; enable reports its result
 * through the registered Nv11Callback tagged with CCommads.SSP_CMD_ENABLE, payout only logs it,
 * and setInhibits turns the configured change value into a channel bit mask.
 */
package com.eltavel.admin.paizhi.nv11;

import android.preference.PreferenceManager;

import com.eltavel.admin.automat.nv11.NV11Serial;
import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;

/**
 * @description :nv11的业务管理类
 */
public class Nv11Manger {
    private static Nv11Manger mIns;
    /**
     * Static, yet assigned in the public constructor, so creating a second Nv11Manger replaces the
     * NV11Serial that every instance uses.
     */
    private static NV11Serial nv11;
    private String nv11_port;
    private int mAddress = 0;
    public final static int INIT_NV11_OK = 999;

    private Nv11Callback mNv11Callback;

    /**
     * 单例构造
     */
    public static Nv11Manger getIns(){
        if (mIns == null){
            mIns = new Nv11Manger();
        }
        return mIns;
    }

    public Nv11Manger(){
        nv11 = new NV11Serial();
        nv11.setJNIEnv();
    }

    /**
     * 打开设备
     */
    public void open() {
        LogUtil.d("begin to open ");
        // The port comes from the "NV11" preference and falls back to "dev/ttyS4" when that key is
        // unset.
        nv11_port = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).getString("NV11", "dev/ttyS4");
        mAddress = 0;
        nv11.open(nv11_port, mAddress);
    }

    /**
     * When no listener has been set, results are dropped without notice.
     */
    private void callback(int what,int result){
        if (mNv11Callback != null){
            mNv11Callback.callback(what,result);
        }
    }

    /**
     * 关闭设备
     */
    @Deprecated
    public void close() {
    }

    /**
     * 重置设备
     */
    public void reset() {
        nv11.reset();
    }

    public void disable(){
        nv11.disable();
    }

    public void enable(){
       int result = nv11.enable();
        callback(CCommads.SSP_CMD_ENABLE,result);
    }

    public void payout(){

       int payoutResult =  nv11.nv11Payout();
        LogUtil.d("nv11Payout="+payoutResult);
    }



    public void setRouting(int value,int route_address){
        nv11.setRouting(value, route_address);

    }


    public void enablePayoutDevice() {
        nv11.enablePayoutDevice();
    }

    public int smartEmptyPayoutDevice() { return nv11.smartEmptyPayoutDevice(); }

    public void ssp6_reject_note() {nv11.rejectNote();}

    public void ssp6_holdNote() { nv11.holdNote(); }
    public void setInhibits(boolean openAllChannel){

        // Passing true sets all eight low channel bits. Otherwise the mask comes from the
        // configured change value, and the -1 default maps to 0x80.
        int lowchannels = 0xFF;

         if (!openAllChannel){
             int changeValue = Setting.getInstance().getNV11ChangeValue(-1);
             LogUtil.d("inihibites channel = " + changeValue);
             lowchannels = getConfigLowchannels(changeValue);
         }
        int highchannels = 0;

        nv11.nv11SetInhibits(lowchannels,highchannels);
    }

    /**
     * Every result has bit 7 set, plus one bit for a matched value: 1, 5, 10, 20, 50 and 100 set
     * bits 0 to 5 in turn. For example, 20 gives 0x80 | 0x08 = 0x88, while any other value,
     * including -1, gives just 0x80.
     */
    private int getConfigLowchannels(int value){
        int lowchannels = 0x00;
        switch (value){
            case 1:
                lowchannels = 0x81;
                break;
            case 5:
                lowchannels = 0x82;
                break;
            case 10:
                lowchannels = 0x84;
                break;
            case 20:
                lowchannels = 0x88;
                break;
            case 50:
                lowchannels = 0x90;
                break;
            case 100:
                lowchannels = 0xA0;
                break;
            default:
                lowchannels = 0x80;
                break;
        }

        return lowchannels;
    }
    public void pollNv11(){
        nv11.ssp6PollUnit();
    }




    /**
     * Only one listener is kept: a later call replaces the earlier one, and null stops callbacks.
     */
    public void setNv11Callback(Nv11Callback mNv11Callback) {
        this.mNv11Callback = mNv11Callback;
    }

    public interface Nv11Callback{
        void callback(int what,int result);
    }

}
