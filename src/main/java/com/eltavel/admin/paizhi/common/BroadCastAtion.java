/*
 * Defines string constants that share one dotted prefix and differ only in their suffix. The
 * inline notes group them by purpose: motor and coin-device results, settings page switching,
 * title and phone number updates, printer status, single-coin receipt and video download. The
 * class has no methods or mutable state. Any code that compares against these values depends on
 * their exact characters, spelling included.
 */
package com.eltavel.admin.paizhi.common;

public class BroadCastAtion {
    public static final String ACTION_STEPMOTOR_RECEIVE = "com.eltavel.admin.automat.Receive_STEPMOTOR";
    public static final String ACTION_MOTOR_RECEIVE = "com.eltavel.admin.automat.Receive_MotorCom";
    public static final String ACTION_RECEIVE_ICT_NOTE = "com.eltavel.admin.automat.Receive_ict_note";
    //设置fragment切换
    public static final String ACTION_SETTING_FRAGMENT_SWITCH = "com.eltavel.admin.automat.Setting_Fragment_Switch";

    //更新电话号码
    public static final String ACTION_UPDATE_PHONE_NUM = "com.eltavel.admin.automat.Update_PhoneNum";

    //更新页面标题
    public static final String ACTION_UPDATE_PageTitle = "com.eltavel.admin.automat.Update_PageTitle";
    //更新号码标题
    public static final String ACTION_UPDATE_NUM_Title = "com.eltavel.admin.automat.Update_NumTitle";

    //Print机的状态
    public static final String ACTION_PRINTER_STATUS = "com.eltavel.admin.automat.Printer_Status";

    /**
     * These five hold device result and operation names. Each is a separate string, so no two of
     * them compare equal, even where their notes look alike.
     */
    public static final String ACTION_ICT_READ_RESULT = "com.eltavel.admin.automat.ICT_ReadResult";//ICT丢币结果
    public static final String ACTION_OUTCOIN_RESULT = "com.eltavel.admin.automat.OutCoin_Ressult";//钱币出结果
    public static final String ACTION_GANGDU_READ_RESULT = "com.eltavel.admin.automat.gangdu_ReadResult";//港都收币结果
    public static final String ACTION_GANGDU_OPERATION = "com.eltavel.admin.automat.gangdu_device_operation";//港都投币纸币器操作
    public static final String ACTION_NV11_RESULT = "com.eltavel.admin.automat.Nv11_Ressult";//NV11收币结果

    public static final String ACTION_RECEIVE_ONE_COIN = "com.eltavel.admin.automat.Receive_One_Coin";
    public static final String ACTION_RECEIVE_DOWNLOAD_VIDEO = "com.eltavel.admin.automat.download_video";
}
