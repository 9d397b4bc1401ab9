/*
 * One shared connection to the motor serial port, opened from saved preferences. initSerialPort
 * opens the port and starts the reader at once, and writeCom turns hex text into bytes and queues
 * the write on the ThreadManager motor thread. Unlike the writeCom in BaseMotorCom, writing starts
 * no timer: callers start it with startTimeOutTimer and stop it with cancelMotorTimer. The reader
 * polls one byte at a time and broadcasts each byte on the same action as BaseMotorCom, so one
 * receiver serves both.
 */
package com.eltavel.admin.paizhi.motorv3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import android_serialport_api.SerialPort;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.serialport.SerialPortManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;

public class MotorConnection {
    private static MotorConnection ins;
    private FileInputStream mInputStream;
    private FileChannel mInputChannel;
    private OutputStream mOutputStream;
    private ReadThread mReadThread;
    private SerialPort mSerialPort;

    private CCountDownTimer mMotorTimer;

    public static final int MSG_SHOW_TOAST = 11;

    private String mLastRequest;

    /**
     * Created on the first call and reused after that; the constructor is private, so this is the
     * only way to get an instance.
     */
    public static MotorConnection getIns() {
        if (ins == null) {
            ins = new MotorConnection();
        }
        return ins;
    }

    private MotorConnection() {
    }

    public void initSerialPort(Context ct) {
        // "MotorV3" is the preference key that holds the device path, not the path itself.
        String motorPort = "MotorV3";

        try {
            mSerialPort = newSerialPort(ct, motorPort, SerialPortManager.PARITY_NONE);
            LogUtil.d("mSerialPort= " + mSerialPort);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mInputChannel = mInputStream.getChannel();
            // The reader starts only after all streams are set, so a failed open starts no thread;
            // each successful call starts one more.
            startReadThread();
            LogUtil.d("init ok=" + motorPort);
        } catch (IOException e) {
            LogUtil.e("init motor port failed=" + motorPort);
        } catch (InvalidParameterException ipe) {
            LogUtil.e("init motor port failed", ipe);
        } catch (SecurityException se) {
            LogUtil.e("init motor port failed", se);
        }
    }

    /**
     * The path comes from the preference under portName, with /dev/ttyS0 when it is missing or
     * empty. BAUDRATE is parsed by Integer.decode, so "9600" and "0x2580" both work; when it is
     * absent the value is "-1" and the default is used. Non-numeric text throws
     * NumberFormatException, which initSerialPort does not catch.
     */
    private SerialPort newSerialPort(Context ct, String portName, int parity) throws SecurityException, IOException, InvalidParameterException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
        String path = sp.getString(portName, "");
        int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));
    /* Check parameters */
        if (path.length() == 0) {
            path = "/dev/ttyS0";
        }
        if (baudrate == -1) {
            baudrate = SerialPortManager.BAUDRATE_DEFAULT;
        }
        LogUtil.d("portName=" + portName + ";path=" + path + ";parity=" + parity);
        return new SerialPort(new File(path), baudrate, 0, parity);
    }

    public void startReadThread() {
        // mReadThread is overwritten on each call, and this class has no method that interrupts
        // it.
        mReadThread = new ReadThread();
        mReadThread.start();
        LogUtil.d("start ReadThread=" + mReadThread.getName());
    }

    public boolean isOpen() {
        return mSerialPort != null;
    }

    /**
     * Private, so callers go through the String overload. The write runs on the motor thread, so
     * the caller never blocks on the port; a closed port only logs.
     */
    private void writeCom(final byte[] data) {
        mLastRequest = bytes2HexString(data, data.length);
        LogUtil.d("motor_write=" + mLastRequest);
        if (isOpen()) {
            ThreadManager.getInstance().addToMotorThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mOutputStream == null) {
                            LogUtil.e("mOutputStream is null");
                        } else {
                            mOutputStream.write(data);
                            LogUtil.d("write end mSerialPort=" + mSerialPort);
                        }
                    } catch (IOException e) {
                        LogUtil.d("motor error", e);

                    }
                }
            });
        } else {
            LogUtil.e("motor serial port is closed");
        }
    }

    /**
     * When it fires, a failed ComResponse with command, an empty response and STATUS_READ_TIMEOUT
     * is broadcast; read() never cancels it, so cancelMotorTimer has to be called once a reply is
     * handled.
     */
    public void startTimeOutTimer(final String command, long time) {

        // This replaces mMotorTimer, so cancelMotorTimer stops only the latest timer.
        // An empty command sends nothing.
        mMotorTimer = new CCountDownTimer(time, time) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                LogUtil.e("read motor timer out");
                if (!TextUtils.isEmpty(command)) {
                    ComResponse response = new ComResponse();
                    response.setRequest(command);
                    response.setReadSuccess(false);
                    response.setResponse("");
                    response.setStatus(MotorV3Commands.STATUS_READ_TIMEOUT);
                    sendBroadCast(response);
                }
            }
        };
        mMotorTimer.start();
    }

    public void cancelMotorTimer() {
        if (mMotorTimer != null) {
            LogUtil.d("cancel the timer");
            mMotorTimer.cancel();
        }
    }

    /**
     * Write motor port
     */
    public void writeCom(String hexString) {
        // mLastRequest is overwritten by the byte overload with uppercase hex, for example
        // "fafe01" becomes "FAFE01".
        LogUtil.d("motor write=" + hexString);
        mLastRequest = hexString;
        byte[] hexString2Bytes = hexString2Bytes(hexString);
        writeCom(hexString2Bytes);
    }

    /**
     * Reads at most one byte per call and broadcasts it alone, with no request attached; a read of
     * 0 or -1 bytes sends nothing, and an IOException is only logged.
     */
    private String read() {
        LogUtil.d("begin read=" + Thread.currentThread().getName());
        try {
            if (mInputStream != null) {
                long beginTime = System.currentTimeMillis();
                LogUtil.d("begin task: " + mLastRequest);
                int msglen_rec = 1;
                ByteBuffer byteBuffer = ByteBuffer.allocate(msglen_rec);
                int bytesRead = mInputChannel.read(byteBuffer);
                byte[] buffer = byteBuffer.array();
                if (bytesRead > 0) {
                    ComResponse response = new ComResponse();
                    LogUtil.d("end task: " + mLastRequest + ";" + Thread.currentThread().getName());
                    response.setReadSuccess(true);
                    String readStr = bytes2HexString(buffer, bytesRead);
                    LogUtil.d("motor readStr: " + readStr);
                    response.setResponse(readStr);
                    sendBroadCast(response);
                }
                LogUtil.d("readComTime=" + (System.currentTimeMillis() - beginTime));
            }
        } catch (IOException e) {
            LogUtil.e("read motor IOException ");
        }
        return "";
    }

    /**
     * Same action and extra key as BaseMotorCom; LocalBroadcastManager keeps delivery inside the
     * app process.
     */
    private void sendBroadCast(ComResponse comResponse) {
        LogUtil.d("send broadcast =" + comResponse);
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Receive_MotorCom");
        intent.putExtra("comResponse", comResponse);
        //广播发送单&局部广播
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Reads, then sleeps 100 ms, until interrupted; an interrupt during sleep ends the loop
     * without restoring the flag.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    LogUtil.d("motor read: com getName=" + getName());
                    read();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                LogUtil.e(" interrupted and exiting..." + getName());
            }
        }
    }

    /**
     * Two characters per byte, with an odd trailing character dropped; "FAFE" gives -6 and -2.
     * Non-hex text throws NumberFormatException.
     */
    public byte[] hexString2Bytes(String src) {
        int l = src.length() / 2;
        byte[] ret = new byte[l];
        for (int i = 0; i < l; i++) {
            ret[i] = Integer
                    .valueOf(src.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return ret;
    }

    /**
     * Masks with 0xFF and pads to two digits: byte -6 gives "FA" and 5 gives "05"; size must not
     * exceed b.length.
     */
    public String bytes2HexString(byte[] b, int size) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < size; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }
}
