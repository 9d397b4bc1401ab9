/*
 * Robolectric tests that drive the settings screens end to end: SettingActivity's seven tabs, the
 * serial-port preferences, StepMotorSettingActivity and VideoViewActivity. Serial devices are
 * played through TestEnv.Pty pairs: the app opens appPath, the test reads what the app sent with
 * hex or readHex and answers with writeHex. setUp resets process-wide state through TestEnv.app
 * before each test, and every pty made by pty() is kept in ptys so tearDown can close it. The main
 * looper is paused, so click, tapDrawer and idle run its due work before each assertion, and
 * TestEnv.await keeps stepping its clock until asynchronous results arrive.
 */
package com.eltavel.admin.paizhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.gangduCoin.GangDuCoinTestActivity;
import com.eltavel.admin.paizhi.ict_note.ICTNoteTestActivity;
import com.eltavel.admin.paizhi.idcard.IdCardActivity;
import com.eltavel.admin.paizhi.masungprint.FTSampleTerminalActivity;
import com.eltavel.admin.paizhi.mhcn61.OutCoinTestActivity;
import com.eltavel.admin.paizhi.motorv3.MotorConnection;
import com.eltavel.admin.paizhi.nv11.Nv11TestActivity;
import com.eltavel.admin.paizhi.ormlite.dao.MotorInfoDao;
import com.eltavel.admin.paizhi.ormlite.dto.MotorInfo;
import com.eltavel.admin.paizhi.stepmotor.StepMotorSettingActivity;
import com.eltavel.admin.paizhi.ui.MainActivity;
import com.eltavel.admin.paizhi.ui.setting.SerialPortPreferences;
import com.eltavel.admin.paizhi.ui.setting.SettingActivity;
import com.eltavel.admin.paizhi.ui.setting.VideoViewActivity;
import com.eltavel.admin.paizhi.ui.setting.fragment.AdvertFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.GiveChangeFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.GoodsContainerFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.RankingFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.ReplenishmentFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.SystemFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.WaresFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings area: SettingActivity's tabs, the step-motor settings and the video player. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Tab buttons in on-screen order; the first test's shown and index arrays are matched to this
     * order position by position.
     */
    private static final int[] TABS = {R.id.main_btn1, R.id.main_btn2, R.id.main_btn3, R.id.main_btn4,
            R.id.main_btn5, R.id.main_btn6, R.id.main_btn7};
    /**
     * Fresh for each test, because TestEnv.app clears the app's singletons and points every port
     * preference at a path with no device.
     */
    private Application app;
    /**
     * Each pty made through pty(), kept so tearDown can stop its socat process even when a test
     * fails midway.
     */
    private final List<TestEnv.Pty> ptys = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestEnv.app();
    }

    @After
    public void tearDown() throws Exception {
        for (TestEnv.Pty pty : ptys) {
            pty.close();
            // Removes the temporary directory pty() created; File.delete only removes an empty
            // directory, and its result is ignored, so this never fails the test.
            new File(pty.appPath).getParentFile().delete();
        }
    }

    @Test
    public void tabsShowTheirFragmentsMarkTheButtonAndBroadcastTheIndex() throws Exception {
        // Filled by the receiver with every fragmentIndex the screen broadcasts; -1 would mark a
        // broadcast without the extra.
        List<Integer> sent = new ArrayList<>();
        // Registered before the activity is built so the broadcast sent when the first tab is
        // shown at startup is caught too; TestEnv.app dropped the old LocalBroadcastManager, so no
        // earlier receivers are attached.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getIntExtra("fragmentIndex", -1));
            }
        }, new IntentFilter("com.eltavel.admin.automat.Setting_Fragment_Switch"));
        FragmentActivity a = settings();
        // No BAUDRATE preference is stored yet, so the screen's port notice becomes visible once
        // its check has run.
        TestEnv.await(() -> a.findViewById(R.id.port_not_init_txt).getVisibility() == View.VISIBLE, 5000);
        // Startup sends exactly one broadcast, for index 0.
        assertEquals(Arrays.asList(0), sent);
        Class<?>[] shown = {SystemFragment.class, GoodsContainerFragment.class, GiveChangeFragment.class,
                AdvertFragment.class, WaresFragment.class, ReplenishmentFragment.class, RankingFragment.class};
        // The broadcast index differs from the tab position after the second tab: the third tab
        // (GiveChangeFragment) sends 6 and each later tab sends its position minus one, e.g. the
        // fourth tab sends 2.
        int[] index = {0, 1, 6, 2, 3, 4, 5};
        for (int i = 0; i < TABS.length; i++) {
            click(a, TABS[i]);
            List<Fragment> visible = new ArrayList<>();
            // Fragments stay added and are hidden or shown, so exactly one not-hidden fragment
            // means the switch worked.
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                if (!f.isHidden()) {
                    visible.add(f);
                }
            }
            assertEquals(1, visible.size());
            assertSame(shown[i], visible.get(0).getClass());
            // Only the clicked tab may carry the selected background; every other tab must have
            // lost it.
            for (int tab : TABS) {
                assertEquals(tab == TABS[i], bg(a.findViewById(tab), R.drawable.setting_btn_bg_select));
            }
            // Checks only the newest broadcast, since each click adds one entry.
            assertEquals(index[i], (int) sent.get(sent.size() - 1));
        }
        click(a, R.id.setting_back_tv);
        assertTrue(a.isFinishing());

        // With a stored baud rate the second screen's check should hide the port notice.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BAUDRATE", "9600").commit();
        FragmentActivity b = settings();
        CountDownLatch checked = new CountDownLatch(1); // after the screen's baud-rate check
        // SERIAL_EXECUTOR runs its tasks one after another, so this countdown runs only after the
        // baud-rate check the screen submitted earlier has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        assertTrue(checked.await(5, TimeUnit.SECONDS));
        // Delivers the check's result to the main thread, where the notice's visibility is
        // changed.
        idle();
        assertEquals(View.GONE, b.findViewById(R.id.port_not_init_txt).getVisibility());
        // The hardware back key finishes the screen just like the back text did above.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void systemTabSavesTheMainScreenLinesKeepsTheMountsAndOpensThePortAndTestScreens() throws Exception {
        // Starts or empties the vendor server that MainActivity reaches through the proxy
        // properties TestEnv sets.
        TestEnv.server();
        // Lets MainActivity's bind of AndroidService succeed.
        TestEnv.bindableService(app);
        // Printer and ID-card mounts are switched on before the screen loads, so only the first
        // and last box start checked below.
        Setting.getInstance().setMountPrinter(true);
        Setting.getInstance().setMountIdcard(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page's script opens the settings; the started intent builds SettingActivity while
        // MainActivity stays alive to show the saved texts.
        bridge(main.findViewById(R.id.main_webview), "startSettingActivity");
        Intent open = shadowOf(app).getNextStartedActivity();
        FragmentActivity s = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        idle();

        ((EditText) s.findViewById(R.id.phone_title_edit)).setText("客服：");
        click(s, R.id.save_phone_title_tv);
        ((EditText) s.findViewById(R.id.phone_num_edit)).setText("4001");
        click(s, R.id.save_phone_tv);
        ((EditText) s.findViewById(R.id.page_title_edit)).setText("小店");
        click(s, R.id.save_pagetitle_tv);
        // Only the toast of the last save is still readable here.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The main screen shows phone title and number joined, so the two saved values appear as
        // one string.
        assertEquals("客服：4001", text(main, R.id.phone_num_tv));
        assertEquals("小店", text(main, R.id.top_bar_title_tv));
        assertEquals("客服：|4001|小店", Setting.getInstance().getPhoneTitle() + "|"
                + Setting.getInstance().getPhoneNum() + "|" + Setting.getInstance().getPageTitle());

        int[] boxes = {R.id.sysf_print_checkbox, R.id.sysf_cash_checkbox, R.id.sysf_coin_checkbox,
                R.id.sysf_out_coin_checkbox, R.id.sysf_stepmotor_checkbox, R.id.sysf_idcard_checkbox};
        // The boxes are filled asynchronously; waiting for the last one avoids reading their
        // defaults.
        TestEnv.await(() -> ((CheckBox) s.findViewById(R.id.sysf_idcard_checkbox)).isChecked(), 5000);
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = s.findViewById(boxes[i]);
            // Only print (index 0) and ID card (index 5) start checked; each click then flips its
            // box.
            assertEquals(i == 0 || i == 5, box.isChecked());
            box.performClick();
        }
        Setting st = Setting.getInstance();
        // After the flips print and ID card are off and the four others on, as stored by Setting.
        assertEquals(Arrays.asList(false, true, true, true, true, false), Arrays.asList(st.getMountPrinter(),
                st.getMountNote(), st.getMountGangduCoin(), st.getMountOutCoin(), st.getMountStepMotor(1), st.getMountIdCard(true)));

        // the port screen stores what the motor board's driver opens
        click(s, R.id.port_setting_tv);
        // The port setting button starts the preference screen, taken from the started intents
        // rather than opened through the UI.
        Intent port = shadowOf(app).getNextStartedActivity();
        assertEquals(SerialPortPreferences.class.getName(), port.getComponent().getClassName());
        PreferenceActivity prefs = Robolectric.buildActivity(SerialPortPreferences.class, port).setup().get();
        // Not written to the preferences here: the preference screen stores this path itself
        // below.
        TestEnv.Pty motor = pty("MotorV3", false);
        ((EditTextPreference) prefs.findPreference("MotorV3")).setText(motor.appPath);
        ((ListPreference) prefs.findPreference("BAUDRATE")).setValue("19200");
        // Choosing a baud rate in the ListPreference is read back by Setting as the number 19200.
        assertEquals(19200, Setting.getInstance().getBaudRate());
        // Opening the goods tab opens the motor board's port with the stored path and baud rate.
        click(s, R.id.main_btn2);
        TestEnv.await(() -> MotorConnection.getIns().isOpen(), 5000);
        tapDrawer(s, 0);
        // Eight bytes come back as sixteen hex digits: the command for drawer A1 reached the pty.
        assertEquals("FAFE010101CCDDDF", hex(motor, 8));

        click(s, R.id.main_btn1);
        click(s, R.id.test_printer_tv);
        // Each button's started intent is taken from the queue in click order.
        assertEquals(FTSampleTerminalActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(s, R.id.idcard_tv);
        assertEquals(IdCardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(s, R.id.start_setting_wifi_tv);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void goodsTabShowsStoredStatesTestsADrawerAndKeepsTheStepMotorPerContainer() throws Exception {
        // The motor port preference and a 9600 baud rate are stored before the screen opens.
        TestEnv.Pty motor = pty("MotorV3", true);
        // A stored row with status 1 for this command is what later makes drawer B3 green while
        // its neighbours stay gray.
        MotorInfo good = new MotorInfo();
        good.setCommand("FAFE020301CCDDDF");
        good.setStatus(1);
        new MotorInfoDao(app).add(good);
        FragmentActivity s = settings();
        click(s, R.id.main_btn2);
        AdapterView<?> grid = s.findViewById(R.id.goods_gridview_id);
        // Each container has 60 drawers; position 59 is labelled A60.
        assertEquals(60, grid.getAdapter().getCount());
        assertEquals("A60", drawer(grid, 59).getText().toString());

        click(s, R.id.container_b);
        // Switching the container marks its button and relabels the same grid, so position 2 now
        // reads B3.
        assertTrue(bg(s.findViewById(R.id.container_b), R.drawable.goods_btn_bg_select));
        assertEquals("B3", drawer(grid, 2).getText().toString());
        // Drawer colours come from the stored rows, which load asynchronously.
        TestEnv.await(() -> bg(drawer(grid, 2), R.drawable.rounded_green_btn_bg), 5000);
        assertTrue(bg(drawer(grid, 3), R.drawable.rounded_gray_btn_bg));

        // The step-motor mount is kept per container: checking it under B stores it for container
        // 2 only.
        CheckBox stepMotor = s.findViewById(R.id.goodsf_stepmotor_checkbox);
        stepMotor.performClick();
        assertTrue(Setting.getInstance().getMountStepMotor(2));
        click(s, R.id.container_a);
        // Container A has no step motor mounted, so the box shows unchecked, and it is checked
        // again back on B.
        assertFalse(stepMotor.isChecked());
        click(s, R.id.container_b);
        assertTrue(stepMotor.isChecked());

        TestEnv.await(() -> MotorConnection.getIns().isOpen(), 5000);
        // In container B, position 4 sends FAFE020501CCDDDF, against FAFE010101CCDDDF for A's
        // first drawer.
        tapDrawer(s, 4);
        assertEquals("FAFE020501CCDDDF", hex(motor, 8));
        // The device's answer turns the drawer green and stores status 1 for its command.
        motor.writeHex("0002");
        TestEnv.await(() -> bg(drawer(grid, 4), R.drawable.rounded_green_btn_bg), 5000);
        TestEnv.await(() -> stored("FAFE020501CCDDDF") == 1, 5000);

        click(s, R.id.start_stepmotor_btn);
        Intent step = shadowOf(app).getNextStartedActivity();
        assertEquals(StepMotorSettingActivity.class.getName(), step.getComponent().getClassName());
        // The step-motor screen is told the current container, 2 for B.
        assertEquals(2, step.getIntExtra("CurrentContainer", 0));
    }

    @Test
    public void goodsTabStoresMissingErrorAndTimeOutAndTheAllTestCreditsEachAnswerToItsDrawer() throws Exception {
        TestEnv.Pty motor = pty("MotorV3", true);
        FragmentActivity s = settings();
        click(s, R.id.main_btn2);
        AdapterView<?> grid = s.findViewById(R.id.goods_gridview_id);
        TestEnv.await(() -> MotorConnection.getIns().isOpen(), 5000);
        // Each drawer gets its own answer; null means the device stays silent so the timeout path
        // runs.
        String[] answers = {"0201", "0301", null};
        // Stored status expected per answer: the first answer stores 2, the second 4, silence 6.
        int[] status = {2, 4, 6};
        for (int i = 0; i < 3; i++) {
            // Built per drawer, e.g. i = 1 gives FAFE01 + 0 + 2 + 01CCDDDF = FAFE010201CCDDDF; the
            // single digit only holds for the first nine drawers.
            String command = "FAFE01" + "0" + (i + 1) + "01CCDDDF";
            tapDrawer(s, i);
            assertEquals(command, hex(motor, 8));
            if (answers[i] == null) {
                // Twelve seconds of main-looper time with no answer lets the drawer's test time
                // out.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            } else {
                motor.writeHex(answers[i]);
            }
            int expected = status[i];
            TestEnv.await(() -> stored(command) == expected, 5000);
            // None of these outcomes is a success, so every drawer stays gray.
            assertTrue(bg(drawer(grid, i), R.drawable.rounded_gray_btn_bg));
        }
        // a drawer found missing shows as a motor fault in the status bar
        Activity again = settings();
        // A new screen reads the stored states and shows the motor error icon in the status bar.
        TestEnv.await(() -> bg(again.findViewById(R.id.top_bar_electric), R.mipmap.status_motorv3_error), 5000);

        TextView all = s.findViewById(R.id.test_all_drawders);
        click(s, R.id.test_all_drawders);
        // While the run is active the button shows its stop text.
        assertEquals("停止", all.getText().toString());
        assertEquals("FAFE010101CCDDDF", hex(motor, 8));
        // Answering the first drawer with success stores status 1 and turns it green, while the
        // second drawer still holds the 4 stored in the loop above.
        motor.writeHex("0001");
        TestEnv.await(() -> stored("FAFE010101CCDDDF") == 1, 5000);
        assertTrue(bg(drawer(grid, 0), R.drawable.rounded_green_btn_bg));
        assertEquals(4, stored("FAFE010201CCDDDF"));
        // Five seconds of looper time after an answer bring the next drawer's command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("FAFE010201CCDDDF", hex(motor, 8));
        click(s, R.id.test_all_drawders);
        assertEquals("全部测试", all.getText().toString());
        // Stopping ends the run: ten more seconds of looper time send nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", motor.readHex(500));

        click(s, R.id.test_all_drawders); // runs through the 60 drawers and ends by itself
        // 301 seconds of looper time without answers carry the run through all 60 drawers, after
        // which the button text returns to its start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals("全部测试", all.getText().toString());
    }

    @Test
    public void stepMotorSettingsLoadSaveMoveAndStepTheSpeed() throws Exception {
        // The lift's port preference and baud rate are stored before the screen opens.
        TestEnv.Pty lift = pty("StepMotor", true);
        // Stored before the screen loads so its field shows 300.
        Setting.getInstance().setSixthLevleDistance(300);
        Intent intent = new Intent(app, StepMotorSettingActivity.class).putExtra("CurrentContainer", 2);
        StepMotorSettingActivity m = Robolectric.buildActivity(StepMotorSettingActivity.class, intent).setup().get();
        assertEquals("B柜", text(m, R.id.container_name_text));
        // The base speed arrives from background setup, so the test waits for it.
        TestEnv.await(() -> text(m, R.id.base_speed_tx).equals("64000"), 5000);
        assertEquals("300", text(m, R.id.sixth_level_setting_et));
        // The first level shows 200 though the test never set it.
        assertEquals("200", text(m, R.id.first_level_setting_et));

        // runDirect, runReturn and stopRun each send one 17-byte frame, 34 hex digits.
        m.runDirect(null); // level spinner at its first entry, the sixth level
        assertEquals("BA01FA0001030171007C380226022677FE", hex(lift, 17));
        m.runReturn(null);
        assertEquals("BA01FA0001030271033C20022602262FFE", hex(lift, 17));
        m.stopRun(null);
        assertEquals("BA01FA0001030371007C380226022675FE", hex(lift, 17));

        Spinner range = m.findViewById(R.id.range_spinner);
        // The spinner's change reaches the screen through the looper, hence the idle below.
        range.setSelection(2); // a step of 100
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        m.increaseSpeed(null); // after a stop nothing is repeated
        // 64000 plus the step of 100 gives 64100.
        assertEquals("64100", text(m, R.id.base_speed_tx));
        // After stopRun no move is under way, so a speed change sends nothing.
        assertEquals("", lift.readHex(300));
        m.runReturn(null);
        // The return move now carries the raised speed, so its frame differs from the earlier
        // return frame.
        assertEquals("BA01FA6401030271033C20022602264BFE", hex(lift, 17));
        m.decreaseSpeed(null);
        assertEquals("64000", text(m, R.id.base_speed_tx));
        // While a move is under way a speed change resends that move at the new speed.
        assertEquals("BA01FA0001030271033C20022602262FFE", hex(lift, 17));

        EditText sixth = m.findViewById(R.id.sixth_level_setting_et);
        // An empty text, one with a letter, and one with a leading zero are each rejected with the
        // same toast.
        for (String bad : new String[]{"", "3a", "0350"}) {
            sixth.setText(bad);
            m.saveStepMotorSetting(null);
            idle();
            assertEquals("距离为空或者不是数字", ShadowToast.getTextOfLatestToast());
        }
        sixth.setText("350");
        m.saveStepMotorSetting(null);
        // The save completes asynchronously, so the test waits for its toast.
        TestEnv.await(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(350, Setting.getInstance().getSixthLevleDistance(0));
        // The saved speed 64000 is stored as the hex text fa00, since 0xFA00 is 64000.
        assertEquals("fa00", Setting.getInstance().getHexBaseSpeed(""));

        ((CheckBox) m.findViewById(R.id.shipments_checkbox)).setChecked(true);
        ((EditText) m.findViewById(R.id.edit_shipments_high)).setText("100");
        // The shipment test first sends the same return frame as runReturn above.
        m.findViewById(R.id.btn_shipments_test).performClick();
        assertEquals("BA01FA0001030271033C20022602262FFE", hex(lift, 17));
        lift.writeHex("A0"); // back at the start: up by the typed height
        StringBuilder up = new StringBuilder();
        // Reads with no wait are appended until 34 hex digits, one 17-byte frame, have arrived.
        TestEnv.await(() -> up.append(hex(lift, 64, 0)).length() >= 34, 5000);
        assertEquals("BA01FA00010301710029680226022672FE", up.toString());
        lift.writeHex("A0"); // the lift move ends with "A0" too: no second lift
        // Twenty rounds move both the looper clock and real time on, giving a second lift every
        // chance to be sent.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            TestEnv.sleep(60);
        }
        assertEquals("", lift.readHex(300));

        ((EditText) m.findViewById(R.id.edit_shipments_high)).setText(""); // the saved height then
        m.findViewById(R.id.btn_shipments_test).performClick();
        // Without a typed height the run starts the same way; only the lift frame after the answer
        // differs.
        assertEquals("BA01FA0001030271033C20022602262FFE", hex(lift, 17));
        lift.writeHex("A0");
        up.setLength(0);
        TestEnv.await(() -> up.append(hex(lift, 64, 0)).length() >= 34, 5000);
        assertEquals("BA01FA000103017100A5A00226022636FE", up.toString()); // 400, as saved
    }

    @Test
    public void stepMotorSettingsTakeSpeedStepsAndAPauseBeforeThePortIsOpen() {
        List<Runnable> setup = new ArrayList<>();
        // Background tasks are collected, never run, so the port is never opened during this test.
        ShadowPausedAsyncTask.overrideExecutor(setup::add); // the screen's background setup has not run
        try {
            ActivityController<StepMotorSettingActivity> screen = Robolectric.buildActivity(StepMotorSettingActivity.class).setup();
            StepMotorSettingActivity m = screen.get();
            ((Spinner) m.findViewById(R.id.range_spinner)).setSelection(8); // a step of 10000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (int i = 0; i < 8; i++) {
                m.decreaseSpeed(null);
            }
            // Eight decreases of 10000 leave the shown speed at 0.
            assertEquals("0", text(m, R.id.base_speed_tx));
            // Pausing must cope with a port that was never opened.
            screen.pause();
        } finally {
            // Restores the normal executor so later tests run their background work.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void giveChangeTabWithIctCountsAddsAndPaysOutCoinsAndOpensTheTestScreens() throws Exception {
        TestEnv.Pty dispenser = pty("CoinOut", true);
        Setting st = Setting.getInstance();
        // Counters seeded before the screen opens so each field shows its own distinct value.
        st.setCoinOfChange(20);
        st.setCoinOfPayIn(7);
        st.setCoinOfPayOut(3);
        st.setNoteOfPayIn(80);
        st.setNoteOfBalance(50);
        FragmentActivity s = settings();
        click(s, R.id.main_btn3);
        // Counts load asynchronously, so the test waits for the first of them.
        TestEnv.await(() -> text(s, R.id.total_coin_change_txt).equals("20"), 5000);
        assertEquals("7|3|80|50|测试", text(s, R.id.total_coin_payin_txt) + "|" + text(s, R.id.total_coin_payout_txt) + "|"
                + text(s, R.id.total_payin_note_txt) + "|" + text(s, R.id.givechange_note_balance_txt) + "|" + text(s, R.id.enable_nv11_tv));

        Spinner type = s.findViewById(R.id.type_note_spinner);
        // Each choice is saved asynchronously, so the test waits for the stored type.
        type.setSelection(1);
        TestEnv.await(() -> st.getTypeOfNote(0) == 1, 5000);
        type.setSelection(0);
        TestEnv.await(() -> st.getTypeOfNote(1) == 0, 5000);

        int[] buttons = {R.id.enable_nv11_tv, R.id.check_guangdu_coin_tv, R.id.out_coin_tv, R.id.nv11_test_tv};
        // Opened in button order: the first button opens the ICT note test screen.
        Class<?>[] screens = {ICTNoteTestActivity.class, GangDuCoinTestActivity.class, OutCoinTestActivity.class, Nv11TestActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(s, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // The first input has a letter and is refused with a toast; the second adds 5 to the 20
        // change coins.
        for (String count : new String[]{"5a", "5"}) {
            click(s, R.id.givechange_add_coin_btn);
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(add).getView()).setText(count);
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("请输入增加的硬币个数", ShadowToast.getTextOfLatestToast());
        // 20 + 5 = 25, shown and stored.
        assertEquals("25", text(s, R.id.total_coin_change_txt));
        assertEquals("05100312002A", hex(dispenser, 6)); // the dispenser is reset
        assertEquals(25, st.getCoinOfChange(0));
        // Each answer from the dispenser is shown as its own toast.
        dispenser.writeHex("050103080011");
        TestEnv.await(() -> "出币成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        dispenser.writeHex("05010304222F"); // out of coins
        TestEnv.await(() -> "缺币".equals(ShadowToast.getTextOfLatestToast()), 5000);

        click(s, R.id.givechange_clear_coin_btn);
        // The dialog message is checked before it is confirmed.
        confirm("清空所有硬币统计");
        assertEquals("051003141945", hex(dispenser, 6)); // pays the 25 change coins out
        assertEquals("0|0|0", text(s, R.id.total_coin_change_txt) + "|" + text(s, R.id.total_coin_payin_txt) + "|"
                + text(s, R.id.total_coin_payout_txt));
        // The cleared counts are stored asynchronously after the screen already shows zeros.
        TestEnv.await(() -> st.getCoinOfPayOut(1) == 0 && st.getCoinOfPayIn(1) == 0 && st.getCoinOfChange(1) == 0, 5000);

        click(s, R.id.givechange_reset_balance_btn);
        confirm("清空余额");
        assertEquals("0", text(s, R.id.givechange_note_balance_txt));
        assertEquals("已经清空", ShadowToast.getTextOfLatestToast());
        TestEnv.await(() -> st.getNoteOfBalance(1) == 0, 5000);
    }

    @Test
    public void advertTabListsTheVideoFoldersPlaysAVideoAndDeletesIt() throws Exception {
        // Files go in the usb and internet folders under PaiZhi_video; one byte each is enough for
        // listing.
        File folder = new File(Environment.getExternalStorageDirectory(), "PaiZhi_video");
        File usb = new File(folder, "usb/a.mp4");
        File net = new File(folder, "internet/b.mp4");
        for (File f : new File[]{usb, net}) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
        }
        FragmentActivity s = settings();
        click(s, R.id.main_btn4);
        AdapterView<?> list = s.findViewById(R.id.fragment_advert_usb);
        // Only the usb list is shown first, holding the one usb file.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("a.mp4", ((TextView) row.findViewById(R.id.video_name_tv)).getText().toString());

        // A click on a row starts the player with the file's absolute path as an extra.
        list.performItemClick(row, 0, 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(usb.getAbsolutePath(), play.getStringExtra("videoPath"));
        Activity video = Robolectric.buildActivity(VideoViewActivity.class, play).setup().get();
        // The player hands that path to its VideoView.
        assertEquals(usb.getAbsolutePath(), shadowOf((android.widget.VideoView) video.findViewById(R.id.video_vv)).getVideoPath());
        click(video, R.id.title_back_tv);
        assertTrue(video.isFinishing());

        // The delete icon of the row removes the file from storage.
        row.findViewById(R.id.video_delete_iv).performClick();
        assertFalse(usb.exists());

        // The net button marks itself selected and shows the internet folder's list.
        click(s, R.id.fragment_btn_net);
        assertTrue(bg(s.findViewById(R.id.fragment_btn_net), R.drawable.setting_btn_bg_select));
        AdapterView<?> internet = s.findViewById(R.id.fragment_advert_internet);
        assertEquals(1, internet.getAdapter().getCount());
        assertEquals(net.getName(), ((com.eltavel.admin.paizhi.model.VideoInfo) internet.getAdapter().getItem(0)).getFileName());
    }

    @Test
    public void advertTabLeftBeforeItsThumbnailsLoadEndsTheirWorkQuietly() throws Exception {
        File usb = new File(Environment.getExternalStorageDirectory(), "PaiZhi_video/usb/a.mp4");
        usb.getParentFile().mkdirs();
        Files.write(usb.toPath(), new byte[]{1});
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects exceptions from every thread, since the thumbnail work runs off the main
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Four parties: three worker tasks and the test thread, so it only trips when three tasks
        // wait at once.
        CyclicBarrier busy = new CyclicBarrier(4);
        for (int i = 0; i < 3; i++) { // the worker threads are busy while the screen goes
            ThreadManager.getInstance().addToSingleThread(() -> pass(busy));
        }
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        click(settings.get(), R.id.main_btn4);
        // The screen is destroyed while its thumbnail work is still queued behind the blocked
        // tasks.
        settings.pause().stop().destroy();
        // Frees the workers, which then run the queued thumbnail work for a destroyed screen.
        pass(busy);
        CyclicBarrier all = new CyclicBarrier(4);
        // Queued after that work, these tasks can only meet the test thread once it has ended.
        for (int i = 0; i < 3; i++) { // passes once the queued work has ended on every thread
            ThreadManager.getInstance().addToSingleThread(() -> pass(all));
        }
        all.await(10, TimeUnit.SECONDS);
        // The default handler is restored before asserting so later tests see the usual one.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void waresReplenishmentAndRankingLoadTheVendorPagesAndAnswerTheDeviceId() throws Exception {
        // The id the pages should receive through the bridge.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "d3v1ce");
        FragmentActivity s = settings();
        int[] tabs = {R.id.main_btn5, R.id.main_btn6, R.id.main_btn7};
        int[] views = {R.id.wares_wv, R.id.replenishment_wv, R.id.ranking_wv};
        String[] pages = {"https://app.vendor.example/app/manage/goods", "https://app.vendor.example/app/manage/add_goods",
                "https://ranking.example/app/manage/rank"};
        for (int i = 0; i < 3; i++) {
            click(s, tabs[i]);
            WebView web = s.findViewById(views[i]);
            // Each page is loaded with the device id added as the dev_no query parameter.
            assertEquals(pages[i] + "?dev_no=d3v1ce", shadowOf(web).getLastLoadedUrl());
            // On the replenishment tab the bridge holds the id back until an https page of the
            // vendor's host starts; another host, or the same page over http, still gets null.
            if (i == 1) { // only pages of the vendor's host, over https, get the id
                assertNull(bridge(web, "getAndroidId"));
                shadowOf(web).getWebViewClient().onPageStarted(web, "http://mall.example/x", null);
                assertNull(bridge(web, "getAndroidId"));
                shadowOf(web).getWebViewClient().onPageStarted(web, "http://app.vendor.example/app/manage/add_goods", null);
                assertNull(bridge(web, "getAndroidId")); // nor the same page in clear
                shadowOf(web).getWebViewClient().onPageStarted(web, pages[1], null);
            }
            // The other two pages get the id straight after loading.
            assertEquals("d3v1ce", bridge(web, "getAndroidId"));
        }
    }

    /**
     * Builds SettingActivity through its whole start and runs the work it posted.
     */
    private FragmentActivity settings() {
        FragmentActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Always registered for cleanup; with set true it also stores the port path and a 9600 baud
     * rate, so the app opens it without the preference screen.
     */
    private TestEnv.Pty pty(String key, boolean set) throws IOException {
        TestEnv.Pty pty = new TestEnv.Pty(Files.createTempDirectory("settings").toFile(), key);
        ptys.add(pty);
        if (set) {
            TestEnv.setPort(app, key, pty);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BAUDRATE", "9600").commit();
        }
        return pty;
    }

    /**
     * Waits at the barrier without a timeout, wrapping its checked exceptions so lambdas can call
     * it.
     */
    private static void pass(CyclicBarrier gate) {
        try {
            gate.await();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        // Runs the work that is due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        // Idles after the click so its posted effects are visible to the next assertion.
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean bg(View view, int res) {
        // A null background counts as no match; otherwise the drawable must come from the given
        // resource id.
        return view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() == res;
    }

    /** A tap on a drawer, past the grid's double-tap guard. */
    private static void tapDrawer(Activity a, int position) {
        // One second of looper time lets a tap pass the guard left by the previous tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AdapterView<?> grid = a.findViewById(R.id.goods_gridview_id);
        // The grid's listener is called with the position as both position and id, and no row
        // view.
        grid.performItemClick(null, position, position);
        idle();
    }

    private static TextView drawer(AdapterView<?> grid, int position) {
        // Builds a new row from the adapter, so it reflects the adapter's current data rather than
        // what is drawn.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.item_goods_tv);
    }

    private int stored(String command) {
        // Reads the stored row for the command; -1 means no row was stored.
        MotorInfo info = new MotorInfoDao(app).queryInfo(command);
        return info == null ? -1 : info.getStatus();
    }

    private static String hex(TestEnv.Pty pty, int n) {
        // Waits up to five seconds for the app's bytes.
        return hex(pty, n, 5000);
    }

    /** What the app sent, up to n bytes within the time, as upper-case hex. */
    private static String hex(TestEnv.Pty pty, int n, long millis) {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : pty.read(n, millis)) {
                // Masking with 0xFF keeps negative bytes at two digits, e.g. (byte) 0xFA is -6 and
                // prints as FA.
                hex.append(String.format("%02X", b & 0xFF));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return hex.toString();
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails when the latest dialog is not the expected one, before anything is confirmed.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Calls a method of the page's bridge ("injectedObject") the way the page's script does. */
    private static Object bridge(View web, String method) throws Exception {
        Object js = shadowOf((WebView) web).getJavascriptInterface("injectedObject");
        // Looked up on the object's runtime class; setAccessible lets it be called even when that
        // class is not public.
        Method m = js.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(js);
    }
}
