/*
 * Decides whether a file has expired by reading the first yyyy-MM-dd date in its name as a
 * yyyyMMdd integer, adding 3 and comparing the result with today's date, which getSyStemDate
 * builds in the same form.
 */
package com.eltavel.admin.paizhi.common;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTimeout {
    /**判断是否超过有效期*/
    public static boolean isDeleteFileForTimeout(String fileName){
        boolean isDelete = false;
        //设置正则表达式
        String regex = "\\d{4}-\\d{2}-\\d{2}";
        Pattern pattern = Pattern.compile(regex);	//创建一个Pattern对象
        //根据正则表达式,创建一个匹配器
        Matcher matcher = pattern.matcher(fileName);
        //查找文件名中第一个匹配的日期
        int fileDate = 0;
        // A name with no date leaves fileDate at 0, which 3 can never reach past today's value, so
        // such a file is always marked for deletion.
        if (matcher.find()) {
            //将创建的时间转化为int型
            fileDate = Integer.parseInt(matcher.group(0).replaceAll("-", ""));
        }
        //将文件日期+3,如果不大于系统当前的日期，则需要删除文件
        fileDate += 3;
        // The addition works on the integer, not the calendar: 20180903 becomes 20180906, but
        // 20180930 becomes 20180933, which 20181001 already exceeds.
        if (fileDate <= getSyStemDate()) {
            LogUtil.e("deleteFile");
            LogUtil.i("fileDate: " + fileDate + "; systemDate: " + getSyStemDate());
            isDelete = true;
        }
        return isDelete;
    }

    /**获取系统当前日期 如:"20180903"*/
    private static int  getSyStemDate() {
        Calendar calendar = Calendar.getInstance();//获得当前时间
        int year = calendar.get(Calendar.YEAR);		//获得年份
        int  month = calendar.get(Calendar.MONTH);//获得月份
        int day = calendar.get(Calendar.DAY_OF_MONTH);//获得天数
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        // Calendar.MONTH is zero-based, so the padding test runs before ++month. September arrives
        // as 8 and is written as 09.
        if (month < 9) {
            sb.append(0);
        }
        sb.append(++month);
        if (day < 10) {
            sb.append(0);
        }
        sb.append(day);
        LogUtil.i("APP Data: " + sb.toString());
        return Integer.parseInt(sb.toString());
    }
}
