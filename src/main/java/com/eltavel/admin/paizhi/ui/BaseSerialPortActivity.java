/*
 * Runs one vending sale over serial devices. A paid order is fetched from the server, cash is
 * collected through a note acceptor (the NV11 or ICT type set in settings) and a coin acceptor,
 * and then a pop command goes to the vend motor. When the container has a step-motor lift mounted,
 * the lift is first homed and moved to the row. Motor replies set the trade result, which goes to
 * the server and to the subclass through changeTradeResultUI, and change is then paid out as notes
 * and coins. Device events arrive as local broadcasts and handler messages and meet in
 * mBaseHandler, which updates pay-in totals and flow flags kept in fields shared by all callbacks.
 * Subclasses start a sale with startCashPayMent or startQueryOrderTimer and feed motor replies to
 * onMotorReceive.
 */
package com.eltavel.admin.paizhi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.api.DeviceApi;
import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.gangduCoin.GangDuCoin;
import com.eltavel.admin.paizhi.ict_note.ICTNote;
import com.eltavel.admin.paizhi.masungprint.PrintConnection;
import com.eltavel.admin.paizhi.mhcn61.MH125GAOutCoin;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.model.QueryOrder;
import com.eltavel.admin.paizhi.motorv3.CommandUtil;
import com.eltavel.admin.paizhi.motorv3.MotorConnection;
import com.eltavel.admin.paizhi.motorv3.MotorV3Commands;
import com.eltavel.admin.paizhi.nv11.CCommads;
import com.eltavel.admin.paizhi.nv11.Nv11Manger;
import com.eltavel.admin.paizhi.ormlite.dao.MotorInfoDao;
import com.eltavel.admin.paizhi.ormlite.dao.NoteFloatDao;
import com.eltavel.admin.paizhi.ormlite.dao.OrderDao;
import com.eltavel.admin.paizhi.ormlite.dao.OrderTransactionDao;
import com.eltavel.admin.paizhi.ormlite.dto.MotorInfo;
import com.eltavel.admin.paizhi.ormlite.dto.NoteFloat;
import com.eltavel.admin.paizhi.ormlite.dto.Order;
import com.eltavel.admin.paizhi.stepmotor.StepMotorConnection;
import com.eltavel.admin.paizhi.ui.widget.LoadingDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 基于其他需要串口进行操作的父类
 */
public abstract class BaseSerialPortActivity extends MainTitleActivity {

    /**
     * These codes are handled in the same mBaseHandler switch as codes from CCommads, ICTNote,
     * GangDuCoin and MH125GAOutCoin, so a new code must not equal any of those values.
     */
    private static final int MSG_RESTART_MOTOR_TIMER = 20;
    private static final int MSG_START_MOTOR_TIMEOUT_TIMER = 18;
    private static final int MSG_OUT_OF_COIN = 19;
    private static final int MSG_SHOW_PAYOUT_BTN = 10;
    private static final int MSG_HIDE_PAYOUT_BTN = 11;
    private static final int MSG_HIDE_RECEIVE_BTN = 9;
    private static final int MSG_SHOW_RECEIVE_BTN = 8;
    private static final int MSG_STOP_POLL_NV11_TIMER = 17;
    private static final int MSG_START_OUTCOIN_TIMER = 16;
    private static final int MSG_START_POLL_N11_FOR_PAY = 15;
    private static final int MSG_MOTOR_STATAS_IS_ERROR = 13;

    /**
     * Used from worker threads for queryOrder, tradeResult and uploadAlarm; it is created at the
     * end of onCreate.
     */
    public DeviceApi mApi;
    /**
     * Found in initView; the handler sets the visibility of mReceiveBtn without a null check, so
     * initView must have run before MSG_SHOW_RECEIVE_BTN or MSG_HIDE_RECEIVE_BTN arrive.
     */
    protected Button mPayOutBtn;
    protected Button mReceiveBtn;
    private LoadingDialog dialog;

    /**
     * Order for the step-motor sequence. popupGoods sets it when a lift is mounted, and the
     * timeout runnables and startStepMotor read it later.
     */
    private QueryOrder mOrder;
    /**
     * Price of the cash sale, set in startCashPayMent. prePopGoods compares allPayIn with it, and
     * a value of 0 makes prePopGoods only log.
     */
    private float cunrentOrderPrince;//当前订单金额
    /**
     * Cash taken so far in whole units. A note adds its credit amount and each coin event adds 1.
     * startCashPayMent resets it to 0.
     */
    private int allPayIn;//当前总进现金
    /**
     * Note value the NV11 pays out as change. startNv11 overwrites it from settings, and
     * giveChange divides the excess by it.
     */
    private int changeDinemination = 10;//找零金额单位
    private Nv11Manger mNv11Manager;
    /**
     * Cleared when a cash sale starts and set the first time the pay-in reaches the price, so
     * popupGoods runs only once per sale however many more coins arrive.
     */
    private boolean isMotorRunning;
    /**
     * Read from settings on each cash sale. A value of 1 selects the NV11 path in isNv11; any
     * other value uses the ICT acceptor.
     */
    private int mTypeNote = 0;//纸钞机
    private GangDuCoin mGangDu;
    private ICTNote mICTNote;
    private MH125GAOutCoin mMH125GAOutCoin;


    /**
     * Thread and handler for the coin read loop. startReadGangduTask creates them once, and
     * onDestroy quits the thread.
     */
    private HandlerThread mHandlerThread;
    private Handler mGanduHandler;
    /**
     * Orders keyed by their pop command. onMotorReceive looks up the entry under mCurPopCommon and
     * removes it once a final or timeout reply arrives.
     */
    private Map<String, QueryOrder> mQueryOrders = new HashMap<>();
    /**
     * Order number mapped to its polling timer. cancelAllOrderTimer cancels every timer in the map
     * but leaves the entries in place.
     */
    private Map<String, CCountDownTimer> mQueryOrderResultTimers = new HashMap<>();
    private CCountDownTimer mNv11PollTimer;
    /**
     * True from onStart to onStop. The ICT and coin read loops keep running only while it is true,
     * so clearing it in onStop ends them.
     */
    private boolean isActivityForceground;
    private OrderDao mOrderDao;
    private OrderTransactionDao mOrderTransactionDao;
    private NoteFloatDao mNoteFloatDao;
    private MotorInfoDao mMotorInfoDao;

    /**
     * Also the key into mQueryOrders and the request attached to each motor response in
     * onMotorReceive.
     */
    protected String mCurPopCommon;//当前购买物品的发送命令
    /**
     * giveChange sets it to paid-in minus price. onReceiveOutCoin lowers it as coins are reported
     * out and clamps it at 0.
     */
    private float mExcess;//找零计数
    private BroadcastReceiver mReceiver;
    //电机转动
    protected MotorConnection mMotorConnection;
    private StepMotorConnection mStepMotorConnection;
    protected PrintConnection mPrinterConnection;
    /**
     * Order stored when a note acceptor starts. prePopGoods pops this order once enough money is
     * in.
     */
    private QueryOrder currentQueryOrder;

    /**
     * initPort and startDao only queue background work and return, so the device connections and
     * DAOs are set some time after onCreate ends. The logged time covers only the queuing and the
     * inline setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long begingTime = System.currentTimeMillis();
        initPort();
        startDao();
        initOutCoin();
        mGangDu = new GangDuCoin();
        mApi = new DeviceApi();
        LogUtil.d("onCreate time is =" + (System.currentTimeMillis() - begingTime));
    }

    /**
     * Builds the NV11 manager, the motor, step-motor and printer connections off the main thread.
     * onPostExecute then runs on the main thread and, in detection mode, starts the step-motor
     * check.
     */
    private void initPort() {
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mNv11Manager = new Nv11Manger();
                mMotorConnection = MotorConnection.getIns();
                mMotorConnection.initSerialPort(MyApplication.getInstance());
                // Base speed comes from settings, falling back to the StepMotorConnection default,
                // and is applied right after the port is opened.
                String hexbase = Setting.getInstance().getHexBaseSpeed(StepMotorConnection.DEAFAULT_BASE_SPEED);
                mStepMotorConnection = StepMotorConnection.getIns();
                mStepMotorConnection.initSerialPort(MyApplication.getInstance());
                mStepMotorConnection.setBaseSpeed(hexbase);
                mPrinterConnection = PrintConnection.getIns(MyApplication.getInstance());
                mPrinterConnection.checkStatus();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LogUtil.e("---startStepDetection---");
                if (MyApplication.isDetection) {
                    // getStepMotorNum returns the first mounted container index from 0 to 6, or -1
                    // if none. One is subtracted: a first mount at index 2 gives stepNo 1, while
                    // index 0 or no mount gives a negative number and turns detection off.
                    int stepNo = (getStepMotorNum()) - 1;
                    if (stepNo >= 0) {
                        startStepDetection(stepNo);
                        showLoading();
                    } else {
                        MyApplication.isDetection = false;
                    }
                    // 100 * 400 is 40000 ms. If detection is still on after 40 s, it is cleared,
                    // the loading dialog closes and the activity finishes. An A0 reply does the
                    // same sooner.
                    mBaseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (MyApplication.isDetection) {
                                MyApplication.isDetection = false;
                                dismissLoading();
                                finish();
                            }
                        }
                    }, 100 * 400);
                }
            }
        });
    }

    /**
     * Each call makes a new dialog. dismissLoading clears the reference, so a second dismiss does
     * nothing.
     */
    private void showLoading() {
        dialog = new LoadingDialog(this);
        dialog.show();
    }

    private void dismissLoading() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The DAOs are created on a background task. isMotorStatusError checks for a null motor DAO
     * and treats it as a motor error.
     */
    private void startDao() {
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mOrderDao = new OrderDao(MyApplication.getInstance());
                mOrderTransactionDao = new OrderTransactionDao(MyApplication.getInstance());
                mNoteFloatDao = new NoteFloatDao(MyApplication.getInstance());
                mMotorInfoDao = new MotorInfoDao(MyApplication.getInstance());
                return null;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d("onStart");
        isActivityForceground = true;
        registerLocalReceiver();
    }

    /**
     * Leaving the foreground stops order polling, which also stops coin reading, and closes the
     * NV11. onStop later disables the coin and ICT acceptors.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d("base onpause");
        cancelAllOrderTimer();
        closeNv11();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d("onStop");
        // Clearing the flag before the disable calls makes the ICT and coin read loops exit after
        // their current sleep.
        isActivityForceground = false;
        disableGangdu();
        disableICTNote();
        unLocalRegisterReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a queued, not yet running, coin read runnable is removed. quitSafely lets the loop
        // in progress finish, and that loop ends because onStop cleared the foreground flag.
        removeGangduReadTask();
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
        }
    }

    @Override
    public void initView() {
        mReceiveBtn = (Button) findViewById(R.id.goods_receive_btn);
        LogUtil.d("mReceiveBtn =" + mReceiveBtn);
        mPayOutBtn = (Button) findViewById(R.id.goods_playout_btn);
    }

    private void initOutCoin() {
        // The dispenser reports through mBaseHandler as MSG_OUTCOIN_RESPONSE. mBaseHandler is a
        // field initializer, so it already exists here.
        mMH125GAOutCoin = new MH125GAOutCoin(mBaseHandler);
    }

    /**
     * 轮询查询到结果即退出循环
     *
     * @param order_no
     */
    public void pollingPayResult(String order_no) {
        LogUtil.d("begin to queryPayResult");
        // Runs on a pool thread through startQueryPayResult. The nonce is the current time in
        // milliseconds, and the response is closed whether or not it succeeded. parseOrderStatus
        // also accepts the null a failed parse returns.
        String nonce_str = "" + System.currentTimeMillis();
        Response re = mApi.queryOrder(nonce_str, order_no);
        if (re != null) {
            if (re.isSuccessful()) {
                QueryOrder order = parseJson(re.body());
                parseOrderStatus(order);
            }
            re.close();
        }
    }

    /**
     * Only the latest polling timer is held here; a new call cancels the previous one before
     * replacing it.
     */
    CCountDownTimer mOrderInfoTimer;

    /**
     * 开启支付定时器120s 查询支付结果
     *
     * @param order_no
     */
    protected void startQueryOrderTimer(final String order_no) {

        // An empty order number returns early and leaves any running timer untouched.
        if (TextUtils.isEmpty(order_no)) {
            LogUtil.e("order_no is null");
            return;
        }

        if (mOrderInfoTimer != null) {
            mOrderInfoTimer.cancel();
        }

        // 120000 ms with 2000 ms ticks gives about 60 server queries, each queued on the fixed
        // pool. When the countdown ends, code 8 is passed to the subclass.
        mOrderInfoTimer = new CCountDownTimer(120000L, 2000L) {
            @Override
            public void onTick(long l) {
                startQueryPayResult(order_no);
            }

            @Override
            public void onFinish() {
                LogUtil.d("finish order_no=" + order_no);
                changeTradeResultUI(8, "");
            }
        };
        mOrderInfoTimer.start();
        // Registered by order number so that cancelAllOrderTimer can stop it once a final status
        // arrives or the screen pauses.
        mQueryOrderResultTimers.put(order_no, mOrderInfoTimer);
    }

    private void setStepMotorBackground() {
        if (isStepMotorMount) {
            ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    setStepMotorBack();
                    return null;
                }
            });
        }
    }

    private void startQueryPayResult(final String order_no) {
        // The network call must not run on the main thread, so each tick hands it to the fixed
        // thread pool.
        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
            @Override
            public void run() {
                pollingPayResult(order_no);
            }
        });
    }


    /**
     * Returns null if reading the body throws IOException, which is not logged, or if the JSON
     * does not match. The body is closed in finally on every path.
     */
    private QueryOrder parseJson(ResponseBody body) {
        QueryOrder order = null;
        try {
            String json = body.string();
            LogUtil.d("body=" + json);
            Gson gson = new Gson();
            order = gson.fromJson(json, QueryOrder.class);
        } catch (IOException e) {
        } catch (JsonSyntaxException jsonEx) {
            LogUtil.e("json", jsonEx);
        } finally {
            if (body != null) {
                body.close();
            }
        }
        return order;
    }

    private SparseArray<String> mOldOrders = new SparseArray<>();

    /**
     * Orders whose number is found in mOldOrders are only logged; any other order goes through the
     * same status handling as a polled result.
     */
    protected void setPayOrderInfo(QueryOrder orderInfo) {
        boolean isOldOrderNo = false;
        for (int i = 0, size = mOldOrders.size(); i < size; i++) {
            String oldOrderNo = mOldOrders.get(i);
            if (oldOrderNo.equals(orderInfo.getOrder_no())) {
                isOldOrderNo = true;
                break;
            }
        }
        LogUtil.e("isOldOrderNo=" + isOldOrderNo);
        if (isOldOrderNo) {
            LogUtil.e("the order_no is old");
        } else {
            parseOrderStatus(orderInfo);
        }
    }

    /**
     * Any status other than 1 stops polling and coin reading. A motor error is checked before
     * status 2 pops the goods. Every order without a motor error is passed to addToDb.
     */
    private void parseOrderStatus(QueryOrder order) {
        if (order == null) {
            LogUtil.e("order == null");
        } else {
            int orderSatus = order.getStatus();
            if (orderSatus != 1) {
                cancelAllOrderTimer();
            }
            boolean isMotroError = isMotorError(order);
            LogUtil.d("isMotroError = " + isMotroError);
            if (isMotroError) {
                cancelAllOrderTimer();
                // The container is sent as obj so the handler can hand it to changeTradeResultUI
                // with code 6.
                mBaseHandler.sendMessage(mBaseHandler.obtainMessage(MSG_MOTOR_STATAS_IS_ERROR, order.getSev_no()));
                uploadMotorAlarm(order.getDev_no(), order.getSev_no(), order.getRow(), order.getCol());
            } else {
                if (orderSatus == 2) {
                    changeTradeResultUI(7, "");
                    popupGoods(order);
                }
                addToDb(order);
            }
        }
    }

    /**
     * Orders without a number are skipped. The row gets the order's status, column and device
     * number.
     */
    private void addToDb(QueryOrder result) {
        String order_no = result.getOrder_no();
        if (!TextUtils.isEmpty(order_no)) {
            LogUtil.d("insert to db order_no=" + order_no);
            Order newOrder = new Order();
            newOrder.setOrder_no(order_no);
            newOrder.setStatus(result.getStatus());
            newOrder.setCol(result.getCol());
            newOrder.setDev_no(result.getDev_no());
            mOrderDao.add(newOrder);
        }
    }

    /**
     * Cancels each registered timer without removing it from the map, and also stops coin reading.
     * That is why both onPause and a final order status halt the coin acceptor.
     */
    private void cancelAllOrderTimer() {
        Iterator<String> keys = mQueryOrderResultTimers.keySet().iterator();
        while (keys.hasNext()) {
            CCountDownTimer timer = mQueryOrderResultTimers.get(keys.next());
            if (timer != null) {
                timer.cancel();
            }
        }
        mGangDu.stopGangduRead();
    }

    /**
     * Set per order by popupGoods from the container's mount setting. onMotorReceive uses it to
     * decide whether to send the lift back after a final reply.
     */
    private boolean isStepMotorMount;

    private void popupGoods(QueryOrder order) {
        // Coin reading stops before the vend begins, so coins that arrive during the motor run are
        // not read.
        mGangDu.stopGangduRead();
        if (order == null) {
            LogUtil.e("null == order");
        } else {
            String dev_no = order.getDev_no();
            // An empty command means the position has no motor command, so nothing is cached or
            // started.
            mCurPopCommon = CommandUtil.getPopCommond(order.getSev_no(), order.getRow(), order.getCol());
            LogUtil.d("dev_no=" + dev_no + ";popCommon=" + mCurPopCommon);
            if (TextUtils.isEmpty(mCurPopCommon)) {
                LogUtil.e("popCommand is empty");
            } else {
                isStepMotorMount = Setting.getInstance().getMountStepMotor(CommandUtil.getContainerNo(order.getSev_no()));
                mQueryOrders.put(mCurPopCommon, order);//缓存下来待后续处理
                // With a lift, counters are reset, the container address is stored for
                // setStepMotorBack and homing starts. An A0 reply then calls startStepMotor, and
                // B0 after the move calls startMotor. Without a lift, the vend motor starts at
                // once.
                if (isStepMotorMount) {
                    isFirstCmdStep = true;
                    isStepMotorReturnZero = false;
                    stepMotorBackCount = 0;
                    startStepMotorCount = 0;
                    getStepMotorAddress(order.getSev_no());
                    firstStepMotorBack();
                    mOrder = order;
                } else {
                    startMotor();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // TODO: ==========================================步进电机相关 start=========================================
    private int stepMotorNo = 0;

    /**
     * Detection reuses startStepMotorCount, so the count is reset here before the first forward
     * move.
     */
    public void startStepDetection(int num) {
        stepMotorNo = num;
        startStepMotorCount = 0;
        motorDetection();
    }


    /**
     * Makes up to three forward moves of 300, each guarded by a 10 s timeout whose runnable calls
     * this method again while detection is on. Trace: count 0 to 1, 1 to 2, 2 to 3; the fourth
     * call, with count 3, reverses 2355 instead.
     */
    public void motorDetection() {
        if (MyApplication.isDetection) {
            if (startStepMotorCount < 3) {
                startStepMotorCount++;
                mStepMotorConnection.positiveMotion(300, stepMotorNo);
                mBaseHandler.removeCallbacks(startStepMotorTimeoutRunnable);
                mBaseHandler.postDelayed(startStepMotorTimeoutRunnable, 1000 * 10);
            } else {
                mStepMotorConnection.reverseMove(2355, stepMotorNo);
            }
        }
    }

    /**
     * Set by the first A0 after homing. startMotor runs on B0 only when this is true.
     */
    private boolean isStepMotorReturnZero;
    /**
     * Makes the 20 s stepMotorReSetTimeout arm only on the first unrecognised reply of an order.
     */
    private boolean isFirstCmdStep = false;
    /**
     * Homing attempts for the current order, capped at 3 in firstStepMotorBack.
     */
    private int stepMotorBackCount = 0;
    /**
     * Forward moves made, capped at 3 in both startStepMotor and motorDetection.
     */
    private int startStepMotorCount = 0;
    /**
     * Posted 10 s after each forward move, and removed by any step-motor reply. When it fires,
     * detection makes another move; otherwise startStepMotor retries mOrder.
     */
    private Runnable startStepMotorTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (MyApplication.isDetection) {
                motorDetection();
            } else {
                startStepMotor(mOrder);
            }
        }
    };

    /**
     * Posted 10 s after each homing command. It retries homing until an A0 sets
     * isStepMotorReturnZero.
     */
    private Runnable firstBackTimeout = new Runnable() {
        @Override
        public void run() {
            if (!isStepMotorReturnZero) {
                LogUtil.e("firstBack count: " + stepMotorBackCount);
                firstStepMotorBack();
            }
        }
    };

    /**
     * Posted 20 s after the first unrecognised step-motor reply of an order. B0, B1, A0, A1 and a
     * first-order B5 cancel it; if it fires, code 4 goes to the server and the UI.
     */
    private Runnable stepMotorReSetTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.e("--------------stepMotorReSetTimeout----------- " + System.currentTimeMillis());
            requestTradeResult(mOrder.getOrder_no(), 4);
            changeTradeResultUI(4, mOrder.getSev_no());
        }
    };


    /**
     * Checks mount flags for containers 0 through 6 in order and returns the first index set, or
     * -1 when none is mounted.
     */
    public int getStepMotorNum() {
        int i;
        for (i = 0; i <= 6; i++) {
            if (Setting.getInstance().getMountStepMotor(i)) {
                return i;
            }
        }
        return -1;
    }

    private void firstStepMotorBack() {
        // After three homing commands with no A0, a further timeout only logs, and the order waits
        // on other timers.
        if (stepMotorBackCount < 3) {
            LogUtil.e("StepMotor  firstStepMotorBack >>> " + System.currentTimeMillis());
            stepMotorBackCount++;
            setStepMotorBack();
            mBaseHandler.removeCallbacks(firstBackTimeout);
            mBaseHandler.postDelayed(firstBackTimeout, 10 * 1000);
        } else {
            LogUtil.e("--------------firstBack Timeout----------- " + System.currentTimeMillis());
        }
    }

    /**
     * 启动步进电机
     */
    private void startStepMotor(QueryOrder order) {
        // A fourth call after three moves reports code 4 for mOrder instead of moving. The homing
        // timeout is removed here because a move only starts after homing is confirmed.
        if (startStepMotorCount < 3) {
            startStepMotorCount++;
            LogUtil.e("StepMotor  positiveMotion >>> " + System.currentTimeMillis());
            int distance = getStepMotorDistance(order);
            mStepMotorConnection.positiveMotion(distance, getStepMotorAddress(order.getSev_no()));
            mBaseHandler.removeCallbacks(firstBackTimeout);
            mBaseHandler.removeCallbacks(startStepMotorTimeoutRunnable);
            mBaseHandler.postDelayed(startStepMotorTimeoutRunnable, 1000 * 10);
        } else {
            LogUtil.e("startStepMotor error >>> " + System.currentTimeMillis());
            requestTradeResult(mOrder.getOrder_no(), 4);
            changeTradeResultUI(4, mOrder.getSev_no());
        }
    }

    private int mCurrentStepMotorAddress = 0;

    /**
     * Containers "A" to "F" map to addresses 0 to 5; any other value, null included, gives 0. The
     * result is also stored for setStepMotorBack.
     */
    private int getStepMotorAddress(String sev_no) {
        int address = 0;
        if ("A".equals(sev_no)) {
            address = 0;
        } else if ("B".equals(sev_no)) {
            address = 1;
        } else if ("C".equals(sev_no)) {
            address = 2;
        } else if ("D".equals(sev_no)) {
            address = 3;
        } else if ("E".equals(sev_no)) {
            address = 4;
        } else if ("F".equals(sev_no)) {
            address = 5;
        }
        mCurrentStepMotorAddress = address;
        return mCurrentStepMotorAddress;
    }

    /**
     * The row is parsed only when it is all digits; otherwise row 1 is used. Example: row "3"
     * reads the third-level setting, which defaults to 600. A null order gives 200.
     */
    private int getStepMotorDistance(QueryOrder order) {
        int distance = 200;
        if (order != null) {
            String rowStr = order.getRow();
            int row = 1;
            if (TextUtils.isDigitsOnly(rowStr)) {
                row = Integer.valueOf(rowStr);
            }
            distance = getStepLevelDistance(row);
        }
        return distance;
    }

    /**
     * Rows 1 to 6 read their own level setting, defaulting to row times 200. Any other row, such
     * as 0 or 7, gets 200.
     */
    private int getStepLevelDistance(int row) {
        int distance = 200;
        int defaultDistance = row * 200;
        switch (row) {
            case 1:
                distance = Setting.getInstance().getFirstLevleDistance(defaultDistance);
                break;
            case 2:
                distance = Setting.getInstance().getSecondLevleDistance(defaultDistance);
                break;
            case 3:
                distance = Setting.getInstance().getThirdLevleDistance(defaultDistance);
                break;
            case 4:
                distance = Setting.getInstance().getFourthLevleDistance(defaultDistance);
                break;
            case 5:
                distance = Setting.getInstance().getFifthLevleDistance(defaultDistance);
                break;
            case 6:
                distance = Setting.getInstance().getSixthLevleDistance(defaultDistance);
                break;
            default:
                break;
        }
        return distance;
    }

    /**
     * Uses whatever address getStepMotorAddress last stored, so the lift goes back for the
     * container of the latest popped order.
     */
    private void setStepMotorBack() {
        mStepMotorConnection.reverseMove(2355, mCurrentStepMotorAddress);
    }

    private void startMotor() {
        // CommonUtil.isMutipleClick works with mHits, shared with restartMotor, and a 5000 ms
        // window to decide whether the command is dropped as a repeat.
        if (CommonUtil.isMutipleClick(mHits, 5000)) {
            LogUtil.e("invalid motor cmd");
        } else {
            LogUtil.e("StepMotor  Start Motor >>> " + System.currentTimeMillis());
            // Sends MSG_RESTART_MOTOR_TIMER 30 s later. A final reply in onMotorReceive removes
            // it; without one, restartMotor resends the command.
            mBaseHandler.sendEmptyMessageDelayed(MSG_RESTART_MOTOR_TIMER, 30 * 1000);
            mMotorConnection.writeCom(mCurPopCommon);
        }
    }

    private void restartMotor() {
        if (CommonUtil.isMutipleClick(mHits, 5000)) {
            LogUtil.e("restart motor cmd");
        } else {
            // The handler starts a 12 s read timeout on the connection for the resent command. If
            // it expires, onMotorReceive gets an empty response with STATUS_READ_TIMEOUT.
            mBaseHandler.sendMessage(mBaseHandler.obtainMessage(MSG_START_MOTOR_TIMEOUT_TIMER, mCurPopCommon));
            mMotorConnection.writeCom(mCurPopCommon);
        }
    }
    // TODO: ==========================================步进电机相关 end=========================================

    protected void onMotorReceive(ComResponse response) {
        // Replies are matched to the order cached under the current pop command. With no cached
        // order, the reply is only logged.
        String request = mCurPopCommon;
        response.setRequest(request);
        LogUtil.d("response=" + response + ";ThreadName=" + Thread.currentThread().getName());
        QueryOrder order = mQueryOrders.get(request);
        if (order == null) {
            LogUtil.e("null === order");
        } else {
            String re = response.getResponse();
            // An empty response with a status other than STATUS_READ_TIMEOUT is ignored. A read
            // timeout fails the sale: code 4, a full refund, a status record, an alarm and the
            // lift sent back.
            if (TextUtils.isEmpty(re)) { //timeout
                if (MotorV3Commands.STATUS_READ_TIMEOUT == response.getStatus()) {
                    String order_no = order.getOrder_no();
                    LogUtil.e("time out = " + order_no);
                    mQueryOrders.remove(request);
                    requestTradeResult(order_no, 4);
                    changeTradeResultUI(4, order.getSev_no());
                    lastReceive = "";
                    giveChange(order, allPayIn, 0);
                    insertMotorInfoToDb(request, MotorV3Commands.STATUS_OTHER_EXCEPTIOIN);
                    uploadMotorAlarm(order.getDev_no(), order.getSev_no(), order.getRow(), order.getCol());
                    setStepMotorBack();
                }
            } else {
                // Replies can arrive in pieces, so the new piece is joined to the previous one.
                // Example: "00" then "01" join to "0001". Only the last piece is kept for the next
                // join.
                String allReceive = lastReceive + re;
                LogUtil.d("allReceive=" + allReceive);
                lastReceive = re;
                // Defaults to 4; only the success branch below changes it to 3.
                int tradeResult = 4;

                //判断应答是是否是00
                String boardNo = CommandUtil.getBoardNo(request);
                LogUtil.d("boardNo=" + boardNo);
                String normal = "00" + boardNo;
                String noExist = "02" + boardNo;
                String cmdError = "03" + boardNo;
                boolean isEnd = true;
                // A reply ends the vend as a success when the joined text equals "00" plus the
                // board number, or starts with the board number and ends in "00". For board "01"
                // that means "0001", or any text of the form "01…00". "02" and "03" plus the
                // board number end it as a failure. Anything else leaves isEnd false and waits for
                // more bytes.
                if (allReceive.equalsIgnoreCase(normal) || (allReceive.startsWith(boardNo) && allReceive.endsWith("00"))) {
                    tradeResult = 3;
                    printOrderPaper(order);
                } else if (noExist.equalsIgnoreCase(allReceive)) {
                    tradeResult = 4;
                } else if (cmdError.equalsIgnoreCase(allReceive)) {
                    tradeResult = 4;
                } else {
                    isEnd = false;
                }

                // A final reply stops the motor timer, reports the result and returns change. It
                // then disables the acceptors (the NV11 once its change is out, see
                // MSG_STOP_POLL_NV11_TIMER) and, with a step motor mounted, sends the lift back.
                if (isEnd) {
                    mMotorConnection.cancelMotorTimer();
                    String order_no = order.getOrder_no();
                    LogUtil.d("order_no=" + order_no);
                    mQueryOrders.remove(request);
                    requestTradeResult(order_no, tradeResult);
                    changeTradeResultUI(tradeResult, order.getSev_no());
                    lastReceive = "";
                    // On success only the excess over the price is returned; on failure everything
                    // paid in is refunded. A failure also raises an alarm and records the command
                    // with a non-normal status in the table that isMotorStatusError reads.
                    if (tradeResult == 3) {
                        giveChange(order, allPayIn, cunrentOrderPrince);
                    } else {
                        giveChange(order, allPayIn, 0);
                        uploadMotorAlarm(order.getDev_no(), order.getSev_no(), order.getRow(), order.getCol());
                        insertMotorInfoToDb(request, MotorV3Commands.STATUS_OTHER_EXCEPTIOIN);
                    }
                    // On the NV11 path the note acceptor is left on here, because it is closed
                    // only after its change notes are paid.
                    if (!isNv11(mTypeNote)) {
                        disableICTNote();
                    }
                    disableGangdu();
                    mBaseHandler.sendEmptyMessage(MSG_HIDE_RECEIVE_BTN);
                    mBaseHandler.removeMessages(MSG_RESTART_MOTOR_TIMER);
                    if (isStepMotorMount) {
                        setStepMotorBack();
                    }
                }
            }
        }
    }

    /**
     * Empty commands are skipped. Writes go to the single thread, so they are stored in the order
     * queued.
     */
    private void insertMotorInfoToDb(final String command, final int motorStatus) {
        if (!TextUtils.isEmpty(command)) {
            ThreadManager.getInstance().addToSingleThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("insert to db command=" + command);
                    MotorInfo dto = new MotorInfo();
                    dto.setCommand(command);
                    dto.setStatus(motorStatus);
                    mMotorInfoDao.add(dto);
                }
            });
        }
    }

    /**
     * 打印订单凭条
     *
     * @param order
     */
    private void printOrderPaper(final QueryOrder order) {
        // Printing runs on a background task and only after a success reply.
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mPrinterConnection.print(order);
                return null;
            }
        });
    }

    /**
     * The disable command is queued on the coin thread, while the read flag is stopped at once on
     * the caller's thread.
     */
    private void disableGangdu() {
        ThreadManager.getInstance().addToGangduThread(new Runnable() {
            @Override
            public void run() {
                mGangDu.SendDisableCoinMachine();
            }
        });
        mGangDu.stopGangduRead();
    }

    /**
     * Does nothing unless the note type is NV11. The poll timer is cancelled first so that no new
     * polls are queued after the disable and close.
     */
    private void closeNv11() {
        if (isNv11(mTypeNote)) {
            LogUtil.d("begin to close nv11");
            cancelNv11PollTimer();
            ThreadManager.getInstance().addToNv11Thread(new Runnable() {
                @Override
                public void run() {
                    mNv11Manager.disable();
                    mNv11Manager.close();
                }
            });
        }
    }

    /**
     * An empty order number sends nothing. The server call runs on the fixed pool.
     */
    private void requestTradeResult(final String order_no, final int tradeResult) {
        if (!TextUtils.isEmpty(order_no)) {
            LogUtil.d("order_no=" + order_no + ";tradeResult=" + tradeResult);
            ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                @Override
                public void run() {
                    mApi.tradeResult(order_no, tradeResult);
                }
            });
        }
    }

    /**
     * The cancelled timer stays referenced; startPollingNv11Timer cancels it again and replaces
     * it.
     */
    protected void cancelNv11PollTimer() {
        if (mNv11PollTimer != null) {
            LogUtil.d("cancel poll timer");
            mNv11PollTimer.cancel();
        }
    }

    private boolean isTopActivity() {
        // Coin events, dispenser replies and step-motor replies are acted on only when this
        // activity name is on top.
        return CommonUtil.isTopActivity("GoodsShelvesActivity");
    }

    /**
     * 需要在对应的界面重写
     *
     * @param tradeResult
     * @param sev_no
     */
    public abstract void changeTradeResultUI(int tradeResult, String sev_no);

    /**
     * Coins to dispense as change, computed in giveChange.
     */
    private int mOutCoin;
    /**
     * Change notes still to pay. onNoteDispensed counts it down.
     */
    private int mPayoutTimes;//找零次数

    /**
     * 将剩余的钱找零
     *
     * @param order
     */
    private void giveChange(QueryOrder order, int allPayIn, float cunrentOrderPrince) {
        // Only pay type 3 makes change. Example with NV11 and a note value of 10: paid 25 and
        // price 3 give an excess of 22, so 2 notes and 2 coins. The int cast applies before % and
        // /, so 22.5 is treated as 22. Without NV11, the whole 22 goes out as coins.
        if (order != null) {
            int payType = order.getPay_type();
            if (3 == payType) {
                mExcess = allPayIn - cunrentOrderPrince;
                if (isNv11(mTypeNote)) {
                    mOutCoin = (int) mExcess % changeDinemination;
                    mPayoutTimes = (int) mExcess / changeDinemination;
                    LogUtil.d("changeDinemination=" + changeDinemination + ";mPayoutTimes=" + mPayoutTimes);
                    nv11Payout(mPayoutTimes);
                } else {
                    mOutCoin = (int) mExcess;
                }
                LogUtil.d("mOutCoin=" + mOutCoin);
                outCoin(mOutCoin);
            }
        }
    }

    /**
     * One note is requested per call; onNoteDispensed requests the rest. With zero notes, the NV11
     * is closed right away through the handler.
     */
    private void nv11Payout(final int payoutTimes) {
        if (payoutTimes > 0) {
            ThreadManager.getInstance().addToNv11Thread(new Runnable() {
                @Override
                public void run() {
                    mNv11Manager.payout();
                }
            });
        } else {
            mBaseHandler.sendEmptyMessage(MSG_STOP_POLL_NV11_TIMER);
        }
    }

    /**
     * Zero or negative amounts are skipped. The dispenser is opened and the read task is started
     * through the main thread before the count is sent.
     */
    private void outCoin(final int coin) {
        if (coin > 0) {
            ThreadManager.getInstance().addToOutCoinThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("out coin=" + coin);
                    mMH125GAOutCoin.open(MyApplication.getInstance());
                    mBaseHandler.sendEmptyMessage(MSG_START_OUTCOIN_TIMER);
                    mMH125GAOutCoin.outCoin(coin);
                }
            });
        }
    }

    /**
     * Starts the dispenser's read task; its replies come back to mBaseHandler as
     * MSG_OUTCOIN_RESPONSE.
     */
    private void startOutCoinReadTimer(long future, long interal) {
        mMH125GAOutCoin.startReadOutCoinTask();
    }


    /**
     * 现金支付：找零币充足时查询订单，再开启纸币机和钢镚机收款
     *
     * @param order_no
     */
    protected void startCashPayMent(final String order_no, final float total_fee) {
        // An empty order number or a price of 0 or less returns before any state changes.
        // Otherwise the NV11 is closed and old timers are cancelled before the new price and
        // totals are set.
        if (TextUtils.isEmpty(order_no) || total_fee <= 0) {
            LogUtil.e("cash pay failed");
            return;
        }
        closeNv11();
        cancelAllOrderTimer();
        cunrentOrderPrince = total_fee;
        allPayIn = 0;
        isMotorRunning = false;
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {

            // The coin float counter in settings, defaulting to 0, must be at least 10.
            // updateOutCoinNum lowers it as coins go out.
            public boolean isLackOfCoin() {
                int coinOfChange = Setting.getInstance().getCoinOfChange(0);
                LogUtil.d("coinOfChange= " + coinOfChange);
                return coinOfChange < 10;
            }

            @Override
            protected Void doInBackground(Void... params) {
                boolean lackOfCoin = isLackOfCoin();
                if (lackOfCoin) {
                    mBaseHandler.sendEmptyMessage(MSG_OUT_OF_COIN);
                } else {
                    String nonce_str = "" + System.currentTimeMillis();
                    Response re = mApi.queryOrder(nonce_str, order_no);
                    if (re != null) {
                        if (re.isSuccessful()) {
                            // The receive button is shown as soon as the query succeeds, before
                            // the order is parsed or the motor is checked.
                            mBaseHandler.sendEmptyMessage(MSG_SHOW_RECEIVE_BTN);
                            QueryOrder order = parseJson(re.body());
                            LogUtil.d("QueryOrder is null? " + (order == null));
                            if (order == null) {
                                return null;
                            }
                            boolean isMotroError = isMotorError(order);
                            LogUtil.d("test isMotroError = " + isMotroError);
                            if (isMotroError) {
                                // No container is attached here, so the subclass receives code 6
                                // with a null container.
                                mBaseHandler.sendEmptyMessage(MSG_MOTOR_STATAS_IS_ERROR);
                                uploadMotorAlarm(order.getDev_no(), order.getSev_no(), order.getRow(), order.getCol());
                            } else {
                                // Read again on every sale, defaulting to 0, which is the ICT
                                // path.
                                mTypeNote = Setting.getInstance().getTypeOfNote(0);
                                if (isNv11(mTypeNote)) {
                                    startNv11(order);
                                } else {
                                    startICTNote(order);
                                }
                                startGangduCoin(order);
                            }
                        }
                    } else {
                        LogUtil.e("pay cash failed order respone is null");
                    }
                }
                return null;
            }
        });
    }

    private boolean isNv11(int type) {
        return type == 1;
    }

    /**
     * The alarm text names the container and the motor index from CommandUtil. It is sent with the
     * account from settings on a background task.
     */
    private void uploadMotorAlarm(final String dev_no, final String sev_no, final String row, final String col) {
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String account = Setting.getInstance().getAccount();
                LogUtil.d("account=" + account);
                StringBuffer alarmMsg = new StringBuffer();
                alarmMsg.append("货柜 ").append(sev_no).append("的").append(CommandUtil.getMotorIndex(row, col)).append("号电机有误");
                mApi.uploadAlarm(account, dev_no, alarmMsg.toString());
                return null;
            }
        });
    }

    /**
     * A position with no pop command counts as a motor error; otherwise the stored motor status
     * decides.
     */
    private boolean isMotorError(QueryOrder order) {
        String motroCommon = CommandUtil.getPopCommond(order.getSev_no(), order.getRow(), order.getCol());
        LogUtil.d("motroCommon=" + motroCommon);
        return TextUtils.isEmpty(motroCommon) ? true : isMotorStatusError(motroCommon);
    }

    /**
     * A missing DAO or a missing record also counts as an error. Only a record whose status equals
     * STATUS_NORMAL lets the sale go on.
     */
    private boolean isMotorStatusError(String motroCommon) {
        boolean isMotorError = true;
        if (mMotorInfoDao == null) {
            LogUtil.e("mMotorInfoDao is null");
        } else {
            MotorInfo motorInfo = mMotorInfoDao.queryInfo(motroCommon);
            if (motorInfo == null) {
                LogUtil.e("motorInfo is null");
            } else {
                int motorStatus = motorInfo.getStatus();
                LogUtil.d("motorInfo is motorStatus=" + motorStatus);
                isMotorError = (motorStatus != MotorV3Commands.STATUS_NORMAL);
            }
        }
        return isMotorError;
    }


    /**
     * 纸币机初始化、轮询投纸币
     *
     * @param order
     */
    private void startICTNote(QueryOrder order) {
        // Each sale creates a new ICTNote, opens and enables it, sets its accepted values and
        // starts a read loop.
        if (order != null) {
            currentQueryOrder = order;
            mICTNote = new ICTNote();
            mICTNote.open(MyApplication.getInstance());
            mICTNote.SendEnableCoinMachine();
            setICTAmout(order);
            startICTReadTask();
        }
    }

    /**
     * 设置纸币机可接收面额
     */
    private void setICTAmout(QueryOrder order) {
        // Passes 15 when the total fee is above 10 and 7 otherwise.
        if (order.getTotal_fee() > 10) {
            mICTNote.setPermission(15);
        } else {
            mICTNote.setPermission(7);
        }
    }

    /**
     * Does nothing if no ICT acceptor was ever created. The counter in the log only numbers the
     * disable calls.
     */
    private void disableICTNote() {
        if (mICTNote != null) {
            ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    LogUtil.d("threadName" + Thread.currentThread().getName() + ";disableICTNote=" + disableICTNoteCount++);
                    mICTNote.SendDisableCoinMachine();
                    return null;
                }
            });
        }
    }

    int disableICTNoteCount = 0;

    /**
     * Reads every 200 ms on the ICT pool until onStop clears the foreground flag.
     */
    private void startICTReadTask() {
        ThreadManager.getInstance().addICTThreadPool(new Runnable() {
            @Override
            public void run() {
                while (isActivityForceground) {
                    mICTNote.readData(1);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 纸币机初始化、轮询投纸币
     *
     * @param order
     */
    private void startNv11(QueryOrder order) {
        // The change value from settings, default 10, configures the NV11 and also becomes
        // changeDinemination for giveChange. Polling starts 1 s later through the handler.
        if (order != null) {
            currentQueryOrder = order;
            LogUtil.d("start nv11");
            mNv11Manager.open();
            int value = Setting.getInstance().getNV11ChangeValue(10);
            changeDinemination = value;
            mNv11Manager.setRouting(value, 1);
            mNv11Manager.setInhibits(true);
            mNv11Manager.enable();
            mBaseHandler.sendEmptyMessageDelayed(MSG_START_POLL_N11_FOR_PAY, 1000);
        }
    }

    /**
     * 开启轮询纸币机定时器
     */
    private void startPollingNv11Timer() {
        // 90000 ms at 500 ms gives up to 180 polls, each queued on the NV11 thread. Nothing
        // happens when the timer ends.
        cancelNv11PollTimer();
        mNv11PollTimer = new CCountDownTimer(90 * 1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                LogUtil.d("baseserial millisUntilFinished = " + millisUntilFinished);
                ThreadManager.getInstance().addToNv11Thread(new Runnable() {
                    @Override
                    public void run() {
                        mNv11Manager.pollNv11();
                    }
                });

            }

            @Override
            public void onFinish() {
            }
        };
        mNv11PollTimer.start();
    }

    /**
     * 开启钢镚机投币
     */
    private void startGangduCoin(QueryOrder order) {
        LogUtil.d("begin to open gangdu");
        // Opens and enables the coin acceptor before the read loop is posted.
        mGangDu.open(MyApplication.getInstance());
        mGangDu.SendEnableCoinMachine();
        startReadGangduTask();
    }

    private void startReadGangduTask() {
        // The thread is created once and then reused. The loop blocks it while the activity is in
        // the foreground, so a second post runs only after the first loop ends.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("GangduRead", 5);
            mHandlerThread.start();
            mGanduHandler = new Handler(mHandlerThread.getLooper());
            LogUtil.d("GangduRead had create");
        }
        mGanduHandler.post(mGangduRunnable);
    }

    private Runnable mGangduRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads every 300 ms until onStop clears the foreground flag.
            while (isActivityForceground) {
                LogUtil.d("gangdu HandlerThread...");
                mGangDu.readData(1);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    LogUtil.e("sleep", e);
                }
            }
        }
    };


    private void removeGangduReadTask() {
        // Removes only a loop that is queued and not yet running.
        if (mGanduHandler != null && mGangduRunnable != null) {
            mGanduHandler.removeCallbacks(mGangduRunnable);
        }
    }

    /**
     * Previous piece of the motor reply, cleared when a sale ends.
     */
    private String lastReceive = "";
    /**
     * Text of the latest step-motor reply.
     */
    private String mLastStepMotorCmd = "";
    /**
     * Two timestamps that CommonUtil.isMutipleClick uses to filter repeated start and restart
     * motor commands.
     */
    private long[] mHits = new long[2];

    /**
     * Created on the thread that builds the activity, normally the main thread. It serialises all
     * UI changes and the pay-in state updates.
     */
    private Handler mBaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            LogUtil.d("base what =" + what);
            switch (what) {
                // Arrives 30 s after startMotor when no final reply has removed it.
                case MSG_RESTART_MOTOR_TIMER:
                    restartMotor();
                    break;
                case MSG_START_MOTOR_TIMEOUT_TIMER:
                    String motorCMD = (String) msg.obj;
                    mMotorConnection.startTimeOutTimer(motorCMD, 1000 * 12);
                    break;
                case MSG_OUT_OF_COIN:
                    showToast("抱歉，无法找零，请使用支付宝或者微信支付", Toast.LENGTH_LONG);
                    break;
                case MSG_HIDE_RECEIVE_BTN:
                    mReceiveBtn.setVisibility(View.GONE);
                    break;
                case MSG_SHOW_RECEIVE_BTN:
                    mReceiveBtn.setVisibility(View.VISIBLE);
                    break;
                case MSG_START_POLL_N11_FOR_PAY:
                    startPollingNv11Timer();
                    break;
                case MSG_STOP_POLL_NV11_TIMER:
                    closeNv11();
                    break;
                case MSG_START_OUTCOIN_TIMER:
                    //开启监控出币情况的读取任务
                    startOutCoinReadTimer(10 * 1000, 200);
                    break;
                case MSG_MOTOR_STATAS_IS_ERROR:
                    showToast("电机设备有误，请联系管理员");
                    String sev_no = (String) msg.obj;
                    changeTradeResultUI(6, sev_no);
                    break;
                // Both note acceptors send the credited amount as a boxed Integer in obj.
                case CCommads.SSP_POLL_CREDIT: //进币
                case ICTNote.MSG_ICT_COIN_RECEIVE:
                    int payIn = (int) msg.obj;
                    LogUtil.d("payIn=" + payIn);
                    allPayIn += payIn;
                    prePopGoods();
                    break;
                // A coin event carries no value; onReceiveCoin adds 1 unit.
                case GangDuCoin.MSG_GANGDU_COIN_RECEIVE:
                    onReceiveCoin();
                    break;
                case MH125GAOutCoin.MSG_OUTCOIN_RESPONSE:
                    LogUtil.d("out coin response");
                    // Dispenser replies are ignored unless the shelf screen is on top.
                    if (isTopActivity()) {
                        ComResponse outCoinRe = (ComResponse) msg.obj;
                        String outReq = outCoinRe.getRequest();
                        String outCoinRStr = outCoinRe.getResponse();
                        onReceiveOutCoin(outReq, outCoinRStr);
                    }
                    break;
                default:
                    break;
            }
        }

        private void prePopGoods() {
            // Example: price 5 and 3 paid shows "请继续支付：2.0元". At or above the price, the coin and
            // ICT acceptors are disabled and the order pops once. The NV11 is left for closeNv11
            // after change.
            if (mReceiveBtn != null) {
                mReceiveBtn.setVisibility(View.VISIBLE);
                mReceiveBtn.setText("投币：" + allPayIn + "元");
            }
            if (cunrentOrderPrince == 0) {
                LogUtil.e("cunrentOrderPrince is 0");
            } else if (allPayIn >= cunrentOrderPrince) {
                disableAcceptMachine();
                if (!isMotorRunning) {//防止多次启动电机
                    isMotorRunning = true;
                    popupGoods(currentQueryOrder);
                }
            } else if (allPayIn < cunrentOrderPrince) {
                float need = cunrentOrderPrince - allPayIn;
                showToast("请继续支付：" + need + "元");
            }
        }

        private void disableAcceptMachine() {
            disableGangdu();
            disableICTNote();
        }

        private void onReceiveOutCoin(String outReq, String outCoinRStr) {
            LogUtil.d("outCoinRStr=" + outCoinRStr);
            // Replies with an empty request or response are skipped. Otherwise the coin counters
            // are updated and a dispense marker lowers mExcess. One prefix stops the read task,
            // and two others reset the dispenser.
            if (!(TextUtils.isEmpty(outReq) || TextUtils.isEmpty(outCoinRStr))) {
                updateOutCoinNum(outCoinRStr);
                if (outCoinRStr.contains("050103070010")) {
                    int outNum = getOutNum(outCoinRStr.trim());
                    // getOutNum gives 1 or 2 per reply, and mExcess never goes below 0.
                    mExcess -= outNum;
                    if (mExcess < 0) {
                        mExcess = 0;
                    }
                }
                if (outCoinRStr.startsWith("050103080011")) {
                    if (mMH125GAOutCoin != null) {
                        mMH125GAOutCoin.removeOutCoinReadTask();
                    }
                } else if (outCoinRStr.startsWith("050103BB")
                        || outCoinRStr.startsWith("05010304020F")) {
                    if (mMH125GAOutCoin != null) {
                        mMH125GAOutCoin.reset();
                    }
                }
            }
        }

        private int updateOutCoinNum(String outCoinRStr) {
            int num = 0;
            if (!TextUtils.isEmpty(outCoinRStr) && outCoinRStr.contains("050103AA0")) {
                int index = outCoinRStr.indexOf("050103AA0");
                // The count is the single character right after the 9-character marker
                // "050103AA0". Example: "050103AA03" yields 3. Only one digit is read, so counts
                // from 0 to 9 are recognised; a reply that ends at the marker counts nothing.
                String result = outCoinRStr.length() > index + 9 ? outCoinRStr.substring(index).substring(9, 10) : "";
                LogUtil.d("indexOf result=" + result);
                // Only a positive digit changes the settings. The payout counter goes up and the
                // coin float goes down, both on the single thread.
                if (!TextUtils.isEmpty(result) && TextUtils.isDigitsOnly(result)) {
                    num = Integer.valueOf(result);
                    if (num > 0) {
                        final int outNum = num;
                        ThreadManager.getInstance().addToSingleThread(new Runnable() {
                            @Override
                            public void run() {
                                int oldCoinOut = Setting.getInstance().getCoinOfPayOut(0);
                                int total = oldCoinOut + outNum;
                                Setting.getInstance().setCoinOfPayOut(total);
                                int oldCoinChange = Setting.getInstance().getCoinOfChange(0);
                                int totalCoinChange = oldCoinChange - outNum;
                                Setting.getInstance().setCoinOfChange(totalCoinChange);
                                LogUtil.d("CoinOfPayOut=" + total + ";totalCoinChange=" + totalCoinChange);
                            }
                        });
                    }
                }
            }
            return num;
        }

        @Deprecated
        private int getOutNum(String outCoinRStr) {
            // Counts how many 12-character markers appear at the start of the reply, at most two.
            // A reply of exactly the marker gives 1, the marker twice gives 2, and any other reply
            // keeps the default 1.
            int num = 1;
            if (!TextUtils.isEmpty(outCoinRStr)) {
                int length = outCoinRStr.length();
                if (outCoinRStr.startsWith("050103070010")) {
                    if (length == 12) {
                        num = 1;
                    } else if (length > 12) {
                        String second = outCoinRStr.substring(12);
                        LogUtil.d("second=" + second);
                        if (second.startsWith("050103070010")) {//2次
                            num = 2;
                        } else {
                            num = 1;
                        }
                    }
                } else {
                    if (length > 12) {
                        if (outCoinRStr.substring(12).startsWith("050103070010")) {
                            num = 1;
                        }
                    }
                }
                LogUtil.d("outnum=" + num);
            }
            return num;
        }

        private void onReceiveCoin() {
            // Each coin event adds exactly 1 unit to the pay-in total.
            allPayIn += 1;
            LogUtil.d("allPayIn=" + allPayIn);
            prePopGoods();
        }
    };
    /**
     * Posted 20 s after a B5 on the app's first order. Setting the count to 1 leaves room for two
     * more forward moves before startStepMotor reports failure.
     */
    private Runnable resetFirstOrder_B5 = new Runnable() {
        @Override
        public void run() {
            startStepMotorCount = 1;
            startStepMotor(mOrder);
        }
    };

    private void registerLocalReceiver() {
        // A new receiver is made on each onStart and unregistered in onStop. Actions without a
        // branch below are ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.d("goodsshelf action=" + action);
                if ("com.eltavel.admin.automat.Nv11_Ressult".equals(action)) {
                    int sspCommand = intent.getIntExtra("commands", -1);
                    LogUtil.d("sspCommand =" + sspCommand);
                    // Only credit and dispensed events are handled; other NV11 command codes are
                    // ignored.
                    switch (sspCommand) {
                        case CCommads.SSP_POLL_CREDIT:
                            int noteCredit = intent.getIntExtra("credit_amount", 0);
                            onReceiveNote(noteCredit, sspCommand);
                            break;
                        case CCommads.SSP_POLL_NOTE_DISPENSED:
                            onNoteDispensed();
                            break;
                    }
                } else if ("com.eltavel.admin.automat.Receive_One_Coin".equals(action)) {
                    // Coin events are passed on only when the shelf screen is on top.
                    if (isTopActivity()) {
                        Message msg = new Message();
                        msg.what = GangDuCoin.MSG_GANGDU_COIN_RECEIVE;
                        mBaseHandler.sendMessage(msg);
                    }
                } else if ("com.eltavel.admin.automat.Receive_ict_note".equals(action)) {
                    // ICT notes are not checked against the top activity, unlike coins.
                    int noteCredit = intent.getIntExtra("noteValue", 0);
                    LogUtil.d("ictnote=" + noteCredit);
                    onReceiveNote(noteCredit, ICTNote.MSG_ICT_COIN_RECEIVE);
                } else if ("com.eltavel.admin.automat.Receive_STEPMOTOR".equals(action)) {
                    if (isTopActivity()) {
                        ComResponse response = (ComResponse) intent.getSerializableExtra("comResponse");
                        onReceiveStepMotor(response);
                    }
                }
            }

            private void onReceiveStepMotor(final ComResponse response) {
                if (response != null) {
                    // Any reply ends the wait for the forward-move timeout and the B5 retry.
                    mBaseHandler.removeCallbacks(startStepMotorTimeoutRunnable);
                    mBaseHandler.removeCallbacks(resetFirstOrder_B5);
                    final String responseCmd = response.getResponse();
                    mLastStepMotorCmd = responseCmd;
                    LogUtil.i("responseCmd=" + responseCmd + ";thread=" + Thread.currentThread().getName());
                    // Outside detection, B0 starts the vend motor only after homing was confirmed
                    // by A0. In detection, it sends the lift back.
                    if ("B0".equals(responseCmd)) {
                        mBaseHandler.removeCallbacks(stepMotorReSetTimeout);
                        if (MyApplication.isDetection) {
                            mStepMotorConnection.reverseMove(2355, stepMotorNo);
                        } else {
                            LogUtil.e("StepMotor  return B0 >>> " + System.currentTimeMillis());
                            if (isStepMotorReturnZero) {
                                startMotor();
                            }
                        }
                    } else if ("B1".equals(responseCmd)) {
                        mBaseHandler.removeCallbacks(stepMotorReSetTimeout);
                        if (MyApplication.isAppFirstOrder) {
                            MyApplication.isAppFirstOrder = false;
                        }
                    } else if ("A0".equals(responseCmd)) {
                        if (MyApplication.isDetection) {
                            MyApplication.isDetection = false;
                            dismissLoading();
                            finish();
                        } else {
                            mBaseHandler.removeCallbacks(stepMotorReSetTimeout);
                            mBaseHandler.removeCallbacks(firstBackTimeout);
                            if (!isStepMotorReturnZero) {
                                isStepMotorReturnZero = true;
                                LogUtil.e("StepMotor  isStepMotorReturnZero >>> " + System.currentTimeMillis());
                                startStepMotor(mOrder);
                            }
                        }
                    } else if ("A1".equals(responseCmd)) {
                        mBaseHandler.removeCallbacks(stepMotorReSetTimeout);
                        if (MyApplication.isDetection) {
                            mStepMotorConnection.reverseMove(2355, stepMotorNo);
                        }
                    } else if ("B5".equals(responseCmd)) {
                        // On the app's first order, a B5 waits 20 s and retries the move; after
                        // that, the same request is resent at once.
                        if (MyApplication.isAppFirstOrder) {
                            MyApplication.isAppFirstOrder = false;
                            mBaseHandler.removeCallbacks(stepMotorReSetTimeout);
                            mBaseHandler.postDelayed(resetFirstOrder_B5, 2 * 10 * 1000);
                        } else {
                            mStepMotorConnection.writeCom(response.getRequest());
                        }
                    } else {
                        final String request = response.getRequest();
                        // Replies "00" to "05" and replies without a request do nothing. In
                        // detection, other replies resend at once. Otherwise they arm the 20 s
                        // reset timeout once per order and resend after 5 s.
                        if (!TextUtils.isEmpty(request) &&
                                !"00".equals(responseCmd) &&
                                !"01".equals(responseCmd) &&
                                !"02".equals(responseCmd) &&
                                !"03".equals(responseCmd) &&
                                !"04".equals(responseCmd) &&
                                !"05".equals(responseCmd)) {

                            if (MyApplication.isDetection) {
                                mStepMotorConnection.writeCom(request);
                            } else {
                                if (isFirstCmdStep) {
                                    isFirstCmdStep = false;
                                    mBaseHandler.postDelayed(stepMotorReSetTimeout, 20 * 1000);
                                }
                                new CCountDownTimer(5 * 1000, 5 * 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        LogUtil.d("re setback");
                                        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                response.getType();
                                                mStepMotorConnection.writeCom(request);
                                                return null;
                                            }
                                        });
                                    }
                                }.start();
                            }
                        }
                    }
                }
            }


            private void onReceiveNote(final int noteCredit, int what) {
                // The handler message goes out first, so the pay-in total is updated on the main
                // thread; the ledger write runs after it on a worker.
                Message msg = new Message();
                msg.what = what;
                msg.obj = noteCredit;
                mBaseHandler.sendMessage(msg);
                onNoteAddToNoteFloat(noteCredit);
            }

            private void onNoteAddToNoteFloat(final int noteCredit) {
                // Zero or negative credits are not recorded. Totals live in settings, and the row
                // is saved with type 1 and the configured NV11 change value as its channel.
                if (noteCredit > 0) {
                    ThreadManager.getInstance().addToSingleThread(new Runnable() {
                        @Override
                        public void run() {
                            int oldIn = Setting.getInstance().getNoteOfPayIn(0);
                            int totalPayIn = oldIn + noteCredit;
                            LogUtil.d("total note in=" + totalPayIn);
                            Setting.getInstance().setNoteOfPayIn(totalPayIn);

                            int oldTotalBalance = Setting.getInstance().getNoteOfBalance(0);
                            int totalBalance = oldTotalBalance + noteCredit;
                            Setting.getInstance().setNoteOfBalance(totalBalance);

                            addNoteToDb();
                        }

                        private void addNoteToDb() {
                            int channel = Setting.getInstance().getNV11ChangeValue(0);
                            String date = CommonUtil.getDateTime();
                            LogUtil.d("add note insert channel=" + channel);
                            NoteFloat note = new NoteFloat();
                            note.setTime(date);
                            note.setGivechange_type(1);
                            note.setChannel(channel);
                            note.setAmount(noteCredit);
                            mNoteFloatDao.add(note);
                        }
                    });
                }
            }

            private void onNoteDispensed() {
                LogUtil.d("continue to payout");
                // The note ledger is written before the remaining note count changes.
                onNoteOutToDb();
                // Each dispensed-note event uses up one of the payouts counted in giveChange. The
                // next note is requested only after the previous one is reported, and the NV11 is
                // closed when the count reaches 0.
                mPayoutTimes--;
                if (mPayoutTimes > 0) {
                    ThreadManager.getInstance().addToNv11Thread(new Runnable() {
                        @Override
                        public void run() {
                            mNv11Manager.payout();
                        }
                    });
                } else {
                    mBaseHandler.sendEmptyMessage(MSG_STOP_POLL_NV11_TIMER);
                }
            }


            private void onNoteOutToDb() {
                ThreadManager.getInstance().addToSingleThread(new Runnable() {
                    @Override
                    public void run() {
                        // The configured change value, defaulting to -1, is the value of each paid
                        // note; with no value set, nothing is recorded. Otherwise it is added to
                        // the payout total, taken off the note float and saved as a type 2 row.
                        int channelRMB = Setting.getInstance().getNV11ChangeValue(-1);
                        if (channelRMB != -1) {
                            LogUtil.d("out insert channelRMB=" + channelRMB);
                            final int outCash = channelRMB;
                            int oldTotalPayout = Setting.getInstance().getNoteOfPayOut(0);
                            int totalOut = oldTotalPayout + outCash;
                            Setting.getInstance().setNoteOfOut(totalOut);
                            LogUtil.d("totalOut=" + totalOut);

                            int outNoteChange = Setting.getInstance().getNoteOfChange(0);
                            int totalNoteChange = outNoteChange - outCash;
                            Setting.getInstance().setNoteOfChange(totalNoteChange);
                            LogUtil.d("totalNoteChange=" + totalNoteChange);


                            String dateStr = CommonUtil.getDateTime();

                            NoteFloat note = new NoteFloat();
                            note.setTime(dateStr);
                            note.setGivechange_type(2);
                            note.setChannel(channelRMB);
                            mNoteFloatDao.add(note);
                        }
                    }
                });
            }
        };
        // Covers the actions handled above plus one with no branch, which is received and ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Setting_Fragment_Switch");
        filter.addAction("com.eltavel.admin.automat.Nv11_Ressult");
        filter.addAction("com.eltavel.admin.automat.Receive_One_Coin");
        filter.addAction("com.eltavel.admin.automat.Receive_ict_note");
        filter.addAction("com.eltavel.admin.automat.Receive_STEPMOTOR");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unLocalRegisterReceiver() {
        // The receiver field is kept after unregistering; onStart replaces it with a new one.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }
}
