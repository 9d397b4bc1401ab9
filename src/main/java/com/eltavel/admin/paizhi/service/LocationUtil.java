/*
 * On a pool thread, finds the newest last-known fix across the enabled location providers and
 * sends it to the server through DeviceApi, together with the device's Android ID. Nothing is sent
 * when no provider has a fix or the permission is missing.
 */
package com.eltavel.admin.paizhi.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.api.DeviceApi;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.ThreadManager;

/**
 * Uploads the device's last known position.
 */
public class LocationUtil {

    public static void initAmap() {
        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
            @Override
            public void run() {
                Context ct = MyApplication.getInstance();
                LocationManager lm = (LocationManager) ct.getSystemService(Context.LOCATION_SERVICE);
                Location location = null;
                try {
                    // getProviders(true) lists only the providers that are enabled.
                    for (String provider : lm.getProviders(true)) {
                        Location last = lm.getLastKnownLocation(provider);
                        // Keeps the fix with the latest timestamp. A network fix from 10 s ago
                        // beats a GPS fix from an hour ago.
                        if (last != null && (location == null || last.getTime() > location.getTime())) {
                            location = last;
                        }
                    }
                } catch (SecurityException e) {
                    LogUtil.e("no location permission", e);
                }
                if (location == null) {
                    LogUtil.d("no known location");
                    return;
                }
                // Longitude comes first, for example "113.25,23.5".
                String position = location.getLongitude() + "," + location.getLatitude();
                String mcode = Settings.Secure.getString(ct.getContentResolver(), Settings.Secure.ANDROID_ID);
                new DeviceApi().uploadLocation(position, mcode);
            }
        });
    }
}
