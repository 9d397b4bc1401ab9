/*
 * Gives each screen two hooks. initView runs right after any setContentView(int). onNetworkChange
 * receives a Wi-Fi level from 0 to 4 and a connected flag on every connectivity broadcast. The
 * receiver is registered in onStart and removed in onStop, so changes are reported only while the
 * screen is started, and subclasses overriding these methods must call super. Toasts are posted to
 * the UI thread, so any thread may request one.
 */
package com.eltavel.admin.paizhi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Base of the app's screens: binds views once the layout is set and reports connectivity changes
 * while the screen is up.
 */
public abstract class BaseActivity extends FragmentActivity {

    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // With 5 levels, calculateSignalLevel maps the RSSI to 0..4. The level is computed
            // even when the active network is not Wi-Fi.
            int wifiStrength = WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
            // Connected is false when no network is active.
            onNetworkChange(wifiStrength, info != null && info.isConnected());
        }
    };

    /**
     * Looks up and binds the views of the layout just set.
     */
    public abstract void initView();

    public abstract void onNetworkChange(int wifiStrength, boolean isConnected);

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mNetworkReceiver);
    }

    public void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public void showToast(final String msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, duration).show();
            }
        });
    }

    public void hideIME(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that holds the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
