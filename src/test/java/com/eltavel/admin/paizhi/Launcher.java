package com.eltavel.admin.paizhi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, the way Android starts it: the application, then the
 * launcher activity the manifest names. The host's part: the proxy to the vendor server stand-in
 * (-Dlaunch.proxyPort), the serial ports on the ptys in -Dlaunch.ports, and the service binding.
 * It prints what the main screen shows and saves a screenshot (-Dlaunch.screenshot).
 * Run by ./start, not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = TestEnv.app();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", System.getProperty("launch.proxyPort", "18080"));
        String ports = System.getProperty("launch.ports", "/tmp/paizhi");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BAUDRATE", "9600").commit();
        for (String key : TestEnv.PORT_KEYS) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, ports + "/" + key).commit();
        }
        TestEnv.bindableService(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        TextView deviceId = activity.findViewById(R.id.device_id_tv);
        try {
            TestEnv.await(() -> deviceId.getText().length() > 0, 10000);
        } catch (AssertionError e) {
            System.out.println("no device number from the vendor server");
        }
        System.out.println("title:  " + ((TextView) activity.findViewById(R.id.top_bar_title_tv)).getText());
        System.out.println("phone:  " + ((TextView) activity.findViewById(R.id.phone_num_tv)).getText());
        System.out.println("device: " + deviceId.getText());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.screenshot", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
