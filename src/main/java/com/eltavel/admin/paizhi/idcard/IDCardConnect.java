/*
 * Binds to HsOtgService, initialises the card reader, then runs an authenticate-then-read cycle
 * and reports each stage to an IdCardConnectListener and by toast. The constructor starts the
 * binding. When the service connects, MyConn tries init up to twice, reports connect and, on
 * success, starts a timer whose ticks call Authenticate and start readIdCard. readIdCard reads the
 * card on an AsyncTask and uploads the holder's details through DeviceApi. On the UI thread it
 * then cancels the timer and reports read(true). mHSinterface, mCCountDownTimer and the static
 * HsOtgService.ic record are shared across these steps, and unbindService releases the reader and
 * the binding.
 */
package com.eltavel.admin.paizhi.idcard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.eltavel.admin.paizhi.api.DeviceApi;
import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.huashi.otg.sdk.HSInterface;
import com.huashi.otg.sdk.HsOtgService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Binding, unbinding and every toast go through mActivity, so the activity passed in must outlive
 * the connection.
 */
public class IDCardConnect {

    private Activity mActivity;
    private HSInterface mHSinterface;
    private Intent service;
    private MyConn conn;
    private IdCardConnectListener mIdCardConnectListener;
    private DeviceApi mDeviceApi;
    /**
     * Null until connectMachine succeeds and authenticate runs; cancelTimer checks for that, while
     * onProgressUpdate assumes it is set because reads only start from a tick.
     */
    private CCountDownTimer mCCountDownTimer;
    public static final String AUTH_TIMOUT = "timout";
    /**
     * Authenticate result that onTick treats as a lost connection, ending the retries with
     * read(false).
     */
    private static final int STATUS_UN_CONNECT = 0;

    /**
     * Binding starts at once, so listener callbacks can arrive any time after construction, on the
     * main thread where ServiceConnection callbacks run.
     */
    public IDCardConnect(Activity activity, IdCardConnectListener listener) {
        LogUtil.d("init idcard connect");
        mActivity = activity;
        mIdCardConnectListener = listener;
        mDeviceApi = new DeviceApi();
        initIdCardConnect();
    }

    private void initIdCardConnect() {
        service = new Intent(mActivity, HsOtgService.class);
        conn = new MyConn();
        // BIND_AUTO_CREATE starts HsOtgService if it is not running; the result arrives later in
        // MyConn.onServiceConnected.
        mActivity.bindService(service, conn, Context.BIND_AUTO_CREATE);
    }

    class MyConn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly to HSInterface; a binder of any other type would throw
            // ClassCastException here.
            mHSinterface = (HSInterface) service;
            connectMachine();
        }

        private void connectMachine() {
            // At most two attempts: i goes from 2 to 1 for the first try and from 1 to 0 for the
            // second, and a success sets i to 0 so the next check ends the loop. Two failures cost
            // about 400 ms of sleep on the main thread.
            int i = 2;
            boolean isConnect = false;
            while (i-- > 0) {
                if (mHSinterface.init() == 1) {
                    i = 0;
                    showToast("已连接");
                    LogUtil.d(mHSinterface.GetSAM());
                    isConnect = true;
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // connect is reported once either way with an empty message; authentication only
            // starts after a successful init.
            mIdCardConnectListener.connect(isConnect, "");
            if (isConnect) {
                authenticate();
            }
        }

        private void authenticate() {
            // The timer gets 100*1000 and 3*1000 as its total and tick interval; each tick retries
            // Authenticate until a result cancels it, and onFinish reports failure if none does.
            mCCountDownTimer = new CCountDownTimer(100*1000, 3*1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (mHSinterface == null) {
                        LogUtil.e("mHSinterface == null");
                        onConnectedFailed();
                    } else {
                        // Return codes: 1 cancels the timer and reads; 2 reads without cancelling,
                        // so later ticks keep retrying until a read's onProgressUpdate cancels it;
                        // 0 gives up; any other value waits for the next tick.
                        int ret = mHSinterface.Authenticate();
                        if (ret == STATUS_Authenticate_SUCCESS) {
                            cancel();
                            showToast("卡认证成功");
                            mIdCardConnectListener.authenticate(true, "");
                            readIdCard();
                        } else if (ret == STATUS_Authenticate_Failed) {
                            readIdCard();
                        } else if (ret == STATUS_UN_CONNECT) {
                            onConnectedFailed();
                        }
                    }
                }

                // Cancels the timer before reporting read(false); used both when the interface is
                // gone and when Authenticate returns 0.
                private void onConnectedFailed() {
                    cancel();
                    showToast("未连接,无法购买");
                    mIdCardConnectListener.read(false);
                }

                @Override
                public void onFinish() {
                    showToast("卡认证超时，无法购买");
                    mIdCardConnectListener.read(false);
                }
            }.start();
    }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            conn = null;
            mHSinterface = null;
        }
    }


    /**
     * 接口调用返回代码
     */
    private static final int STATUS_READ_SUCCESS = 1;
    /**
     * STATUS_READ_SUCCESS and STATUS_Authenticate_SUCCESS share the value 1 but are compared
     * against the results of different calls.
     */
    private static final int STATUS_Authenticate_SUCCESS = 1;
    private static final int STATUS_Authenticate_Failed = 2;

    /**
     * Does nothing once the service has disconnected. While Authenticate keeps returning 2,
     * successive ticks can each start a read on its own AsyncTask.
     */
    private void readIdCard() {
        if (mHSinterface != null) {
            new AsyncTask<Void, Integer, Void>() {

                Bitmap headBp;
                // Stage codes passed through publishProgress so onProgressUpdate, on the UI
                // thread, knows which stage the background read reached.
                int progress_idInfo = 1;
                int progress_bitmap = 2;
                int progress_read_error = 3;
                int progress_bitmap_error = 4;
                int progress_finish = 5;
                String m_FristPFInfo = "";
                String m_SecondPFInfo = "";

                @Override
                protected Void doInBackground(Void... params) {
                    read();
                    return null;
                }

                private void read() {
                    // ReadCard fills the static HsOtgService.ic record that everything below
                    // reads; on any other result only the read-error and finish codes are
                    // published.
                    int ret = mHSinterface.ReadCard();
                    if (ret == STATUS_READ_SUCCESS) {
                        // The fingerprint block holds two records 512 bytes apart; in each, byte 4
                        // equal to 0x01 selects the formatted text with the finger position from
                        // byte 5 and the quality from byte 6, otherwise the no-fingerprint text.
                        byte[] fp = HsOtgService.ic.getFpDate();
                        if (fp[4] == 0x01) {
                            m_FristPFInfo = String.format("指纹  信息：第一枚指纹注册成功。指位：%s。指纹质量：%d \n",
                                    GetFPcode(fp[5]), fp[6]);
                        } else {
                            m_FristPFInfo = "身份证无指纹 \n";
                        }

                        if (fp[4 + 512] == 0x01) {
                            m_SecondPFInfo = String.format("指纹  信息：第二枚指纹注册成功。指位：%s。指纹质量：%d \n",
                                    GetFPcode(fp[5 + 512]), fp[6 + 512]);
                        } else {
                            m_SecondPFInfo = "身份证无指纹 \n";
                        }
                        // Birth date is formatted with year, month and day markers, for example
                        // 1990年01月02日.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
                        String bdate = df.format(HsOtgService.ic.getBirthDay());
                        int sex;
                        // Sex is sent as 0 only when the card text equals 女 and as 1 for anything
                        // else, including null.
                        if ("女".equals(HsOtgService.ic.getSex())) {
                            sex = 0;
                        } else {
                            sex = 1;
                        }
                        // Called on the background thread with empty strings for the first and
                        // last arguments.
                        mDeviceApi.uploadIdCard("", HsOtgService.ic.getPeopleName(), bdate, HsOtgService.ic.getAddr(), sex, HsOtgService.ic.getIDCard(), "");
                        // Published before the photo is unpacked, so the UI cancels the timer and
                        // reports success even if the photo later fails.
                        publishProgress(progress_idInfo);
                        try {
                            // Only an Unpack result of 0 leads to reading zp.bmp from the wltlib
                            // folder on external storage; any other value publishes neither a
                            // bitmap nor an error code.
                            int unpack = mHSinterface.Unpack();
                            if (unpack == 0) {
                                String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib";
                                FileInputStream fis = new FileInputStream(filepath + "/zp.bmp");
                                headBp = BitmapFactory.decodeStream(fis);
                                fis.close();
                                publishProgress(progress_bitmap);
                            }
                        } catch (FileNotFoundException e) {
                            publishProgress(progress_bitmap_error);
                        } catch (IOException e) {
                            publishProgress(progress_bitmap_error);
                        } catch (Exception e) {
                            publishProgress(progress_bitmap_error);
                        }
                    } else {
                        publishProgress(progress_read_error);
                    }
                    publishProgress(progress_finish);
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    int value = values[0];
                    if (value == progress_idInfo) {
                        // Cancelling here stops any further ticks, including those still running
                        // after an Authenticate result of 2.
                        mCCountDownTimer.cancel();
                        if (HsOtgService.ic != null) {
                            showToast("姓名：" + HsOtgService.ic.getPeopleName());
                        }
                        // cleared here, once shown: the UI thread reads it after doInBackground went on
                        HsOtgService.ic = null;
                        mIdCardConnectListener.read(true);
                    } else if (value == progress_bitmap) {
                        // the head image is not shown here
                    } else if (value == progress_read_error) {
                        showToast("读取失败，请出示身份证");
                    } else if (value == progress_bitmap_error) {
                        showToast("头像读取错误");
                    }
                }
            }.execute();
        }
    }

    /**
     * Lets the owner stop the authentication retries; it has no effect before authenticate has
     * created the timer.
     */
    public void cancelTimer() {
        if (mCCountDownTimer != null) {
            mCCountDownTimer.cancel();
        }
    }

    private void showToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps a finger-position code to its label, for example 0x0B gives 右手拇指. Callers pass a byte,
     * which widens with sign extension, so values of 0x80 and above arrive negative and fall to
     * 未知.
     */
    private String GetFPcode(int FPcode) {
        String s;
        switch (FPcode) {
            case 0x0B:
                s = "右手拇指";
                break;
            case 0x0C:
                s = "右手食指";
                break;
            case 0x0D:
                s = "右手中指";
                break;
            case 0x0E:
                s = "右手环指";
                break;
            case 0x0F:
                s = "右手小指";
                break;
            case 0x10:
                s = "左手拇指";
                break;
            case 0x11:
                s = "左手食指";
                break;
            case 0x12:
                s = "左手中指";
                break;
            case 0x13:
                s = "左手环指";
                break;
            case 0x14:
                s = "左手小指";
                break;
            case 0x61:
                s = "右手不确定指位";
                break;
            case 0x62:
                s = "左手不确定指位";
                break;
            case 0x63:
                s = "其他不确定指位";
                break;
            default:
                s = "未知";
                break;
        }

        return s;
    }

    /**
     * unInit runs before unbinding, while the interface is still held; each step is skipped for
     * whatever is already gone.
     */
    public void unbindService() {
        if (mHSinterface != null) {
            mHSinterface.unInit();
        }
        // conn is null once the service has disconnected
        if (conn != null) {
            mActivity.unbindService(conn);
        }
    }
}
