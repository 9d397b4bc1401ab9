/*
 * A lazily created singleton that builds SerialPort objects from a device path and baud rate
 * stored in the default SharedPreferences.
 */
package com.eltavel.admin.paizhi.serialport;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android_serialport_api.SerialPort;

import com.eltavel.admin.paizhi.common.LogUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * 串口管理类
 * 
 * 
 */
public class SerialPortManager {
	/**
	 * Port-name keys; getSerialPort uses the port name as the SharedPreferences key that holds the
	 * device path.
	 */
	public static final String KEY_CoinOut = "CoinOut";
	public static final String KEY_GuangDuCoin = "GuangDuCoin";
	public static final String KEY_NV11 = "NV11";
	public static final String KEY_ICT_NOTE = "ICT_NOTE";
	public static final String KEY_STEPMOTOR = "StepMotor";
    public static final String KEY_MotorV3 = "MotorV3";

	public static final String NV11_PORT_DEFAULT = "dev/ttyS4";

	public static final int PARITY_EVEN = 0x65;
	public static final int PARITY_NONE = 0x4e;
	public static final int BAUDRATE_DEFAULT = 9600;

	private static SerialPortManager mSerialPortManager = null;

	public static SerialPortManager getIns() {
		if (mSerialPortManager == null) {
			mSerialPortManager = new SerialPortManager();
		}

		return mSerialPortManager;
	}

	private SerialPort mSerialPort = null;

	public SerialPort getSerialPort(Context ct, String portName, int parity)
			throws SecurityException, IOException, InvalidParameterException {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
		String path = sp.getString(portName, "");

		// Integer.decode accepts decimal or "0x" hex, so "0x2580" gives 9600; a missing value
		// yields -1, which falls back to 9600, and a non-numeric string throws
		// NumberFormatException.
		int baudrate = Integer.decode(sp.getString("BAUDRATE", "-1"));

		if (path.length() == 0) {
			// An unset path for this port name falls back to this device.
			path = "/dev/ttyS0";
		}

		if (baudrate == -1) {
			baudrate = BAUDRATE_DEFAULT;
		}

		LogUtil.d("portName=" + portName + ";path=" + path + ";parity="
				+ parity);
		// Each call opens a new SerialPort and overwrites this field, so closeSerialPort closes
		// only the most recently opened port.
		mSerialPort = new SerialPort(new File(path), baudrate, 0, parity);

		return mSerialPort;

	}

	public void closeSerialPort() {
		if (mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}
}
