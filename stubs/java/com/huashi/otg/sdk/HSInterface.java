/*
 * Stand-in for the reader SDK's local binder (what HsOtgService.onBind returns).
 * The "reader" is the folder wltlib/ on external storage:
 *   init()         1 while wltlib/ exists, else 0
 *   GetSAM()       first line of wltlib/sam.txt, else "SAM-" + CRC32 (hex) of the folder path
 *   Authenticate() 1 card (wltlib/card.txt) present, 2 no card, 0 not connected
 *   ReadCard()     1 read into HsOtgService.ic, 2 no card, 3 bad card file, 0 not connected
 *   Unpack()       0 photo wltlib/zp.bmp present, 1 no photo, 0x7F not connected
 *   unInit()       disconnects
 */
package com.huashi.otg.sdk;

import android.os.Binder;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HSInterface extends Binder {

    private static final int NOT_CONNECTED = 0;
    private volatile boolean connected;

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "wltlib");
    }

    private boolean ready() {
        return connected && dir().isDirectory();
    }

    public int init() {
        connected = dir().isDirectory();
        return connected ? 1 : NOT_CONNECTED;
    }

    public String GetSAM() {
        File sam = new File(dir(), "sam.txt");
        if (sam.isFile()) {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(sam), StandardCharsets.UTF_8))) {
                String line = r.readLine();
                if (line != null && !line.trim().isEmpty()) return line.trim();
            } catch (IOException ignored) {
                // fall back to the derived id
            }
        }
        CRC32 crc = new CRC32();
        crc.update(dir().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        return String.format("SAM-%08X", crc.getValue());
    }

    public int Authenticate() {
        if (!ready()) return NOT_CONNECTED;
        return new File(dir(), "card.txt").isFile() ? 1 : 2;
    }

    public int ReadCard() {
        if (!ready()) return NOT_CONNECTED;
        File card = new File(dir(), "card.txt");
        if (!card.isFile()) return 2;
        try {
            HsOtgService.ic = CardInfo.parse(card);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            return 3;
        }
    }

    public int Unpack() {
        if (!ready()) return 0x7F;
        return new File(dir(), "zp.bmp").isFile() ? 0 : 1;
    }

    public void unInit() {
        connected = false;
    }
}
