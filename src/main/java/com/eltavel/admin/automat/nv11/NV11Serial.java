/*
 * Wraps a native note-acceptor driver loaded over JNI and turns each poll event it reports into an
 * in-process broadcast. Java calls the native methods to open the port, enable the device, poll it
 * and pay out, and the native side calls back into onReceive with each event code and its value.
 * Receivers match on the action string and read the extras keyed by the constants below.
 */
package com.eltavel.admin.automat.nv11;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.nv11.CCommads;

public class NV11Serial {

    /**
     * Extra keys that broadcast receivers use to read each event's fields.
     */
    public static final String KEY_INTENT_SSP_COMMAND = "commands";
    public static final String KEY_INTENT_CHANNEL = "channel";
    public static final String KEY_INTENT_NOTE_CREDIT = "credit_amount";
    public static final int NOTE_CHANNEL_DEFAULT = 10;

    public native String stringFromJNI();

    public native int open(String port, int BAUD);

    public native int close();

    public native void sync();

    public native int enablePayoutDevice();

    public native int enable();

    public native void setJNIEnv();

    public native void disable();

    public native void reset();

    public native int ssp6PollUnit();

    public native int nv11Payout();

    public native int nv11PayoutAmount(int amount);

    public native int smartEmptyPayoutDevice();

    public native int rejectNote();

    public native int holdNote();

    public native int nv11SetInhibits(int lowChannels, int highChannels);

    public native int setRouting(int denomination, int destination);

    public native void getRouting();

    static {
        // Runs when the class is first initialised, so every native method is bound before any
        // call; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("itlssp-jni");
    }

    // Called from native code with each SSP poll event; forwards it as a local broadcast.
    public void onReceive(int ssp_command, int poll_result) {
        // The hex form is used only in the log line.
        String info = Integer.toHexString(ssp_command);
        Log.d("java_nv11", "ssp_command=" + info + ";poll_result=" + poll_result);
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Nv11_Ressult");
        switch (ssp_command) {
            case CCommads.SSP_POLL_NOTE_STORED: {
                // The credit is derived from poll_result by CommonUtil; only a positive amount
                // adds extras, so a zero amount yields a broadcast with no credit.
                int amount = CommonUtil.getCashAmount(poll_result);
                if (amount > 0) {
                    intent.putExtra(KEY_INTENT_SSP_COMMAND, poll_result);
                    intent.putExtra(KEY_INTENT_NOTE_CREDIT, amount);
                }
            }
            break;
            // Handled the same way as a stored note.
            case CCommads.SSP_POLL_CREDIT: {
                int amount = CommonUtil.getCashAmount(poll_result);
                if (amount > 0) {
                    intent.putExtra(KEY_INTENT_SSP_COMMAND, poll_result);
                    intent.putExtra(KEY_INTENT_NOTE_CREDIT, amount);
                }
            }
            break;
            case CCommads.SSP_POLL_NOTE_DISPENSED:
                // A dispensed note is only logged and adds no extras.
                LogUtil.d("note dispensed");
                break;
        }
        // Runs for every event whichever case matched, so each broadcast carries the event code
        // under this key.
        intent.putExtra(KEY_INTENT_SSP_COMMAND, ssp_command);
        // Sent for every event, including codes no case matches, and seen only by receivers
        // registered in this process.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }




}
