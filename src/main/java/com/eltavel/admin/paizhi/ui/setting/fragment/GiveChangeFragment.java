/*
 * Runs the settings screen for the change-giving hardware. It shows and resets the stored note and
 * coin counters, lets the user pick either the ICT note reader or the NV11, and drives the NV11
 * and the coin dispenser. Counters are read from Setting by one background task at creation and
 * written back on ThreadManager worker threads, and NV11 commands are queued on ThreadManager's
 * NV11 thread. Worker threads and the coin device report through mHandler, which updates views and
 * starts or cancels the NV11 poll timer on the thread that built the fragment. From onStart to
 * onStop a local receiver turns a credit broadcast followed by a note-stored broadcast into a
 * higher change total and a NoteFloat record, while typeOfNote and isNv11Enable decide which
 * buttons act.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.gangduCoin.GangDuCoinTestActivity;
import com.eltavel.admin.paizhi.ict_note.ICTNoteTestActivity;
import com.eltavel.admin.paizhi.mhcn61.MH125GAOutCoin;
import com.eltavel.admin.paizhi.mhcn61.OutCoinTestActivity;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.nv11.CCommads;
import com.eltavel.admin.paizhi.nv11.Nv11Manger;
import com.eltavel.admin.paizhi.nv11.Nv11Result;
import com.eltavel.admin.paizhi.nv11.Nv11TestActivity;
import com.eltavel.admin.paizhi.ormlite.dao.NoteFloatDao;
import com.eltavel.admin.paizhi.ormlite.dto.NoteFloat;
import com.eltavel.admin.paizhi.ui.BaseFragment;
import com.eltavel.admin.paizhi.ui.widget.PopuWindowMoney;

import java.util.ArrayList;
import java.util.List;

public class GiveChangeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The message codes below are only handled by mHandler's switch, which also handles
     * MH125GAOutCoin.MSG_OUTCOIN_RESPONSE from the coin device.
     */
    private static final int MSG_UPDATE_NOTECHANGE_TXT = 1;
    private static final int MSG_GIVE_CHANGE_SELECT = 2;
    private static final int MSG_START_POLL_NV11    = 3;
    private static final int MSG_STOP_POLL_NV11     = 4;
    private static final int MSG_SMART_EMPTY_OK     = 5;
    private BroadcastReceiver mReceiver;
    private Button mClearNoteChangeBtn;
    private Button mClearNoteBalanceBtn;
    private Button mClearCoinBtn;
    private Button mAddCoinBtn;
    private TextView givechange_money_select;
    private PopuWindowMoney popuWindowMoney;
    /**
     * The timer that is polling now. pollNv11 cancels it before replacing it, so only one poll
     * timer runs at a time. It stays null until the first poll starts.
     */
    private CCountDownTimer mNv11PollTimer;
    private TextView mTotalNoteChangeTxt;
    private TextView mTotalNotePayoutTxt;
    private TextView mTotalNotePayinTxt;
    private TextView mTotalNoteBalanceTxt;
    private TextView mCheckNv11Tv;
    private TextView mGangduCoinTv;
    private TextView mOutCoinTv;
    private TextView mDisableNv11Tv;
    private TextView mOpenNv11Tv;
    private TextView mNV11TestTv;
    private NoteFloatDao mNoteFloatDao;
    private ProgressBar mPbar;
    private MH125GAOutCoin mOutCoinSerial;
    private TextView mTotalCoinChangeTxt;
    private TextView mTotalCoinPayinTxt;
    private TextView mTotalCoinPayoutTxt;
    /**
     * Spinner labels. The position of each label is the value stored as typeOfNote, so the order
     * must match the typeOfNote == 1 checks.
     */
    private List<String> mTypeNotes = new ArrayList<>();
    private Spinner mySpinner;
    private ArrayAdapter<String> mTypeNoteAdapter;
    /**
     * Change values offered in the popup. showDialog removes the 元 suffix and parses the rest, so
     * each label must stay a number followed by 元.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * 0 selects the ICT reader and 1 selects the NV11. It is set by querySettings on a worker
     * thread and by the spinner listener on the UI thread.
     */
    private int typeOfNote = 0;
    /**
     * A UI-side flag. Only the progress timer's onFinish sets it, and disableNv11 clears it. The
     * NV11-only buttons in onClick refuse to act while it is false.
     */
    private  boolean isNv11Enable = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_givechange, null);
        LogUtil.d("------onCreateView--------");
        // init must run before querySettings, because onPostExecute writes into the views that init
        // looks up.
        init();
        querySettings();
        // Only the receiver's note-stored path uses the DAO. That receiver is registered in
        // onStart, which comes after this line.
        mNoteFloatDao = new NoteFloatDao(MyApplication.getInstance());
        // The handler receives the coin device's replies, handled in the MSG_OUTCOIN_RESPONSE case.
        mOutCoinSerial = new MH125GAOutCoin(mHandler);
        // Must come after mOutCoinSerial is created, because the queued runnable opens that
        // instance.
        startOutCoin();
        // Assigned last. The runnable in onHiddenChanged and the NV11-thread runnables read this
        // field when they run, not when they are queued.
        mNv11Manger = Nv11Manger.getIns();
        return view;
    }

    private void startOutCoin() {
        // The port is opened on a pool thread, not the UI thread. The read task starts only after
        // open returns, in the same runnable.
        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("begin to open outcoin");
                mOutCoinSerial.open(getActivity());
                mOutCoinSerial.startReadOutCoinTask();
            }
        });
    }


    /**
     * The task's own fields carry the values from doInBackground to onPostExecute. Every counter
     * defaults to 0, but the NV11 change value defaults to -1, which means none is set.
     */
    private void querySettings() {
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            int totalNoteIn = 0;
            int totalNoteOut = 0;
            int noteOfChange = 0;
            int noteBalance = 0;
            int selectChannel = 0;
            int coinIn = 0;
            int coinOut = 0;
            int coinChange = 0;

            @Override
            protected Void doInBackground(Void... params) {
                // Writes the fragment field from the background thread, and onPostExecute later
                // uses it for the spinner and the layout.
                typeOfNote = Setting.getInstance().getTypeOfNote(0);
                noteOfChange = Setting.getInstance().getNoteOfChange(0);
                totalNoteOut = Setting.getInstance().getNoteOfPayOut(0);
                totalNoteIn = Setting.getInstance().getNoteOfPayIn(0);
                noteBalance = Setting.getInstance().getNoteOfBalance(0);
                selectChannel = Setting.getInstance().getNV11ChangeValue(-1);

                coinIn = Setting.getInstance().getCoinOfPayIn(0);
                coinOut = Setting.getInstance().getCoinOfPayOut(0);
                coinChange = Setting.getInstance().getCoinOfChange(0);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mTotalNoteChangeTxt.setText("" + noteOfChange);
                mTotalNotePayoutTxt.setText("" + totalNoteOut);
                mTotalNotePayinTxt.setText("" + totalNoteIn);
                mTotalNoteBalanceTxt.setText("" + noteBalance);

                mTotalCoinChangeTxt.setText("" + coinChange);
                mTotalCoinPayinTxt.setText("" + coinIn);
                mTotalCoinPayoutTxt.setText("" + coinOut);
                // Shows the saved type in the spinner without anyone touching it.
                mySpinner.setSelection(typeOfNote);
                // For example, a saved value of 20 shows "20(可选)", while -1 shows the prompt to
                // set a change value.
                if (selectChannel == -1) {
                    givechange_money_select.setText("请设置找零");
                } else {
                    givechange_money_select.setText(selectChannel + "(可选)");
                }

                // For the ICT type, showICT106 runs last and replaces the change-value text just
                // set with "无".
                if (typeOfNote == 1) {
                    showNV11();
                } else {
                    showICT106();
                }
            }
        });
    }

    /**
     * NV11 layout: the payout and change counters and the clear-change button become visible, and
     * the open control reads 开 so that onClick opens the device.
     */
    private void showNV11() {
        mOpenNv11Tv.setText("开");
        mTotalNotePayoutTxt.setVisibility(View.VISIBLE);
        mTotalNoteChangeTxt.setVisibility(View.VISIBLE);
        mClearNoteChangeBtn.setVisibility(View.VISIBLE);
    }

    /**
     * ICT layout: the NV11-only counters and the button are made INVISIBLE, which keeps their
     * space in the layout. The open control reads 测试 because onClick starts ICTNoteTestActivity
     * for this type.
     */
    private void showICT106() {
        mOpenNv11Tv.setText("测试");
        givechange_money_select.setText("无");

        mTotalNotePayoutTxt.setVisibility(View.INVISIBLE);
        mTotalNoteChangeTxt.setVisibility(View.INVISIBLE);
        mClearNoteChangeBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.d("hidden is " + hidden);
        if (hidden) {
            if (mNv11Manger != null) {
                ThreadManager.getInstance().addToNv11Thread(new Runnable() {
                    @Override
                    public void run() {
                        mNv11Manger.disable();
                        // Cancelling goes through mHandler, so the timer is cancelled on the
                        // handler's thread, between the disable and the close.
                        mHandler.sendEmptyMessage(MSG_STOP_POLL_NV11);
                        mNv11Manger.close();
                    }
                });
            }
        }
    }

    private void cancelPollNv11() {
        if (mNv11PollTimer != null) {
            LogUtil.d("cancel poll timer");
            mNv11PollTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d("------fragment onstart--------");
        registerLocalReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d("------fragment onPause--------");
        cancelPollNv11();
        disableNv11();
    }

    @Override
    public void onStop() {
        super.onStop();
        unLocalRegisterReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the read task before closing the port that it reads from.
        mOutCoinSerial.removeOutCoinReadTask();
        mOutCoinSerial.close();
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Worker threads send messages here to touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            LogUtil.d("what=" + what);
            switch (what) {
                case MSG_UPDATE_NOTECHANGE_TXT:
                    // The obj is the boxed int that obtainMessage received from the note-stored
                    // path.
                    int notechange = (Integer) msg.obj;
                    mTotalNoteChangeTxt.setText("" + notechange);
                    break;
                case MSG_GIVE_CHANGE_SELECT:
                    int select = (Integer) msg.obj;
                    // -1 means no change value is set, the same rule as in querySettings.
                    if (select == -1) {
                        givechange_money_select.setText("请设置找零");
                    } else {
                        givechange_money_select.setText(select + "(可选)");
                    }
                    break;
                case MSG_START_POLL_NV11:
                    pollNv11();
                    break;
                case MSG_STOP_POLL_NV11:
                    cancelPollNv11();
                    break;
                case MSG_SMART_EMPTY_OK:
                    mTotalNoteChangeTxt.setText("0");
                    break;
                case MH125GAOutCoin.MSG_OUTCOIN_RESPONSE:
                    // The coin device's reply arrives as a ComResponse. Its string is matched in
                    // onCoinReceive.
                    ComResponse response = (ComResponse) msg.obj;
                    String reply = response.getResponse();
                    onCoinReceive(reply);
                    break;
                case 238:
                    Nv11Result obj = (Nv11Result) msg.obj;
                    break;
            }
        }

        // Always cancels the old timer first, so a second start message replaces the polling
        // instead of doubling it.
        private void pollNv11() {
            cancelPollNv11();
            // 30 * 60 * 1000 is 1,800,000 ms, or thirty minutes, with 800 as the second argument.
            // onFinish is empty, so nothing restarts polling when this timer ends.
            mNv11PollTimer = new CCountDownTimer(30 * 60 * 1000 , 800) {
                @Override
                public void onTick(long millisUntilFinished) {
                    LogUtil.d("millisUntilFinished = " + millisUntilFinished);
                    // Each tick only queues a poll on the NV11 thread, so polls run one after
                    // another with the other NV11 commands and never on the timer's thread.
                    ThreadManager.getInstance().addToNv11Thread(new Runnable() {
                        @Override
                        public void run() {
                            mNv11Manger.pollNv11();
                        }
                    });

                }

                @Override
                public void onFinish() {
                }
            };
            mNv11PollTimer.start();
        }

        // The reply is compared case-insensitively against four fixed strings, and each match
        // shows its own toast. Any other reply is only logged.
        private void onCoinReceive(String reply) {
            LogUtil.d("OutCoin reStr="+reply);
            if ("050103080011".equalsIgnoreCase(reply)) {//出币成功
                showToast("出币成功");
            } else if ("05010304222F".equalsIgnoreCase(reply)) {//缺币
                showToast("缺币");
            } else if ("050103090012".equalsIgnoreCase(reply)) {//收到请币指令
                showToast("收到请币指令");
            }else if ("05010304020F".equalsIgnoreCase(reply)) {//请币结束
                showToast("请币结束");
                // Only the fourth reply, the one marked 请币结束, changes state: it zeroes the shown
                // coin change and clears the stored coin counters through clearCoinInFile.
                mTotalCoinChangeTxt.setText("0");
                clearCoinInFile();
            }
        }
    };
    private Nv11Manger mNv11Manger;

    /**
     * Looks up every view and sets click listeners. It must run before querySettings and before
     * any handler message, because those write to the fields set here.
     */
    private void init() {
        items.add("1元");
        items.add("5元");
        items.add("10元");
        items.add("20元");
        items.add("50元");
        items.add("100元");

        mPbar = (ProgressBar) view.findViewById(R.id.givechange_open_nv11_progressBar);
        mPbar.setVisibility(View.GONE);
        mOpenNv11Tv   = (TextView) view.findViewById(R.id.enable_nv11_tv);
        mOpenNv11Tv.setOnClickListener(this);
        mDisableNv11Tv   = (TextView) view.findViewById(R.id.disable_nv11_tv);
        mDisableNv11Tv.setOnClickListener(this);
        mGangduCoinTv = (TextView) view.findViewById(R.id.check_guangdu_coin_tv);
        mGangduCoinTv.setOnClickListener(this);

        mOutCoinTv = (TextView) view.findViewById(R.id.out_coin_tv);
        mOutCoinTv.setOnClickListener(this);

        mNV11TestTv = (TextView) view.findViewById(R.id.nv11_test_tv);
        mNV11TestTv.setOnClickListener(this);
        givechange_money_select = (TextView) view.findViewById(R.id.givechange_money_select);
        givechange_money_select.setOnClickListener(this);

        mClearCoinBtn = (Button) view.findViewById(R.id.givechange_clear_coin_btn);
        mClearCoinBtn.setOnClickListener(this);

        mAddCoinBtn = (Button) view.findViewById(R.id.givechange_add_coin_btn);
        mAddCoinBtn.setOnClickListener(this);
        mClearNoteChangeBtn   = (Button) view.findViewById(R.id.givechange_clear_note_change_btn);
        mClearNoteChangeBtn.setOnClickListener(this);

        mClearNoteBalanceBtn = (Button) view.findViewById(R.id.givechange_reset_balance_btn);
        mClearNoteBalanceBtn.setOnClickListener(this);

        mTotalCoinChangeTxt= (TextView) view.findViewById(R.id.total_coin_change_txt);
        mTotalCoinPayinTxt = (TextView) view.findViewById(R.id.total_coin_payin_txt);
        mTotalCoinPayoutTxt= (TextView) view.findViewById(R.id.total_coin_payout_txt);

        mTotalNoteBalanceTxt  = (TextView) view.findViewById(R.id.givechange_note_balance_txt);
        mTotalNotePayinTxt    = (TextView) view.findViewById(R.id.total_payin_note_txt);
        mTotalNotePayoutTxt   = (TextView) view.findViewById(R.id.total_note_of_payout_txt);
        mTotalNoteChangeTxt   = (TextView) view.findViewById(R.id.total_note_change);
        // Runs last, so the count views already exist when the spinner listener first calls
        // showNV11 or showICT106.
        initSpinner();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.out_coin_tv:
                startActivity(new Intent(getActivity(), OutCoinTestActivity.class));
                break;
            case R.id.check_guangdu_coin_tv:
                startActivity(new Intent(getActivity(), GangDuCoinTestActivity.class));
                break;
            case R.id.enable_nv11_tv:
                // Only the NV11 type starts the open sequence here. For example, with typeOfNote 0
                // the same control opens ICTNoteTestActivity.
                if (typeOfNote == 1) {
                    LogUtil.d("click to enable nv11");
                    startProgressbar();
                    startNv11();
                } else {
                    getActivity().startActivity(new Intent(getActivity(), ICTNoteTestActivity.class));
                }
                break;
            case R.id.disable_nv11_tv:
                disableNv11();
                break;
            case R.id.nv11_test_tv:
                startActivity(new Intent(getActivity(), Nv11TestActivity.class));
                break;
            case R.id.givechange_money_select:
                // In ICT mode this click does nothing. In NV11 mode it works only after the open
                // sequence has set isNv11Enable.
                if (typeOfNote == 1) {
                    if (isNv11Enable) {
                        showSwitchNoteDialog();
                    } else {
                        showToast("请先开启纸币器");
                    }
                }
                break;
            case R.id.givechange_add_coin_btn:
                addCoinIn();
                break;
            case R.id.givechange_reset_balance_btn:
                // For NV11 the balance can be reset only while the device is marked enabled. For
                // the ICT reader the reset is always offered.
                if (typeOfNote == 1) {
                    if (isNv11Enable) {
                        resetNoteBalance();
                    } else {
                        showToast("请先开启纸币器");
                    }
                } else {
                    resetNoteBalance();
                }

                break;
            case R.id.givechange_clear_coin_btn:
                resetCoin();
                break;
            case R.id.givechange_clear_note_change_btn:
                // Like the change-value click, this has no effect in ICT mode.
                if (typeOfNote == 1) {
                    if (isNv11Enable) {
                        clearNoteOfChange();
                    } else {
                        showToast("请先开启纸币器");
                    }
                }
                break;

        }
    }

    /**
     * Opens and configures the NV11 on its thread in a fixed order: open, routing, inhibits,
     * payout device, then enable. Polling starts only after enable has been queued.
     */
    private void startNv11() {
        ThreadManager.getInstance().addToNv11Thread(new Runnable() {
            @Override
            public void run() {
                mNv11Manger.open();
                // Reads the saved change value with default 0, unlike the -1 default that is used
                // for display.
                int value = Setting.getInstance().getNV11ChangeValue(0);
                mNv11Manger.setRouting(value, 0);
                mNv11Manger.setInhibits(false);
                mNv11Manger.enablePayoutDevice();
                mNv11Manger.enable();
                // The start message goes through mHandler so that the poll timer is created on the
                // handler's thread.
                mHandler.sendEmptyMessage(MSG_START_POLL_NV11);
            }
        });
    }

    /**
     * Shows the progress bar for the 4000 ms timer. The enabled flag and the close control come
     * from onFinish, whether or not the NV11 commands from startNv11 have finished.
     */
    private void startProgressbar() {
        mPbar.setVisibility(View.VISIBLE);
        CCountDownTimer timer = new CCountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mPbar.setVisibility(View.GONE);
                enableNv11();
            }
        };
        timer.start();
    }

    /**
     * The positive button empties the payout store. The negative button continues to the value
     * popup, whose pick then goes through the confirmation in showDialog.
     */
    private void showSwitchNoteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("更换找零请确保找零箱为空，是否清空找零箱？");
        builder.setTitle("提示");
        builder.setPositiveButton("清空找零", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                emptyPayout();
                showToast("正在清空找零箱...");
            }
        });
        builder.setNegativeButton("继续", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switchNoteChangeValue();
            }

            private void switchNoteChangeValue() {

                popuWindowMoney = new PopuWindowMoney(getActivity(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes items, so the popup must list items in the same order.
                        final String item = items.get(position);
                        popuWindowMoney.dismiss();
                        showDialog(item);
                    }
                }, items);
                // The anchor view is looked up in the activity, not in this fragment's view.
                popuWindowMoney.showAtLocation((View) getActivity().findViewById(R.id.givechange_ll), Gravity.CENTER, 0, 0);
            }
        });

        builder.create().show();

    }

    /**
     * Clears the flag and swaps the controls at once on the UI thread. Only the device disable is
     * queued.
     */
    private void disableNv11() {
        isNv11Enable = false;
        setEnabelTextView(false);
        ThreadManager.getInstance().addToNv11Thread(new Runnable() {
            @Override
            public void run() {
                mNv11Manger.disable();
            }
        });
    }

    /**
     * Changes only UI state. Nothing is sent to the device.
     */
    private void enableNv11() {
        isNv11Enable = true;
        setEnabelTextView(true);
    }

    /**
     * Exactly one of the open and close controls is visible at a time.
     */
    private void setEnabelTextView(boolean isEnabel) {
        if (isEnabel) {
            mOpenNv11Tv.setVisibility(View.INVISIBLE);
            mDisableNv11Tv.setVisibility(View.VISIBLE);
        } else {
            mOpenNv11Tv.setVisibility(View.VISIBLE);
            mDisableNv11Tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After confirmation, the shown balance is zeroed at once and the stored balance is zeroed on
     * a pool thread.
     */
    private void resetNoteBalance() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("清空余额");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // This id is the same one init stored in mTotalNoteBalanceTxt.
                TextView tv = (TextView) view.findViewById(R.id.givechange_note_balance_txt);
                tv.setText("0");
                ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        Setting.getInstance().setNoteOfBalance(0);
                    }
                });
                showToast("已经清空");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Confirming goes straight to emptyPayout and has no UI step of its own.
     */
    private void clearNoteOfChange() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("清空循环找零");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                emptyPayout();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The device result is only logged. The stored change total is zeroed and the view cleared for
     * any return value.
     */
    private void emptyPayout() {
        ThreadManager.getInstance().addToNv11Thread(new Runnable() {
            @Override
            public void run() {
                int smartEmptyRe = mNv11Manger.smartEmptyPayoutDevice();
                LogUtil.d("smartEmptyRe=" + smartEmptyRe);
                Setting.getInstance().setNoteOfChange(0);
                mHandler.sendEmptyMessage(MSG_SMART_EMPTY_OK);
            }
        });
    }

    /**
     * Reads a coin count from a text field and adds it to the stored coin change count.
     */
    private void addCoinIn() {
        final EditText editText = new EditText(getActivity());
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(getActivity());
        inputDialog.setTitle("请输入添加的硬币个数").setIcon(android.R.drawable.ic_dialog_info).setView(editText).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String addStr = editText.getText().toString();
                        // Only plain digits, at most nine, are accepted. A sign, a decimal point,
                        // more digits or an empty field shows the prompt instead.
                        if (!TextUtils.isEmpty(addStr) && TextUtils.isDigitsOnly(addStr) && addStr.length() <= 9) {
                            // Nine digits reach at most 999,999,999, which is below
                            // Integer.MAX_VALUE (2,147,483,647), so valueOf cannot overflow here.
                            final int add = Integer.valueOf(addStr);
                            final int old = Setting.getInstance().getCoinOfChange(0);
                            // The sum uses the value read on the UI thread. For example, with 30
                            // stored and 15 entered, the view shows 45.
                            mTotalCoinChangeTxt.setText(""+(old+add));
                            ThreadManager.getInstance().addToSingleThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the stored count again on the single thread instead of
                                    // reusing old, so the add is applied to the value current at
                                    // that point.
                                    Setting.getInstance().setCoinOfChange(Setting.getInstance().getCoinOfChange(0) + add);
                                    mOutCoinSerial.reset();
                                }
                            });

                        } else {
                            showToast("请输入增加的硬币个数");
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * After confirmation, the three coin views are zeroed at once and the stored counters are
     * cleared off the UI thread.
     */
    private void resetCoin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("清空所有硬币统计");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mTotalCoinChangeTxt.setText("0");
                mTotalCoinPayoutTxt.setText("0");
                mTotalCoinPayinTxt.setText("0");
                clearCoinInFile();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Used by the reset button and by the coin device's end reply.
     */
    private void clearCoinInFile() {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                if (mOutCoinSerial != null) {
                    // The stored change count is read and passed to outCoin before the counters
                    // are zeroed in the same runnable. For example, 45 stored means outCoin(45),
                    // then 0.
                    int coinNum = Setting.getInstance().getCoinOfChange(0);
                    mOutCoinSerial.outCoin(coinNum);
                }
                Setting.getInstance().setCoinOfChange(0);
                Setting.getInstance().setCoinOfPayIn(0);
                Setting.getInstance().setCoinOfPayOut(0);
            }
        });
    }



    protected void showDialog(final String giveChangeValue) {
        // An empty value shows no dialog at all.
        if (TextUtils.isEmpty(giveChangeValue)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("设置找零" + giveChangeValue);
        builder.setTitle("提示");

        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The label changes on the UI thread before the worker validates the value, so it
                // can show a value that the worker then rejects.
                givechange_money_select.setText(giveChangeValue + "(可选)");
                ThreadManager.getInstance().addToNv11Thread(new Runnable() {
                    @Override
                    public void run() {
                        //set channel value
                        String digits = giveChangeValue.replace("元", "");
                        // For example, "20元" leaves "20" and value 20. A string that is empty or
                        // not all digits returns before polling is stopped or anything is saved.
                        if (TextUtils.isEmpty(digits) || !TextUtils.isDigitsOnly(digits)) {
                            return;
                        }
                        int value = Integer.valueOf(digits);
                        LogUtil.d("set channel value is" + value);
                        // A value of 0 passes the digit check but changes nothing on the device or
                        // in Setting.
                        if (value > 0) {
                            mHandler.sendEmptyMessage(MSG_STOP_POLL_NV11);
                            int oldChangeValue = Setting.getInstance().getNV11ChangeValue(0);
                            Setting.getInstance().setNv11ChangeValue(value);
                            mNv11Manger.disable();
                            if (oldChangeValue > 0) {
                                mNv11Manger.setRouting(oldChangeValue, 1);
                            }
                            // The old change value is routed back with 1 and the new one with 0,
                            // and only after the new value is saved and the device disabled. With
                            // no earlier value (0 or less) only the new routing is sent. Then the
                            // device is enabled again. Polling is stopped at the start and
                            // restarted at the end, and these commands are queued on the NV11
                            // thread like the polls.
                            mNv11Manger.setRouting(value, 0);
                            mNv11Manger.setInhibits(false);
                            mNv11Manger.enable();
                            mHandler.sendEmptyMessage(MSG_START_POLL_NV11);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Handles the page-switch broadcast and the NV11 result broadcast on the main thread through
     * LocalBroadcastManager.
     */
    private void registerLocalReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.d("fagment action="+action);
                if ("com.eltavel.admin.automat.Setting_Fragment_Switch".equals(action)) {
                    int fragmentIndex = intent.getIntExtra("fragmentIndex", 0);
                    LogUtil.d("fragmentIndex=" + fragmentIndex);
                    // Any index other than 2 cancels polling. This includes the default of 0 when
                    // the extra is missing.
                    if (fragmentIndex != 2) {
                        cancelPollNv11();
                    }
                } else if ("com.eltavel.admin.automat.Nv11_Ressult".equals(action)) {
                    int sspCommand = intent.getIntExtra("commands", -1);
                    // The command is logged in hex, so compare it with the CCommads constants in
                    // that form.
                    LogUtil.d(String.format("sspCommand %x", sspCommand));

                    switch (sspCommand) {
                        case CCommads.SSP_POLL_CREDIT:
                            // A credit event only stores the credit. The following note-stored
                            // event books it, so the value has to stay in the field between the two
                            // broadcasts.
                            mCurrent_NoteCreditRMB = intent.getIntExtra("credit_amount", 0);
                            break;
                        case CCommads.SSP_POLL_NOTE_STORED:
                            // Passes the stored value, so the queued write uses the credit as it
                            // was at this moment even if a later credit event changes the field.
                            onNoteAddToNoteFloat(mCurrent_NoteCreditRMB);
                            break;
                    }
                }
            }

            private void onNoteAddToNoteFloat(int noteCreditRMB) {
                // Zero or a negative credit, including no credit event before the note-stored one,
                // is logged and booked nowhere.
                if(noteCreditRMB <= 0) {
                    LogUtil.e("noteCreditRMB=" + noteCreditRMB);
                    return;
                }
                // The single thread applies each read-add-write of the change total in the order
                // the events were queued.
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        //reset noteOfChange in setting
                        int oldNotePayout = Setting.getInstance().getNoteOfChange(0);
                        // For example, with 50 stored and a credit of 20, 70 is saved and sent to
                        // the view.
                        final int totalNote = oldNotePayout + noteCreditRMB;
                        Setting.getInstance().setNoteOfChange(totalNote);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_NOTECHANGE_TXT, totalNote));

                        //add note payout to table note_float
                        int channel = Setting.getInstance().getNV11ChangeValue(10);
                        // The channel is the saved change value, or 10 when none is saved.
                        addNoteToDb(channel);
                    }

                    // Records the note in NoteFloatDao with the current time, type 1, the channel
                    // and the credited amount.
                    private void addNoteToDb(int channel) {
                        String date = CommonUtil.getDateTime();
                        LogUtil.d("add note insert channel=" + channel);
                        NoteFloat note = new NoteFloat();
                        note.setTime(date);
                        note.setGivechange_type(1);
                        note.setChannel(channel);
                        note.setAmount(noteCreditRMB);
                        mNoteFloatDao.add(note);
                    }
                });
            }

            @Deprecated
            private void onNoteDispensed() {
                LogUtil.d("continue to payout");
                saveNoteChangeOutToDb();
                mNv11Manger.payout();
            }

            @Deprecated
            private void saveNoteChangeOutToDb() {
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        //reset noteOfChange in setting
                        int channel = Setting.getInstance().getNV11ChangeValue(-1);
                        if (channel == -1) {
                            return;
                        }
                        int outCash = channel;

                        int oldTotalNote = Setting.getInstance().getNoteOfChange(0);
                        int total = oldTotalNote - outCash;
                        if (total < 0) {
                            total = 0;
                        }
                        Setting.getInstance().setNoteOfChange(total);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_NOTECHANGE_TXT, total));

                        //add note payout to table note_float
                        String dateStr = CommonUtil.getDateTime();
                        LogUtil.d("insert channel=" + channel);
                        NoteFloat note = new NoteFloat();
                        note.setTime(dateStr);
                        note.setGivechange_type(2);
                        note.setChannel(channel);
                        mNoteFloatDao.add(note);
                    }
                });
            }
        };

        // Both actions must be listed here, or onReceive never sees them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Setting_Fragment_Switch");
        filter.addAction("com.eltavel.admin.automat.Nv11_Ressult");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    /**
     * Uses the last receiver that onStart registered.
     */
    private void unLocalRegisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Fills the type list, attaches the adapter and saves each selection.
     */
    private void initSpinner() {
        // Index 0 is the ICT reader and index 1 is the NV11, which matches the typeOfNote values.
        mTypeNotes.add("ICT纸币");
        mTypeNotes.add("NV11");
        mySpinner = (Spinner) view.findViewById(R.id.type_note_spinner);

        mTypeNoteAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mTypeNotes);
        mTypeNoteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //将adapter 添加到spinner中
        mySpinner.setAdapter(mTypeNoteAdapter);

        //添加Spinner事件监听
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                //一旦选中某项，这个方法就会被回调，同时我们还可以通过此方法获得用户选中的选项值
                typeOfNote = position;
                LogUtil.d(mTypeNoteAdapter.getItem(position));
                parent.setVisibility(View.VISIBLE);

                //save type note
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        Setting.getInstance().setTypeOfNote(position);
                    }
                });
                // Switching to ICT also stops polling and disables the NV11. Switching to NV11
                // only changes the layout and leaves opening the device to the user.
                if(position == 1) {
                    showNV11();
                } else {
                    showICT106();
                    cancelPollNv11();
                    disableNv11();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });

        // Returns false so the touch is not consumed and the spinner still opens its drop-down.
        mySpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        mySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }
    /**
     * Holds the last credit from a credit event until the matching note-stored event.
     */
    int mCurrent_NoteCreditRMB = 0;
}
