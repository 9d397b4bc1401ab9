/*
 * Drives a serial receipt printer through the FTDriver that the PrintHelper singleton creates, so
 * both classes share one driver. Once registered, a USB receiver passes attach and detach intents
 * to that driver and restarts it at SERIAL_BAUDRATE on attach. checkStatus writes a three-byte
 * query and polls for a one-byte reply. It stores the mapped paper code in Setting and announces
 * it as a local broadcast. print turns a QueryOrder into a fixed sequence of text lines, each
 * written as bytes and ended by a line feed, then feeds four lines and cuts the paper.
 */
package com.eltavel.admin.paizhi.masungprint;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.model.QueryOrder;

import java.io.IOException;

import jp.ksksue.driver.serial.FTDriver;
import jp.ksksue.driver.serial.HexUtils;

public class PrintConnection {
    private BroadcastReceiver mUsbReceiver;
    private Context mContext;
    final int SERIAL_BAUDRATE = 115200;
    private FTDriver mSerial;
    private static PrintConnection ins;
    /**
     * Shared scratch counter: checkStatus first uses it as the write length and then as the count
     * of empty reads.
     */
    int iIndex = 0;

    /**
     * These paper codes travel as the paperStatus extra and are stored through Setting; the -1 in
     * checkStatus is only a start value and is always overwritten before it is sent.
     */
    public static final int STATUS_NORMAL_PAPER=0;
    public static final int STATUS_LACK_PAPER=1;//缺纸
    public static final int STATUS_DISMOUNT=2;//脱落
    public static final int STATUS_LESS_PAPER=3;//快要缺纸
    public static final int INVALID_CLICK_THREE=3;//第三次无效点击售货
    public static final int STATUS_GET_STATUS_FAILED =4;//打印机状态获取失败
    public static final int STATUS_ABNORMAL =5;//打印机状态异常

    private PrintConnection(Application ct) {
        this.mContext = ct;
        initService();
    }

    /**
     * Creates the instance on the first call; later calls ignore their argument and return the
     * same object.
     */
    public static PrintConnection getIns(Application ct) {
        if (ins == null) {
            ins = new PrintConnection(ct);
        }
        return ins;
    }

    private void initService() {
        mSerial = PrintHelper.getIns(mContext).getFTDriver();

    }

    /**
     * Each call builds a new receiver and overwrites mUsbReceiver, so unRegisterUsbReceiver can
     * only remove the most recent one. The receiver is registered on the Application context and
     * stays active until it is unregistered.
     */
    public void registUsbBroadcastReceiver() {
        mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    mSerial.usbAttached(intent);
                    mSerial.begin(SERIAL_BAUDRATE);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    mSerial.usbDetached(intent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * A second call does nothing, because the field is cleared after unregistering.
     */
    public void unRegisterUsbReceiver() {
        if (mUsbReceiver != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
    }

    /**
     * Returns at once. When disconnected it broadcasts STATUS_DISMOUNT on the caller's thread.
     * Otherwise checkStatus, with its serial write and read polling, runs as an AsyncTask through
     * ThreadManager, and the result arrives later as the same broadcast.
     */
    @Deprecated
    public void checkPrinterStatus() {
        if (!isConnected()) {//make sure  usb attached
            LogUtil.e("printer disConnected");
            sendPrinterStatus(false,STATUS_DISMOUNT);
        } else {
            //need to monitor printer status
            ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    checkStatus();
                    return null;
                }
            });
        }
    }

    /**
     * Writes and polls on the calling thread. Only the connected path stores the code in Setting;
     * the disconnected path broadcasts STATUS_DISMOUNT without storing it.
     */
    public void checkStatus(){
        if(isConnected()){
            // Becomes true only for the two normal reply bytes; every other outcome, including no
            // reply at all, is sent as false.
            boolean status = false;
            int paperStatus = -1;//none printer status
            byte[] ret = new byte[3];
            iIndex = 0;
            ret[iIndex++] = 0x10;
            ret[iIndex++] = 0x04;
            ret[iIndex++] = 0x04;
            mSerial.write(ret, iIndex);

            byte[] bRead = new byte[8];
            iIndex = 0;
            // Makes up to ten read attempts with no pause between them. Each read returning 0 or
            // less adds one to iIndex, and the first read with data decides the result and leaves
            // the loop with iIndex below 10. Example: seven empty reads and then a first byte of
            // 0x70 leave iIndex at 7 and paperStatus at STATUS_LACK_PAPER.
            while (iIndex < 10) {
                if (mSerial.read(bRead) <= 0) {
                    iIndex++;
                    continue;
                }
                LogUtil.d("bRead[0]:" + bRead[0]);
                switch (bRead[0]) {
                    case 0x10:
                    case 0x12:
                        status = true;
                        LogUtil.d("printer normal");
                        paperStatus = STATUS_NORMAL_PAPER;
                        break;
                    case 0x70:
                        LogUtil.d("printer out of paper");
                        paperStatus = STATUS_LACK_PAPER;
                        break;
                    // Any other first byte is reported as STATUS_ABNORMAL with status false, even
                    // when a reply arrived.
                    default:
                        paperStatus=STATUS_ABNORMAL;
                        LogUtil.d("printer abnormal");
                        break;
                }
                break;
            }
            // all read attempts returned no data
            if (iIndex >= 10) {
                paperStatus = STATUS_GET_STATUS_FAILED;
                LogUtil.e("printer get status failure");
            }
            LogUtil.d("printer status=" + status);
            editPrinterStatus(paperStatus);
            sendPrinterStatus(status,paperStatus);
        }else{
            LogUtil.e("printer disConnected");
            sendPrinterStatus(false,STATUS_DISMOUNT);
        }
    }

    private void editPrinterStatus(int paperStatus){
        Setting.getInstance().setStatusOfPrinter(paperStatus);
    }

    /**
     * Goes out through LocalBroadcastManager, so only receivers registered with it in this process
     * get it, and their filter must use this exact action. The extras are a boolean "status" and
     * an int "paperStatus" holding one of the STATUS_ codes.
     */
    private void sendPrinterStatus(boolean status,int paperStatus) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Printer_Status");
        intent.putExtra("status", status);
        intent.putExtra("paperStatus", paperStatus);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public boolean isConnected() {
        return mSerial != null && mSerial.isConnected();
    }

    /**
     * A null order or a disconnected printer prints nothing and sends no status. Lines go out in a
     * fixed order: name, machine id, date with order number, header, goods, rule, expiry, batch,
     * vendor, retail and due amounts, payment type, cabinet, rule and footer, then four feeds and
     * a cut.
     */
    public void print(QueryOrder order) {
        if(order==null){
            return;
        }
        LogUtil.d("mSerial="+mSerial);
        if(isConnected()){
            LogUtil.d("begin to print");
            // Only this first feed is wrapped in try/catch; an exception from any later write
            // leaves the receipt partly printed.
            try{
                feedLine(1);
            }catch (Exception e){
                LogUtil.e("feedLine",e);
            }
            String date= CommonUtil.getDate();
            StringBuffer nameLine = new StringBuffer();
            nameLine.append(getString(R.string.true_name)).append(order.getTrue_name());
            printText( nameLine.toString());

            StringBuffer machineLine = new StringBuffer();
            String deviceId = Setting.getInstance().getDeviceId();
            machineLine.append(getString(R.string.machine_id)).append(deviceId.trim());
            printText(machineLine.toString());

            StringBuffer orderLine = new StringBuffer();
            orderLine.append(date).append(getString(R.string.order_no)).append(order.getOrder_no());
            printText(orderLine.toString());

            StringBuffer headerLine= new StringBuffer();
            headerLine.append("商品名称  规格  数量  单价");
            printText(headerLine.toString());
            feedLine(1);
            StringBuffer goodsLine= new StringBuffer();
            // The quantity column is the fixed text " 1 ", and the price column is getTotal_fee,
            // the same value printed again as the retail and due amounts.
            goodsLine.append(order.getGoods_name()).append("/").append(order.getSpec())
                    .append("/") .append(" 1 ").append("/").append(order.getTotal_fee());
            printText(goodsLine.toString());
            String brokenLine="-----------------------------";

            StringBuffer upperRule= new StringBuffer();
            upperRule.append(brokenLine);
            printText(upperRule.toString());

            feedLine(1);
            StringBuffer expiryLine= new StringBuffer();
            expiryLine.append("有效期:").append(order.getEdate());
            printText(expiryLine.toString());

            StringBuffer batchLine= new StringBuffer();
            batchLine.append("批号:").append(order.getBatch());
            printText(batchLine.toString());

            StringBuffer vendorLine= new StringBuffer();
            vendorLine.append("生产厂家:").append(order.getVendor());
            printText(vendorLine.toString());

            StringBuffer retailLine= new StringBuffer();
            retailLine.append("零售金额：").append(order.getTotal_fee());
            printText(retailLine.toString());

            feedLine(1);
            StringBuffer dueLine= new StringBuffer();
            dueLine.append("应收金额：").append( order.getTotal_fee());
            printText(dueLine.toString());

            StringBuffer payTypeLine= new StringBuffer();
            int payType = order.getPay_type();
            payTypeLine.append("支付方式：");
            // Pay types 1 and 2 print their own labels; any other value, including 0, prints the
            // cash label.
            if(payType==1){
                payTypeLine.append("微信支付");
            }else if(payType==2){
                payTypeLine.append("支付宝");
            }else{
                payTypeLine.append("现金");
            }
            printText(payTypeLine.toString());

            StringBuffer cabinetLine= new StringBuffer();
            cabinetLine.append("取货柜：").append(order.getSev_no()).append("柜");
            printText(cabinetLine.toString());

            StringBuffer lowerRule= new StringBuffer();
            lowerRule.append(brokenLine);
            printText(lowerRule.toString());

            // The footer text comes from Setting; an empty value prints nothing, because printText
            // skips empty text.
            String tips= Setting.getInstance().getReceipts_foottext();
            LogUtil.d("tips="+tips);
            StringBuffer footerLine= new StringBuffer();
            footerLine.append(tips);
            printText(footerLine.toString());

            feedLine(4);
            pageCut();
        }
    }

    private String getString(int resId){
        return mContext.getString(resId);
    }

    /**
     * Unlike printText and pageCut, this also requires isConnected, so feeds are dropped without
     * notice when the device is gone.
     */
    private void feedLine(int line) {
        byte[] feedBytes = HexUtils.hexStr2FeedLine(line);
        if (mSerial != null && mSerial.isConnected()== true) {
            mSerial.write(feedBytes, feedBytes.length);
        }
    }
    private void setUlineMode() {
        if (mSerial != null) {
            mSerial.write(HexUtils.SetUlineModel(1));
        }
    }
    private void FontSize(int size) throws IOException {
    }

    private void printHex(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        byte[] FeedlineByte1 = HexUtils.hexStr2FeedLine(1);

        //Uline Mode
        String strHex = HexUtils.getHexResult(text);
        byte[] strByte = HexUtils.hexStr2Bytes(strHex);

        mSerial.write(HexUtils.SetUlineModel(1));
        mSerial.write(strByte, strByte.length);
        mSerial.write(FeedlineByte1, FeedlineByte1.length);
    }

    /**
     * Logs the text before skipping null or empty text. The string is converted by HexUtils to a
     * hex string and then back to bytes, and each call ends with one line feed.
     */
    private void printText(String text) {
        if (mSerial != null) {
            LogUtil.d("text=" + text);
            if (TextUtils.isEmpty(text)) {
                return;
            }
            byte[] FeedlineByte1 = HexUtils.hexStr2FeedLine(1);
            String strHex = HexUtils.getHexResult(text);
            byte[] strByte = HexUtils.hexStr2Bytes(strHex);

            mSerial.write(strByte, strByte.length);
            mSerial.write(FeedlineByte1, FeedlineByte1.length);
        }
    }


    private void pageCut() {
        byte[] cutByte = HexUtils.hexStr2CutPaper(1);
        if (mSerial != null) {
            mSerial.write(cutByte, cutByte.length);
        }
    }

}
