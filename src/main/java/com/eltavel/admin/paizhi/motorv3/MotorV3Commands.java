/*
 * Int status codes for ComResponse and two-character hex reply codes; STATUS_READ_TIMEOUT is what
 * both timeout timers set. INIT and STATUS_NORMAL share the value 1.
 */
package com.eltavel.admin.paizhi.motorv3;

public class MotorV3Commands {
    public static final int INIT = 1;
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_NO_EXIST = 2;
    public static final int STATUS_CHECKING = 3;
    public static final int STATUS_COMMAND_ERROR = 4;
    public static final int STATUS_OTHER_EXCEPTIOIN = 5;
    public static final int STATUS_READ_TIMEOUT=6;
    public static final String MOTOR_NORMAL = "00";
    public static final String MOTOR_NO_EXIST = "02";
    public static final String MOTOR_COMMAND_ERROR = "03";
}
