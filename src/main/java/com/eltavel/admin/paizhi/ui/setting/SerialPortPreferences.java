package com.eltavel.admin.paizhi.ui.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.eltavel.admin.paizhi.R;

/**
 * Sets, in the default preferences, the device path of each serial port and the baud rate.
 */
public class SerialPortPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.serial_port_preferences);
    }
}
