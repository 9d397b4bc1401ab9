/*
 * Drives the background service under Robolectric against the test server and devices from
 * TestEnv. The tests cover a status upload that follows the change and printer settings and
 * carries out queued power commands, play-list sync with downloads and playback, location and
 * receipt-footer upload with old-log cleanup, and the step motor's start-up exchange. Each test
 * sets the Android ID so server records can be matched to this device. Commands passed to su are
 * checked in the log file named by SU_LOG.
 */
package com.eltavel.admin.paizhi;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.VideoView;

import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.service.AndroidService;
import com.eltavel.admin.paizhi.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import server.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background service: its timed work against the server, downloads and the step motor. */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceTest {
    private static final String ID = "d6e7f8";
    private VendorServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
    }

    /**
     * Returns the whole su log, or empty text when the file is absent. Tests look only past a
     * length taken beforehand, so lines from earlier tests do not count.
     */
    private static String suLog() {
        try {
            File log = new File(System.getenv().getOrDefault("SU_LOG", "/tmp/su.log"));
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void job6_uploadsTheDeviceStatusEveryMinuteAndObeysTheServersCommand() throws Exception {
        Setting s = Setting.getInstance();
        s.setMountOutCoin(true);
        s.setCoinOfChange(51);
        s.setMountPrinter(true);
        server.queueCommand(ID, "reboot");
        int logged = suLog().length();
        long start = SystemClock.uptimeMillis();
        Robolectric.buildService(AndroidService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the first poll finds no account yet
        TestEnv.sleep(500);
        // Setting the account only after the first poll means every shop6 upload comes from a
        // later poll.
        s.setAccount("shop6");

        // Waits for the first upload and the reboot command together, checking once a second for
        // up to 20 s.
        TestEnv.await(() -> server.received("dev_status", "account", "shop6").size() == 1
                && suLog().substring(logged).contains("-c reboot\n"), 20000, 1000);
        Map<String, String> first = server.received("dev_status", "account", "shop6").get(0);
        // With 51 coins for change, the coin dispenser and printer mounted, and no note acceptor,
        // the first report has lack_coin 0, lack_money 2 and lack_paper 2.
        assertEquals(List.of("shop6", ID, "0", "2", "2"), List.of(first.get("account"), first.get("dev_no"),
                first.get("lack_coin"), first.get("lack_money"), first.get("lack_paper")));

        // Dropping to 50 coins, mounting a type-1 note acceptor and unmounting the printer changes
        // the next report to 1, 1, 2.
        s.setCoinOfChange(50);
        s.setMountCashNote(true);
        s.setTypeOfNote(1);
        s.setMountPrinter(false);
        server.queueCommand(ID, "halt");
        TestEnv.await(() -> server.received("dev_status", "account", "shop6").size() == 2, 20000, 1000);
        // The second upload comes at least 65 s of uptime after the start, so uploads follow the
        // minute schedule rather than each change to the settings.
        assertTrue(SystemClock.uptimeMillis() - start >= 65000);
        Map<String, String> second = server.received("dev_status", "account", "shop6").get(1);
        assertEquals(List.of("1", "1", "2"), List.of(second.get("lack_coin"), second.get("lack_money"), second.get("lack_paper")));
        // The queued "halt" shows up in su's log as "reboot -p".
        TestEnv.await(() -> suLog().substring(logged).contains("-c reboot -p\n"), 20000, 100);
    }

    @Test
    public void job7_playListDeletesUnlistedVideosDownloadsNewOnesAndPlaysAFinishedOne() throws Exception {
        String kept = "http://app.vendor.example/video/kept.mp4", fresh = "http://app.vendor.example/video/new.mp4";
        server.setPlayList("shop7", "kept", kept, "new", fresh);
        Setting.getInstance().setAccount("shop7");
        // The sync works in the "internet" subfolder of the video folder.
        File internet = new File(CommonUtil.getJinyVideoFolder(), "internet");
        internet.mkdirs();
        File old = new File(internet, "old.mp4"), keptFile = new File(internet, "kept.mp4");
        assertTrue(old.createNewFile() && keptFile.createNewFile());
        DownloadManager dm = (DownloadManager) TestEnv.bindableService(app).getSystemService(Context.DOWNLOAD_SERVICE);

        // By the time a download is queued, the unlisted old.mp4 is gone, kept.mp4 remains, and
        // only new.mp4 has been requested.
        TestEnv.await(() -> shadowOf(dm).getRequestCount() > 0, 20000, 500);
        assertFalse(old.exists());
        assertTrue(keptFile.exists());
        // The play list is stored as the URLs joined by commas, in the server's order.
        assertEquals(kept + "," + fresh, Setting.getInstance().getPrefKeyPlayList());
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(fresh, shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        File target = new File(internet, "new.mp4");
        assertEquals(target.getAbsolutePath(), shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath());

        // With kept.mp4 gone the folder holds no video, so the main screen starts without playing.
        assertTrue(keptFile.delete());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        VideoView videoView = main.findViewById(R.id.video_vv);
        assertFalse(videoView.isPlaying());
        assertTrue(target.createNewFile()); // the download finishes; the shadow's cursor needs a title
        shadowOf(dm).getRequest(0).setTitle("new.mp4");
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        // The finished download is played at once, from its full path.
        assertTrue(videoView.isPlaying());
        assertEquals(target.getAbsolutePath(), shadowOf(videoView).getVideoPath());
    }

    @Test
    public void job8_footerPositionAndOldLogs() throws Exception {
        // The account's receipt footer on the server is expected to be copied into Setting.
        server.setAccount("shop8", null, null, "谢谢惠顾");
        Setting.getInstance().setAccount("shop8");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(113.25);
        here.setLatitude(23.5);
        // A current timestamp makes this the newest fix.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        File logs = Environment.getExternalStoragePublicDirectory("PaiZhi/Log/");
        logs.mkdirs();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        File today = new File(logs, "log" + day.format(new Date()) + ".txt");
        // A log dated three days back must be deleted, while today's log is kept.
        File old = new File(logs, "log" + day.format(new Date(System.currentTimeMillis() - 3 * 86400000L)) + ".txt");
        assertTrue(today.createNewFile() && old.createNewFile());

        Robolectric.buildService(AndroidService.class).create();

        TestEnv.await(() -> !server.received("location").isEmpty() && !old.exists()
                && "谢谢惠顾".equals(Setting.getInstance().getReceipts_foottext()), 20000, 1000);
        // position is longitude then latitude, and mcode is the Android ID.
        assertEquals(Map.of("position", "113.25,23.5", "mcode", ID), server.received("location").get(0));
        assertTrue(today.exists());
    }

    @Test
    public void job9_asksTheStepMotorAtStartAndSendsTheLiftBackOnTheFirstB0() throws Exception {
        // The pty folder is named after the process id, so parallel runs do not share it.
        try (TestEnv.Pty motor = new TestEnv.Pty(new File("target/pty-" + ProcessHandle.current().pid()), "StepMotor")) {
            TestEnv.setPort(app, "StepMotor", motor);
            Robolectric.buildService(AndroidService.class).create();
            // forward 200 mm (21200 = 0x0052D0 pulses) on lift 0
            assertEquals("BA01FA00000301710052D002260226B0FE", awaitHex(motor, 34));

            // Each B0 from the motor is what moves the service on to its next frame.
            motor.writeHex("B0");
            // reverse 2355 mm (249630 = 0x03CF1E pulses) on lift 0
            assertEquals("BA01FA000003027103CF1E02260226E3FE", awaitHex(motor, 34));
            motor.writeHex("B0");
            // After the second B0, one second of looper time and real time passes in 50 ms steps.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                TestEnv.sleep(50);
            }
            // Nothing more may be sent to the motor after that second B0.
            assertEquals("", motor.readHex(0));
        }
    }

    /** What the app sent to the device, while the app's looper runs, once it is that many hex digits long. */
    private static String awaitHex(TestEnv.Pty pty, int digits) {
        // Collects text across polls, since each readHex(0) returns only what arrived after the
        // previous read. It gives up after 20 s; 34 digits is one 17-byte frame.
        StringBuilder hex = new StringBuilder();
        TestEnv.await(() -> {
            try {
                return hex.append(pty.readHex(0)).length() >= digits;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, 20000, 50);
        return hex.toString();
    }
}
