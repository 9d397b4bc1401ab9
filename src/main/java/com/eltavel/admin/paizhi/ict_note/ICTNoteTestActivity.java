/*
 * A test screen for the note acceptor. It opens the ICTNote port off the UI thread, polls the port
 * on its own thread, and shows what comes back. ICTNote's local broadcasts are turned into Handler
 * messages, which append raw codes to a text box or toast the value of a finished note. Checkboxes
 * set the denomination mask, and buttons queue enable, disable, raw and fixed commands through
 * ThreadManager, so port writes do not run on the UI thread. The receiver and the poll loop follow
 * onStart and onStop, and the port is closed in onDestroy.
 */
package com.eltavel.admin.paizhi.ict_note;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.ThreadManager;

public class ICTNoteTestActivity extends Activity implements View.OnClickListener {
    /**
     * Shows the raw codes received. Emission holds the text that the send button writes unchanged.
     */
    private EditText mReception;
    private EditText Emission;
    private ICTNote mICTNote;
    /**
     * Written on the UI thread and read by the poll thread; volatile makes the stop visible to the
     * loop.
     */
    private volatile boolean isActivityStop = false;

    private void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ictnote);
        isActivityStop = false;
        initView();
        openICTPort();
    }

    /**
     * Counts the notes announced, not their value: two 10 yuan notes make it 2.
     */
    private int curReceiveCoin = 0;

    private void openICTPort() {
        // The port is opened off the UI thread. mICTNote is set first, so the boxes and buttons
        // find it at once. Polling starts in onPostExecute, after open has returned.
        mICTNote = new ICTNote();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the AsyncTask background thread, so the UI thread does not wait while
                // the port opens.
                mICTNote.open(MyApplication.getInstance());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                startReadTask();
            }
        }.execute();
    }

    /**
     * Built during construction with no Looper argument, so it runs on the UI thread and can touch
     * views and show toasts.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case ICTNote.MSG_ICT_COIN_RECEIVE:
                    // The receiver boxed the int into msg.obj; it is unboxed here.
                    int value = (int) msg.obj;
                    curReceiveCoin++;
                    showToast("接收到" + value + "元");
                    break;
                case ICTNote.MSG_ICT_READ_RESULT:
                    String result = (String) msg.obj;
                    // Codes are appended with no separator, so "81" followed by "40" shows as
                    // "8140".
                    mReception.append("" + result);
                    break;
            }
        }
    };

    /**
     * This loop is separate from ICTNote.startReadTask. It polls every 200 ms and ends once onStop
     * sets isActivityStop; onStart after a stop starts it again.
     */
    private void startReadTask() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass reads once, then waits 200 ms. An InterruptedException is only
                // printed, so only isActivityStop ends the loop.
                while (!isActivityStop) {
                    mICTNote.readData(1);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerLocalReceiver();
        // On the first start this is false, because openICTPort starts the loop after the port
        // opens. Only a start that follows onStop restarts it here.
        if (isActivityStop) {
            isActivityStop = false;
            startReadTask();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The poll loop sees this after its current sleep, up to 200 ms later.
        isActivityStop = true;
        // Sends the disable command each time the screen leaves view.
        disableCTNote();
        unLocalRegisterReceiver();
    }

    /**
     * A new instance is made on each onStart and unregistered in onStop, so each registration
     * pairs with one start and stop.
     */
    private BroadcastReceiver mReceiver;

    private void disableCTNote() {
        // Before the port has opened, the write is only logged.
        if (mICTNote != null) {
            // The port write runs through ThreadManager.addToSingleThread, not on the calling UI
            // thread.
            ThreadManager.getInstance().addToSingleThread(new Runnable() {
                @Override
                public void run() {
                    mICTNote.SendDisableCoinMachine();
                }
            });
        }
    }

    public void initView() {
        TextView mBackTv = (TextView) findViewById(R.id.title_back_tv);
        mBackTv.setVisibility(View.VISIBLE);
        mBackTv.setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.top_bar_title_tv);
        titleTv.setText("ICT测试");
        mReception = (EditText) findViewById(R.id.EditTextReception);
        Emission = (EditText) findViewById(R.id.EditTextEmission);
        Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        Button enableBtn = (Button) findViewById(R.id.enable_ict_btn);
        enableBtn.setOnClickListener(this);
        Button disableBtn = (Button) findViewById(R.id.disenable_ict_btn);
        disableBtn.setOnClickListener(this);
        Button clearBtn = (Button) findViewById(R.id.clear_btn);
        clearBtn.setOnClickListener(this);
        // Each box sets or clears one mask bit and leaves the others alone: checking one and ten
        // gives flag 0x05. The listeners use mICTNote directly, which openICTPort assigned in
        // onCreate.
        CheckBox oneYuanCb = (CheckBox) findViewById(R.id.one_yuan_radioButton);
        oneYuanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mICTNote.enable(ICTNote.ALLOW_ONE_YUAN);
                } else {
                    mICTNote.disable(ICTNote.ALLOW_ONE_YUAN);
                }
            }
        });
        CheckBox fiveYuanCb = (CheckBox) findViewById(R.id.five_yuan_radioButton);
        fiveYuanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mICTNote.enable(ICTNote.ALLOW_FIVE_YUAN);
                } else {
                    mICTNote.disable(ICTNote.ALLOW_FIVE_YUAN);
                }
            }
        });
        CheckBox tenYuanCb = (CheckBox) findViewById(R.id.ten_yuan_radioButton);
        tenYuanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mICTNote.enable(ICTNote.ALLOW_TEN_YUAN);
                } else {
                    mICTNote.disable(ICTNote.ALLOW_TEN_YUAN);
                }
            }
        });
        CheckBox twentyYuanCb = (CheckBox) findViewById(R.id.twenty_yuan_radioButton);
        twentyYuanCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mICTNote.enable(ICTNote.ALLOW_TWENTY_YUAN);
                } else {
                    mICTNote.disable(ICTNote.ALLOW_TWENTY_YUAN);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.clear_btn:
                mReception.setText("");
                break;
            case R.id.send_btn://发送
                // The typed text is read on the UI thread, then written unchanged via
                // writeCom(String) on the single thread.
                final String command = Emission.getText().toString();
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        mICTNote.writeCom(command);
                    }
                });
                break;
            case R.id.enable_ict_btn:
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        // Besides writing the enable byte, this also resets ICTNote's pending note
                        // value.
                        mICTNote.SendEnableCoinMachine();
                    }
                });
                break;
            case R.id.disenable_ict_btn:
                disableCTNote();
                break;
            case R.id.title_back_tv:
                finish();
                break;
        }
    }

    /**
     * Like the other three View methods below, this queues one ICTNote command on the same single
     * thread the buttons use.
     */
    public void acceptNote(View view) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                mICTNote.acceptNote();
            }
        });
    }

    public void rejectNote(View view) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                mICTNote.rejectNote();
            }
        });
    }

    public void temporaryNote(View view) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                mICTNote.temporaryNote();
            }
        });

    }

    public void queryICT(View view) {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                mICTNote.queryICT();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the port opened in openICTPort.
        mICTNote.close();
    }


    private void registerLocalReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.d("ictnote action=" + action);
                // Broadcasts are forwarded only while CommonUtil.isTopActivity reports this
                // activity's name; otherwise they are only logged.
                boolean isTop = CommonUtil.isTopActivity("ICTNoteTestActivity");
                if (isTop) {
                    if ("com.eltavel.admin.automat.Receive_ict_note".equals(action)) {
                        Message msg = new Message();
                        msg.what = ICTNote.MSG_ICT_COIN_RECEIVE;
                        // Falls back to 0 if the extra is missing.
                        int note = intent.getIntExtra("noteValue", 0);
                        LogUtil.d("ictnote=" + note);
                        msg.obj = note;
                        mHandler.sendMessage(msg);
                    } else if ("com.eltavel.admin.automat.ICT_ReadResult".equals(action)) {
                        Message msg = new Message();
                        msg.what = ICTNote.MSG_ICT_READ_RESULT;
                        msg.obj = intent.getStringExtra(ICTNote.INTENT_KEY_ICT_READ_RESULT);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Receive_ict_note");
        filter.addAction("com.eltavel.admin.automat.ICT_ReadResult");
        // Registered with the app's LocalBroadcastManager, which is where ICTNote sends both
        // actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unLocalRegisterReceiver() {
        // Guards against a stop with no earlier registration. mReceiver is not cleared afterwards.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }
}
