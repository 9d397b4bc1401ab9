/*
 * Static helpers for timing repeated clicks, formatting the current date, finding video files,
 * checking the foreground activity and turning a code into an amount. The video methods all build
 * on getJinyVideoFolder as their root, and they create the requested subfolder if it is absent
 * before listing it. getAllLocalVideoPaths joins the usb and internet listings in that order. The
 * click detector keeps its state only in the array the caller passes in.
 */
package com.eltavel.admin.paizhi.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.MyApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonUtil {
    /**
     * 判断在指定时间内是否连续点击了 mHits.length 次
     */
    public static boolean isMutipleClick(long[] mHits, long intervalTime) {
        // The caller must keep the same array across calls, and its length is the number of clicks
        // required. Example with length 3 and intervalTime 500: clicks at 100, 400 and 550 leave
        // {100,400,550}, and 100 >= 550-500 gives true.
        boolean isValid = false;
        //数组整体左移一位，丢弃最早的点击时间
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        //实时记录点击的事件(赋值某一个下标的值)
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // Zero entries from a fresh array fail this test once uptime exceeds intervalTime, so
        // fewer real clicks than the array length do not count.
        if (mHits[0] >= (SystemClock.uptimeMillis() - intervalTime)) {
            //最早一次点击的时间 大于等于 当前系统启动时间 - 间隔时间， 返回true
            isValid = true;
        }
        return isValid;
    }


    /**
     * format是规定输出日期的格式，大写的代表24小时制，小写的代表12小时制
     */
    public static final String getDate() {
        // MM is month and dd is day, formatted in the default locale and time zone.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = sDateFormat.format(new java.util.Date());
        return date;
    }

    public static final String VIDEO_FOLDER_NAME = "PaiZhi_video";
    public static final String VIDEO_FOLDER_USB = "usb";
    public static final String VIDEO_FOLDER_INTERNET = "internet";


    /**
     * 从本地获取视频       用于离线显示视频
     */
    public static String getLocalVideoPath() {
        StringBuilder result = new StringBuilder();
        String jinyPath = CommonUtil.getJinyVideoFolder();
        File videoFile = new File(jinyPath, CommonUtil.VIDEO_FOLDER_USB);
        // The result of mkdirs is not checked. If the folder still does not exist, list() returns
        // null and the method returns early.
        if (!videoFile.exists()) {
            videoFile.mkdirs();
        }
        String parentPath = videoFile.getAbsolutePath();
        // list() yields bare names, not paths. It includes subdirectories as well as files, and
        // its order is not guaranteed.
        String[] list = videoFile.list();
        if (list == null) {
            return result.toString();
        }
        for (String tempath : list) {
            if (!TextUtils.isEmpty(tempath)) {
                result.append("file://").append(parentPath)
                        .append(File.separator).append(tempath).append(",");
            }
        }
        return result.toString();
    }

    /**
     * 获取视频文件夹路径
     */
    public static String getJinyVideoFolder() {
        // 获取外部存储的路径
        String parentFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // 外部存储下用于存放视频文件的文件夹
        File parent = new File(parentFolder, CommonUtil.VIDEO_FOLDER_NAME);
        // Only builds the path. The folder is created elsewhere, when a listing method calls
        // mkdirs on a subfolder.
        return parent.getAbsolutePath();
    }

    /**
     * 从本地获取视频
     */
    public static List<String> getLocalVideoPath(String folder) {
        List<String> allPaths = new ArrayList<>();
        String jinyPath = CommonUtil.getJinyVideoFolder();
        File videoFile = new File(jinyPath, folder);
        if (!videoFile.exists()) {
            videoFile.mkdirs();
        }
        String parentPath = videoFile.getAbsolutePath();
        String[] list = videoFile.list();
        if (list == null) {
            return allPaths;
        }
        for (String tempath : list) {
            if (!TextUtils.isEmpty(tempath)) {
                StringBuffer result = new StringBuffer();
                // 设置路径
                result.append(parentPath).append(File.separator).append(tempath);
                allPaths.add(result.toString());
            }
        }
        return allPaths;
    }

    /**
     * A name present in both folders appears twice, under two different paths.
     */
    public static List<String> getAllLocalVideoPaths() {
        List<String> allPaths = new ArrayList<>();
        allPaths.addAll(getLocalVideoPath(VIDEO_FOLDER_USB));
        allPaths.addAll(getLocalVideoPath(VIDEO_FOLDER_INTERNET));
        return allPaths;
    }

    /**
     * 检测当前页面
     */
    public static String getTopActivity() {
        // get(0) takes the most recent task, and an empty task list would throw
        // IndexOutOfBoundsException.
        ActivityManager.RunningTaskInfo runningTaskInfo = ((ActivityManager) MyApplication.getInstance().
                getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0);
        ComponentName componentInfo = runningTaskInfo.topActivity;
        return componentInfo.getShortClassName();
    }

    /**
     * 判断是否当前页面对没
     */
    public static boolean isTopActivity(String packageName) {
        String topActivity = getTopActivity();
        LogUtil.d("topActivity=" + topActivity);
        // A substring match, so a short argument can match several names. The argument is compared
        // with the activity's short class name, not a package.
        return topActivity.contains(packageName);
    }

    /**
     * 获取当前日期 年月日 时分秒
     */
    public static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Codes 1 to 6 map to 1, 5, 10, 20, 50 and 100, so 0x04 gives 20. Any other code, including 0
     * or a negative value, returns 0.
     */
    public static int getCashAmount(int credit) {
        int amount = 0;
        switch (credit) {
            case 0x01:
                amount = 1;
                break;
            case 0x02:
                amount = 5;
                break;
            case 0x03:
                amount = 10;
                break;
            case 0x04:
                amount = 20;
                break;
            case 0x05:
                amount = 50;
                break;
            case 0x06:
                amount = 100;
                break;
        }
        return amount;
    }


}
