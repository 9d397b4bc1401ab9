/*
 * Wraps one motor serial port, writing hex commands out and passing replies back as local
 * broadcasts. open asks the subclass for the port name, creates the write executor and opens the
 * streams; it must run before writeCom, because mExecutor exists only after it. writeCom records
 * the request as hex, starts a 16 s timeout timer and queues the raw bytes on mExecutor. A
 * separate ReadThread, started by startReadThread, polls the input channel and broadcasts each
 * received byte as a successful ComResponse, while the timer, unless cancelled, broadcasts a
 * timeout response.
 */
package com.eltavel.admin.paizhi.motorv3;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import android_serialport_api.SerialPort;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.serialport.ISerialPort;
import com.eltavel.admin.paizhi.serialport.SerialPortManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 自动贩卖机串口
 */
@Deprecated
public abstract class BaseMotorCom implements ISerialPort {

    private static final String TAG = "BaseCom";
    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private FileInputStream mInputStream;
    private FileChannel mInputChannel;
    private String mPortName;
    private ReadThread mReadThread;
    private ExecutorService mExecutor;
    private CCountDownTimer mMotorTimer;

    public static final int MSG_SHOW_TOAST = 11;

    private ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Hex text of the latest write, set by both writeCom overloads; read() only logs it, and the
     * broadcast replies do not carry it.
     */
    private String mLastRequest;
    private OnComResponseListener onComResponseListener;

    protected abstract String getPortName();

    public interface OnComResponseListener {
        /**
         * 接收串口返回的结果
         * @param response
         */
        void onReceive(ComResponse response);

    }

    public OnComResponseListener getOnComResponseListener() {
        return onComResponseListener;
    }

    public void setOnComResponseListener(OnComResponseListener onComResponseListener) {
        this.onComResponseListener = onComResponseListener;
    }



    @Override
    public void open(Context ct) {
        mExecutor = Executors.newCachedThreadPool();
        // mPortName must be set before initSerialPort, which reads it; open only logs a failure
        // and never throws it to the caller.
        mPortName = getPortName();
        initSerialPort(ct);
    }

    /**
     * Fills mSerialPort, then the output stream, the input stream and its FileChannel, in that
     * order; read() uses the channel, not the stream. IO, parameter and security errors are logged
     * and swallowed.
     */
    private void initSerialPort(Context ct) {
        try {
            mSerialPort = SerialPortManager.getIns().getSerialPort(ct, mPortName, SerialPortManager.PARITY_NONE);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mInputChannel = mInputStream.getChannel();
            LogUtil.d("init ok=" + mPortName);
        } catch (IOException e) {
            LogUtil.e("init motor port failed=" + mPortName);
        } catch (InvalidParameterException ipe) {
            LogUtil.e("端口设置失败", ipe);
        } catch (SecurityException se) {
            LogUtil.e("端口设置失败", se);
        }
    }

    /**
     * Opens the port only when it or its input stream is missing. Each call starts a new
     * ReadThread and overwrites mReadThread, so stopRead can reach only the most recent one.
     */
    public void startReadThread(Context ct) {
        if (mSerialPort == null || mInputStream == null) {
            initSerialPort(ct);
        }
        mReadThread = new ReadThread();
        mReadThread.start();
        LogUtil.d("start ReadThread=" + mReadThread.getName());
    }

    @Override
    @Deprecated
    public void close() {
        // The reader is stopped before the streams close. Each stream field is nulled only if its
        // close succeeds, and a write queued afterwards sees a null mOutputStream and just logs.
        stopRead();
        if (mSerialPort != null) {

        }
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
                mOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mInputStream != null) {
            try {
                mInputStream.close();
                mInputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Interrupting sets the flag checked at the top of the read loop, or ends the loop at once if
     * the thread is sleeping.
     */
    public void stopRead() {
        if (mReadThread != null) {
            LogUtil.d("interupt=" + mReadThread.getName());
            mReadThread.interrupt();
        }
    }

    @Override
    public boolean isOpen() {
        return mSerialPort != null;
    }


    /**
     * 串口写数据
     */
    @Override
    public void writeCom(final byte[] data) {
        mLastRequest = bytes2HexString(data, data.length);
        // The timer starts before the open check, so even on a closed port a timeout broadcast
        // follows 16000 ms later; the write itself runs on mExecutor, so the caller never waits on
        // the port.
        startTimer(mLastRequest, 16000L);
        LogUtil.d("write=" + mLastRequest);
        if (isOpen()) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mOutputStream == null) {
                            LogUtil.e("mOutputStream is null");
                        } else {
                            mOutputStream.write(data);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            LogUtil.e("motor serial port is closed");
        }
    }

    /**
     * On expiry, builds a failed ComResponse carrying command, an empty response and
     * STATUS_READ_TIMEOUT, and broadcasts it on the same action as real replies.
     */
    private void startTimer(final String command, long time) {
        // This replaces mMotorTimer, so cancelMotorTimer reaches only the most recent timer.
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

    /**
     * read() never cancels the timer, so a timeout broadcast follows each write unless this is
     * called first.
     */
    public void cancelMotorTimer() {
        if (mMotorTimer != null) {
            LogUtil.d("cancel the timer");
            mMotorTimer.cancel();
        }
    }

    /**
     * 串口写数据 2
     */
    public void writeCom(String hexString) {
        // The mLastRequest set here is overwritten by the byte overload with the normalized form,
        // for example "fafe" becomes "FAFE".
        LogUtil.d("write=" + hexString);
        mLastRequest = hexString;
        byte[] hexString2Bytes = hexString2Bytes(hexString);
        writeCom(hexString2Bytes);
    }

    /**
     * Always returns an empty string; replies arrive only through ReadThread broadcasts.
     */
    @Override
    public String readData(int msglen_rec) {
        return "";
    }

    /**
     * 串口读数据
     */
    private String read() {
        // Each call reads at most one byte, since the buffer holds one, and broadcasts it alone,
        // so a reply 00 01 arrives as two broadcasts, "00" then "01". The response has no request
        // set. A read of 0 or -1 bytes sends nothing, and an IOException is only logged, so the
        // loop keeps polling.
        LogUtil.d("begin read" + Thread.currentThread().getName());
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
                    LogUtil.d("readStr: " + readStr);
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
     * Receivers must listen for this exact action and read the extra "comResponse";
     * LocalBroadcastManager delivers only within this app process.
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
     * Polls read() with a 100 ms pause. An interrupt during sleep ends the loop and sets the
     * thread's interrupt flag again.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    read();
                    sleep(100);
                }
            } catch (InterruptedException e) {
                LogUtil.e(" interrupted and exiting..." + getName());
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Takes two characters per byte, so an odd trailing character is dropped; "FAFE" gives bytes
     * 0xFA and 0xFE (-6 and -2 as Java bytes). Non-hex text throws NumberFormatException.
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
     * Masks with 0xFF so negative bytes are not sign-extended, and pads to two digits: -6 becomes
     * "FA" and 5 becomes "05". size must not exceed b.length.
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


    /**
     * 关闭线程池
     */
    public void shutDownTask() {
        // shutdown refuses new tasks but lets queued ones finish.
        if (executor != null) {
            executor.shutdown();

        }
    }
}
