/*
 * Contract for a serial device channel: open with a Context, write bytes, read up to a length, and
 * get replies through onDataReceived. BaseCom implements all of these except onDataReceived and
 * sendHandlerMsg.
 */
package com.eltavel.admin.paizhi.serialport;

import android.content.Context;

import com.eltavel.admin.paizhi.model.ComResponse;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * 发送指令和读取指令接口定义
 *
  */
public interface ISerialPort {

    public void open(Context ct);

    public void close();

    public boolean isOpen() throws SecurityException, IOException, InvalidParameterException;

    public void onDataReceived(ComResponse comResponse);
    public void writeCom(final byte[] mBuffer);
    public void sendHandlerMsg(String log);

    public String readData(int msgLen);

}
