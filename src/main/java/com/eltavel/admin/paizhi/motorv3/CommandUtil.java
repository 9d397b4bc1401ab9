/*
 * Builds motor command frames as hex text. A container letter maps to a board number, a row and
 * column map to a motor index, and the int overload assembles them between FAFE and DDDF.
 */
package com.eltavel.admin.paizhi.motorv3;

import android.text.TextUtils;

import com.eltavel.admin.paizhi.common.LogUtil;

public class CommandUtil {


    /**
     * 获取电机命令
     * @param sev_no
     * @param row
     * @param col
     * @return
     */
    public static String getPopCommond(String sev_no,String row, String col){
        // Example: ("B", "2", "3") gives board 2 and motor 13, which is hex d, so the result is
        // "FAFE020D01CCDDDF".
        int boardIndex = getContainerNo(sev_no);
        int motorIndex = getMotorIndex(row, col);
        String openMotor = "CC";

        return  getPopCommond(boardIndex,motorIndex,openMotor);
    }

    /**
     * @param boardIndex 从1开始
     * @param motorIndex
     * @param command
     * @return
     */
    public static String getPopCommond(int boardIndex,int motorIndex, String command) {
        // Board -1 yields an empty string. The board goes in as decimal and the motor as hex, each
        // padded to two characters only when it has one digit.
        StringBuffer popCommond = new StringBuffer();
        if (boardIndex != -1){
            popCommond.append("FAFE");
            if (boardIndex < 10){
                popCommond.append("0");
            }
            popCommond.append(boardIndex);
            String addr = Integer.toHexString(motorIndex);
            if(!TextUtils.isEmpty(addr) && addr.length() == 1){
                popCommond.append("0");
            }
            popCommond.append(addr);
            popCommond.append("01");
            popCommond.append(command);
            popCommond.append("DDDF");
        }

        return popCommond.toString().toUpperCase();
    }

    /**
     * @param command
     */
    public static String getBoardNo(String command){
        // Returns characters 4 and 5, the board field after FAFE; a command shorter than six
        // characters throws.
        return command.substring(4,6);
    }

    /**
     * Rows hold ten motors, counted from 1: row 3, col 10 gives 30. Empty or non-digit input gives
     * 0.
     */
    public static int getMotorIndex(String row, String col){
        int num = 0;
        if (!TextUtils.isEmpty(row) && !TextUtils.isEmpty(col)){
            if (TextUtils.isDigitsOnly(row) && TextUtils.isDigitsOnly(col)){
                num = (Integer.valueOf(row)-1)*10 + Integer.valueOf(col);
            }
            LogUtil.d("row="+row+";col="+col+";num="+num);
        }
        return num;
    }

    /**
     * Same index as getMotorIndex but returned as unpadded hex, for example 13 gives "d", or ""
     * when row or col is empty.
     */
    private static String getMotorNum(String row, String col){
        int num = 0;
        String addr = "";
        if (!TextUtils.isEmpty(row) && !TextUtils.isEmpty(col)){
            if (TextUtils.isDigitsOnly(row) && TextUtils.isDigitsOnly(col)){
                num = (Integer.valueOf(row)-1)*10 + Integer.valueOf(col);
            }
            addr = Integer.toHexString(num);
        }
        return addr;
    }

    /**
     * Only A to F, in either case, map to 1 to 6; null, empty or any other text keeps -1.
     */
    public static int getContainerNo(String sev_no){
        int num = -1;
        if (!TextUtils.isEmpty(sev_no)){
            if ("A".equalsIgnoreCase(sev_no)){
                num = 1;
            }else if("B".equalsIgnoreCase(sev_no)){
                num = 2;
            }else if("C".equalsIgnoreCase(sev_no)){
                num = 3;
            }else if("D".equalsIgnoreCase(sev_no)){
                num = 4;
            }else if("E".equalsIgnoreCase(sev_no)){
                num = 5;
            }else if("F".equalsIgnoreCase(sev_no)){
                num = 6;
            }
        }

        return num;
    }
}
