/*
 * Integer protocol codes for the NV11 device, in three sets: command codes sent to it (SSP_CMD_*),
 * response codes for a queued command (SSP_RESPONSE_*) and event codes reported by polling
 * (SSP_POLL_*). Nv11Manger passes SSP_CMD_ENABLE as the what argument of its callback.
 * Nv11TestActivity compares the commands extra of a received broadcast against SSP_POLL_CREDIT. No
 * value repeats across the three sets, so one int compared against these constants matches at most
 * one name.
 */
package com.eltavel.admin.paizhi.nv11;

/**
 * @description :通讯返回码
 */
public class CCommads {
    /**
     * Command codes lie between 0x01 and 0x5C and are not in numeric order; for example SYNC 0x11
     * comes after LAST_REJECT_CODE 0x17. Refer to them by name, not by position.
     */
    public final static int SSP_CMD_RESET = 0x01;
    public final static int SSP_CMD_SET_INHIBITS = 0x02;
    public final static int SSP_CMD_DISPLAY_ON = 0x03;
    public final static int SSP_CMD_DISPLAY_OFF = 0x04;
    public final static int SSP_CMD_SETUP_REQUEST = 0x05;
    public final static int SSP_CMD_HOST_PROTOCOL_VERSION = 0x06;
    public final static int SSP_CMD_POLL = 0x07; // 轮询获取状态
    public final static int SSP_CMD_DISABLE = 0x09;
    public final static int SSP_CMD_ENABLE = 0x0A;
    public final static int SSP_CMD_LAST_REJECT_CODE = 0x17;
    public final static int SSP_CMD_SYNC = 0x11; // 同步指令
    public final static int SSP_CMD_GET_ROUTING = 0x3C;
    public final static int SSP_CMD_SET_ROUTING = 0x3B;
    public final static int SSP_CMD_GET_NOTE_POSITIONS = 0x41;
    public final static int SSP_CMD_PAYOUT_LAST_NOTE = 0x42;
    public final static int SSP_CMD_STACK_LAST_NOTE = 0x43;
    public final static int SSP_CMD_SET_VALUE_REPORTING_TYPE = 0x45;
    public final static int SSP_CMD_DISABLE_PAYOUT = 0x5B;
    public final static int SSP_CMD_ENABLE_PAYOUT = 0x5C;
    public final static int SSP_CMD_SMART_EMPTY = 0x52;
    public final static int SSP_CMD_KEY_EXCHANGE = 0x4C;
    public final static int SSP_CMD_EMPTY = 0x3F;
    public final static int SSP_CMD_SET_GENERATOR = 0x4A;
    public final static int SSP_CMD_SET_MODULUS = 0x4B;

    /**
     * Response codes span 0xF0 to 0xFA, with 0xF1, 0xF7 and 0xF9 unused here; 0xF1 belongs to
     * SSP_POLL_RESET below instead.
     */
    public final static int SSP_RESPONSE_CMD_OK = 0XF0; // 队列指令成功
    public final static int SSP_RESPONSE_CMD_UNKNOWN = 0XF2; // 队列指令不识别
    public final static int SSP_RESPONSE_CMD_WRONG_PARAMS = 0XF3; // 队列指令参数有误
    public final static int SSP_RESPONSE_CMD_PARAM_OUT_OF_RANGE = 0XF4; // 队列指令参数超出范围
    public final static int SSP_RESPONSE_CMD_CANNOT_PROCESS = 0XF5; // 队列指令未处理
    public final static int SSP_RESPONSE_CMD_SOFTWARE_ERROR = 0XF6; // 队列指令软件错误
    public final static int SSP_RESPONSE_CMD_FAIL = 0XF8; // 队列指令失败
    public final static int SSP_RESPONSE_CMD_KEY_NOT_SET = 0XFA; // 队列指令密钥未设置

    /**
     * Poll event codes run from 0xB5 up to 0xF1 and mix upper and lower case hex literals. Of
     * these, the shown code matches only SSP_POLL_CREDIT, in the activity's broadcast receiver.
     */
    public final static int SSP_POLL_RESET = 0XF1;
    public final static int SSP_POLL_NOTE_READ = 0XEF;
    public final static int SSP_POLL_CREDIT = 0XEE;
    public final static int SSP_POLL_REJECTING = 0XED;
    public final static int SSP_POLL_REJECTED = 0XEC;
    public final static int SSP_POLL_STACKED = 0XEB;
    public final static int SSP_POLL_SAFE_JAM = 0XEA;
    public final static int SSP_POLL_UNSAFE_JAM = 0XE9;
    public final static int SSP_POLL_DISABLED = 0XE8;
    public final static int SSP_POLL_FRAUD_ATTEMPT = 0XE6;
    public final static int SSP_POLL_STACKER_FULL = 0XE7;
    public final static int SSP_POLL_NOTE_CLEARED_FROM_FRONT = 0XE1;
    public final static int SSP_POLL_NOTE_CLEARED_TO_CASHBOX = 0XE2;
    public final static int SSP_POLL_CASHBOX_REMOVED = 0xe3;
    public final static int SSP_POLL_CASHBOX_REPLACED = 0xe4;
    public final static int SSP_POLL_CHANNEL_DISABLE = 0xB5;
    public final static int SSP_POLL_NOTE_STORED = 0xDB;
    public final static int SSP_POLL_NOTE_DISPENSING = 0xDA;
    public final static int SSP_POLL_NOTE_DISPENSED_ON_POWERUP = 0xCD;
    public final static int SSP_POLL_NOTE_HELD_IN_BEZEL = 0xCE;
    public final static int SSP_POLL_DEVICE_FULL = 0XCF;
    public final static int SSP_POLL_NOTE_DISPENSED = 0XD2;
    public final static int SSP_POLL_STACKING = 0XCC;
    public final static int SSP_POLL_NOTE_PAID_TO_STACKER_ON_POWERUP = 0XCA;
    public final static int SSP_POLL_NOTE_PAID_TO_STORE_ON_POWERUP = 0XCB;
    public final static int SSP_POLL_PAYOUT_OUT_OF_SERVICE = 0xC6;
    public final static int SSP_POLL_NOTE_FLOAT_REMOVED = 0xC7;
    public final static int SSP_POLL_NOTE_FLOAT_ATTACHED = 0xC8;
    public final static int SSP_POLL_NOTE_TRANSFERRED_TO_STACKER = 0xC9;
    public final static int SSP_POLL_EMPTIED = 0xC3;


}
