/*
 * Sets up process-wide state when the app starts: it loads two native libraries, keeps the
 * Application instance for static access through getInstance, starts a logcat process writing to a
 * dated file and stores the screen size in public static fields. It then opens the ORMLite helper
 * on a background thread and sets up crash reporting. Last, it installs a default
 * uncaught-exception handler that reports the crash, relaunches MainActivity and exits.
 * getInstance returns null until onCreate has run.
 */
package com.eltavel.admin.paizhi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.ormlite.DatabaseHelper;
import com.eltavel.admin.paizhi.ui.MainActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApplication extends Application{
    static {
        // Runs once when the class loads, before onCreate, so native code is ready for anything
        // started during creation; a missing library throws UnsatisfiedLinkError and the process
        // stops.
        System.loadLibrary("serial_port");
        System.loadLibrary("pl_droidsonroids_gif");
    }
    private static Application mIns;
    /**
     * These defaults hold only until onCreate replaces them with the real display pixels.
     */
    public static int APP_WIDTH = 1080;
    public static int APP_HEIGHT = 1920;
    public static boolean isWindowState = true;
    public static boolean isDetection = true;       //是否需要自己识别
    public static boolean isAppFirstOrder = true;
    private static final boolean DEVELOPER_MODE = false;

    @Override
    public void onCreate() {
        startStrickMode();
        super.onCreate();
        mIns = this;
        try {
            // Starts a separate logcat process that writes only tag zzz at verbose level (*:S
            // silences every other tag) to the dated file; an IOException is only printed and
            // startup continues.
            Runtime.getRuntime().exec("logcat -f "+ logFile() +" zzz:V *:S");
        } catch (IOException e) {
            e.printStackTrace();
        }

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metric);
        APP_WIDTH = metric.widthPixels;
        APP_HEIGHT = metric.heightPixels;
        // The threshold is 1000 pixels: a 1080-wide display sets isWindowState true, an 800-wide
        // one sets it false.
        if(APP_WIDTH < 1000){
            isWindowState = false;
        }else {
            isWindowState = true;
        }
        LogUtil.e("---  App Version: "+ getVersion() +"  ---");
        initGreeDAO();
        initORMLite();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        initFresco();
        // Installed last, so a crash in an earlier step of onCreate does not reach restartHandler.
        Thread.setDefaultUncaughtExceptionHandler(restartHandler);
    }

    private void initFresco() {

    }

    private void initORMLite() {
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                // Runs on ThreadManager's single thread, so onCreate returns without waiting for
                // the helper to open.
                DatabaseHelper.getHelper(mIns);
            }
        });
    }

    private void startStrickMode() {

    }

    public static Application getInstance() {
        return mIns;
    }

    private void initGreeDAO() {

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private Thread.UncaughtExceptionHandler restartHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            LogUtil.e("restart APP", ex);
            CrashReport.postCatchedException(ex, thread);
            restartApp();
        }
    };

    private void restartApp() {
        Intent intent = new Intent(mIns, MainActivity.class);
        // NEW_TASK is required to start an activity from the Application context; CLEAR_TOP
        // removes activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mIns.startActivity(intent);
        // Ends the crashed process right after the start request, so none of its state carries
        // into the relaunched app.
        System.exit(0);
    }

    private String logFile(){
        final File parenDir = Environment.getExternalStoragePublicDirectory("PaiZhi/Log/");
        if (!parenDir.exists()) {
            parenDir.mkdirs();
        }
        long current=System.currentTimeMillis();
        // The name holds only the day, so every start on the same calendar day targets the same
        // log file.
        SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd");
        String date = sfd.format(new Date(current));
        String filePath = Environment.getExternalStorageDirectory().toString() + "/PaiZhi/Log/log" + date + ".txt";
        LogUtil.i("logFile: " + filePath);
        return filePath;
    }

    /**
     * 获取该app当前的版本
     */
    public String getVersion() {
        // Returned unchanged if the package lookup throws.
        String versionName = "1.0.0";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
