/*
 * Abstract serial channel: subclasses name the port and parity, and open() asks SerialPortManager
 * for a SerialPort built from them and keeps its input and output streams. Each write first
 * records the outgoing bytes as uppercase hex in mLastRequest. Each read then pairs whatever bytes
 * arrive with that recorded request in a ComResponse. The response is handed to onDataReceived,
 * which subclasses implement, so replies reach callers through that callback rather than as return
 * values. clearCmd lets a caller forget the recorded request once its reply is handled.
 */
package com.eltavel.admin.paizhi.serialport;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.model.ComResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;

/**
 * 发送指令和读取指令抽象类
 */
public abstract class BaseCom implements ISerialPort {
    private static final String TAG = "BaseCom";
    public static final String KEY_INTENT_RESPONSE = "comResponse";

    private String mPortName;
    private int mParity;

    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private FileInputStream mInputStream;
    /**
     * Hex of the most recent write, attached to every response read afterwards until it is
     * overwritten or cleared by clearCmd.
     */
    private String mLastRequest;

    public BaseCom() {
    }

    @Override
    public void open(Context ct) {
        mPortName = getPortName();
        mParity = getParity();
        newSerialPort(ct);

    }

    /**
     * If getSerialPort throws, no field is assigned, so mSerialPort keeps its earlier value (null
     * on a first open) and isOpen reports accordingly.
     */
    private void newSerialPort(Context ct) {
        String logStr = "init";
        try {
            mSerialPort = SerialPortManager.getIns().getSerialPort(ct, mPortName, mParity);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            logStr = "init ok";
        } catch (IOException e) {
            e.printStackTrace();
            logStr = "端口设置失败";
        } catch (InvalidParameterException e) {
            logStr = "端口设置失败";
        } catch (SecurityException se){
            LogUtil.e("init port failed", se);
        }
        LogUtil.d("init logStr=" + logStr + mPortName);
    }

    /**
     * Closes the port before the streams; each stream field is nulled only if its close call
     * succeeds.
     */
    @Override
    @Deprecated
    public void close() {
        if (mSerialPort != null) {
            LogUtil.d("begin to close port");
            mSerialPort.close();
            mSerialPort = null;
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

    @Override
    public boolean isOpen() {
        // True once a SerialPort has been obtained, until close().
        return mSerialPort != null;
    }

    @Override
    public void writeCom(byte[] data) {

        // The hex is recorded before the open check, so even a write to a closed port replaces
        // mLastRequest; for example {0x01, 0xAB} becomes "01AB".
        mLastRequest = bytes2HexString(data, data.length);
        LogUtil.d("write dec=" + mLastRequest);
        // Only the port field is checked, not the stream.
        if (isOpen()) {
            try {
                mOutputStream.write(data);
            } catch (IOException e) {
                LogUtil.e("send data exception");
            }
        } else {
            LogUtil.e("串口已经关闭");
        }

    }

    /**
     * The stored string is overwritten by the byte overload with its re-encoded uppercase form, so
     * "0a1b" becomes bytes {0x0A, 0x1B} and ends up as "0A1B".
     */
    public void writeCom(String hexString) {
        LogUtil.d("write hex=" + hexString);
        mLastRequest = hexString;

        byte[] hexString2Bytes = hexString2Bytes(hexString);
        writeCom(hexString2Bytes);

    }

    /**
     * Always returns an empty string; any data read is delivered only through onDataReceived.
     */
    @Override
    public String readData(int msglen_rec) {
        read(msglen_rec);
        return "";
    }

    private void read(int msglen_rec) {
        LogUtil.d("begin read");
        if (mInputStream == null) {
            LogUtil.e("mInputStream is null");
            return;
        }
        try {
            byte[] buffer = new byte[msglen_rec];
            // A single read call fills at most msglen_rec bytes; a result of 0 or -1 dispatches
            // nothing.
            int bytesRead = mInputStream.read(buffer);
            LogUtil.d("bytesRead=" + bytesRead);
            if (bytesRead > 0) {
                ComResponse response = new ComResponse();
                LogUtil.d("lastRequest=" + mLastRequest);
                response.setRequest(mLastRequest);
                response.setReadSuccess(true);
                // Only the bytesRead bytes actually filled are converted, not the whole buffer.
                String readStr = bytes2HexString(buffer, bytesRead);
                LogUtil.d("readStr: " + readStr);
                response.setResponse(readStr);
                onDataReceived(response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same as read, but reads through the stream's FileChannel into a fixed 64-byte
     * buffer.
     */
    private String readCom() {
        LogUtil.d("begin read");
        if (mInputStream == null) {
            LogUtil.e("mInputStream is null");
            return "";
        }

        FileChannel inChannel = mInputStream.getChannel();
        int readByte = 0;

        try {
            int msglen_rec = 64;
            ByteBuffer byteBuffer = ByteBuffer.allocate(msglen_rec);
            int bytesRead = inChannel.read(byteBuffer);
            byte[] buffer = byteBuffer.array();
            if (bytesRead > 0) {
                ComResponse response = new ComResponse();
                LogUtil.d("lastRequest=" + mLastRequest);
                response.setRequest(mLastRequest);
                response.setReadSuccess(true);
                String readStr = bytes2HexString(buffer, bytesRead);
                LogUtil.d("readStr: " + readStr);
                response.setResponse(readStr);
                onDataReceived(response);
            }

            if (readByte >= 0) {
                Log.d(TAG, "Read: " + readByte);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Takes two characters per byte, so a trailing odd character is dropped ("0A1" gives {0x0A});
     * non-hex characters throw NumberFormatException, and "FF" parses to 255, whose byteValue is
     * -1.
     */
    public byte[] hexString2Bytes(String src) {
        int l = src.length() / 2;
        byte[] ret = new byte[l];
        for (int i = 0; i < l; i++) {
            ret[i] = Integer.valueOf(src.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return ret;
    }

    public String bytes2HexString(byte[] b, int size) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < size; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff"; a single digit like "5" is padded to "05". The size argument must not
            // exceed b.length.
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result.append(hex.toUpperCase());
        }

        return result.toString();
    }

    /**
     * 获取端口名称
     *
     * @return
     */
    protected abstract String getPortName();

    /**
     * This value is passed through to the SerialPort constructor; SerialPortManager defines
     * PARITY_EVEN and PARITY_NONE for it.
     */
    protected abstract int getParity();

    public void clearCmd(String cmd){
        LogUtil.d("clear cmd=" + cmd);
        // The match is exact and case-sensitive, and writes store uppercase hex, so callers must
        // pass the uppercase form.
        if (!TextUtils.isEmpty(cmd) && cmd.equals(mLastRequest)){
            mLastRequest = "";
        }
    }


}
