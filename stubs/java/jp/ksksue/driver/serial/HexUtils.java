/*
 * Stand-in for the printer SDK's ESC/POS helpers used by the receipt printer: builds command
 * bytes (feed, cut, underline, rotate, print size, reverse) and turns text into GBK bytes,
 * directly or through an upper-case hex string.
 */
package jp.ksksue.driver.serial;

import java.nio.charset.Charset;

public class HexUtils {
    private static final Charset GBK = Charset.forName("GBK");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** ESC d n: prints the buffer and feeds n lines. */
    public static byte[] hexStr2FeedLine(int n) {
        return new byte[]{0x1B, 0x64, (byte) n};
    }

    /** GS V m: cuts the paper; m 0 full cut, 1 partial cut. */
    public static byte[] hexStr2CutPaper(int mode) {
        return new byte[]{0x1D, 0x56, (byte) mode};
    }

    /** ESC - n: underline off (0), 1-dot (1) or 2-dot (2). */
    public static byte[] SetUlineModel(int n) {
        return new byte[]{0x1B, 0x2D, (byte) n};
    }

    /** ESC V n: 90-degree clockwise rotation off (0) or on (1). */
    public static byte[] SetPrintRotate(int r) {
        return new byte[]{0x1B, 0x56, (byte) r};
    }

    /** GS ! n: character width and height magnification, 0 = normal, 1 = double, up to 7. */
    public static byte[] SetPrintModel(int width, int height) {
        return new byte[]{0x1D, 0x21, (byte) (((width & 0x07) << 4) | (height & 0x07))};
    }

    /** GS B n: white-on-black reverse printing off (0) or on (1). */
    public static byte[] SetWhiteModel(int n) {
        return new byte[]{0x1D, 0x42, (byte) n};
    }

    /** The text's GBK bytes as an upper-case hex string, two digits a byte. */
    public static String getHexResult(String text) {
        byte[] bytes = text.getBytes(GBK);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /** Parses a hex string (two digits a byte, either case) back into bytes. */
    public static byte[] hexStr2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The text encoded for the printer (GBK). */
    public static byte[] GetPrintData(String text) {
        return text.getBytes(GBK);
    }
}
