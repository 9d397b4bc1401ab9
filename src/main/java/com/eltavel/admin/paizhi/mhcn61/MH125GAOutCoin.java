/*
 * Talks to a coin-out device on the serial port named CoinOut with even parity, using the port
 * methods of BaseCom. outCoin, query and reset build hex command strings and send them with
 * writeCom. Replies reach onDataReceived and are forwarded to the Handler given at construction as
 * MSG_OUTCOIN_RESPONSE, with the ComResponse as obj. An optional background loop calls
 * readData(12) every 200 ms until it is stopped.
 */
package com.eltavel.admin.paizhi.mhcn61;

import android.os.Handler;
import android.os.HandlerThread;

import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.serialport.BaseCom;
import com.eltavel.admin.paizhi.serialport.ISerialPort;
import com.eltavel.admin.paizhi.serialport.SerialPortManager;

public class MH125GAOutCoin extends BaseCom implements ISerialPort {

    /**
     * 出币机返回
     */
    public static final int MSG_OUTCOIN_RESPONSE = 21;

    private Handler mHandler ;
    public MH125GAOutCoin(Handler handler){
        mHandler = handler;
    }

    @Override
    public void onDataReceived(ComResponse response) {
        LogUtil.d("out coin response="+response);
        if(response!=null) {
            sendHandlerMsg(response);
        }
    }

    /**
     * Does nothing when the constructor got a null handler.
     */
    public void sendHandlerMsg(ComResponse response) {
        if(mHandler!=null){
            mHandler.sendMessage(mHandler.obtainMessage(MSG_OUTCOIN_RESPONSE,response));
        }
    }

    @Override
    public void sendHandlerMsg(String hexExpect) {

    }

    @Override
    protected String getPortName() {
        return "CoinOut";
    }

    @Override
    protected int getParity() {
        return SerialPortManager.PARITY_EVEN;
    }

    /**
     * 循环读取数据的线程
     */
    private HandlerThread mOutCoinHandlerThread;
    private Handler mOutCoinHandler;
    private boolean isStopRead = false;
    private Runnable mReadRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d("outCoin isStopRead="+isStopRead);
            while (!isStopRead){
                LogUtil.d("outCoin HandlerThread...");
                readData(12);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogUtil.e("sleep",e);
                }
            }
        }
    };

    /**
     * The HandlerThread is created on the first call and reused after that; each call clears the
     * stop flag and posts the loop again.
     */
    public void startReadOutCoinTask(){
        if(mOutCoinHandlerThread==null){
            mOutCoinHandlerThread = new HandlerThread("OutCoin", 5);
            mOutCoinHandlerThread.start();
            mOutCoinHandler = new Handler(mOutCoinHandlerThread.getLooper());
            LogUtil.d("outcoin write had create");
        }
        isStopRead = false;
        mOutCoinHandler.post(mReadRunnable);
    }

    /**
     * The running loop checks isStopRead before each read, so it ends after at most one more read
     * and sleep; removeCallbacks only drops a posted run that has not started.
     */
    public void removeOutCoinReadTask(){
        isStopRead = true;
        LogUtil.d("outCoin begin to removeCallbacks");
        if(mOutCoinHandler!=null){
            if(mReadRunnable!=null) {
                mOutCoinHandler.removeCallbacks(mReadRunnable);
            }
        }
    }

    /**
     * The checksum is 0x2c plus the count, and both are written by toHex with no width limit.
     * Example: coinNum 1 gives decSum 45, checksum "2d" and count "01", so the command is
     * "05100314012d". For coinNum 0, toHex returns an empty string, so no count digits are written
     * and the command is "051003142c".
     */
    public void outCoin(int coinNum){
        LogUtil.d("coinNum="+coinNum);
        int decSum = Integer.parseInt("2c",16)+coinNum;
        String hexCheckSum = toHex(decSum);
        String hexCoinNum= toHex(coinNum);
        if(hexCoinNum.length()==1){
            hexCoinNum = "0"+hexCoinNum;
        }
        String out_coin="051003"+"14"+hexCoinNum+hexCheckSum;
        LogUtil.d("coinNum="+coinNum+";hexCoinNum="+hexCoinNum+";hexCheckSum="+hexCheckSum);
        writeCom(out_coin);
    }

    public void query() {
        String hex_query="051003"+"11"+"0029";
        writeCom(hex_query);
    }
    public void reset(){
        String hex_query="051003"+"12"+"002A";
        writeCom(hex_query);
    }

    private String toHex(int value){
        String hexStr="";
        if(value>0){
            hexStr= Integer.toHexString(value);
        }
        return hexStr;
    }
}
