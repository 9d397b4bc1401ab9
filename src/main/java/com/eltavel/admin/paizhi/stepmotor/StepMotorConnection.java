/*
 * Drives a step motor over a serial port by building hexadecimal command frames and reading
 * one-byte replies. A caller runs initSerialPort once; it opens the port from saved preferences
 * and starts ReadThread. After that, positiveMotion, reverseMove and stopRunning each record the
 * run type, build a frame with getDirectCommand and queue its bytes on the motor thread.
 * ReadThread polls the input every 150 ms. Any first byte outside 00 to 05 is wrapped in a
 * ComResponse, together with the last request and the run type, and sent as a local broadcast
 * after a 350 ms wait.
 */
package com.eltavel.admin.paizhi.stepmotor;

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
import java.util.ArrayList;
import java.util.List;

public class StepMotorConnection {
    /**
     * Direction byte that getDirectCommand places in each frame.
     */
    public static final String POSITIVE_DIRECT="01";
    public static final String REVERSE_DIRECT="02";
    public static final String STOP_DIRECT="03";
    /**
     * Four hex digits that setBaseSpeed splits into a high and a low speed byte.
     */
    public static final String DEAFAULT_BASE_SPEED="fa00";
    //初始位置向前运动的距离（mm）
    public static final int DEFAULT_FIRST_LEVEL = 200;

    private static StepMotorConnection ins;

    private SerialPort mSerialPort;
    private OutputStream mOutputStream;
    private FileInputStream mInputStream;
    private FileChannel mInputChannel;
    private ReadThread mReadThread;

    //电机通道地址
    private String mMotorAddr = "00";
    //步进电机运行类型，0：正向，1：反向运动，2：停止
    private int runType = 0;
    //步进电机最后写入的具体命令
    private String mLastRequest;
    /**
     * Speed bytes used by every frame until setBaseSpeed is given a four-character string.
     */
    private String mBaseSpeed_High = "FA", mBaseSpeed_LOW = "00";
    private CCountDownTimer mMotorTimer;

    private StepMotorConnection() {
    }

    /**
     * Creates the single instance on the first call and returns that instance afterwards.
     */
    public static StepMotorConnection getIns() {

        if (ins == null) {
            ins = new StepMotorConnection();
        }
        return ins;
    }

    /**
     * Opens the port named StepMotor, and starts ReadThread only when opening succeeds. I/O,
     * parameter and permission failures are logged; after a failed first call mSerialPort stays
     * null, so isOpen is false and later writes are dropped with a log line.
     */
    public void initSerialPort(Context ct) {
        String motorPort = "StepMotor";
        try {
            mSerialPort = newSerialPort(ct, motorPort, SerialPortManager.PARITY_NONE);
            LogUtil.d("mSerialPort= " + mSerialPort);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            mInputChannel = mInputStream.getChannel();

            startReadThread();
            LogUtil.d("init ok=" + motorPort);
        } catch (IOException e) {
            LogUtil.e("init stepMotor port failed=", e);
        } catch (InvalidParameterException ipe) {
            LogUtil.e("init stepMotor port failed", ipe);
        } catch (SecurityException se) {
            LogUtil.e("init stepMotor port failed", se);
        }
    }

    /**
     * Reads the device path from the default SharedPreferences under the port name, and the baud
     * rate under BAUDRATE; Integer.decode also accepts values with a 0x prefix. An empty path
     * falls back to /dev/ttyS0, and a missing baud rate (stored as -1) falls back to
     * SerialPortManager.BAUDRATE_DEFAULT.
     */
    private SerialPort newSerialPort(Context ct, String portName, int parity) throws SecurityException, IOException, InvalidParameterException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
        String path = sp.getString(portName, "");
        int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));
        if (path.length() == 0) {
            path = "/dev/ttyS0";
        }
        if (baudrate == -1) {
            baudrate = SerialPortManager.BAUDRATE_DEFAULT;
        }
        LogUtil.d("portName=" + portName + ";path=" + path + ";parity=" + parity);
        return new SerialPort(new File(path), baudrate, 0, parity);
    }

    private void startReadThread() {
        mReadThread = new ReadThread();
        mReadThread.start();
        LogUtil.d("start ReadThread=" + mReadThread.getName());
    }

    /**
     * Interrupting ReadThread ends its loop, either at the next loop check or by breaking its 150
     * ms sleep.
     */
    public void stopRead() {
        if (mReadThread != null) {
            LogUtil.d("interupt=" + mReadThread.getName());
            mReadThread.interrupt();
        }
    }

    public boolean isOpen() {
        return mSerialPort != null;
    }


    /**
     * Records the frame as mLastRequest before the open check, so read() tags replies with the
     * last frame attempted even if it was not written. The write itself runs on the motor thread,
     * so the caller does not wait on serial I/O.
     */
    private void writeCom(final byte[] data) {
        mLastRequest = bytes2HexString(data, data.length);
        LogUtil.d("write=" + mLastRequest);
        if (isOpen()) {
            //don't run this code in current thread
            ThreadManager.getInstance().addToMotorThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mOutputStream == null) {
                            LogUtil.e("mOutputStream is null");
                            return;
                        }
                        mOutputStream.write(data);
                        LogUtil.d("write end ");
                    } catch (IOException e) {
                        LogUtil.d("stepmotor error", e);
                    }
                }
            });
        } else {
            LogUtil.e("stepmotor serial port is closed");
        }
    }

    /**
     * Accepts only four-character strings: "fa00" gives high "fa" and low "00". Null, empty or
     * other lengths keep the current bytes.
     */
    public void setBaseSpeed(String hexBaseSpeed) {
        if (!TextUtils.isEmpty(hexBaseSpeed) && hexBaseSpeed.length() == 4) {
            mBaseSpeed_High = hexBaseSpeed.substring(0, 2);
            mBaseSpeed_LOW = hexBaseSpeed.substring(2, 4);
        }
    }

    /**
     * runType is set before writing so that replies read afterwards carry 0 for forward, 1 for
     * reverse and 2 for stop.
     */
    public void positiveMotion(int distance, int motorAddress) {
        runType = 0;
        String cmd = getDirectCommand(distance, POSITIVE_DIRECT, motorAddress);
        LogUtil.d("step cmd="+cmd+";distance="+distance);
        writeCom(cmd);
    }


    public void reverseMove(int distance, int motorAddress) {
        runType = 1;
        String cmd = getDirectCommand(distance, REVERSE_DIRECT, motorAddress);
        writeCom(cmd);
    }

    public void stopRunning(int motorAddress) {
        runType = 2;
        // The stop frame uses distance 0, which getPulses turns into the default 31800 pulses.
        String cmd = getDirectCommand(0, STOP_DIRECT, motorAddress);
        writeCom(cmd);
    }


    /**
     * 获取运动方向的命令
     *
     * @param distance      运行距离mm
     * @param direction     运行方向："01"正方向，"02"反方向，"03"停止
     * @param motorAddress  指定电机通道地址
     * @return 十六进制命令字符串
     */
    private String getDirectCommand(int distance, String direction, int motorAddress) {
        // Frame layout: BA 01, speed high and low, motor address, 03, direction, 71, three pulse
        // bytes, 02 26 02 26, XOR checksum, FE.
        List<String> cmds = new ArrayList<String>();
        cmds.add("BA");
        cmds.add("01");
        cmds.add(mBaseSpeed_High);
        cmds.add(mBaseSpeed_LOW);
        // Addresses below 10 are zero-padded; larger ones are written as their decimal digits, so
        // address 12 becomes byte 0x12.
        if (motorAddress < 10) {
            cmds.add("0" + motorAddress);
        } else {
            cmds.add("" + motorAddress);
        }
        cmds.add("03");
        cmds.add(direction);
        cmds.add("71");
        int pulses = (int) getPulses(distance);
        LogUtil.d("pulses=" + pulses);
        // The pulse count is left-padded to three bytes: 21200 is hex 52d0 (four digits) and gives
        // 00 52 d0, and 249630 is hex 3cf1e (five digits) and gives 03 cf 1e. Counts needing more
        // than six hex digits add no pulse bytes. The digits stay lowercase, which hexString2Bytes
        // parses the same way.
        String hexStr = Integer.toHexString(pulses);
        if (!TextUtils.isEmpty(hexStr)) {
            int l = hexStr.length();
            if (l == 6) {
                cmds.add(hexStr.substring(0, 2));
                cmds.add(hexStr.substring(2, 4));
                cmds.add(hexStr.substring(4, 6));
            } else if (l == 5) {
                cmds.add("0" + hexStr.substring(0, 1));
                cmds.add(hexStr.substring(1, 3));
                cmds.add(hexStr.substring(3, 5));
            } else if (l == 4) {
                cmds.add("00");
                cmds.add(hexStr.substring(0, 2));
                cmds.add(hexStr.substring(2, 4));
            } else if (l == 3) {
                cmds.add("00");
                cmds.add("0" + hexStr.substring(0, 1));
                cmds.add(hexStr.substring(1, 3));
            } else if (l == 2) {
                cmds.add("00");
                cmds.add("00");
                cmds.add(hexStr);
            } else if (l == 1) {
                cmds.add("00");
                cmds.add("00");
                cmds.add("0" + hexStr);
            }
        } else {
            cmds.add("00");
            cmds.add("0B");
            cmds.add("B8");
        }
        cmds.add("02");
        cmds.add("26");
        cmds.add("02");
        cmds.add("26");
        // The checksum covers every byte added so far, from BA to the last 26, and FE follows it.
        // For a forward 200 mm move on address 0 at speed fa00, the XOR comes out as b0.
        String crc = getCRC(cmds);
        cmds.add(crc);
        cmds.add("FE");
        StringBuffer sb = new StringBuffer();
        for (String c : cmds) {
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * XORs each two-digit hex entry in list order, starting from the first, and returns the result
     * as at least two lowercase hex digits.
     */
    private String getCRC(List<String> cmds) {
        int crc = 0;
        int size = cmds.size();
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                crc = Integer.valueOf(cmds.get(i), 16);
            } else {
                crc = crc ^ Integer.valueOf(cmds.get(i), 16);
            }
        }
        LogUtil.d("crc = " + crc);
        String hex = Integer.toHexString(crc);
        if (hex.length() == 1)
            hex = "0" + hex;
        return hex;
    }

    //根据运动距离计算电机脉冲数
    private double getPulses(int distance) {
        // 106 pulses per millimetre, so 200 mm gives 21200; zero or negative distances fall back
        // to 31800 pulses.
        double pulses;
        if (distance > 0) {
            pulses = distance * 106;
        }else{
            //默认脉冲数
            pulses = 31800;
        }
        return pulses;
    }

    public final static int MSG_SHOW_TOAST = 11;


    /**
     * Public entry for raw hex frames: converts the string two characters per byte and passes the
     * bytes to the private writer.
     */
    public void writeCom(String hexString) {
        LogUtil.d("write=" + hexString);
        byte[] hexString2Bytes = hexString2Bytes(hexString);
        writeCom(hexString2Bytes);
    }

    /**
     * Reads whatever bytes are available without waiting, but only the first byte is interpreted.
     * Values 00 to 05 are dropped; any other byte, such as B0 or A0, is broadcast with the last
     * request and the current runType. With nothing available the buffer has size 0 and nothing is
     * sent; every path returns an empty string.
     */
    private String read() {
        try {
            if (mInputStream != null) {
                Thread currentThread = Thread.currentThread();
                long beginTime=System.currentTimeMillis();
                int available = mInputStream.available();
                //设置要读的长度
                ByteBuffer byteBuffer = ByteBuffer.allocate(available);
                //把数据读入缓冲器
                int bytesRead = mInputChannel.read(byteBuffer);
                byte buffer[] = byteBuffer.array();
                if (bytesRead > 0) {
                    LogUtil.d("begin read="+currentThread.getName());
                    LogUtil.i("available: " + available);
                    ComResponse response = new ComResponse();
                    LogUtil.d("end task: " + mLastRequest+";"+currentThread.getName());
                    response.setReadSuccess(true);
                    String readStr = bytes2HexString(buffer, 1);
                    LogUtil.d("readStr: " + readStr);
                    if(readStr.equals("00")||readStr.equals("01")||readStr.equals("02")
                            ||readStr.equals("03")||readStr.equals("04")||readStr.equals("05")){
                        //do nothing
                    }else{
                        response.setResponse(readStr);
                        response.setRequest(mLastRequest);
                        response.setType(runType);
                        sendBroadCast(response);
                        LogUtil.d("readComTime="+(System.currentTimeMillis()-beginTime));
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e("read stepmotor IOException ");
        }
        return "";
    }



    /**
     * Waits 350 ms on the motor thread, then sends a local broadcast that carries the response as
     * an extra named comResponse; an interrupt during the wait drops that broadcast.
     */
    private void sendBroadCast(final ComResponse comResponse) {
        LogUtil.d("send step broadcast0 ");
        ThreadManager.getInstance().addToMotorThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //等待350ms再发送广播
                    Thread.sleep(350);
                    LogUtil.d("send step broadcast1 ="+String.valueOf(comResponse));
                    Intent intent = new Intent();
                    intent.setAction("com.eltavel.admin.automat.Receive_STEPMOTOR");
                    intent.putExtra("comResponse", comResponse);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Parses two characters per byte; an odd trailing character is ignored, and a non-hex pair
     * throws NumberFormatException.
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
     * Formats the first size bytes as two uppercase hex digits each; masking with 0xFF makes a
     * negative byte such as -80 come out as B0.
     */
    public String bytes2HexString(byte[] b, int size) {
        StringBuffer result = new StringBuffer();
        String hex;
        for (int i = 0; i < size; i++) {
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }


    /**
     * Calls read() every 150 ms until interrupted; an interrupt during the sleep leaves the loop
     * through the catch.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    read();
                    Thread.sleep(150);
                }
            } catch (InterruptedException e) {
                LogUtil.e(" interrupted and exiting..." + this.getName());
            }
        }
    }

}
