/*
 * Test screen that drives the NV11 through the shared Nv11Manger singleton and shows a running
 * total of received credit. Each public method taking a View forwards one action to the manager.
 * ssp6_pollAllTheTime starts a background loop that polls every 500 ms until stopPoll or onDestroy
 * clears isPolling. Credit arrives as a local broadcast whose commands extra equals
 * CCommads.SSP_POLL_CREDIT; the receiver posts credit_amount to mHandler, which adds it to the
 * number shown in mAmountTv.
 */
package com.eltavel.admin.paizhi.nv11;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Nv11TestActivity extends Activity implements View.OnClickListener{

    private static final int MSG_RECEIVE_CASH= 0X01;
    private Nv11Manger mNv11Manager;
    private ExecutorService mExecutors;
    /**
     * Written on the UI thread and read by the polling loop on an executor thread, hence volatile
     * so the loop sees the change.
     */
    private volatile boolean isPolling;
    private BroadcastReceiver mReceiver;
    private TextView mAmountTv;
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_RECEIVE_CASH:
                    // The current text is parsed as the running total, and empty or non-digit text
                    // counts as 0. For example, text "30" plus a credit of 20 displays "50".
                    String old = mAmountTv.getText().toString();
                    int amount = 0;
                    if (!TextUtils.isEmpty(old)){
                        if (TextUtils.isDigitsOnly(old)){
                            amount = Integer.valueOf(old);
                        }

                    }
                    // msg.obj holds the int that obtainMessage boxed in the receiver, so this cast
                    // unboxes it.
                    amount = amount + (int)msg.obj;
                    mAmountTv.setText(amount+"");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nv11_test);

        mAmountTv = (TextView) findViewById(R.id.nv11test_amount_tv);

        // A cached pool gives each task its own thread when none is idle, so each press of
        // ssp6_pollAllTheTime adds another polling loop. All of them stop together when isPolling
        // turns false.
        mExecutors = Executors.newCachedThreadPool();
        mNv11Manager = Nv11Manger.getIns();


        registerReceiver();
    }

    public void open(View view) {
        mNv11Manager.open();
    }

    public void close(View view) {
        closeNv11();
    }

    private void closeNv11(){
        mNv11Manager.close();
    }

    public void reset(View view) {
        mNv11Manager.reset();
    }

    public void sync(View view) {

    }

    public void disable(View view){
        mNv11Manager.disable();
    }

    public void enable(View view) {
        mNv11Manager.enable();
    }

    public void payout(View view) {
        mNv11Manager.payout();
    }

    public void getRouting(View view){

    }
    public void setRouting(View view) {

        // Uses the configured change value, or 10 when none is set, with route address 0.
        int changeRMB_Value = Setting.getInstance().getNV11ChangeValue(10);

        mNv11Manager.setRouting(changeRMB_Value, 0);

    }

    public void ssp6_poll_unit(View view){
        mNv11Manager.pollNv11();
    }

    public void ssp6_reject_note(View view) {
        mNv11Manager.ssp6_reject_note();
    }
    public void ssp6_holdNote(View view) {
        mNv11Manager.ssp6_holdNote();
    }
    public void setInhibits(View view){

        mNv11Manager.setInhibits(false);
    }
    public void ssp6_pollAllTheTime(View view) {
        isPolling = true;
        mExecutors.execute(new Runnable() {
            @Override
            public void run() {
                while (isPolling) {
                    mNv11Manager.pollNv11();
                    // Half-second pause between polls.
                    SystemClock.sleep(500);
                }
            }
        });
    }

    public void stopPoll(View view) {
        isPolling = false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes any polling loop exit at its next check, before the device is
        // closed and the receiver is removed.
        isPolling = false;
        closeNv11();
        unLocalRegisterReceiver();
    }

    private void registerReceiver(){
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.eltavel.admin.automat.Nv11_Ressult".equals(action)){
                   // A missing extra yields 0, which matches no case and is ignored.
                   int commands = intent.getIntExtra("commands",0);
                   LogUtil.d("commands="+commands);
                    switch (commands){
                        case CCommads.SSP_POLL_CREDIT:
                            int credit_amount = intent.getIntExtra("credit_amount",0);
                            LogUtil.d("credit_amount="+credit_amount);
                         mHandler.sendMessage(mHandler.obtainMessage(MSG_RECEIVE_CASH,credit_amount));
                        break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Nv11_Ressult");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it in this
        // process arrive here; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,filter);
    }


    private void unLocalRegisterReceiver(){
        // Skips unregistering when no receiver was created.
        if (mReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }
}
