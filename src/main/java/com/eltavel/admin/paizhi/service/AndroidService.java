/*
 * Drives periodic server reporting, the coin acceptor and the step motor from one background
 * service. onCreate sets things up in a fixed order: it reads the Android ID, builds the coin
 * device and registers a local receiver, then schedules delayed messages on mHandler, whose cases
 * hand network work to ThreadManager pools. The local receiver turns coin-device operation
 * broadcasts into calls on mGangduCoin. It also feeds step-motor replies into a one-time homing
 * sequence controlled by isFirstOpen. onDestroy undoes the registrations and clears pending
 * messages, and a separate thread deletes old log files once a day while isServiceOnline stays
 * true.
 */
package com.eltavel.admin.paizhi.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.api.DeviceApi;
import com.eltavel.admin.paizhi.common.BroadCastAtion;
import com.eltavel.admin.paizhi.common.FileTimeout;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.PortConstant;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.download.FileDownloadManager;
import com.eltavel.admin.paizhi.gangduCoin.GangDuCoin;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.serialport.BaseCom;
import com.eltavel.admin.paizhi.stepmotor.StepMotorConnection;

import java.io.File;

public class AndroidService extends Service {
    private GangDuCoin mGangduCoin;

    /**
     * Message codes for mHandler; onCreate sets the first delays for the first three codes, and
     * only MSG_UPDATE_DEVICE_STATUS posts itself again after running.
     */
    private static final int MSG_UPDATE_DEVICE_STATUS = 1;
    private static final int MSG_PLAY_LIST = 2;
    private static final int MSG_UPLOAD_LOACATION = 3;
    private FileDownloadManager mDownloadManager;
    //轮训步进电机是否响应callback code
    public static boolean isStepMotorReturn=false;

    /**
     * Kept in a field so onDestroy can unregister the same receiver instance.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Read once in onCreate and sent as dev_no with each status upload.
     */
    private String mAndroidId;
    private static final int MSG_GOODS_TYPE = 4;
    private DeviceApi mApi;
    /**
     * Assigned inside the background task in initStepMotor; setStepMotorBack reads it later, after
     * a step-motor response has been received.
     */
    private StepMotorConnection mStepMotorConnection;
    @Override
    public void onCreate() {
        super.onCreate();
        mAndroidId = android.provider.Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The coin device and the receiver are created before the loop tasks and the step-motor
        // init, so broadcasts and replies triggered by those already have a handler.
        initDevice();
        registerLocalReceiver();
        mApi = new DeviceApi();
        // Each call posts one message: 5 s, 10 s and 15 s after start. The status task reposts
        // itself every 60 s from its worker, while the play list and location tasks run once per
        // service start.
        addLoopTask(MSG_UPDATE_DEVICE_STATUS,5000);
        addLoopTask(MSG_PLAY_LIST,10000);
        addLoopTask(MSG_UPLOAD_LOACATION,15 * 1000);
        queryReceiptsFootText();
        mDownloadManager = new FileDownloadManager(this);
        mDownloadManager.registerBroadcast();
        // isFirstOpen must be true before initStepMotor sends its first move, or the receiver
        // would drop the reply that starts the reverse move.
        isFirstOpen=true;
        // DeleteLogFile's loop reads this flag, so it must be true before that thread starts or
        // the loop would end at once.
        isServiceOnline = true;
        initStepMotor();
        //删除日志文件
        new DeleteLogFile().start();
    }

    /**
     * Runs in a background task because opening the serial port reads settings and does file I/O.
     * The base speed is set before positiveMotion because getDirectCommand puts the current speed
     * bytes into every frame. With speed fa00 and DEFAULT_FIRST_LEVEL 200, the first frame moves
     * motor address 0 forward by 21200 pulses.
     */
    private void initStepMotor(){
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                //获取步进电机基速
                String hexbase=Setting.getInstance().getHexBaseSpeed(StepMotorConnection.DEAFAULT_BASE_SPEED);
                //初始化步进电机
                mStepMotorConnection=StepMotorConnection.getIns();
                mStepMotorConnection.initSerialPort(MyApplication.getInstance());
                mStepMotorConnection.setBaseSpeed(hexbase);
                //查询初始状态
                mStepMotorConnection.positiveMotion(StepMotorConnection.DEFAULT_FIRST_LEVEL, 0);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        });
    }


    /**
     * Sends the homing move: 2355 mm backwards on motor address 0, which getPulses turns into 2355
     * × 106 = 249630 pulses (hex 3cf1e, sent as 03 cf 1e). It is called only from
     * onReceiveStepMotor on the first B0 reply.
     */
    private void setStepMotorBack(){
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                //步进电机开始回退
                mStepMotorConnection.reverseMove(2355, 0);
                return null;
            }
        });
    }

    /**
     * True from onCreate until the first B0 reply; while it is false, the receiver ignores every
     * step-motor reply.
     */
    private boolean isFirstOpen=false;

    private void initDevice() {
        mGangduCoin = new GangDuCoin();
    }

    /**
     * volatile because DeleteLogFile reads it on its own thread while onCreate and onDestroy write
     * it on the main thread.
     */
    private volatile boolean isServiceOnline = false;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the service and handleMessage runs there. Each case only queues work on
     * ThreadManager, so network calls do not block that looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_UPDATE_DEVICE_STATUS:
                    pollingUploadDeviceStatus();
                    break;
                case MSG_PLAY_LIST:
                    updatePlayList();
                    break;
                case MSG_UPLOAD_LOACATION:
                    uploadLocation();
                    break;
                case MSG_GOODS_TYPE:
                    getGoodType();
                    break;
                default:
                    break;
            }
        }

        // Fetches goods types for the saved account in an AsyncTask; unlike the play list and
        // status tasks, it does not check for an empty account.
        private void getGoodType() {
            ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    String account = Setting.getInstance().getAccount();
                    mApi.takeGoodsType(account);
                    return null;
                }
            });
        }

        private void uploadLocation() {
            //上传地址位置
            LocationUtil.initAmap();
        }

        // Runs in the fixed pool: fetches the play list for the saved account, then lets the
        // download manager check its files. An empty account skips both steps, and nothing reposts
        // MSG_PLAY_LIST.
        private void updatePlayList() {
            ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                @Override
                public void run() {
                    String account = Setting.getInstance().getAccount();
                    if (!TextUtils.isEmpty(account)) {
                        mApi.getPlayList(account);
                        mDownloadManager.checkDownloadFile();
                    }
                }
            });
        }

        private void pollingUploadDeviceStatus() {
            ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                @Override
                public void run() {
                    uploadDeviceStatus();
                }

                // The nonce is the current time in milliseconds. When no account is saved, the
                // upload is skipped but MSG_UPDATE_DEVICE_STATUS is still reposted, so polling
                // keeps a 60 s rhythm until onDestroy clears the handler.
                private void uploadDeviceStatus() {
                    String nonce_str = "" + System.currentTimeMillis();
                    String account = Setting.getInstance().getAccount();
                    if (!TextUtils.isEmpty(account)) {
                        String dev_no = mAndroidId;
                        int lack_coin = getOutCoinStatus();
                        int printerStatus = getPrinterStatus();
                        int noteStatus = getNoteStatus();
                        LogUtil.d("lack_coin="+lack_coin+";noteStatus="+noteStatus+";printerStatus="+printerStatus);
                        mApi.uploadDeviceStatus(nonce_str, account, dev_no, lack_coin, noteStatus, printerStatus);
                    }
                    //每隔60秒上传一次设备状态
                    Message msg = mHandler.obtainMessage(MSG_UPDATE_DEVICE_STATUS);
                    mHandler.sendMessageDelayed(msg, 60 * 1000);
                }

                // Coin dispenser code: 2 when not mounted, 0 when the saved change count is above
                // 50, otherwise 1. For example, 51 coins gives 0 and 50 gives 1.
                private int getOutCoinStatus() {
                    int status = 1;
                    boolean isMount =  Setting.getInstance().getMountOutCoin();
                    if (!isMount) {
                        status = 2;
                    } else {
                        int change = Setting.getInstance().getCoinOfChange(0);
                        if (change > 50) {
                            status = 0;
                        } else {
                            status = 1;
                        }
                    }
                    return status;
                }


                // Note device code: 2 when not mounted. For an NV11 it is 1 when the saved note
                // change is zero or less and 0 otherwise; any other note type reports 0.
                private int getNoteStatus() {
                    int status = 0;
                    boolean isMount = Setting.getInstance().getMountNote();
                    if (!isMount) {
                        status = 2;
                    } else {
                        if (isNv11()) {
                            int change = Setting.getInstance().getNoteOfChange(0);
                            if (change <= 0) {
                                status = 1;
                            } else {
                                status = 0;
                            }
                        } else {
                            status = 0;
                        }
                    }
                    return status;
                }

                private boolean isNv11() {
                    //1:nv11
                    int type = Setting.getInstance().getTypeOfNote(0);
                    return type == PortConstant.TYPE_NV11;
                }

                // Printer code: the saved printer status (default 2) when a printer is mounted,
                // otherwise 2.
                private int getPrinterStatus() {
                    int status = 0;
                    boolean isMountPrinter =  Setting.getInstance().getMountPrinter();
                    if (isMountPrinter) {
                        status =  Setting.getInstance().getStatusOfPrinter(2);
                    } else {
                        status = 2;
                    }
                    return status;
                }

            });
        }
    };

    /**
     * Posts a single delayed message; the task repeats only if its handler posts the same code
     * again.
     */
    private void addLoopTask(int what, int delay) {
        Message msg = mHandler.obtainMessage(what);
        mHandler.sendMessageDelayed(msg, delay);
    }


    /**
     * Runs once per service start in the fixed pool; unlike the polling tasks, it passes the
     * account to the API even when the account is empty.
     */
    private void queryReceiptsFootText() {
        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
            @Override
            public void run() {
                String account = Setting.getInstance().getAccount();
                mApi.queryReceiptsFootText(account);
            }
        });
    }

    /**
     * Returns the same MyBinder on each bind; bound clients call getService to reach this instance
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Clearing isServiceOnline lets DeleteLogFile end after its current sleep. Removing all
     * messages stops the 60 s status loop, and both receivers registered in onCreate are released
     * here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceOnline = false;
        mHandler.removeCallbacksAndMessages(null);
        mDownloadManager.unRegisterBroadcast();
        unLocalRegisterReceiver();
    }

    public void testLog() {
        LogUtil.d("test service");
    }

    public class MyBinder extends Binder {
        public AndroidService getService() {
            return AndroidService.this;
        }
    }

    private MyBinder mBinder = new MyBinder();


    /**
     * Deletes expired logs at start and then every 24 hours. The loop checks isServiceOnline only
     * after each sleep, so after onDestroy it can keep running for up to a day. An interrupt
     * during the sleep is printed and the loop goes on.
     */
    private class DeleteLogFile extends Thread {
        @Override
        public void run() {
            super.run();
            while(isServiceOnline){
                try {
                    DeleteLogFileList();
                    Thread.sleep(1000*60*60*24);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    }




    /**
     * Scans the public PaiZhi/Log directory and deletes each file whose name FileTimeout reports
     * as expired. If the directory cannot be listed, listFiles returns null, and the resulting
     * exception is caught and printed, so nothing is deleted.
     */
    private void DeleteLogFileList() {
        try {
            File dirFile = Environment.getExternalStoragePublicDirectory("PaiZhi/Log/");
            File[] files = dirFile.listFiles();
            for (File file : files) {
                String fileName = file.getName();
                LogUtil.i("Log.txt: " + fileName);
                if (FileTimeout.isDeleteFileForTimeout(fileName)) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void registerLocalReceiver() {

        // LocalBroadcastManager delivers to this receiver on the main thread.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.d("service receive action=" + action);
                if (BroadCastAtion.ACTION_GANGDU_OPERATION.equals(action)) {
                    onGangduOperation(intent);
                }else if(BroadCastAtion.ACTION_STEPMOTOR_RECEIVE.equals(action)){
                    // Step-motor replies are handled only while isFirstOpen is true, so after the
                    // first B0 none reach onReceiveStepMotor, and a later A0 no longer sets
                    // isStepMotorReturn.
                    if(isFirstOpen) {
                        ComResponse response = (ComResponse) intent.getSerializableExtra(BaseCom.KEY_INTENT_RESPONSE);
                        onReceiveStepMotor(response);
                    }
                }
            }

            //判断步进电机是否响应
            private void onReceiveStepMotor(ComResponse response) {
                // The first B0 starts the one-time reverse move and clears isFirstOpen, so later
                // B0 replies do nothing. A0 sets the static isStepMotorReturn flag, which this
                // class never clears.
                if(response!=null){
                    String responseCmd=response.getResponse();
                    LogUtil.d("responseCmd="+responseCmd+";thread="+Thread.currentThread().getName());
                    if("B0".equals(responseCmd)){
                        if(isFirstOpen) {
                            isFirstOpen = false;
                            setStepMotorBack();
                        }
                    }else if("B1".equals(responseCmd)){
                        //无需处理
                    }else if("A0".equals(responseCmd)){
                        isStepMotorReturn=true;
                    }
                }
            }

            // The operation code comes from an int extra that defaults to 0, and codes that match
            // no case are ignored. Closing stops the read task before closing the port, and a
            // command is written only when its string extra is non-empty.
            private void onGangduOperation(Intent intent) {
                int typeOperation = intent.getIntExtra(PortConstant.INTEN_KEY_TYPE_OPERTATION, 0);
                LogUtil.d("typeOperation=" + typeOperation);
                switch (typeOperation) {
                    case PortConstant.GANGDU_INIT_PORT:
                        openGangduPort();
                        break;
                    case PortConstant.GANGDU_START_READ_TASK:
                        mGangduCoin.startReadTask();
                        break;
                    case PortConstant.GANGDU_STOP_READ:
                        mGangduCoin.stopGangduRead();
                        break;
                    case PortConstant.GANGDU_CLOSE_PORT:
                        mGangduCoin.stopGangduRead();
                        mGangduCoin.close();
                        break;
                    case PortConstant.GANGDU_SEND_COMMAND:
                        String gangduCMD = intent.getStringExtra(PortConstant.INTEN_KEY_COMMAND);
                        if (!TextUtils.isEmpty(gangduCMD)) {
                            mGangduCoin.writeCom(gangduCMD);
                        }
                        break;
                    case PortConstant.GANGDU_ENABLE_DEVICE:
                        mGangduCoin.SendEnableCoinMachine();
                        break;
                    case PortConstant.GANGDU_DISABLE_DEVICE:
                        mGangduCoin.SendDisableCoinMachine();
                        break;
                }
            }

            // Opens the coin port with the application context and starts its read task in the
            // same step.
            private void openGangduPort() {
                mGangduCoin.open(MyApplication.getInstance());
                mGangduCoin.startReadTask();
            }
        };

        // Only these two actions reach the receiver; the application-wide LocalBroadcastManager
        // used here is also the one used to unregister.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadCastAtion.ACTION_GANGDU_OPERATION);
        filter.addAction(BroadCastAtion.ACTION_STEPMOTOR_RECEIVE);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(mReceiver, filter);
    }

    private void unLocalRegisterReceiver() {
        // Skips unregistering when no receiver was created.
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(mReceiver);
        }
    }

}
