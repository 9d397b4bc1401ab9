/*
 * Builds one FTDriver per process from the USB system service and gives it a broadcast
 * PendingIntent with a custom permission action. It then calls begin once at SERIAL_BAUDRATE and
 * does not use the result. PrintConnection takes this same driver through getFTDriver.
 */
package com.eltavel.admin.paizhi.masungprint;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import jp.ksksue.driver.serial.FTDriver;

public class PrintHelper {
    final  int SERIAL_BAUDRATE = 115200;
    private FTDriver mSerial;
    private Context mContext ;
    private static PrintHelper ins = null;
    

    private PrintHelper(Context context){
        this.mContext = context;
        initService();
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance.
     */
    public static PrintHelper getIns(Context context){
        if(ins==null){
            ins = new PrintHelper(context);
        }
        return ins;
    }

    public FTDriver getFTDriver( ){
        return mSerial;
    }

    private void initService() {
        mSerial = new FTDriver((UsbManager)mContext.getSystemService(Context.USB_SERVICE),mContext);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                "jp.ksksue.sample.USB_PERMISSION"), 0);
        mSerial.setPermissionIntent(permissionIntent);
        // begin
        if (mSerial.begin(SERIAL_BAUDRATE)) {

        }
    }

}
