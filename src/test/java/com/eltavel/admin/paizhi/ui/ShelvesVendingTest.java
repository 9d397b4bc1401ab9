/*
 * Drives GoodsShelvesActivity end to end under Robolectric. Each test gives every device port its
 * own Pty, uses an in-process VendorServer for orders, and gets the page's bridge object from the
 * WebView. It then plays page calls, device replies and clock steps against the screen. Traffic to
 * devices is checked with expect, which keeps per-Pty hex in seen and consumes it only up to the
 * awaited command, so bytes sent together stay available to the next check. Delayed work on the
 * main looper is advanced with idle, while work on other threads is polled with TestEnv.await.
 * Every screen built by open is kept in screens so tearDown can destroy it before the ports close.
 */
package com.eltavel.admin.paizhi.ui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.TestEnv;
import com.eltavel.admin.paizhi.TestEnv.Pty;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.ormlite.DatabaseHelper;
import com.eltavel.admin.paizhi.ormlite.dao.MotorInfoDao;
import com.eltavel.admin.paizhi.ormlite.dto.MotorInfo;
import com.eltavel.admin.paizhi.service.AndroidService;
import com.eltavel.admin.paizhi.ui.setting.SettingActivity;
import com.huashi.otg.sdk.HsOtgService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import server.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shelves screen: the shop page played through its bridge, the devices on ptys and USB, the server in-process. */
@RunWith(RobolectricTestRunner.class)
public class ShelvesVendingTest {
    /**
     * Shared by the lift tests: a lift vend both starts and ends with this command, and the
     * self-check ends with it.
     */
    private static final String BACK = "BA01FA000003027103CF1E"; // lift 0 sent back 2355
    /**
     * Keyed by the names in TestEnv.PORT_KEYS; tests look devices up by those names, such as
     * MotorV3 or CoinOut.
     */
    private final Map<String, Pty> ports = new HashMap<>();
    /**
     * Hex read from a device but not yet matched by expect. It is kept between calls so a command
     * that arrives in the same read as an earlier one is not lost. Tests append a final read to it
     * to assert that nothing else was sent.
     */
    private final Map<Pty, StringBuilder> seen = new HashMap<>();
    /**
     * Holds every controller built by open, including screens that have already finished, so
     * tearDown can run each one down.
     */
    private final List<ActivityController<GoodsShelvesActivity>> screens = new ArrayList<>();
    private VendorServer server;
    private Application app;
    /**
     * a, web and page always point at the most recently opened screen; open reassigns all three.
     */
    private GoodsShelvesActivity a;
    private WebView web;
    private GoodsShelvesActivity.JsObject page;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        app = TestEnv.app();
        MyApplication.isDetection = false; // as MainActivity leaves it when no lift is mounted
        // A fresh temporary directory per test, in which each Pty is created.
        File dir = Files.createTempDirectory("shelves").toFile();
        // One Pty per port key, handed to the app through TestEnv.setPort before any screen opens,
        // so the screen finds it when it starts.
        for (String key : TestEnv.PORT_KEYS) {
            ports.put(key, new Pty(dir, key));
            TestEnv.setPort(app, key, ports.get(key));
        }
        // Stored with commit, which writes synchronously, so the value is in place before the
        // screen reads its preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BAUDRATE", "9600").commit();
        Setting.getInstance().setAccount("acc1");
        // Any code that asks ActivityManager for the running tasks sees the shelves screen on top.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, GoodsShelvesActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(top));
        // the service the main screen started is already running: the OS hands its binder on
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidService.class),
                new AndroidService().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Lifecycle runs pause, stop, destroy in that order for every screen still listed.
        for (ActivityController<GoodsShelvesActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Ports are closed only after all screens are destroyed.
        for (Pty pty : ports.values()) {
            pty.close();
        }
    }

    @Test
    public void onlineOrderIsPolledUntilPaidThenVendsAndTellsTheServer() throws Exception {
        open();
        tested("FAFE010201CCDDDF");
        order("P1", "3", "1", "1", "2");
        order("P2", "3", "1", "1", "2");
        // With only an order number, the screen polls the server for payment. P1 is never paid, so
        // after 121 s of main-looper time the page is told payFail.
        page.setOrderInfo("P1");
        idle(121);
        assertEquals("javascript:payFail()", shadowOf(web).getLastLoadedUrl());

        page.setOrderInfo("P2");
        // Status 1 in the local orders table shows polling has picked P2 up; the status becomes 2
        // once payment is seen.
        TestEnv.await(() -> "1".equals(sql("select status from orders where order_no=?", "P2")), 10000);
        idle(10);
        server.markPaid("P2");
        // An empty prefix means the vend command is the first thing the motor port received after
        // payment was marked.
        assertEquals("", expect(ports.get("MotorV3"), "FAFE010201CCDDDF"));
        awaitPage("paySuccess()");
        TestEnv.await(() -> "2".equals(sql("select status from orders where order_no=?", "P2")), 10000);
        // The motor's reply completes the vend: the page hears openSuccess and the server's trade
        // reaches status 3.
        ports.get("MotorV3").writeHex("0001");
        awaitPage("openSuccess('A')");
        awaitTrade("P2", 3);
    }

    @Test
    public void pageOrderVendsWithoutPollingAndAFailedMotorIsStoredFaulty() throws Exception {
        open();
        Pty motor = ports.get("MotorV3");
        tested("FAFE010301CCDDDF");
        tested("FAFE010401CCDDDF");
        for (String no : new String[]{"D1", "D2", "D3"}) {
            order(no, "3", "1", "1", "3");
        }
        // Full order details from the page skip payment polling, so paySuccess is loaded
        // synchronously inside the call.
        page.setOrderInfo("D1", 3f, 2, 1, "dev1", "A", "1", "3");
        assertEquals("javascript:paySuccess()", shadowOf(web).getLastLoadedUrl());
        expect(motor, "FAFE010301CCDDDF");
        // A failing reply gives openFail, trade status 4, motor_info status 5 for that command,
        // and one alarm at the server.
        motor.writeHex("0201");
        awaitPage("openFail()");
        awaitTrade("D1", 4);
        TestEnv.await(() -> "5".equals(sql("select status from motor_info where command=?", "FAFE010301CCDDDF")), 10000);
        TestEnv.await(() -> server.received("alarm", "alarm_msg", "货柜 A的3号电机有误").size() == 1, 10000);

        // The same motor, now stored as faulty, is refused without sending anything: a toast,
        // dianjiFail, and a second alarm.
        page.setOrderInfo("D2", 3f, 2, 1, "dev1", "A", "1", "3");
        awaitPage("dianjiFail()");
        assertEquals("电机设备有误，请联系管理员", ShadowToast.getTextOfLatestToast());
        TestEnv.await(() -> server.received("alarm", "alarm_msg", "货柜 A的3号电机有误").size() == 2, 10000);

        // Moves the clock past the 5 s window in which startMotor refuses a repeat.
        idle(6);
        page.setOrderInfo("D3", 3f, 2, 1, "dev1", "A", "1", "4");
        assertEquals("", expect(motor, "FAFE010401CCDDDF"));
        idle(30);
        expect(motor, "FAFE010401CCDDDF"); // no reply in 30 s: sent again, then 12 s to the timeout
        idle(12);
        awaitPage("openFail()");
        awaitTrade("D3", 4);
        TestEnv.await(() -> "5".equals(sql("select status from motor_info where command=?", "FAFE010401CCDDDF")), 10000);

        // Again past the 5 s repeat window before the next vend.
        idle(6);
        // Container B uses the board-2 command, so it needs its own tested entry.
        tested("FAFE020301CCDDDF");
        order("D4", "3", "1", "1", "3");
        page.setOrderInfo("D4", 3f, 2, 1, "dev1", "B", "1", "3");
        expect(motor, "FAFE020301CCDDDF");
        motor.writeHex("0202"); // no drawer on board 2
        awaitTrade("D4", 4);
    }

    @Test
    public void cashPaymentCountsCoinsAndNotesThenVendsAndPaysTheExcessInCoins() throws Exception {
        open();
        Pty ict = ports.get("ICT_NOTE"), coin = ports.get("GuangDuCoin"), motor = ports.get("MotorV3"), out = ports.get("CoinOut");
        // Checks run in order: empty order number, zero amount, non-integer amount, then the
        // change check.
        page.setCashOrderInfo("", 6f);
        assertEquals("订单有误", ShadowToast.getTextOfLatestToast());
        page.setCashOrderInfo("C0", 0f);
        assertEquals("金额有误", ShadowToast.getTextOfLatestToast());
        page.setCashOrderInfo("C0", 2.5f);
        assertEquals("金额不是整数，请使用网络支付", ShadowToast.getTextOfLatestToast());
        page.setCashOrderInfo("C0", 6f);
        // No coins are stocked for change yet, so even a valid cash order is turned away.
        TestEnv.await(() -> "抱歉，无法找零，请使用支付宝或者微信支付".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // 20 coins stocked, which lets C1 through the change check.
        Setting.getInstance().setCoinOfChange(20);
        tested("FAFE010601CCDDDF");
        order("C1", "6", "3", "1", "6");
        page.setCashOrderInfo("C1", 6f);
        // The server marks the order taken as soon as the cash order starts.
        assertTrue(server.isTaken("C1"));
        // Both acceptors receive the same command before the receive button is shown.
        expect(ict, "3E");
        expect(coin, "3E");
        TestEnv.await(() -> a.mReceiveBtn.getVisibility() == View.VISIBLE, 10000);
        ict.writeHex("8143");
        expect(ict, "15"); // a 20 note is refused for a price of 10 or less
        // A 1 coin is accepted, leaving 6 − 1 = 5.0 to pay.
        coin.writeHex("814010");
        expect(coin, "02");
        TestEnv.await(() -> "投币：1元".equals(a.mReceiveBtn.getText().toString()), 10000);
        assertEquals("请继续支付：5.0元", ShadowToast.getTextOfLatestToast());
        // A 10 note brings the total to 11, at least the price of 6, so both acceptors get a new
        // command and the motor is driven.
        ict.writeHex("814210");
        expect(ict, "02");
        expect(ict, "5E");
        expect(coin, "5E");
        assertEquals("", expect(motor, "FAFE010601CCDDDF"));
        assertEquals("投币：11元", a.mReceiveBtn.getText().toString());
        motor.writeHex("0001");
        awaitPage("openSuccess('A')");
        awaitTrade("C1", 3);
        // Change is 11 − 6 = 5.
        expect(out, "051003140531"); // 5 coins back
        // The reply arrives in two reads; sleeping and idling lets the first part be handled
        // before the rest is written.
        out.writeHex("1050103AA0"); // a read that ends at the count marker
        TestEnv.sleep(500);
        idle(1);
        out.writeHex("050103AA0536");
        // A payout of 5, and a change stock of 16, which matches 20 stocked plus the inserted coin
        // less the 5 paid out.
        TestEnv.await(() -> Setting.getInstance().getCoinOfPayOut(0) == 5 && Setting.getInstance().getCoinOfChange(0) == 16, 10000);
        out.writeHex("050103080011");
    }

    @Test
    public void nv11NotesPayAndTheExcessGoesOutNoteByNoteThenInCoins() throws Exception {
        // Note type 1 puts the NV11 in place of the ICT acceptor, with 10 as its change note.
        Setting.getInstance().setTypeOfNote(1);
        Setting.getInstance().setNv11ChangeValue(10);
        Setting.getInstance().setCoinOfChange(20);
        Nv11 nv11 = new Nv11(ports.get("NV11"));
        nv11.start();
        try {
            open();
            tested("FAFE010501CCDDDF");
            order("N1", "3", "3", "1", "5");
            page.setCashOrderInfo("N1", 3f);
            expect(ports.get("GuangDuCoin"), "3E");
            // The first three frames are the start-up sequence, checked in order.
            TestEnv.await(() -> nv11.frames.contains("0A"), 10000);
            assertEquals(List.of("3B0A00000001", "02FF00", "0A"), new ArrayList<>(nv11.frames.subList(0, 3)));
            nv11.events.add(new byte[]{(byte) 0xEE, 5}); // a 50 note credited
            assertEquals("", expect(ports.get("MotorV3"), "FAFE010501CCDDDF"));
            assertEquals("投币：50元", a.mReceiveBtn.getText().toString());
            ports.get("MotorV3").writeHex("0001");
            // Change is 50 − 3 = 47: four 10 notes from the NV11 and 7 coins from CoinOut.
            expect(ports.get("CoinOut"), "051003140733"); // 47 over the price: 4 notes of 10 and 7 coins
            TestEnv.await(() -> nv11.frames.contains("09"), 20000);
            String flow;
            // A synchronizedList does not lock during streaming, so the stream holds the list's
            // lock itself.
            synchronized (nv11.frames) {
                flow = nv11.frames.stream().filter(f -> f.matches("42|09|07.+")).collect(Collectors.joining(" "));
            }
            // The credit comes back on a poll. Each of the four payouts is followed by a poll that
            // carries the dispensed event queued for it, and the sequence ends with 09.
            assertEquals("07EE05 42 07D203 42 07D203 42 07D203 42 07D203 09", flow);
            // Counters show 40 paid out in notes and 50 taken in.
            TestEnv.await(() -> Setting.getInstance().getNoteOfPayOut(0) == 40 && Setting.getInstance().getNoteOfPayIn(0) == 50, 10000);
            ports.get("CoinOut").writeHex("050103080011");
        } finally {
            // The NV11 thread is stopped and joined before tearDown closes its Pty.
            nv11.on = false;
            nv11.join();
        }
    }

    @Test
    public void liftGoesBackThenToTheRowBeforeTheSlotMotorAndAMuteLiftFailsTheTrade() throws Exception {
        // One lift is mounted, with 350 as the distance for row 2.
        Setting.getInstance().setMountStepMotor(true, 1);
        Setting.getInstance().setSecondLevleDistance(350);
        open();
        Pty lift = ports.get("StepMotor"), motor = ports.get("MotorV3");
        String forward = "BA01FA00000301710090EC"; // 350 on lift 0
        tested("FAFE010B01CCDDDF");
        order("L1", "3", "1", "2", "1");
        order("L2", "3", "1", "2", "2");
        page.setOrderInfo("L1", 3f, 2, 1, "dev1", "A", "2", "1");
        // An unanswered lift command is sent again after 10 s.
        expect(lift, BACK);
        idle(10);
        expect(lift, BACK); // unanswered: sent again
        // Each answer moves the lift on to its next command: A0 after the return sends the forward
        // move, and B0 after the forward move drives the slot motor.
        lift.writeHex("A0");
        expect(lift, forward);
        lift.writeHex("B0");
        assertEquals("", expect(motor, "FAFE010B01CCDDDF"));
        motor.writeHex("0001");
        awaitPage("openSuccess('A')");
        // After the vend the lift is sent back again.
        expect(lift, BACK);

        tested("FAFE010C01CCDDDF");
        page.setOrderInfo("L2", 3f, 2, 1, "dev1", "A", "2", "2");
        expect(lift, BACK);
        lift.writeHex("A0");
        // The forward move is sent three times, 10 s apart, with no answer. The trade then fails,
        // and the slot motor must have received nothing.
        for (int i = 0; i < 3; i++) {
            expect(lift, forward);
            idle(10);
        }
        awaitPage("openFail()");
        awaitTrade("L2", 4);
        assertEquals("", seen.get(motor) + motor.readHex(300));
    }

    @Test
    public void startUpSelfCheckDrivesTheLiftThreeTimesForwardThenBackAndClosesTheShelves() throws Exception {
        Setting.getInstance().setMountStepMotor(true, 1);
        // The detection flag makes the screen run the self-check behind a dialog.
        MyApplication.isDetection = true;
        open();
        Pty lift = ports.get("StepMotor");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Three unanswered forward moves of 300, then a return. Answering the return ends the
        // check, closes the screen, clears the flag and dismisses the dialog.
        for (int i = 0; i < 3; i++) {
            expect(lift, "BA01FA0000030171007C38"); // 300 on lift 0, unanswered
            idle(10);
        }
        expect(lift, BACK);
        lift.writeHex("A0");
        TestEnv.await(a::isFinishing, 10000);
        assertFalse(MyApplication.isDetection);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without a mounted lift, the flag is cleared at open and no lift command is sent.
        Setting.getInstance().setMountStepMotor(false, 1);
        MyApplication.isDetection = true;
        open();
        assertFalse(MyApplication.isDetection); // no lift: nothing to check
        // Leftover seen data plus a fresh read covers everything that reached the lift port.
        String sent = seen.get(lift) + lift.readHex(300);
        assertFalse(sent, sent.contains("BA01"));
    }

    @Test
    public void aLiftOnContainerFAloneStartsTheSelfCheckFromTheMainScreenOnLift5() throws Exception {
        Setting.getInstance().setMountStepMotor(true, 6);
        MyApplication.isDetection = true;
        // The main screen is built first so its buy button's handling during detection can be
        // exercised.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The buy button is found by its label text.
        main.getWindow().getDecorView().findViewsWithText(found, "购买", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals("正在自检，请稍后再购买", ShadowToast.getTextOfLatestToast());
        // After 3 s the main screen starts the shelves screen, which then runs the check on the
        // lift for container F.
        idle(3);
        assertEquals(GoodsShelvesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        open();
        // Only the prefix is matched, enough to show which lift is addressed.
        expect(ports.get("StepMotor"), "BA01FA0005");
    }

    @Test
    public void vendPrintsTheReceiptAndTheScreenShowsThePrinterStatus() throws Exception {
        Setting.getInstance().setMountPrinter(true);
        Setting.getInstance().setDeviceId("7");
        Setting.getInstance().setReceipts_foottext("谢谢惠顾");
        UsbDeviceConnection usb = TestEnv.attachPrinter(app);
        byte[] normal = new byte[16];
        // Sixteen status bytes; 0x12 here gives printer status 0 and the print icon, and 0x70
        // below gives status 1 and the error icon.
        Arrays.fill(normal, (byte) 0x12);
        shadowOf(usb).writeIncomingData(normal); // answers the two status queries at screen start
        open();
        TestEnv.await(() -> Setting.getInstance().getStatusOfPrinter(-1) == 0, 10000);
        assertEquals(View.VISIBLE, a.mPrintStatusTv.getVisibility());
        assertEquals(app.getDrawable(R.mipmap.status_print).getConstantState(), a.mPrintStatusTv.getBackground().getConstantState());

        tested("FAFE010201CCDDDF");
        order("R1", "3", "1", "1", "2");
        server.markPaid("R1");
        page.setOrderInfo("R1");
        expect(ports.get("MotorV3"), "FAFE010201CCDDDF");
        ports.get("MotorV3").writeHex("0001");
        // The outgoing stream is drained repeatedly until the receipt's closing sequence appears.
        InputStream printed = shadowOf(usb).getOutgoingDataStream();
        ByteArrayOutputStream receipt = new ByteArrayOutputStream();
        TestEnv.await(() -> {
            try {
                receipt.write(printed.readNBytes(printed.available()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return hex(receipt.toByteArray()).endsWith("1B64041D5601"); // 4 lines fed, then cut
        }, 10000);
        // Decoded as GBK. Each expected line must appear after the previous one, so their order is
        // checked too.
        String text = new String(receipt.toByteArray(), Charset.forName("GBK"));
        int at = 0;
        for (String line : new String[]{"姓名：张三", "机器编号：7", CommonUtil.getDate() + " 订单号：R1", "商品名称  规格  数量  单价",
                "感冒灵/10g/ 1 /3.0", "有效期:2026-01", "批号:B1", "生产厂家:康复药厂", "零售金额：3.0", "应收金额：3.0",
                "支付方式：微信支付", "取货柜：A柜", "谢谢惠顾"}) {
            at = text.indexOf(line, at);
            assertTrue(line, at >= 0);
        }

        // Removed from screens so tearDown does not destroy it a second time.
        screens.remove(0).pause().stop().destroy();
        Arrays.fill(normal, (byte) 0x70);
        shadowOf(usb).writeIncomingData(normal);
        open();
        TestEnv.await(() -> Setting.getInstance().getStatusOfPrinter(-1) == 1, 10000);
        TestEnv.await(() -> app.getDrawable(R.mipmap.printer_error).getConstantState()
                .equals(a.mPrintStatusTv.getBackground().getConstantState()), 10000);
    }

    @Test
    public void idCheckAnswersWithoutReaderAndUploadsAReadCard() throws Exception {
        open();
        // Binding the reader service makes startReadIdCard work; with no card file present, the
        // page gets shenfencheck('0').
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HsOtgService.class),
                Robolectric.buildService(HsOtgService.class).create().get().onBind(null));
        page.startReadIdCard();
        awaitPage("shenfencheck('0')");
        // Writes the card file in the wltlib directory; the next read gets shenfencheck('1') and
        // an idcard upload carrying the name and number.
        File reader = new File(Environment.getExternalStorageDirectory(), "wltlib");
        reader.mkdirs();
        Files.writeString(new File(reader, "card.txt").toPath(),
                "PeopleName=江三\nSex=男\nBirthDay=19900101\nAddr=北京\nIDCard=110101199001011234\n");
        page.startReadIdCard();
        awaitPage("shenfencheck('1')");
        assertEquals(List.of("江三", "110101199001011234"), List.of(server.received("idcard").get(0).get("uname"),
                server.received("idcard").get(0).get("cardNumber")));
        // None of the card's fields may appear in any log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) { // the card is uploaded, not logged
            assertFalse(item.msg, item.msg.contains("江三") || item.msg.contains("北京") || item.msg.contains("110101199001011234"));
        }
    }

    @Test
    public void shopPageComesOverHttpsAndATimedOutStartReloadsOnlyAPageThatNeverFinished() throws Exception {
        open();
        String shop = shadowOf(web).getLastLoadedUrl();
        // The shop URL is https and carries the androidId extra as dev_no.
        assertTrue(shop, shop.startsWith("https://app.shop.example/App/index/product?dev_no=and1"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page that started and later finished is not reloaded when 16 s pass.
        client.onPageStarted(web, "https://app.shop.example/redirected", null);
        client.onPageStarted(web, "https://app.shop.example/App/index/cart", null);
        client.onPageFinished(web, "https://app.shop.example/App/index/cart");
        idle(16);
        assertEquals(shop, shadowOf(web).getLastLoadedUrl());
        // A start with no finish is reloaded after 16 s, and the reload is of that page, not the
        // shop URL.
        client.onPageStarted(web, "https://app.shop.example/App/index/cart", null);
        idle(16);
        assertEquals("https://app.shop.example/App/index/cart", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageElseClosesAndThePageOpensSettingsOrLeaves() throws Exception {
        open();
        // Exactly one binding, which is AndroidService.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size()); // the screen binds AndroidService
        // The back button is taken by position: the third child of the pay-out button's parent.
        View back = ((ViewGroup) a.mPayOutBtn.getParent()).getChildAt(2);
        shadowOf(web).setCanGoBack(true);
        // With history, both the button and the back key go back in the page, giving 2 goBack
        // calls, and the screen stays open.
        back.performClick();
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // With no history, the back button closes the screen.
        back.performClick();
        assertTrue(a.isFinishing());

        open();
        // Opening settings starts SettingActivity and closes this screen; the advertising call
        // also closes it.
        page.startSettingActivity();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        open();
        page.startAdevartising();
        assertTrue(a.isFinishing());
    }

    /** Starts the screen as MainActivity does and waits until its ports and database are ready. */
    private void open() {
        // androidId becomes the shop URL's dev_no.
        Intent intent = new Intent(app, GoodsShelvesActivity.class).putExtra("deviceId", "7").putExtra("androidId", "and1");
        screens.add(Robolectric.buildActivity(GoodsShelvesActivity.class, intent).setup());
        a = screens.get(screens.size() - 1).get();
        // Waits for the printer connection and for the DAO field read by reflection; the test goes
        // on only when both are set.
        TestEnv.await(() -> a.mPrinterConnection != null && ReflectionHelpers.getField(a, "mMotorInfoDao") != null, 10000);
        idle(6); // a device's clock is long past the 5 s in which startMotor refuses a repeat
        web = a.findViewById(R.id.goods_webview_id);
        // The bridge object the page calls, looked up under the name the screen registered.
        page = (GoodsShelvesActivity.JsObject) shadowOf(web).getJavascriptInterface("injectedObject");
    }

    /** What the settings' drawer test stores for a motor that answered well. */
    private void tested(String command) {
        MotorInfo info = new MotorInfo();
        info.setCommand(command);
        // Status 1 marks the command as tested and good; the failure tests expect 5 after a bad
        // reply.
        info.setStatus(1);
        new MotorInfoDao(app).add(info);
    }

    private void order(String no, String fee, String payType, String row, String col) {
        // Map.of takes at most ten pairs, so the last three fields are added with putAll.
        Map<String, String> fields = new HashMap<>(Map.of("order_no", no, "total_fee", fee, "pay_type", payType,
                "dev_no", "dev1", "sev_no", "A", "row", row, "col", col, "true_name", "张三", "goods_name", "感冒灵", "spec", "10g"));
        fields.putAll(Map.of("edate", "2026-01", "batch", "B1", "vendor", "康复药厂"));
        server.createOrder(fields);
    }

    private void idle(int seconds) {
        // Advances the main looper's clock and runs the delayed tasks that fall due; work on other
        // threads is not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void awaitPage(String call) {
        // Only the last loaded URL is compared, so a page call that a later call replaces before
        // the check is missed.
        TestEnv.await(() -> ("javascript:" + call).equals(shadowOf(web).getLastLoadedUrl()), 10000);
    }

    private void awaitTrade(String no, int status) {
        // The status is compared as an Integer, so a stored String such as "3" would never match.
        TestEnv.await(() -> Integer.valueOf(status).equals(server.order(no).get("status")), 10000);
    }

    private String sql(String query, String... args) {
        try (Cursor c = DatabaseHelper.getHelper(app).getReadableDatabase().rawQuery(query, args)) {
            // First column of the first row, or null when no row matches.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Runs the screen until the device on pty has been sent hex; returns what it was sent before. */
    private String expect(Pty pty, String hex) throws IOException {
        // Runs against a 10 s wall-clock deadline, idling the main looper 25 ms before each read
        // so the screen can send. For example, a buffer of AB3E awaited for 3E returns AB and
        // empties the buffer.
        StringBuilder got = seen.computeIfAbsent(pty, k -> new StringBuilder());
        long end = System.currentTimeMillis() + 10000;
        int i;
        while ((i = aligned(got.toString(), hex)) < 0) {
            assertTrue("no " + hex + " after " + got, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            got.append(pty.readHex(10));
        }
        String before = got.substring(0, i);
        // The match and everything before it are consumed; whatever follows stays for the next
        // expect.
        got.delete(0, i + hex.length());
        return before;
    }

    private static int aligned(String s, String hex) {
        // Only even offsets count, so a match that straddles two bytes is skipped. For example, in
        // A3E0, 3E sits at index 1 and is passed over, so the result is −1. In Java −1 % 2 is −1,
        // so the loop stops on no match.
        int i = s.indexOf(hex);
        while (i % 2 == 1) {
            i = s.indexOf(hex, i + 1);
        }
        return i;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes from sign-extending, so each byte gives
            // exactly two upper-case digits.
            s.append(String.format("%02X", b & 0xFF));
        }
        return s.toString();
    }

    /**
     * The NV11 on its pty, framed as stubs/native/itlssp-jni.c says: every command is answered OK, a poll with the
     * next queued events, and each payout queues a dispensed event (D2). frames: what the app sent, a poll with the
     * events it got.
     */
    private static final class Nv11 extends Thread {
        final List<String> frames = Collections.synchronizedList(new ArrayList<>());
        final Queue<byte[]> events = new ConcurrentLinkedQueue<>();
        final Pty pty;
        volatile boolean on = true;

        Nv11(Pty pty) {
            this.pty = pty;
        }

        @Override
        public void run() {
            // Holds bytes received but not yet framed, because a read can end in the middle of a
            // frame.
            byte[] got = new byte[0];
            try {
                while (on) {
                    byte[] in = pty.read(64, 5);
                    got = Arrays.copyOf(got, got.length + in.length);
                    System.arraycopy(in, 0, got, got.length - in.length, in.length);
                    // Byte 1 is the payload length and the payload starts at byte 2. A frame is
                    // taken only once all of it has arrived, and several frames in one read are
                    // handled in turn.
                    while (got.length > 2 && got.length >= 2 + (got[1] & 0xFF)) {
                        String frame = hex(Arrays.copyOfRange(got, 2, 2 + (got[1] & 0xFF)));
                        got = Arrays.copyOfRange(got, 2 + (got[1] & 0xFF), got.length);
                        // Only a 07 poll takes a queued event, one per poll. Each 42 payout queues
                        // D2 03, so the following poll reports it, as the NV11 test's flow shows.
                        byte[] ev = frame.equals("07") && !events.isEmpty() ? events.poll() : new byte[0];
                        frames.add(frame + hex(ev));
                        if (frame.equals("42")) {
                            events.add(new byte[]{(byte) 0xD2, 3});
                        }
                        // The answer is the fixed three-byte header, with its length byte counting
                        // one more than the event bytes, followed by the event itself.
                        byte[] answer = Arrays.copyOf(new byte[]{0x7F, (byte) (1 + ev.length), (byte) 0xF0}, 3 + ev.length);
                        System.arraycopy(ev, 0, answer, 3, ev.length);
                        pty.write(answer);
                    }
                }
            } catch (IOException e) {
                // An I/O failure ends the thread; the test then fails by timing out on the frames
                // it awaits.
                throw new IllegalStateException(e);
            }
        }
    }
}
