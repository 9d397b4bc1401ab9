/*
 * Wraps android.util.Log so that every message goes out under the single tag held in tagPrefix.
 * Each message is prefixed with the caller's simple class name, method, line number and a
 * wall-clock time. Each level has its own switch, and when a switch is off the call returns before
 * any stack trace is built. The switches and the prefix are public mutable statics, so a change
 * made from any code affects all later calls.
 */
package com.eltavel.admin.paizhi.common;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    public static String tagPrefix = "zzz";
    public static boolean showV = true;
    public static boolean showD = true;
    public static boolean showI = true;
    public static boolean showW = true;
    public static boolean showE = true;
    public static boolean showWTF = true;

    private static String generateTag() {
        // Index 2 is taken as the caller of the public LogUtil method. The frames are
        // generateTag and then the public method. Adding or removing a call level in between
        // would name the wrong class and method.
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[2];
        String callerClazzName = stackTraceElement.getClassName();
        // With no package, lastIndexOf returns -1 and substring(0) keeps the whole name. A nested
        // class keeps its $ suffix.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        long current = System.currentTimeMillis();
        // A new formatter is created on each call and uses the default time zone. SSS adds
        // milliseconds.
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(current));
        // The line number is negative when the runtime has no line information. The literal s
        // after %d is printed as is, for example Foo.bar(L:42s, T=10:15:30.123): .
        String tag = "%s.%s(L:%ds, T=%s): ";
        return String.format(tag, callerClazzName, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), time);
    }

    /**
     * Every overload tests its flag and then calls generateTag directly from its own body, which
     * keeps the frame depth that index 2 relies on.
     */
    public static void v(String msg) {
        if (showV)
            Log.v(tagPrefix, generateTag() + msg);
    }

    public static void v(String msg, Throwable tr) {
        if (showV)
            Log.v(tagPrefix, generateTag() + msg, tr);
    }

    public static void d(String msg) {
        if (showD)
            Log.d(tagPrefix, generateTag() + msg);
    }

    public static void d(String msg, Throwable tr) {
        if (showD)
            Log.d(tagPrefix, generateTag() + msg, tr);
    }

    public static void i(String msg) {
        if (showI)
            Log.i(tagPrefix, generateTag() + msg);
    }

    public static void i(String msg, Throwable tr) {
        if (showI)
            Log.i(tagPrefix, generateTag() + msg, tr);
    }

    public static void w(String msg) {
        if (showW)
            Log.w(tagPrefix, generateTag() + msg);
    }

    public static void w(String msg, Throwable tr) {
        if (showW)
            Log.w(tagPrefix, generateTag() + msg, tr);
    }

    public static void e(String msg) {
        if (showE)
            Log.e(tagPrefix, generateTag() + msg);
    }

    public static void e(String msg, Throwable tr) {
        if (showE)
            Log.e(tagPrefix, generateTag() + msg, tr);
    }

    public static void wtf(String msg) {
        if (showWTF)
            Log.wtf(tagPrefix, generateTag() + msg);
    }

    public static void wtf(String msg, Throwable tr) {
        if (showWTF)
            Log.wtf(tagPrefix, generateTag() + msg, tr);
    }
}
