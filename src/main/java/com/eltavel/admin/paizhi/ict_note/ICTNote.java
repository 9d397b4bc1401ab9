/*
 * Drives a banknote acceptor on a serial port. Each response code read from the port is broadcast
 * raw, then passed through a small two-step state machine that confirms, rejects or stores a note
 * by denomination. A bit mask set through setPermission, enable and disable decides which of the
 * 1, 5, 10 and 20 yuan notes are taken; 50 and 100 are not gated. Polling runs on a ReadThread
 * started by startReadTask and ended by stopRead. A note's value is broadcast only when its finish
 * code arrives.
 */
package com.eltavel.admin.paizhi.ict_note;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.serialport.BaseCom;
import com.eltavel.admin.paizhi.serialport.ISerialPort;
import com.eltavel.admin.paizhi.serialport.SerialPortManager;

/**
 * 纸币器使用
 */

public class ICTNote extends BaseCom implements ISerialPort {

    /**
     * Holds the prefix code of a two-code sequence ("80" or "81") so the next code can be matched
     * against it; it is cleared once the pair is handled.
     */
    private String m_lastRcvCode = "";
    /**
     * Value of the note waiting for its "10" finish code. It is static, so it is shared by every
     * ICTNote instance. CheckCoinNum sets it, and onAcceptNoteFinish, code "11" and
     * SendEnableCoinMachine reset it to 0.
     */
    private static int m_curRcvCoins = 0;
    /**
     * Running sum of finished note values for this instance; only onAcceptNoteFinish adds to it.
     */
    private int m_totalRcvCoins = 0;
    private boolean m_coinStatus = false;
    /**
     * Extra key under which sendBroadcast stores each raw response code.
     */
    public static final String INTENT_KEY_ICT_READ_RESULT = "ict_read_result";
    /**
     * Message codes read by the test activity's handler: one for a finished note and one for a raw
     * response.
     */
    public static final int MSG_ICT_COIN_RECEIVE = 31;
    public static final int MSG_ICT_READ_RESULT = 32;

    /**
     * Bit masks for the denomination flag, which can be ORed together: ALLOW_ONE_YUAN |
     * ALLOW_TEN_YUAN is 0x05.
     */
    public static final int ALLOW_ONE_YUAN = 0x01;
    public static final int ALLOW_FIVE_YUAN = 0x02;
    public static final int ALLOW_TEN_YUAN = 0x04;
    public static final int ALLOW_TWENTY_YUAN = 0x08;
    /**
     * Mask read by TranslateRcvData. It starts at 0, so 1 to 20 yuan notes are rejected until a
     * bit is set.
     */
    private int flag;

    /**
     * Replaces the whole mask, whereas enable and disable change only the given bits.
     */
    public void setPermission(int permission) {
        flag = permission;
    }

    public void enable(int permission) {
        flag |= permission;
    }

    public void disable(int permission) {
        flag &= ~permission;
    }

    /**
     * True only if every bit in permission is set. With flag 0x05, isAllow(0x01) is true, but
     * isAllow(0x03) is false because 0x05 & 0x03 is 0x01.
     */
    public boolean isAllow(int permission) {
        return (flag & permission) == permission;
    }

    /**
     * True when none of the given bits is set. With flag 0x05, isNotAllow(0x02) is true and
     * isNotAllow(0x03) is false.
     */
    public boolean isNotAllow(int permission) {
        return (flag & permission) == 0;
    }

    /**
     * Exact match of the whole mask: with flag 0x05, isOnlyAllow(0x01) is false.
     */
    public boolean isOnlyAllow(int permission) {
        return flag == permission;
    }

    @Override
    protected String getPortName() {
        return "ICT_NOTE";
    }

    @Override
    protected int getParity() {
        return SerialPortManager.PARITY_NONE;
    }

    @Override
    public void onDataReceived(ComResponse receive) {
        String receiveResult = receive.getResponse();
        TranslateRcvData(receiveResult);
    }

    @Override
    public void sendHandlerMsg(String result) {
    }

    /**
     * Every non-empty code is broadcast first, so listeners see all traffic, even codes the switch
     * ignores. A note needs "81" followed by a denomination code ("40" to "45"). Any denomination
     * code clears m_lastRcvCode, so one without the prefix, or a repeated one, does nothing.
     * Trace: "81" then "40" with ALLOW_ONE_YUAN set stores 1 and writes the confirm byte; a later
     * "10" broadcasts 1 and adds it to the total.
     */
    private void TranslateRcvData(String value) {
        LogUtil.d("ict result=" + value + ";m_lastRcvCode=" + m_lastRcvCode + ";ThreadName=" + Thread.currentThread().getName());
        if (!TextUtils.isEmpty(value)) {
            sendBroadcast(value);

            switch (value) {
                case "80":
                    m_lastRcvCode = value;
                    break;
                // Acts only right after "80": confirm first, then disable. After any other code,
                // m_lastRcvCode is left as it was.
                case "8F":
                    if ("80".equals(m_lastRcvCode)) {
                        // Allow receiving coins
                        SendConfirmCmd();
                        // disable coin machine
                        SendDisableCoinMachine();
                        m_lastRcvCode = "";
                    }
                    break;
                case "81":
                    m_lastRcvCode = value;
                    break;
                case "40":
                    if ("81".equals(m_lastRcvCode)) {
                        if (isAllow(ALLOW_ONE_YUAN)) {
                            CheckCoinNum(1);
                        } else {
                            LogUtil.d("reject one yuan");
                            rejectNote();
                        }
                    }
                    m_lastRcvCode = "";
                    break;
                case "41":
                    if ("81".equals(m_lastRcvCode)) {
                        if (isAllow(ALLOW_FIVE_YUAN)) {
                            CheckCoinNum(5);
                        } else {
                            LogUtil.d("reject five yuan");
                            rejectNote();
                        }
                    }
                    m_lastRcvCode = "";
                    break;
                case "42":
                    if ("81".equals(m_lastRcvCode)) {
                        if (isAllow(ALLOW_TEN_YUAN)) {
                            CheckCoinNum(10);
                        } else {
                            LogUtil.d("reject ten yuan");
                            rejectNote();
                        }
                    }
                    m_lastRcvCode = "";
                    break;
                case "43":
                    if ("81".equals(m_lastRcvCode)) {
                        if (isAllow(ALLOW_TWENTY_YUAN)) {
                            CheckCoinNum(20);
                        } else {
                            LogUtil.d("reject 20 yuan");
                            rejectNote();
                        }
                    }
                    m_lastRcvCode = "";
                    break;
                // 50 and 100 yuan go through without a mask check; no bits exist for them.
                case "44":
                    if ("81".equals(m_lastRcvCode)) {
                        CheckCoinNum(50);
                    }
                    m_lastRcvCode = "";
                    break;
                case "45":
                    if ("81".equals(m_lastRcvCode)) {
                        CheckCoinNum(100);
                    }
                    m_lastRcvCode = "";
                    break;
                // Finish code: hands over the stored value. m_lastRcvCode is not touched here.
                case "10":
                    onAcceptNoteFinish(m_curRcvCoins);
                    break;
                // Failure code: the stored value is dropped, so the next "10" broadcasts no note.
                case "11":
                    LogUtil.d("accept note error");
                    m_curRcvCoins = 0;
                    break;
                // The same values as the enable byte (0x3E) and the disable byte (0x5E). Nothing
                // beyond the broadcast above happens for them.
                case "3E":
                    break;
                case "5E":
                    break;
                default:
                    break;
            }
        }
    }

    private void onAcceptNoteFinish(int value) {
        LogUtil.d("accept finish value=" + value);
        // Zero means nothing is pending, for example after "11", so no broadcast is sent and the
        // total does not change.
        if (value > 0) {
            onReceiveOneNote(value);
            m_totalRcvCoins += value;
            m_curRcvCoins = 0;
        }
    }

    private void sendBroadcast(String value) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.ICT_ReadResult");
        intent.putExtra(INTENT_KEY_ICT_READ_RESULT, value);
        // Sent through LocalBroadcastManager, so only receivers registered in this app get it.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    private void onReceiveOneNote(int value) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Receive_ict_note");
        // The value travels as an int extra; the test activity reads it with a default of 0.
        intent.putExtra("noteValue", value);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * 检验纸币金额
     */
    private void CheckCoinNum(int value) {
        // Logs the previous values, then stores the note and confirms. The value is counted only
        // when "10" later arrives.
        LogUtil.d("m_totalRcvCoins=" + m_totalRcvCoins + ";m_curRcvCoins=" + m_curRcvCoins);
        m_curRcvCoins = value;
        SendConfirmCmd();
    }


    /**
     * 发送确认收币指令
     */
    private void SendConfirmCmd() {
        LogUtil.d("send confirmCmd");
        byte[] confirm = new byte[1];
        // Written as a single raw byte; acceptNote sends the string "02" through the String
        // overload of writeCom instead.
        confirm[0] = 0x02;
        writeCom(confirm);
    }


    /**
     * 禁用纸币机
     */
    public void SendDisableCoinMachine() {
        byte[] confirm = new byte[1];
        confirm[0] = 0x5E;
        writeCom(confirm);
    }

    /**
     * 启用纸币机
     */
    public void SendEnableCoinMachine() {
        // Clears any pending note before enabling, so an old value cannot be reported on the next
        // "10".
        m_curRcvCoins = 0;
        LogUtil.d("EnableCoinMachine");
        byte[] confirm = new byte[1];
        confirm[0] = 0x3E;
        writeCom(confirm);
    }

    /**
     * 接纸币
     */
    public void acceptNote() {
        String command = "02";
        writeCom(command);
    }

    /**
     * 退纸币
     */
    public void rejectNote() {
        String command = "15";
        writeCom(command);
    }

    public void temporaryNote() {
        String command = "18";
        writeCom(command);
    }

    /**
     * 启动读取
     */
    public void startReadTask() {
        // Each call creates a new ReadThread and overwrites mReadThread. A previous thread keeps
        // running unless stopRead was called first.
        mReadThread = new ReadThread();
        mReadThread.start();
        setStopRead(false);
    }

    private void setStopRead(boolean isStop) {
        this.isStopRead = isStop;
    }

    public void queryICT() {
        String command = "0c";
        writeCom(command);
    }

    public void stopRead() {
        // The loop ends through the interrupt below, which makes sleep throw.
        isStopRead = true;
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
    }

    private ReadThread mReadThread;
    private boolean isStopRead = false;

    /**
     * 读取纸币器数据的线程
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {
            // The interrupt flag is read only once, so afterwards the loop is left only through
            // the InterruptedException from sleep. An interrupt during readData keeps the flag
            // set, so the next sleep throws at once. Each pass reads, then waits 300 ms.
            boolean isInterrupted = isInterrupted();
            LogUtil.d("ict,begin run isInterrupted=" + isInterrupted);
            while (!isInterrupted) {
                readData(1);
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    LogUtil.e("sleep", e);
                    // interrupted by stopRead, leave the loop
                    break;
                }
            }
        }
    }

}
