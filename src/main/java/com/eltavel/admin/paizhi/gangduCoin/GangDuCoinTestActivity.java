/*
 * Test screen for the coin acceptor that never touches GangDuCoin directly. Every button sends a
 * local broadcast with action gangdu_device_operation and an int type_operation from PortConstant;
 * the send button also adds the typed text as device_command. The receiver listens for the coin
 * and read-result broadcasts that GangDuCoin sends and turns each into a Handler message. The
 * handler then toasts each coin and appends raw codes to the reception box. onStart registers the
 * receiver and requests the port open; onStop requests it closed and unregisters, so the pair
 * repeats each time the screen returns.
 */
package com.eltavel.admin.paizhi.gangduCoin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.PortConstant;

public class GangDuCoinTestActivity extends Activity implements View.OnClickListener {

    private EditText mReception;
    /**
     * Holds the command text that the send button passes on unchanged.
     */
    private EditText Emission;
    private TextView mBackTv;
    private BroadcastReceiver mReceiver;

    private boolean isActivityDestroy = false;
    /**
     * Grows by one per coin message, starting at 0 for each new activity instance.
     */
    private int curReceiveCoin = 0;

    /**
     * Built without a Looper argument on the thread creating the activity, the main thread, so
     * handleMessage may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case GangDuCoin.MSG_GANGDU_COIN_RECEIVE:
                    curReceiveCoin = curReceiveCoin + 1;
                    String result = "接收到一个硬币";
                    showToast(result);
                    break;
                case GangDuCoin.MSG_GANGDU_READ_RESULT:
                    String text=(String)msg.obj;
                    // Codes are appended with no separator, so 81, 40 and 10 show as 814010; a
                    // missing extra arrives as null and shows as the text null.
                    mReception.append(""+text);

                    break;
            }
        }
    };

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.console);
        mBackTv = (TextView) findViewById(R.id.test_title_back_tv);
        mBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        isActivityDestroy = false;

         initView();
    }

    private void openGangduPort() {
        sendDeviceBroadcast(PortConstant.GANGDU_INIT_PORT);
    }

    /**
     * Both overloads use the same action and type_operation extra; the two-argument one adds
     * device_command.
     */
    private void sendDeviceBroadcast(int operationType) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.gangdu_device_operation");
        intent.putExtra("type_operation", operationType);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    private void sendDeviceBroadcast(int operationType, String command) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.gangdu_device_operation");
        intent.putExtra("type_operation", operationType);
        intent.putExtra("device_command", command);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered before the open request goes out, so codes that follow the
        // open can reach it.
        registerLocalReceiver();
        // Opened on every onStart, as closeGangdu runs on every onStop.
        openGangduPort();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing is requested before the receiver is removed, the reverse of the order in
        // onStart.
        closeGangdu();
        unLocalRegisterReceiver();

    }

    private void closeGangdu() {
        sendDeviceBroadcast(PortConstant.GANGDU_CLOSE_PORT);
    }

    public void initView() {
        // Shows received codes; the clear button empties it.
        this.mReception = ((EditText) findViewById(R.id.EditTextReception));//实例化接收命令文本框
        this.Emission = ((EditText) findViewById(R.id.EditTextEmission));//实例化发送命令文本框

        Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        Button openCoinBtn = (Button) findViewById(R.id.open_coin_btn);
        openCoinBtn.setOnClickListener(this);

        Button closeCoinBtn = (Button) findViewById(R.id.close_coin_btn);
        closeCoinBtn.setOnClickListener(this);

        Button clearBtn = (Button) findViewById(R.id.clear_btn);
        clearBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.clear_btn:
                mReception.setText("");
                break;
            case R.id.send_btn:
                // The text goes out as typed, including an empty string.
                sendDeviceBroadcast(PortConstant.GANGDU_SEND_COMMAND, Emission.getText().toString());
                break;
            case R.id.open_coin_btn:
                //打开硬币接收器
                sendDeviceBroadcast(PortConstant.GANGDU_ENABLE_DEVICE);
                break;
            case R.id.close_coin_btn:
                //关闭硬币接收器
                sendDeviceBroadcast(PortConstant.GANGDU_DISABLE_DEVICE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityDestroy = true;
    }


    private void registerLocalReceiver() {
        // A new receiver is made on each onStart, and the matching onStop unregisters that same
        // object.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.d("gangdu action=" + action);
                if ("com.eltavel.admin.automat.Receive_One_Coin".equals(action)) {
                    Message msg = new Message();
                    msg.what=GangDuCoin.MSG_GANGDU_COIN_RECEIVE;
                    mHandler.sendMessage(msg);
                } else if ("com.eltavel.admin.automat.gangdu_ReadResult".equals(action)){
                    Message msg = new Message();
                    msg.what=GangDuCoin.MSG_GANGDU_READ_RESULT;
                    // The raw code from the read-result broadcast travels to the handler in
                    // msg.obj.
                    msg.obj=intent.getStringExtra(GangDuCoin.INTENT_KEY_GANGDU_READ_RESULT);
                    mHandler.sendMessage(msg);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Receive_One_Coin");
        filter.addAction("com.eltavel.admin.automat.gangdu_ReadResult");
        // LocalBroadcastManager.getInstance works from the application context, so this
        // registration and GangDuCoin's sends through MyApplication share one manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unLocalRegisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }
}
