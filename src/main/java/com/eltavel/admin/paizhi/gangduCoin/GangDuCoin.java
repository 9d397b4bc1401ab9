/*
 * Drives a coin acceptor on a serial port set up through BaseCom. startReadTask runs a thread that
 * calls readData every 100 ms until stopGangduRead interrupts it, and each code reaching
 * onDataReceived goes to TranslateRcvData. That method broadcasts every code locally, then uses
 * m_lastRcvCode as a one-step memory. An 80 then 8F writes a confirm and a disable byte, while 81
 * or 81FF then 40 writes a confirm and leaves a coin pending until 10 arrives. A counted coin is
 * broadcast, added to both in-memory counters and added to two stored totals in Setting in a
 * background task.
 */
package com.eltavel.admin.paizhi.gangduCoin;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.serialport.BaseCom;
import com.eltavel.admin.paizhi.serialport.ISerialPort;
import com.eltavel.admin.paizhi.serialport.SerialPortManager;

public class GangDuCoin extends BaseCom implements ISerialPort {
    /**
     * What values of the messages that GangDuCoinTestActivity builds from this class's broadcasts;
     * this class sends no messages itself.
     */
    public static final int MSG_GANGDU_COIN_RECEIVE=12;
    public static final int MSG_GANGDU_READ_RESULT=13;
    /**
     * Extra under which the read-result broadcast carries the raw code string.
     */
    public static final String INTENT_KEY_GANGDU_READ_RESULT="gangdu_read_result";
    /**
     * Last code that can open a sequence (80, 81 or 81FF); empty means none, and it is cleared
     * after 8F and after 40.
     */
    private String m_lastRcvCode = "";
    /**
     * Both counters grow by the same amount in CheckCoinNum and live only in memory, unlike the
     * Setting totals.
     */
    private int m_totalRcvCoins = 0;
    private int m_curRcvCoins = 0;
    private boolean m_coinStatus = false;
    /**
     * Set when 40 follows 81 or 81FF, and cleared when 10 counts the coin or when
     * SendEnableCoinMachine runs.
     */
    private boolean isLastOneCoin = false;
    private boolean isStopRead = false;
    private ReadThread mReadThread;

    @Override
    protected String getPortName() {
        // Port name handed to BaseCom, used together with the parity from getParity.
        return "GuangDuCoin";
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

    /**
     * Does nothing; results leave this class through local broadcasts instead of a handler.
     */
    @Override
    public void sendHandlerMsg(String result) {
        return ;
    }

    /**
     * 解析返回的命令
     *
     * @param value
     */
    public void TranslateRcvData(String value) {
        LogUtil.d("gangdu result=" + value + ";m_lastRcvCode=" + m_lastRcvCode + ";ThreadName=" + Thread.currentThread().getName());
        if (!TextUtils.isEmpty(value)) {
            // Every non-empty code is broadcast before parsing, including codes the switch
            // ignores, so listeners see the raw stream.
            sendBroadcast(value);
            // The switch compares case-sensitively, so only upper-case codes such as 8F match;
            // unlisted codes change no state.
            switch (value) {
                case "80":
                    m_lastRcvCode = value;
                    break;
                case "8F": {//结束一组
                    // Example: 80 then 8F writes 0x02 and then 0x5E; an 8F without a preceding 80
                    // only clears the memory.
                    if ("80".equalsIgnoreCase(m_lastRcvCode)) {
                        SendConfirmCmd();//开始接收往下读取
                        SendDisableCoinMachine();
                    }
                    m_lastRcvCode = "";
                    break;
                }
                case "81": //接收一个发送确认
                case "81FF": {
                    m_lastRcvCode = value;
                    LogUtil.d("coinInfo m_lastRcvCode=" + m_lastRcvCode);
                    break;
                }
                // Example: 81, 40, 10 counts one coin; a 40 after anything else just clears
                // m_lastRcvCode.
                case "40": //一枚硬币
                    LogUtil.d("one coin m_lastRcvCode=" + m_lastRcvCode);
                    if ("81".equalsIgnoreCase(m_lastRcvCode)
                            || "81FF".equalsIgnoreCase(m_lastRcvCode)) {
                        isLastOneCoin = true;//最后一枚在10后处理
                        // The confirm is written at once, but counting waits for the 10 that
                        // follows.
                        SendConfirmCmd();
                    }
                    m_lastRcvCode = "";
                    break;
                case "10":
                    LogUtil.d("response finish");
                    // A 10 with nothing pending is only logged, and m_lastRcvCode is left as it
                    // is.
                    if (isLastOneCoin) {
                        isLastOneCoin = false;
                        onReceiveOneCoin();
                        CheckCoinNum(1);
                    }
                    break;
                // These equal the enable and disable bytes this class writes, and they are
                // received without any action.
                case "3E":
                case "5E":
                    break;
            }
        }
    }

    private void sendBroadcast(String value) {
        Intent intent=new Intent();
        // The action must match the filter in GangDuCoinTestActivity; LocalBroadcastManager keeps
        // the broadcast inside this process.
        intent.setAction("com.eltavel.admin.automat.gangdu_ReadResult");
        intent.putExtra(INTENT_KEY_GANGDU_READ_RESULT,value);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * 接受到一个硬币
     */
    private void onReceiveOneCoin() {
        Intent intent=new Intent();
        intent.setAction("com.eltavel.admin.automat.Receive_One_Coin");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);

    }

    private void CheckCoinNum(int value) {
        // With value 1 both counters rise by one; persistence happens separately in saveCoin.
        m_totalRcvCoins += value;
        m_curRcvCoins += value;
        saveCoin(value);
        LogUtil.d("m_totalRcvCoins=" + m_totalRcvCoins + ";m_curRcvCoins=" + m_curRcvCoins);
    }

    public int getM_curRcvCoins() {
        return m_curRcvCoins;
    }

    /**
     * 保存硬币数量
     *
     * @param value
     */
    private void saveCoin(final int value) {
        // Zero or negative values are not persisted, though CheckCoinNum has already changed the
        // in-memory counters.
        if (value > 0) {
            ThreadManager.getInstance().addToSingleThread(new Runnable() {
                @Override
                public void run() {
                    // Each stored total is read, increased by value and written back inside the
                    // task: a stored change total of 5 with value 1 becomes 6, and the pay-in
                    // total rises by the same 1; an unset total reads as 0.
                    int old = Setting.getInstance().getCoinOfChange(0);
                    int total = value + old;
                    LogUtil.d("total coin=" + total);
                    //保存设置
                    Setting.getInstance().setCoinOfChange(total);
                    int oldPayIn = Setting.getInstance().getCoinOfPayIn(0);
                    int totalPayIn = oldPayIn +value;
                    Setting.getInstance().setCoinOfPayIn(totalPayIn);

                }
            });

        }
    }

    /*******************************************************
     * Function: SendConfirmCmd
     * 功能: 发送确认命令
     *******************************************************/
    private void SendConfirmCmd() {
        LogUtil.d("gangdu send confirmCmd");
        // Single-byte confirm, written after an 8F that follows 80 and after a 40 that follows 81
        // or 81FF.
        byte[] confirm = {0x02};
        writeCom(confirm);
    }
    /**
     * Called by TranslateRcvData after an 80, 8F pair, and also open to other callers.
     */
    public void SendDisableCoinMachine() {
        byte[] confirm = {0x5E};
        writeCom(confirm);
    }

    public void SendEnableCoinMachine() {
        // Clearing the pending flag first means a 10 arriving after re-enabling cannot count a
        // coin announced before.
        isLastOneCoin = false;
        LogUtil.d("EnableCoinMachine");
        byte[] confirm = {0x3E};
        writeCom(confirm);
    }
    public void startReadTask() {
        // Each call builds a new thread; only the interrupt sent by stopGangduRead ends it.
        mReadThread=new ReadThread();
        mReadThread.start();
        setStopRead(false);
    }

    private void setStopRead(boolean isStopRead) {
        this.isStopRead = isStopRead;
    }
    public void stopGangduRead(){
        isStopRead = true;
        // Interrupting the thread while it sleeps throws InterruptedException in the loop, and
        // Thread.sleep also throws at once if the flag is already set when it is called.
        if (mReadThread!=null){
            mReadThread.interrupt();
        }
    }
    private class ReadThread extends Thread {
        @Override
        public void run() {
            // The local flag is read once here and changes only in the catch, so the loop ends
            // only through an interrupt reaching the sleep.
            boolean isInterrupted=isInterrupted();
            LogUtil.d("gangdu,begin run isInterrupted="+isInterrupted);
            while (!isInterrupted) {
                GangDuCoin.this.readData(1);
                try {
                    // The 100 ms pause caps polling at about ten reads a second, plus the time
                    // readData takes.
                    Thread.sleep(100);//延时0.1s
                } catch (InterruptedException e) {
                    LogUtil.e("sleep", e);
                    // 被中断后结束读取
                    isInterrupted = true;
                }
            }
        }
    }
}
