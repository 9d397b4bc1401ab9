/*
 * Drives MainActivity under Robolectric against the VendorServer that TestEnv.server() returns,
 * with Android ID fixed to "a1b2c3". Each test first writes Setting values, server account data or
 * video files. It then calls start(), which makes the service bindable and runs the activity
 * through setup(). Results that arrive asynchronously, such as the device number, the skin colour
 * or a started activity, are awaited with TestEnv.await. The ad page is driven through its
 * JavaScript interface by reflection, and the top bar, the buy button and SettingActivity are
 * driven by clicks.
 */
package com.eltavel.admin.paizhi;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.ui.GoodsShelvesActivity;
import com.eltavel.admin.paizhi.ui.MainActivity;
import com.eltavel.admin.paizhi.ui.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import server.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, started as the launcher with the server and the service. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Gives the expected device number for an Android ID and holds the account data that tests set
     * with setAccount.
     */
    private VendorServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
        // One fixed ID lets server.deviceNumber, the bridge's getAndroidId and the shelves intent
        // extra all be checked against the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /**
     * The account and the service binding must be in place before setup(), because the activity's
     * create, start and resume run inside that call.
     */
    private MainActivity start(String account) {
        Setting.getInstance().setAccount(account);
        TestEnv.bindableService(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns 0 when the background is not a ColorDrawable, so an await on a colour keeps polling
     * instead of failing on a cast. The expected values are opaque, so "#123456" is compared as
     * 0xFF123456.
     */
    private static int topBarColor(MainActivity main) {
        View bar = main.findViewById(R.id.top_bar_container);
        return bar.getBackground() instanceof ColorDrawable ? ((ColorDrawable) bar.getBackground()).getColor() : 0;
    }

    /**
     * Invokes the first public method with a matching name on the object registered as
     * "injectedObject", ignoring overloads. The args must therefore fit that method's parameter
     * types, and an unknown name throws NoSuchMethodException.
     */
    private static Object bridge(MainActivity main, String method, Object... args) throws Exception {
        Object js = shadowOf((WebView) main.findViewById(R.id.main_webview)).getJavascriptInterface("injectedObject");
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the interface's class is not public: without it, invoke would throw
                // IllegalAccessException even though the method itself is public.
                m.setAccessible(true);
                return m.invoke(js, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static File video(String folder, String name) throws Exception {
        // The file is placed in a named subfolder of the video folder and left empty.
        // createNewFile returns false, and the assert fails, if the file already exists.
        File f = new File(CommonUtil.getJinyVideoFolder() + "/" + folder, name);
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void job1_startShowsTitlePhoneLineAndDeviceNumber() throws Exception {
        Setting.getInstance().setPhoneNum("400-800");
        new File(CommonUtil.getJinyVideoFolder()).mkdirs();
        assertTrue(new File(CommonUtil.getJinyVideoFolder(), "usb").createNewFile()); // a folder that can't be read
        MainActivity main = start("");

        // The device number comes back from the server off the main thread, so the test polls for
        // up to 10 s.
        TestEnv.await(() -> text(main, R.id.device_id_tv).length() > 0, 10000);
        String number = String.valueOf(server.deviceNumber("a1b2c3"));
        assertEquals(number, text(main, R.id.device_id_tv));
        assertEquals(number, Setting.getInstance().getDeviceId());
        assertEquals(app.getString(R.string.app_name), text(main, R.id.top_bar_title_tv));
        assertEquals("电话：400-800", text(main, R.id.phone_num_tv));
        assertEquals("https://app.vendor.example/app/index/index",
                shadowOf((WebView) main.findViewById(R.id.main_webview)).getLastLoadedUrl());
    }

    @Test
    public void job2_accountPlayModelSkinAndFirstLocalVideo() throws Exception {
        server.setAccount("shop2", "V", "#123456", null);
        // Files exist under both usb and internet, and the check below expects the usb one to be
        // the one played.
        File usb = video("usb", "a.mp4");
        video("internet", "b.mp4");
        MainActivity main = start("shop2");

        // The skin colour arriving shows that the account data for shop2 has been fetched and
        // applied.
        TestEnv.await(() -> topBarColor(main) == 0xFF123456, 10000);
        VideoView videoView = main.findViewById(R.id.video_vv);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(usb.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void job3_adPageBridgeAndLoginTaps() throws Exception {
        MainActivity main = start("");
        // The account is set on the server only after start, so its data reaches the screen only
        // once the page calls saveAccount.
        server.setAccount("shop3", "P", "#654321", null);
        VideoView videoView = main.findViewById(R.id.video_vv);
        assertEquals(View.VISIBLE, videoView.getVisibility());

        assertEquals("a1b2c3", bridge(main, "getAndroidId"));
        bridge(main, "saveAccount", "shop3");
        TestEnv.await(() -> topBarColor(main) == 0xFF654321 && videoView.getVisibility() == View.GONE, 10000);
        assertEquals("shop3", Setting.getInstance().getAccount());
        bridge(main, "setVideoVisibility", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, videoView.getVisibility());
        bridge(main, "setVideoVisibility", false);
        // Hiding is delayed: at 700 ms the video is still visible, and by 800 ms it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, videoView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, videoView.getVisibility());

        bridge(main, "startSettingActivity");
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Two calls in a row open the shelves only once; after 501 ms of idle time a third call
        // opens them again, which bounds the ignore window between the two checks.
        bridge(main, "startGoodsShelves");
        bridge(main, "startGoodsShelves");
        assertEquals(GoodsShelvesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        bridge(main, "startGoodsShelves");
        assertEquals(GoodsShelvesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View bar = main.findViewById(R.id.top_bar_container);
        // Two taps on the top bar are not enough; the third makes the page run openLoginWindow.
        bar.performClick();
        bar.performClick();
        WebView page = main.findViewById(R.id.main_webview);
        assertNotEquals("javascript:openLoginWindow()", shadowOf(page).getLastLoadedUrl());
        bar.performClick();
        assertEquals("javascript:openLoginWindow()", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void job4_buyButtonWaitsForTheSelfCheckWhichOpensTheShelves() throws Exception {
        // Mounting the step motor makes start-up run a self-check.
        Setting.getInstance().setMountStepMotor(true, 1);
        long started = SystemClock.uptimeMillis();
        MainActivity main = start("shop4");
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "购买", View.FIND_VIEWS_WITH_TEXT);
        View buy = found.get(0);

        buy.performClick();
        // A tap during the self-check only shows this toast and starts nothing.
        assertEquals("正在自检，请稍后再购买", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        TestEnv.await(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        // The shelves open by themselves no sooner than 3000 ms after the screen was started.
        assertTrue(SystemClock.uptimeMillis() - started >= 3000);
        assertEquals(GoodsShelvesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        MyApplication.isDetection = false; // the shelves end the self-check
        TestEnv.await(() -> text(main, R.id.device_id_tv).length() > 0, 10000);
        buy.performClick();
        Intent shelves = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodsShelvesActivity.class.getName(), shelves.getComponent().getClassName());
        // Once the self-check flag is cleared and the device number has arrived, a tap passes the
        // device number and the Android ID as extras.
        assertEquals(String.valueOf(server.deviceNumber("a1b2c3")), shelves.getStringExtra("deviceId"));
        assertEquals("a1b2c3", shelves.getStringExtra("androidId"));
    }

    @Test
    public void job5_systemTabSavesUpdateTheMainScreenLines() throws Exception {
        Setting.getInstance().setAccount("");
        TestEnv.bindableService(app);
        // The controller is kept so the screen can later be paused, stopped and brought back like
        // a real activity behind the settings.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        // The receiver count taken here must be the same after restart and resume, so returning to
        // the screen must not register a second download-complete receiver.
        int downloadReceivers = downloadReceivers();
        screen.pause().stop(); // the settings come to the front
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Lets the settings screen's posted start-up work run before the fields are edited.
        shadowOf(Looper.getMainLooper()).idle();

        ((TextView) settings.findViewById(R.id.page_title_edit)).setText("街角小店");
        settings.findViewById(R.id.save_pagetitle_tv).performClick();
        ((TextView) settings.findViewById(R.id.phone_num_edit)).setText("123");
        settings.findViewById(R.id.save_phone_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("街角小店", text(main, R.id.top_bar_title_tv));
        assertEquals("电话：123", text(main, R.id.phone_num_tv));
        ((TextView) settings.findViewById(R.id.phone_title_edit)).setText("热线：");
        settings.findViewById(R.id.save_phone_title_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The phone line is the saved title followed by the saved number, so a new title alone
        // changes the line.
        assertEquals("热线：123", text(main, R.id.phone_num_tv));
        assertEquals("热线：", Setting.getInstance().getPhoneTitle());
        screen.restart().start().resume();
        assertEquals(downloadReceivers, downloadReceivers());
    }

    private int downloadReceivers() {
        // Counts the app's registered receivers whose filter includes
        // DownloadManager.ACTION_DOWNLOAD_COMPLETE.
        return (int) shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
    }
}
