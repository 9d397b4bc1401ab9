/*
 * Drives each hardware test screen under Robolectric against its device: a pty for the coin
 * acceptor, note acceptor and coin dispenser, a shadow USB connection for the printer, and the
 * reader folder in external storage for the ID card service. Tests write frames into the pty as
 * hex and read back exactly the bytes the screen sent, with a 5 s limit per read. opened() checks
 * /proc/self/fd for the app's end of the pty, so tests can assert when the port opens and closes
 * over the activity lifecycle.
 */
package com.eltavel.admin.paizhi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.gangduCoin.GangDuCoinTestActivity;
import com.eltavel.admin.paizhi.ict_note.ICTNoteTestActivity;
import com.eltavel.admin.paizhi.idcard.IdCardActivity;
import com.eltavel.admin.paizhi.masungprint.FTSampleTerminalActivity;
import com.eltavel.admin.paizhi.mhcn61.OutCoinTestActivity;
import com.eltavel.admin.paizhi.service.AndroidService;
import com.huashi.otg.sdk.HsOtgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device test screens, each driving its device (pty, USB shadow or the reader's folder). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTestScreensTest {

    @Test
    public void coinAcceptorScreenWorksThroughTheService() throws Exception {
        TestEnv.server();
        Application app = TestEnv.app();
        // Each test gets a fresh pty folder, which TestEnv.setPort maps to the named port.
        try (TestEnv.Pty pty = new TestEnv.Pty(ptys(), "GuangDuCoin")) {
            TestEnv.setPort(app, "GuangDuCoin", pty);
            AndroidService service = TestEnv.bindableService(app);
            ActivityController<GangDuCoinTestActivity> screen = Robolectric.buildActivity(GangDuCoinTestActivity.class).setup();
            GangDuCoinTestActivity a = screen.get();
            // The port opens in the background, so the test waits for it before clicking.
            TestEnv.await(() -> opened(pty), 5000);
            a.findViewById(R.id.open_coin_btn).performClick();
            ((EditText) a.findViewById(R.id.EditTextEmission)).setText("0A1B");
            a.findViewById(R.id.send_btn).performClick();
            a.findViewById(R.id.close_coin_btn).performClick();
            idle();
            // The open, send and close clicks give four bytes: 3E, the typed 0A1B, then 5E.
            assertEquals("3E0A1B5E", hex(pty, 4));

            // The three-byte frame is shown as received, answered with 02, and counted once in
            // both the change counter and the pay-in counter at index 0.
            pty.writeHex("814010");
            TestEnv.await(() -> "接收到一个硬币".equals(ShadowToast.getTextOfLatestToast()), 5000);
            assertEquals("814010", ((EditText) a.findViewById(R.id.EditTextReception)).getText().toString());
            assertEquals("02", hex(pty, 1));
            TestEnv.await(() -> Setting.getInstance().getCoinOfChange(0) == 1 && Setting.getInstance().getCoinOfPayIn(0) == 1, 5000);

            // Stopping the screen closes the port, and bringing it back opens the port again.
            screen.pause().stop();
            TestEnv.await(() -> !opened(pty), 5000);
            screen.restart().resume(); // back on the screen: the port opens again
            TestEnv.await(() -> opened(pty), 5000);
            screen.pause().stop();
            TestEnv.await(() -> !opened(pty), 5000);
            a.findViewById(R.id.send_btn).performClick(); // a write reaching the closed port is dropped
            idle();
            service.onDestroy();
        }
    }

    @Test
    public void noteAcceptorScreenAcceptsTheCheckedDenominations() throws Exception {
        Application app = TestEnv.app();
        try (TestEnv.Pty pty = new TestEnv.Pty(ptys(), "ICT_NOTE")) {
            TestEnv.setPort(app, "ICT_NOTE", pty);
            // AsyncTasks started during setup are held in this list, so the denomination click
            // happens before the port is open.
            List<Runnable> opening = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(opening::add);
            ActivityController<ICTNoteTestActivity> screen = Robolectric.buildActivity(ICTNoteTestActivity.class).setup();
            ICTNoteTestActivity a = screen.get();
            a.findViewById(R.id.ten_yuan_radioButton).performClick(); // before the port is open
            ShadowPausedAsyncTask.reset();
            // The default executor is restored first, then the held tasks run and open the port.
            opening.forEach(Runnable::run);
            idle();
            // Makes ActivityManager report this screen as the top task.
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = a.getComponentName();
            shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(top));
            TestEnv.await(() -> opened(pty), 5000);
            a.findViewById(R.id.enable_ict_btn).performClick();
            assertEquals("3E", hex(pty, 1));

            // After 8142 the screen replies 02. The following 10 brings the toast for the ten-yuan
            // note checked earlier, and 8141 is answered with 15.
            pty.writeHex("8142");
            assertEquals("02", hex(pty, 1));
            pty.writeHex("10");
            TestEnv.await(() -> "接收到10元".equals(ShadowToast.getTextOfLatestToast()), 5000);
            pty.writeHex("8141");
            assertEquals("15", hex(pty, 1));

            // the screen queues each command on a pool that may reorder them: one at a time
            a.findViewById(R.id.disenable_ict_btn).performClick();
            assertEquals("5E", hex(pty, 1));
            a.acceptNote(null);
            assertEquals("02", hex(pty, 1));
            a.rejectNote(null);
            assertEquals("15", hex(pty, 1));
            a.temporaryNote(null);
            assertEquals("18", hex(pty, 1));
            a.queryICT(null);
            assertEquals("0C", hex(pty, 1));
            ((EditText) a.findViewById(R.id.EditTextEmission)).setText("a5");
            a.findViewById(R.id.send_btn).performClick();
            assertEquals("A5", hex(pty, 1));
            // The reception box holds every byte received so far, in order.
            TestEnv.await(() -> "8142108141".equals(((EditText) a.findViewById(R.id.EditTextReception)).getText().toString()), 5000);
            screen.pause().stop();
            // Stopping the screen sends 5E. The reception text survives the stop and restart, and
            // the port is checked closed only after destroy.
            assertEquals("5E", hex(pty, 1));
            TestEnv.sleep(300);
            screen.restart().resume(); // back on the screen: polled again
            pty.writeHex("3E");
            TestEnv.await(() -> "81421081413E".equals(((EditText) a.findViewById(R.id.EditTextReception)).getText().toString()), 5000);
            screen.pause().stop().destroy();
            TestEnv.await(() -> !opened(pty), 5000);
        }
    }

    @Test
    public void coinDispenserScreenSendsCommandsAndShowsReplies() throws Exception {
        Application app = TestEnv.app();
        try (TestEnv.Pty pty = new TestEnv.Pty(ptys(), "CoinOut")) {
            TestEnv.setPort(app, "CoinOut", pty);
            ActivityController<OutCoinTestActivity> screen = Robolectric.buildActivity(OutCoinTestActivity.class).setup();
            OutCoinTestActivity a = screen.get();
            ((EditText) a.findViewById(R.id.out_coin_send_et)).setText("0510 0311 0029");
            a.send(null);
            a.queryCoin(null);
            a.withoutResponse(null);
            a.outCoin(null);
            a.reset(null);
            // Five clicks of six bytes each, 30 bytes in all: the typed frame, then one fixed
            // frame per button. queryCoin's frame equals the typed one.
            assertEquals("051003110029" + "051003110029" + "051003101038" + "05100314012D" + "05100312002A", hex(pty, 30));

            pty.writeHex("050103080011");
            TextView reception = a.findViewById(R.id.out_coin_receive_et);
            // Each reply is shown as hex followed by a newline.
            TestEnv.await(() -> "050103080011\n".equals(reception.getText().toString()), 5000);
            // The read thread is taken by reflection so the test can check that destroy ends it.
            Thread reads = ReflectionHelpers.getField(a, "handlerThread");
            screen.pause().stop().destroy();
            TestEnv.await(() -> !reads.isAlive() && !opened(pty), 5000);
        }
    }

    @Test
    public void printerScreenPrintsOnTheUsbPrinterAndShowsItsStatus() throws Exception {
        Application app = TestEnv.app();
        // The shadow connection's outgoing stream collects what the screen writes to the printer.
        UsbDeviceConnection connection = TestEnv.attachPrinter(app);
        FTSampleTerminalActivity a = Robolectric.buildActivity(FTSampleTerminalActivity.class).setup().get();
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        // The sample text goes out GBK-encoded.
        String sample = gbkHex(a.m_strPrintData);

        // Each print begins with 1B56 and then 00 or 01 from the vertical toggle. Clicking
        // vertical switches that byte to 01 for the prints that follow.
        assertEquals("1B5600" + "1B2D00" + "31323334353637383930" + "1B6401", print(a, R.id.btWrite, out));
        assertEquals("1B5600" + "1B2D01" + "31323334353637383930" + "1B6401", print(a, R.id.btWrite4, out));
        a.findViewById(R.id.vertical).performClick();
        assertEquals("1B5601" + "1D2100" + sample, print(a, R.id.btWrite1, out));
        assertEquals("1B5601" + "1D2111" + sample + "1B6404" + "1D5600", print(a, R.id.btWrite7, out));
        assertEquals("1B5601" + "1D4201" + sample + "1B6404" + "1D5601", print(a, R.id.btWrite5, out));
        assertEquals("1B5601" + "1D4200" + sample, print(a, R.id.btWrite6, out));
        // The barcode button sends these four setup commands first.
        String barSetup = "1D7702" + "1D68A0" + "1D6600" + "1D4802";
        assertEquals(barSetup + "1D6B430C" + "303031323334353637383930" + "00" + "0A0A0A0A" + "1B69", print(a, R.id.btWrite8, out));
        ((EditText) a.findViewById(R.id.etWrite)).setText("12a");
        // With "12a" in the box, only the setup commands go out and the screen shows the toast
        // "Data error!".
        assertEquals(barSetup, print(a, R.id.btWrite8, out));
        assertEquals("Data error!", ShadowToast.getTextOfLatestToast());
        // The QR print carries the box text 12a, hex 313261, between the two 1D286B frames.
        assertTrue(print(a, R.id.btWrite3, out).contains("1D286B0600315030" + "313261" + "1D286B0300315130"));
        ((EditText) a.findViewById(R.id.etWrite)).setText("");
        // An empty box falls back to the text USBPrint.
        assertTrue(print(a, R.id.btWrite3, out).contains("315030" + gbkHex("USBPrint") + "1D286B"));
        String receipt = print(a, R.id.jiny_test_btn, out);
        // The test receipt starts with 1B6401, includes the GBK header row, and ends with 1B6404
        // 1D5600.
        assertTrue(receipt.startsWith("1B6401") && receipt.contains(gbkHex("商品名称  规格  数量  单价")) && receipt.endsWith("1B64041D5600"));

        String[] shown = {a.m_strLanguage1, a.m_strLanguage2, a.m_strLanguage3};
        // The first byte of each status reply picks which language string is toasted: 12, 70 and
        // 08 in turn.
        byte[][] replies = {{0x12}, {0x70}, {0x08}};
        for (int i = 0; i < shown.length; i++) {
            // Each reply is eight bytes: the status byte followed by seven zeros.
            shadowOf(connection).writeIncomingData(new byte[]{replies[i][0], 0, 0, 0, 0, 0, 0, 0});
            // The status query sent is 100404 every time.
            assertEquals("100404", print(a, R.id.btStatus, out));
            assertEquals(shown[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void idCardScreenConnectsAuthenticatesAndReadsTheCard() throws Exception {
        Application app = TestEnv.app();
        File reader = new File(Environment.getExternalStorageDirectory(), "wltlib");
        reader.mkdirs();
        // The screen shows the SAM text from sam.txt in the wltlib folder.
        Files.writeString(new File(reader, "sam.txt").toPath(), "05.01-20240101-0001\n");
        // Binding to HsOtgService returns the binder of this created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HsOtgService.class),
                Robolectric.buildService(HsOtgService.class).create().get().onBind(null));
        IdCardActivity a = Robolectric.buildActivity(IdCardActivity.class).setup().get();
        TextView info = a.findViewById(R.id.tv_info);

        a.findViewById(R.id.conn).performClick();
        idle();
        assertEquals("已连接", ((TextView) a.findViewById(R.id.statu)).getText().toString());
        assertEquals("05.01-20240101-0001", ((TextView) a.findViewById(R.id.sam)).getText().toString());
        a.findViewById(R.id.find).performClick();
        // With no card.txt yet, both authentication and reading fail.
        assertEquals("卡认证失败", info.getText().toString());
        a.findViewById(R.id.read).performClick();
        TestEnv.await(() -> "读卡失败".equals(info.getText().toString()), 5000);

        // Card fields are written as key=value lines, with a 3×2 photo in zp.bmp.
        Files.writeString(new File(reader, "card.txt").toPath(), "PeopleName=张三\nSex=男\nPeople=汉\nBirthDay=19900102\n"
                + "Addr=北京市\nIDCard=110101199001020011\nDepartment=北京市公安局\nStrartDate=20200101\nEndDate=20300101\n");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "bmp", new File(reader, "zp.bmp"));
        a.findViewById(R.id.find).performClick();
        assertEquals("卡认证成功", info.getText().toString());
        a.findViewById(R.id.read).performClick();
        ImageView photo = a.findViewById(R.id.iv_photo);
        TestEnv.await(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != null, 5000);
        assertEquals(3, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // The birth date 19900102 is shown as 1990年01月02日, and the start and end dates are joined
        // with a dash.
        assertEquals("姓名：张三\n性别：男\n民族：汉\n出生日期：1990年01月02日\n地址：北京市\n身份号码：110101199001020011\n"
                + "签发机关：北京市公安局\n有效期限：20200101-20300101\n身份证无指纹 \n\n身份证无指纹 \n", info.getText().toString());
    }

    /**
     * Every call makes a new temporary directory under target.
     */
    private static File ptys() throws IOException {
        return Files.createTempDirectory(new File("target").toPath(), "pty").toFile();
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether this process holds the app end of the pty open. */
    private static boolean opened(TestEnv.Pty pty) {
        try {
            String pts = new File(pty.appPath).getCanonicalPath();
            // Compares canonical paths because the fd entries are symlinks to the open files.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                if (pts.equals(fd.getCanonicalPath())) {
                    return true;
                }
            }
        } catch (IOException ignored) {
            // a descriptor closed while listing
        }
        return false;
    }

    private static String hex(TestEnv.Pty pty, int n) throws IOException {
        // Reads n bytes with a 5000 ms limit.
        return hex(pty.read(n, 5000));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Upper case with two digits per byte, so 0x0A becomes "0A".
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static String gbkHex(String text) {
        return hex(text.getBytes(Charset.forName("GBK")));
    }

    /** Clicks a button and returns what went to the printer (each click stays within the pipe's 1024 bytes). */
    private static String print(FTSampleTerminalActivity a, int button, InputStream out) throws IOException {
        a.findViewById(button).performClick();
        // Takes exactly what is buffered after the click, so each call sees only the output of its
        // own click.
        byte[] data = new byte[out.available()];
        assertEquals(data.length, out.read(data, 0, data.length));
        return hex(data);
    }
}
