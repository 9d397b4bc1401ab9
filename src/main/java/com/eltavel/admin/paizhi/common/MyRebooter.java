package com.eltavel.admin.paizhi.common;

/**
 * Runs a power command ("reboot", "reboot -p") in the device's root shell.
 */
public class MyRebooter {

    public void reboot(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", cmd});
            process.waitFor();
        } catch (Exception e) {
            LogUtil.e("reboot failed: " + cmd, e);
        }
    }
}
