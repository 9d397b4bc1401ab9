/*
 * Holds three key strings, two device type codes, seven operation codes and two groups of status
 * codes. All are compile-time constants with no behaviour attached.
 */
package com.eltavel.admin.paizhi.common;

public class PortConstant {
    public static final String INTEN_KEY_TYPE_DEVICE = "type_device";//设备类型
    public static final String INTEN_KEY_TYPE_OPERTATION = "type_operation";//操作类型
    public static final String INTEN_KEY_COMMAND = "device_command";//指令

    public static final int TYPE_ICT106 = 0;//ICT106
    public static final int TYPE_NV11 = 1;//NV11

    /**
     * The operation codes run one apart from 0x28 to 0x2e. The note status and change status
     * groups both reuse 0, 1 and 2, so a bare int does not show which group it came from, and the
     * reader must know its source.
     */
    public static final int GANGDU_INIT_PORT = 0x28;//初始化串口
    public static final int GANGDU_START_READ_TASK = 0x29;//开启任务读取纸币器返回数据
    public static final int GANGDU_STOP_READ = 0x2a;//停止读取纸币器数据
    public static final int GANGDU_CLOSE_PORT = 0x2b;//关闭，释放串口
    public static final int GANGDU_SEND_COMMAND = 0x2c;//发送串口指令
    public static final int GANGDU_ENABLE_DEVICE = 0x2d;//允许过币
    public static final int GANGDU_DISABLE_DEVICE = 0x2e;//禁止过币


    //港都纸币器返回结果
    //纸币器正常
    public static final int STATUS_NOTE_NORMAL = 0;

    //容量不足，找零面额不够
    public static final int STATUS_NOTE_LACK_CHANGE = 1;

    //纸币器连接异常
    public static final int STATUS_NOTE_DISCONNECT = 2;


    //港都找零返回结果
    //找零成功，找零正常
    public static final int STATUS_CHANGE_COIN_NORMAL = 0;

    //零钱不足，找零不够，等待处理
    public static final int STATUS_CHANGE_COIN_LACK_CHANGE = 1;

    //找零器连接异常
    public static final int STATUS_CHANGE_COIN_DISCONNECT = 2;


}
