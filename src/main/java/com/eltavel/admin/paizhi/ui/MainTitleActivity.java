/*
 * Base activity that keeps a title bar of device status indicators (printer, motor, coin acceptor,
 * note acceptor) in step with settings and hardware state. setContentView binds the four indicator
 * views, and onCreate starts a background query that reads the mount settings and counts abnormal
 * motors. It then applies visibility and the motor icon on the UI thread. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, swaps the printer icon whenever a
 * printer status broadcast arrives. The indicator views must be bound before the query result is
 * posted, or onPostExecute dereferences null.
 */
package com.eltavel.admin.paizhi.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.api.DeviceApi;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.masungprint.PrintConnection;
import com.eltavel.admin.paizhi.ormlite.dao.MotorInfoDao;

import java.util.List;

public abstract class MainTitleActivity extends BaseActivity {
    // print status
    protected TextView mPrintStatusTv;
    // motor status
    protected TextView mMotorStatusTv;
    // Coin acceptor status
    protected TextView mGangDuStatusTv;
    // Note acceptor status
    protected TextView mNv11StatusTv;
    /**
     * Set on the AsyncTask worker thread from PrintConnection.getIns, so it is null until
     * doInBackground has run.
     */
    protected PrintConnection mPrinterConnection;
    private BroadcastReceiver mReceiver;
    private MotorInfoDao mMotorInfoDao;
    private DeviceApi mDeviceApi;

    /**
     * Every subclass layout goes through this override, so the four status views are looked up
     * right after inflation; the layout must contain all four ids or the fields stay null.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);


        mPrintStatusTv = (TextView) findViewById(R.id.status_print);
        mMotorStatusTv = (TextView) findViewById(R.id.top_bar_electric);
        mGangDuStatusTv = (TextView) findViewById(R.id.status_icon);
        mNv11StatusTv = (TextView) findViewById(R.id.status_yuan);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only by the printer alarm upload path inside the receiver.
        mDeviceApi = new DeviceApi();

        // The query runs asynchronously, while the receiver registers at once, so a printer
        // broadcast can update the icon before the initial query has finished.
        queryDb();
        registerReceiver();
    }

    private void queryDb() {
        // Fields on the anonymous task are written in doInBackground and read in onPostExecute;
        // AsyncTask runs these in that order, so the UI step sees the values from the worker.
        new AsyncTask<Void, Void, Void>() {

            boolean isMountPrinter = false;
            boolean isMountNote = false;
            boolean isMountOutCoin = false;
            boolean isMountGangDu = false;
            long abnormalCount;

            @Override
            protected Void doInBackground(Void... voids) {
                mPrinterConnection = PrintConnection.getIns(MyApplication.getInstance());
                mMotorInfoDao = new MotorInfoDao(MyApplication.getInstance());
                isMountPrinter = Setting.getInstance().getMountPrinter();
                isMountNote = Setting.getInstance().getMountNote();
                isMountOutCoin = Setting.getInstance().getMountOutCoin();
                isMountGangDu = Setting.getInstance().getMountGangduCoin();
                // The printer status check is only requested when the printer is marked as
                // mounted.
                if (isMountPrinter) {
                    checkPrintStatus();
                }
                // Any count above zero later selects the motor error icon.
                abnormalCount = mMotorInfoDao.queryAbnormalCount();
                LogUtil.d("abnormalCount=" + abnormalCount);
                return null;
            }

            private void checkPrintStatus() {
                mPrinterConnection.checkStatus();
            }

            @Override
            protected void onPostExecute(Void vo) {
                // The motor indicator stays visible in every case; only its icon depends on the
                // abnormal count.
                updateMotorStatus();
                int visibility;
                // Unmounted devices get GONE rather than INVISIBLE, so their space in the title
                // bar collapses.
                visibility = isMountPrinter ? View.VISIBLE : View.GONE;
                mPrintStatusTv.setVisibility(visibility);
                visibility = isMountNote ? View.VISIBLE : View.GONE;
                mNv11StatusTv.setVisibility(visibility);
                visibility = isMountGangDu ? View.VISIBLE : View.GONE;
                mGangDuStatusTv.setVisibility(visibility);
            }

            private void updateMotorStatus() {
                int statusIcon;
                // For example, abnormalCount 2 gives status_motorv3_error and abnormalCount 0
                // gives status_motorv3.
                if (abnormalCount > 0) {
                    statusIcon = R.mipmap.status_motorv3_error;
                } else {
                    statusIcon = R.mipmap.status_motorv3;
                }
                mMotorStatusTv.setBackgroundResource(statusIcon);
            }
        }.execute();
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // This action string must match the one added to the filter below, or the receiver
                // never fires.
                if ("com.eltavel.admin.automat.Printer_Status".equals(action)) {
                    // A missing "status" extra defaults to false, so a broadcast without it shows
                    // the printer error icon.
                    boolean isNormal = intent.getBooleanExtra("status", false);
                    updatePrinterBg(isNormal);
                    if (!isNormal) {
                        int paperStatus = intent.getIntExtra("paperStatus", -1);
                    }
                }
            }


            private void updatePrinterBg(final boolean isNormal) {
                // The background change is posted to the UI thread so the view is only touched
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("printerStatus=" + isNormal);
                        int statusIcon = isNormal ? R.mipmap.status_print : R.mipmap.printer_error;
                        mPrintStatusTv.setBackgroundResource(statusIcon);
                    }
                });
            }

            // On a pool thread, builds an alarm only when the printer is mounted and the
            // foreground activity is the shelves screen. It then uploads the alarm with the saved
            // account and the ANDROID_ID as device number, but only if both the account and the
            // alarm text are non-empty.
            @Deprecated
            private void uploadPrinterStatus(final int paperStatus) {
                ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        boolean isMountPrinter = Setting.getInstance().getMountPrinter();
                        if (isMountPrinter) {
                            String topActivity = getTopActivity(MainTitleActivity.this);
                            LogUtil.d("topActivity=" + topActivity);
                            if ("com.eltavel.admin.winenoble.ui.GoodsShelvesActivity".equals(topActivity)) {
                                String account = Setting.getInstance().getAccount();
                                String dev_no = Settings.Secure.getString(getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                String alarm_msg = getAlarmMsg(paperStatus);
                                if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(alarm_msg)) {
                                    LogUtil.d("alarm_msg=" + alarm_msg);
                                    mDeviceApi.uploadAlarm(account, dev_no, alarm_msg);
                                }
                            }
                        }
                    }

                    // Maps the printer status code to alarm text (status fetch failed, abnormal,
                    // out of paper); any other code yields an empty string, which the caller's
                    // isEmpty check treats as nothing to upload.
                    private String getAlarmMsg(int paperStatus) {
                        String alarm_msg = "";
                        switch (paperStatus) {
                            case PrintConnection.STATUS_GET_STATUS_FAILED:
                                alarm_msg = "热敏打印机获取状态失败！";
                                break;
                            case PrintConnection.STATUS_ABNORMAL:
                                alarm_msg = "热敏打印机状态异常！";
                                break;
                            case PrintConnection.STATUS_LACK_PAPER:
                                alarm_msg = "热敏打印机缺纸！";
                                break;
                        }
                        return alarm_msg;
                    }

                    // getRunningTasks(1) asks for just the most recent task, and the class name of
                    // its top activity is returned; a null list gives null.
                    private String getTopActivity(Activity context) {
                        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
                        if (runningTaskInfos != null) {
                            String topActivity = runningTaskInfos.get(0).topActivity.getClassName().toString();
                            return topActivity;
                        }
                        return null;
                    }
                });
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Printer_Status");
        // Registering through LocalBroadcastManager means only broadcasts sent inside this app
        // process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    /**
     * The null check covers a destroy that happens before registerReceiver assigned the receiver.
     */
    private void unLocalRegisterReceiver() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        unLocalRegisterReceiver();
    }
}
