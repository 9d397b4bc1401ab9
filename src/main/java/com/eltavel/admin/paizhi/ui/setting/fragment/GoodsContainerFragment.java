/*
 * Shows a grid of sixty drawers for one of six containers, lets the operator test a single
 * drawer's motor or step through every drawer, and records the board's replies. Selecting a
 * container tab rebuilds the drawer list with pop commands for that board and reloads stored motor
 * results from the database in the background. A test writes the drawer's 16-character command to
 * the shared serial connection and asks the connection to start a 12 s timeout. Replies arrive as
 * local broadcasts, pass through the main-thread handler, and are matched against the board's
 * normal, no-exist and command-error codes, then shown on the grid and saved. isMotorRuning blocks
 * tab changes and drawer taps while a single test waits for its reply, and isAutoTest makes drawer
 * taps do nothing during the polled test.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.motorv3.CommandUtil;
import com.eltavel.admin.paizhi.motorv3.MotorConnection;
import com.eltavel.admin.paizhi.motorv3.MotorV3Commands;
import com.eltavel.admin.paizhi.ormlite.dao.MotorInfoDao;
import com.eltavel.admin.paizhi.ormlite.dto.MotorInfo;
import com.eltavel.admin.paizhi.stepmotor.StepMotorSettingActivity;
import com.eltavel.admin.paizhi.ui.BaseFragment;
import com.eltavel.admin.paizhi.ui.adapter.GoodsAdapter;
import com.eltavel.admin.paizhi.ui.adapter.GoodsDrawer;
import com.eltavel.admin.paizhi.ui.widget.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 兑换 商品容器
 */
public class GoodsContainerFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 3000 * 60 * 100 = 18,000,000 ms (five hours), used as the total length of both polling
     * timers; the write timer stops itself much earlier, once its 60 five-second sends are done.
     */
    private static final long CHECK_ALL_MOTRO_TIMES = 3000 * 60 * 100;
    MyGridView goods_gridview_id;
    GoodsAdapter goodsAdapter;
    /**
     * Codes for mHandler; its switch also handles MotorConnection.MSG_SHOW_TOAST, so a new code
     * must not reuse that value.
     */
    private static final int MSG_RECEIVE = 12;
    private static final int MSG_CHECK_MOTOR = 2;
    private static final int MSG_START_MOTOR_TIMEOUT_TIMER = 13;
    private static final int MSG_UPDATE_CHECKBOX = 1;

    private TextView mSerialNameTv;
    private TextView mContainerA;
    private TextView mContainerB;
    private TextView mContainerC;
    private TextView mContainerD;
    private TextView mContainerE;
    private TextView mContainerF;
    private TextView mTestAllDrawers;

    /**
     * 1-based board number of the selected tab (A = 1 … F = 6), fed into the pop command builder,
     * the step-motor setting keys and the step-motor activity extra.
     */
    private int mCurrentContainer = 1;
    private Map<String, CCountDownTimer> mReadTimers = new HashMap<>();
    private CCountDownTimer mAutoReadComTimer;
    private GoodsBroadcastReceiver mGoodsBroadcastReceiver;
    //轮询设置电机指令
    private CCountDownTimer mPollingTimer;
    /**
     * Becomes true on the first polling tick rather than when the test is started, and returns to
     * false when the polling timer finishes or is stopped from the button.
     */
    private boolean isAutoTest = false;
    private MotorConnection mMotorConnection;
    /**
     * Last command written to the port; stands in as the request when a reply arrives without one.
     */
    private String mLastMotorCommand = "";
    private boolean isFragmentPause = false;
    /**
     * Set just before a single drawer command is written and cleared only by a matched reply or a
     * read-timeout response; the polled test never sets it.
     */
    private boolean isMotorRuning = false;
    /**
     * Index of the next drawer the polled test sends, from 0 up to 60.
     */
    int motorCount = 0;
    /**
     * State handed to CommonUtil.isMutipleClick with a 500 ms window; when it reports true the
     * drawer tap is dropped.
     */
    long[] invalids = new long[2];
    String lastResponse = "";
    //事件不能重复用
    private Message msg;
    private MotorInfoDao mMotorInfoDao;
    private Button mStartStepMotorBtn;
    private CheckBox mStepMotorCb;

    /**
     * Board numbers matched against mCurrentContainer in testAll.
     */
    private static final int BOARD_ONE = 1;
    private static final int BOARD_TWO = 2;
    private static final int BOARD_THREE = 3;
    private static final int BOARD_FOUR = 4;
    private static final int BOARD_FIVE = 5;
    private static final int BOARD_SIX = 6;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_goods, null, false);
        // Reset on each new view so a rebuilt screen starts with drawer taps and tab changes
        // enabled.
        isMotorRuning = false;
        // initView must run first: it creates goodsAdapter, which the database query fills when it
        // completes.
        initView();
        initSerialPort();
        queryMotroInfo();
        return view;
    }

    /**
     * Reads every stored MotorInfo row on a background task and applies it to the adapter on the
     * main thread; the DAO it creates is kept in mMotorInfoDao, so results that finish before the
     * first query has run are not saved.
     */
    private void queryMotroInfo() {

        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {

            List<MotorInfo> dtos;

            @Override
            protected Void doInBackground(Void... param) {
                mMotorInfoDao = new MotorInfoDao(getActivity());
                dtos = mMotorInfoDao.query();
                LogUtil.d("dtos.size=" + dtos.size());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                //更新界面
                goodsAdapter.updateStatus(dtos);
            }
        });

    }

    private void initSerialPort() {
        // The connection is a shared singleton, so the port is opened on the motor thread only
        // when no earlier screen has opened it.
        mMotorConnection = MotorConnection.getIns();

        boolean isSerialPort = mMotorConnection.isOpen();
        LogUtil.d("isSerialPort=" + isSerialPort);
        if (!isSerialPort) {
            ThreadManager.getInstance().addToMotorThread(new Runnable() {
                @Override
                public void run() {
                    mMotorConnection.initSerialPort(MyApplication.getInstance());
                }
            });
        }
    }

    @Override
    public void setInitialSavedState(Fragment.SavedState state) {
        super.setInitialSavedState(state);
    }

    private void initView() {

        goods_gridview_id = (MyGridView) view.findViewById(R.id.goods_gridview_id);

        goodsAdapter = new GoodsAdapter(getActivity());
        goods_gridview_id.setAdapter(goodsAdapter);

        goods_gridview_id.setOnItemClickListener(this);


        mTestAllDrawers = (TextView) view.findViewById(R.id.test_all_drawders);
        mTestAllDrawers.setOnClickListener(this);

        mContainerA = (TextView) view.findViewById(R.id.container_a);
        mContainerA.setOnClickListener(this);
        mContainerB = (TextView) view.findViewById(R.id.container_b);
        mContainerB.setOnClickListener(this);
        mContainerC = (TextView) view.findViewById(R.id.container_c);
        mContainerC.setOnClickListener(this);
        mContainerD = (TextView) view.findViewById(R.id.container_d);
        mContainerD.setOnClickListener(this);
        mContainerE = (TextView) view.findViewById(R.id.container_e);
        mContainerE.setOnClickListener(this);
        mContainerF = (TextView) view.findViewById(R.id.container_f);
        mContainerF.setOnClickListener(this);


        // Tab A starts highlighted to match the initial mCurrentContainer of 1.
        mContainerA.setBackgroundResource(R.drawable.rounded_left_goods_select);

        initDrawers("A", 60);
        mSerialNameTv = (TextView) view.findViewById(R.id.goods_fg_com_name_tv);
        mStartStepMotorBtn = (Button) view.findViewById(R.id.start_stepmotor_btn);
        mStartStepMotorBtn.setOnClickListener(this);

        mStepMotorCb = (CheckBox) view.findViewById(R.id.goodsf_stepmotor_checkbox);
        // Saves the step-motor flag under the container that is selected when the box changes.
        mStepMotorCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Setting.getInstance().setMountStepMotor(isChecked, mCurrentContainer);
            }
        });
        // Posted to the handler, which reads the saved flag for mCurrentContainer and sets the
        // box; setting it fires the listener above, which writes the same value back.
        mHandler.sendEmptyMessage(MSG_UPDATE_CHECKBOX);
    }

    /**
     * Builds drawerCount entries whose ids are 0-based while names and command indexes are
     * 1-based, e.g. index 4 under "B" becomes "B5" with the command for drawer 5 of board
     * mCurrentContainer; callers must set mCurrentContainer first.
     */
    private void initDrawers(String name, int drawerCount) {

        List<GoodsDrawer> gds = new ArrayList<>();
        String check = "CC";

        for (int i = 0; i < drawerCount; i++) {
            GoodsDrawer gd = new GoodsDrawer();
            gd.setContainerName(name);
            gd.setDrawerId(i);
            String command = CommandUtil.getPopCommond(mCurrentContainer, i + 1, check);
            gd.setMotorCommand(command);
            gd.setDrawerName(name + (i + 1));

            gds.add(gd);
        }
        // Replaces the adapter's whole list, so any status shown for the previous container is
        // dropped until queryMotroInfo refills it.
        goodsAdapter.setDrawers(gds);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        hideIME(view);
        switch (id) {
            // Every tab case follows the same order: refuse while a single test runs, then set the
            // board number, rebuild the drawers, reset and highlight the tabs, reload stored
            // results and resync the step-motor box.
            case R.id.container_a:
                if (isMotorRuning) {
                    showMotorRuningToast();

                } else {
                    mCurrentContainer = 1;
                    initDrawers("A", 60);
                    initTagBg();
                    mContainerA.setBackgroundResource(R.drawable.rounded_left_goods_select);
                    queryMotroInfo();
                    mHandler.sendEmptyMessage(MSG_UPDATE_CHECKBOX);
                }

                break;
            case R.id.container_b:
                if (isMotorRuning) {
                    showMotorRuningToast();
                } else {

                    mCurrentContainer = 2;
                    initDrawers("B", 60);
                    initTagBg();
                    mContainerB.setBackgroundResource(R.drawable.goods_btn_bg_select);
                    queryMotroInfo();

                    mHandler.sendEmptyMessage(MSG_UPDATE_CHECKBOX);
                }
                break;
            case R.id.container_c:
                if (isMotorRuning) {
                    showMotorRuningToast();
                } else {
                    mCurrentContainer = 3;
                    initDrawers("C", 60);
                    initTagBg();
                    mContainerC.setBackgroundResource(R.drawable.goods_btn_bg_select);
                    queryMotroInfo();

                    mHandler.sendEmptyMessage(MSG_UPDATE_CHECKBOX);
                }
                break;
            case R.id.container_d:
                if (isMotorRuning) {
                    showMotorRuningToast();
                } else {
                    mCurrentContainer = 4;
                    initDrawers("D", 60);
                    initTagBg();
                    mContainerD.setBackgroundResource(R.drawable.goods_btn_bg_select);
                    queryMotroInfo();
                    mHandler.sendEmptyMessage(MSG_UPDATE_CHECKBOX);
                }
                break;
            case R.id.container_e:
                if (isMotorRuning) {
                    showMotorRuningToast();
                } else {
                    mCurrentContainer = 5;
                    initDrawers("E", 60);
                    initTagBg();
                    mContainerE.setBackgroundResource(R.drawable.goods_btn_bg_select);
                    queryMotroInfo();
                    mHandler.sendEmptyMessage(MSG_UPDATE_CHECKBOX);
                }
                break;
            case R.id.container_f:
                if (isMotorRuning) {
                    showMotorRuningToast();
                } else {
                    mCurrentContainer = 6;
                    initDrawers("F", 60);
                    initTagBg();
                    mContainerF.setBackgroundResource(R.drawable.rounded_right_goods_select);
                    queryMotroInfo();
                    mHandler.sendEmptyMessage(MSG_UPDATE_CHECKBOX);
                }
                break;
            case R.id.test_all_drawders:
                // The same button starts and stops the polled test; stopping cancels only the
                // write timer, while the logging read timer keeps running.
                if (isAutoTest) {
                    if (mPollingTimer != null) {
                        mPollingTimer.cancel();
                        isAutoTest = false;
                        mTestAllDrawers.setText("全部测试");
                    }
                } else {
                    testAll();
                }
                break;
            case R.id.start_stepmotor_btn:

                Intent stepIntent = new Intent(getActivity(), StepMotorSettingActivity.class);
                // The activity receives the selected board number under the "CurrentContainer"
                // key.
                stepIntent.putExtra("CurrentContainer", mCurrentContainer);
                getActivity().startActivity(stepIntent);

                break;
        }
    }

    private void showMotorRuningToast() {
        showToast("电机正在测试...");
    }

    /**
     * 重置货柜的背景
     */
    private void initTagBg() {
        // Resets all six tabs to the unselected look; the first and last use rounded-end
        // drawables, the middle four share one.
        mContainerA.setBackgroundResource(R.drawable.rounded_left_goods);
        mContainerB.setBackgroundResource(R.drawable.goods_btn_bg);
        mContainerC.setBackgroundResource(R.drawable.goods_btn_bg);
        mContainerD.setBackgroundResource(R.drawable.goods_btn_bg);
        mContainerE.setBackgroundResource(R.drawable.goods_btn_bg);
        mContainerF.setBackgroundResource(R.drawable.rounded_right_goods);
    }

    /**
     * 一键测试所有柜子电机,5s 轮询发送串口命令
     */
    private void testAll() {
        // Restarts the poll from the first drawer.
        motorCount = 0;
        startAutoReadTimer(CHECK_ALL_MOTRO_TIMES);
        // Each case passes its own board number, so for 1–6 this starts the write timer with
        // mCurrentContainer; any other value starts no write timer, although the read timer is
        // already running.
        switch (mCurrentContainer) {
            case BOARD_ONE:
                startAutoWriteTimer(1);
                break;
            case BOARD_TWO:
                startAutoWriteTimer(2);
                break;
            case BOARD_THREE:
                startAutoWriteTimer(3);
                break;
            case BOARD_FOUR:
                startAutoWriteTimer(4);
                break;
            case BOARD_FIVE:
                startAutoWriteTimer(5);
                break;
            case BOARD_SIX:
                startAutoWriteTimer(6);
                break;
        }

    }

    /**
     * 每 1.5s 在电机线程中记录一次日志,页面暂停时跳过
     */
    private void startAutoReadTimer(long times) {
        // Cancels an earlier read timer so only one logs at a time.
        if (mAutoReadComTimer != null) {
            mAutoReadComTimer.cancel();
        }
        // Every 1.5 s this only queues a log entry on the motor thread, and skips even that while
        // the fragment is paused.
        mAutoReadComTimer = new CCountDownTimer(times, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (!isFragmentPause) {

                    ThreadManager.getInstance().addToMotorThread(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.d("----motor finish-----");
                        }
                    });
                }


            }

            @Override
            public void onFinish() {

            }
        };
        mAutoReadComTimer.start();
    }

    private void startAutoWriteTimer(int currentContainer) {
        LogUtil.d("currentContainer=" + currentContainer);
        // Each 5 s tick sends the drawer at motorCount and advances it; drawer k is sent on tick
        // k+1, so 60 drawers take 60 ticks and the next tick cancels the timer and calls onFinish
        // to restore the button.
        mPollingTimer = new CCountDownTimer(CHECK_ALL_MOTRO_TIMES, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.d("l=" + millisUntilFinished);
                if (motorCount < 60) {

                    isAutoTest = true;
                    mTestAllDrawers.setText("停止");
                    // Reads by position from the adapter, which initDrawers fills with exactly 60
                    // entries.
                    GoodsDrawer gd = (GoodsDrawer) goodsAdapter.getItem(motorCount);
                    checkMotor(gd);
                    motorCount++;
                } else {
                    cancel();
                    onFinish();
                }
            }

            // Sends only 16-character commands; a drawer with any other command is logged and
            // skipped, but motorCount still advances.
            private void checkMotor(GoodsDrawer gd) {
                if (gd != null) {
                    String motorCommand = gd.getMotorCommand();
                    if (!TextUtils.isEmpty(motorCommand) && motorCommand.length() == 16) {
                        // The checking status goes through mHandler as MSG_CHECK_MOTOR rather than
                        // straight to the adapter.
                        sendMotorSatus(motorCommand, MotorV3Commands.STATUS_CHECKING);
                        writeMotorCommand(motorCommand);
                    } else {
                        LogUtil.e("motorCommand is invalid");
                    }
                }
            }

            @Override
            public void onFinish() {
                isAutoTest = false;
                mTestAllDrawers.setText("全部测试");
            }
        };
        mPollingTimer.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isMotorRuning) {
            showMotorRuningToast();
        } else {

            // A tap within 500 ms of the previous one is logged and ignored.
            boolean isInvalid = CommonUtil.isMutipleClick(invalids, 500);
            if (isInvalid) {
                LogUtil.e("isInvalid=" + isInvalid);
            } else {
                //自动测试时，避免其他按钮执行
                if (isAutoTest) {
                } else {
                    lastResponse = "";
                    GoodsDrawer gd = (GoodsDrawer) parent.getAdapter().getItem(position);
                    String motorCommand = gd.getMotorCommand();
                    if (!TextUtils.isEmpty(motorCommand) && motorCommand.length() == 16) {
                        // Set before writing so a second tap, or a tab change, before the reply is
                        // refused.
                        isMotorRuning = true;
                        gd.setStatus(MotorV3Commands.STATUS_CHECKING);
                        goodsAdapter.notifyDataSetChanged();
                        mLastMotorCommand = motorCommand;
                        // Starts the connection's 12 s timeout through the handler; when it
                        // expires, a response with STATUS_READ_TIMEOUT is expected back through
                        // the same receive path.
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_MOTOR_TIMEOUT_TIMER, motorCommand));
                        mMotorConnection.writeCom(motorCommand);

                    } else {
                        LogUtil.e("motorCommand is invalid");
                    }
                }
            }

        }
    }

    /**
     * Holds only the previous reply fragment, so a reply split across two broadcasts can be
     * joined; older fragments are dropped.
     */
    private String lastReceive = "";

    /**
     * 接收到主板回复信息
     */
    private void onMotorComReceive(ComResponse response) {
        String request = response.getRequest();
        LogUtil.d("container test response=" + response);
        // A reply with no request is tied to the last written command and the response is updated
        // to carry it.
        if (TextUtils.isEmpty(request)) {
            request = mLastMotorCommand;
            response.setRequest(request);
        }

        if (TextUtils.isEmpty(request)) {
            LogUtil.e("request container" + request);
        } else {
            String receive = response.getResponse();
            // An empty reply ends the test only when it carries STATUS_READ_TIMEOUT; any other
            // empty reply is ignored and leaves isMotorRuning set.
            if (TextUtils.isEmpty(receive)) {
                if (MotorV3Commands.STATUS_READ_TIMEOUT == response.getStatus()) {
                    isMotorRuning = false;
                    lastReceive = "";
                    goodsAdapter.updateStatus(request, response.getStatus());
                    insertMotorInfoToDb(response);
                }

            } else {

                // Joins the stored fragment with the new one, then keeps only the new one: "AB"
                // followed by "CD" is tested as "ABCD", and if that fails a later "EF" is tested
                // as "CDEF".
                String allReceive = lastReceive + receive;
                LogUtil.d("allReceive=" + allReceive);
                //保存已经收到的信息
                lastReceive = receive;

                // A joined reply under 4 characters is not matched, but its fragment is still kept
                // for the next one.
                if (!TextUtils.isEmpty(allReceive) && allReceive.length() >= 4) {

                    // Placeholder only; the status is used only after one of the three codes below
                    // has matched and replaced it.
                    int motorStatus = -99;

                    String boardNo = CommandUtil.getBoardNo(request);
                    LogUtil.d("boardNo=" + boardNo);
                    // Each expected reply is a MotorV3Commands status code followed by the board
                    // number taken from the request, compared without regard to case.
                    String normal = MotorV3Commands.MOTOR_NORMAL + boardNo;
                    String noExist = MotorV3Commands.MOTOR_NO_EXIST + boardNo;
                    String cmdError = MotorV3Commands.MOTOR_COMMAND_ERROR + boardNo;

                    boolean isEnd = true;
                    if (allReceive.equalsIgnoreCase(normal)) {
                        motorStatus = MotorV3Commands.STATUS_NORMAL;

                    } else if (noExist.equalsIgnoreCase(allReceive)) {
                        motorStatus = MotorV3Commands.STATUS_NO_EXIST;

                    } else if (cmdError.equalsIgnoreCase(allReceive)) {
                        motorStatus = MotorV3Commands.STATUS_COMMAND_ERROR;

                    } else {
                        isEnd = false;
                    }

                    // On a matched reply the test ends: the connection's timeout timer is
                    // cancelled so no timeout follows, the fragment buffer is cleared, and the
                    // status is shown and saved.
                    if (isEnd) {
                        isMotorRuning = false;
                        mMotorConnection.cancelMotorTimer();
                        lastReceive = "";
                        goodsAdapter.updateStatus(request, motorStatus);
                        //写到数据库保存
                        response.setStatus(motorStatus);
                        insertMotorInfoToDb(response);
                    }
                }
            }
        }

    }

    /**
     * Adds one new row per result on the single worker thread; nothing is saved when the DAO has
     * not been created yet or the response has no request.
     */
    private void insertMotorInfoToDb(ComResponse response) {

        if (response != null && mMotorInfoDao != null) {
            final String command = response.getRequest();
            if (!TextUtils.isEmpty(command)) {
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("insert to db command=" + command);
                        MotorInfo dto = new MotorInfo();
                        dto.setCommand(command);
                        dto.setStatus(response.getStatus());
                        mMotorInfoDao.add(dto);
                    }
                });
            }

        }
    }

    /**
     * Used by the polled test: records the command for reply matching and starts the 12 s timeout
     * before writing, but leaves isMotorRuning untouched.
     */
    private void writeMotorCommand(String motorCommand) {
        lastResponse = "";
        mLastMotorCommand = motorCommand;
        LogUtil.d("task motorCommand=" + motorCommand);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_MOTOR_TIMEOUT_TIMER, motorCommand));

        mMotorConnection.writeCom(motorCommand);

    }

    /**
     * 发送到handler 更新UI
     */
    private void sendMotorSatus(String request, int status) {
        // Status travels in arg1 and the command in obj, which MSG_CHECK_MOTOR unpacks.
        Message msg = mHandler.obtainMessage(MSG_CHECK_MOTOR, status, 0, request);
        mHandler.sendMessage(msg);
    }

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * the fragment; every adapter update and receive step goes through it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            LogUtil.d("ui what=" + what);
            switch (what) {

                case MSG_RECEIVE:
                    ComResponse response = (ComResponse) msg.obj;
                    onMotorComReceive(response);
                    break;
                case MSG_CHECK_MOTOR:

                    int motorStatus = msg.arg1;
                    String motorCommand = (String) msg.obj;
                    goodsAdapter.updateStatus(motorCommand, motorStatus);
                    break;
                case MotorConnection.MSG_SHOW_TOAST:
                    showToast((String) msg.obj);
                    break;
                case MSG_START_MOTOR_TIMEOUT_TIMER:
                    String motorCMD = (String) msg.obj;
                    // 12000 ms is the reply timeout given to the connection for each command.
                    mMotorConnection.startTimeOutTimer(motorCMD, 12000);

                    break;
                case MSG_UPDATE_CHECKBOX:
                    // The flag is read for the container selected when the message runs, not when
                    // it was sent.
                    boolean isStepMotor = Setting.getInstance().getMountStepMotor(mCurrentContainer);
                    mStepMotorCb.setChecked(isStepMotor);
                    break;
            }
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("goodsContainer");
        // Stops both timers when the fragment is destroyed; the shared serial connection is not
        // closed here.
        if (mPollingTimer != null) {
            mPollingTimer.cancel();
        }
        if (mAutoReadComTimer != null) {
            mAutoReadComTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentPause = false;
        // The receiver exists only between onResume and onPause, so replies that arrive while the
        // screen is hidden are never handled.
        registerReceiver();
    }

    @Override
    public void onPause() {

        super.onPause();
        isFragmentPause = true;
        LogUtil.d("isFragmentPause=" + isFragmentPause);
        unRegisterReceiver();
    }

    private void registerReceiver() {
        // A fresh receiver is made on each resume; onPause unregisters the one from the previous
        // resume.
        mGoodsBroadcastReceiver = new GoodsBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Receive_MotorCom");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGoodsBroadcastReceiver, filter);

    }

    private void unRegisterReceiver() {
        if (mGoodsBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGoodsBroadcastReceiver);

        }
    }

    /**
     * Local broadcasts reach onReceive on the main thread; it forwards each reply to mHandler as a
     * new Message.
     */
    private class GoodsBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("action=" + action + " ;" + Thread.currentThread().getName());
            if ("com.eltavel.admin.automat.Receive_MotorCom".equals(action)) {
                // The reply is carried as a Serializable extra under "comResponse".
                ComResponse response = (ComResponse) intent.getSerializableExtra("comResponse");
                LogUtil.d("response=" + response);
                if (!isFragmentPause) {
                    msg = new Message();
                    msg.what = MSG_RECEIVE;
                    msg.obj = response;
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

}
