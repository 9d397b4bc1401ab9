/*
 * Stand-in for the printer SDK's QR helper used by the printer test screen: builds the ESC/POS
 * GS ( k commands that select QR model 2, set module size and error correction, store the text
 * (UTF-8) and print the symbol.
 */
package cn.jelly.qrcode.util;

import java.nio.charset.StandardCharsets;

public class QRCodeInfo {
    private static final int MODULE_SIZE = 6;

    /** errorLevel 0..3 selects L, M, Q, H error correction. */
    public byte[] GetQRBCode(String text, int errorLevel) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int storeLen = data.length + 3;
        byte[] head = {
                // fn 165: model 2
                0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
                // fn 167: module size in dots
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, MODULE_SIZE,
                // fn 169: error correction level, 48 (L) .. 51 (H)
                0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (48 + (errorLevel & 0x03)),
                // fn 180: store data, pL pH count the 3 bytes "1 P 0" plus the data
                0x1D, 0x28, 0x6B, (byte) storeLen, (byte) (storeLen >> 8), 0x31, 0x50, 0x30};
        // fn 181: print the stored symbol
        byte[] print = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};
        byte[] cmd = new byte[head.length + data.length + print.length];
        System.arraycopy(head, 0, cmd, 0, head.length);
        System.arraycopy(data, 0, cmd, head.length, data.length);
        System.arraycopy(print, 0, cmd, head.length + data.length, print.length);
        return cmd;
    }
}
