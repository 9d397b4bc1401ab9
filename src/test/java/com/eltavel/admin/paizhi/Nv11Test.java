/*
 * Tests the NV11 note reader through a pty, with Device playing the hardware on a thread of its
 * own. The test thread queues events for Device and reads back the frames it recorded, so those
 * collections are thread-safe. Each test points the NV11 port at the pty, builds a screen and
 * clicks its controls. It then checks the exact order of command frames, the poll count, the
 * totals the UI shows, the saved Setting values and a database row. Device must be stopped before
 * the pty closes; if a test fails first, closing the pty ends Device through an IOException.
 */
package com.eltavel.admin.paizhi;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.nv11.Nv11TestActivity;
import com.eltavel.admin.paizhi.ormlite.DatabaseHelper;
import com.eltavel.admin.paizhi.ormlite.dto.NoteFloat;
import com.eltavel.admin.paizhi.ui.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test covers the NV11 test screen button by button and continuous polling. The other covers
 * the give-change tab from opening the reader to disabling it.
 */
@RunWith(RobolectricTestRunner.class)
public class Nv11Test {

    /** The NV11 played on the pty: records each frame's CMD ARGS in hex, answers F0 and a poll with the queued events. */
    private static final class Device extends Thread {
        final TestEnv.Pty pty;
        final List<String> frames = new CopyOnWriteArrayList<>();
        final Queue<String> events = new ConcurrentLinkedQueue<>();
        volatile boolean on = true;

        Device(TestEnv.Pty pty) {
            this.pty = pty;
            start();
        }

        @Override
        public void run() {
            try {
                while (on) {
                    // Waits up to 50 ms for a frame's first byte. An empty or non-0x7F read is
                    // dropped and the loop checks on again, so stopPlaying takes effect within one
                    // read timeout.
                    byte[] b = pty.read(1, 50);
                    if (b.length == 1 && b[0] == 0x7F) {
                        StringBuilder hex = new StringBuilder();
                        // Reads a length byte, then that many bytes, each within 500 ms, and keeps
                        // the payload as upper-case hex.
                        for (byte x : pty.read(pty.read(1, 500)[0], 500)) {
                            hex.append(String.format("%02X", x & 0xFF));
                        }
                        // An event is handed out only in reply to a poll ("07"), and only one per
                        // poll. For example, a queued "EE04" gives the reply "7F03F0EE04", because
                        // the length is 1 for F0 plus 2 event bytes. Any other frame gets
                        // "7F01F0".
                        String ev = "07".equals(hex.toString()) && !events.isEmpty() ? events.poll() : "";
                        frames.add(hex.toString());
                        pty.writeHex(String.format("7F%02XF0", 1 + ev.length() / 2) + ev);
                    }
                }
            } catch (IOException closed) {
                // the test ended
            }
        }

        /** The frames other than polls, comma-joined. */
        String commands() {
            // The expected strings in the tests rely on this order being the order in which frames
            // were received.
            return String.join(",", frames.stream().filter(f -> !"07".equals(f)).toArray(String[]::new));
        }

        long polls() {
            return frames.stream().filter("07"::equals).count();
        }

        /**
         * join waits for the loop to see on == false, which happens within about 50 ms.
         */
        void stopPlaying() throws InterruptedException {
            on = false;
            join();
        }
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The text search matches substrings regardless of case, so a search for "找零" would also
        // find "设置找零通道". Only exact matches are kept, and the first of those is clicked.
        found.removeIf(v -> !text.equals(((TextView) v).getText().toString()));
        // performClick returns false when the view has no click listener, so the assert names the
        // button that did nothing.
        assertTrue(text, found.get(0).performClick());
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Lets the work posted by the dialog button run before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void testScreenSendsEachCommandAndAddsPolledCredits() throws Exception {
        Application app = TestEnv.app();
        Setting.getInstance().setNv11ChangeValue(20);
        try (TestEnv.Pty pty = new TestEnv.Pty(new File("target/pty"), "nv11")) {
            TestEnv.setPort(app, "NV11", pty);
            Device dev = new Device(pty);
            Activity screen = Robolectric.buildActivity(Nv11TestActivity.class).setup().get();
            View root = screen.getWindow().getDecorView();
            TextView total = screen.findViewById(R.id.nv11test_amount_tv);
            // The event is queued before the clicks so that the single poll button collects it.
            dev.events.add("EE04");
            for (String button : new String[]{"打开", "启用", "禁用", "复位", "找零", "设置找零通道", "设置禁止通道", "轮询一次", "退回纸币", "暂存纸币"}) {
                click(root, button);
            }
            // The ten clicks yield these eight non-poll frames, in this order, plus exactly one
            // poll.
            assertEquals("0A,09,01,42,3B1400000000,028800,08,18", dev.commands());
            assertEquals(1, dev.polls());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("20", total.getText().toString());

            dev.events.add("EE02");
            click(root, "持续轮询");
            TestEnv.await(() -> dev.polls() >= 4 && "25".equals(total.getText().toString()), 5000);
            click(root, "停止轮询");
            // The 300 ms wait lets a poll already in flight finish. The poll count must then stay
            // the same for 700 ms, which shows that polling has stopped.
            TestEnv.sleep(300);
            long polls = dev.polls();
            TestEnv.sleep(700);
            assertEquals(polls, dev.polls());
            dev.stopPlaying();
        }
    }

    @Test
    public void giveChangeTabOpensPicksTheValueBooksNotesEmptiesAndDisables() throws Exception {
        TestEnv.server();
        Application app = TestEnv.app();
        Setting setting = Setting.getInstance();
        setting.setTypeOfNote(1);
        setting.setNv11ChangeValue(10);
        setting.setNoteOfBalance(30);
        try (TestEnv.Pty pty = new TestEnv.Pty(new File("target/pty"), "nv11")) {
            TestEnv.setPort(app, "NV11", pty);
            Device dev = new Device(pty);
            Activity act = Robolectric.buildActivity(SettingActivity.class).setup().get();
            act.findViewById(R.id.main_btn3).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TextView select = act.findViewById(R.id.givechange_money_select);
            TextView change = act.findViewById(R.id.total_note_change);
            TextView balance = act.findViewById(R.id.givechange_note_balance_txt);
            View progress = act.findViewById(R.id.givechange_open_nv11_progressBar);
            // The tab shows the stored change value and balance before the reader is opened.
            TestEnv.await(() -> "10(可选)".equals(select.getText().toString()) && "30".equals(balance.getText().toString()), 5000);

            act.findViewById(R.id.enable_nv11_tv).performClick();
            assertEquals(View.VISIBLE, progress.getVisibility());
            // While the reader is opening, each of these controls shows exactly one toast with
            // this text.
            for (int id : new int[]{R.id.givechange_money_select, R.id.givechange_reset_balance_btn, R.id.givechange_clear_note_change_btn}) {
                int shown = ShadowToast.shownToastCount();
                act.findViewById(id).performClick();
                assertEquals(shown + 1, ShadowToast.shownToastCount());
                assertEquals("请先开启纸币器", ShadowToast.getTextOfLatestToast());
            }
            TestEnv.await(() -> progress.getVisibility() == View.GONE && dev.polls() > 0, 10000);
            assertEquals("3B0A00000000,028400,5C,0A", dev.commands());

            select.performClick();
            answer(DialogInterface.BUTTON_NEGATIVE);
            ListView values = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
            // Position 3 of the popup list is expected to set the change value to 20, which the
            // reader confirms with the frames awaited below.
            values.performItemClick(null, 3, 3);
            answer(DialogInterface.BUTTON_POSITIVE);
            TestEnv.await(() -> dev.commands().endsWith(",09,3B0A00000001,3B1400000000,028800,0A"), 5000);
            assertEquals("20元(可选)", select.getText().toString());
            assertEquals(20, setting.getNV11ChangeValue(0));

            // Two events arrive in one poll reply. Afterwards the change total shows 20, and
            // note_float holds one row with givechange_type 1, channel 20 and amount 20.
            dev.events.add("EE04DB04");
            TestEnv.await(() -> "20".equals(change.getText().toString()), 5000);
            assertEquals(20, setting.getNoteOfChange(0));
            List<String[]> rows = DatabaseHelper.getHelper(app).getDao(NoteFloat.class)
                    .queryRaw("select givechange_type, channel, amount from note_float").getResults();
            assertEquals(1, rows.size());
            assertEquals("1,20,20", String.join(",", rows.get(0)));

            act.findViewById(R.id.givechange_clear_note_change_btn).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            TestEnv.await(() -> dev.commands().endsWith(",52") && "0".equals(change.getText().toString()), 5000);
            assertEquals(0, setting.getNoteOfChange(-1));

            act.findViewById(R.id.givechange_reset_balance_btn).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            // The balance text is cleared at once, but the stored balance changes only later, so
            // it is awaited.
            assertEquals("0", balance.getText().toString());
            TestEnv.await(() -> setting.getNoteOfBalance(-1) == 0, 5000);

            act.findViewById(R.id.disable_nv11_tv).performClick();
            TestEnv.await(() -> dev.commands().endsWith(",52,09"), 5000);
            select.performClick();
            // Once the reader is disabled, the value picker again shows the same toast as before
            // it was opened.
            assertEquals("请先开启纸币器", ShadowToast.getTextOfLatestToast());
            act.findViewById(R.id.nv11_test_tv).performClick();
            assertEquals(Nv11TestActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
            dev.stopPlaying();
        }
    }
}
