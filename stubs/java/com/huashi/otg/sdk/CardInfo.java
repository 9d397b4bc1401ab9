/*
 * Stand-in for the reader SDK's ID-card record (the type of HsOtgService.ic).
 * Parsed from wltlib/card.txt on external storage: UTF-8 key=value lines, '#' comments.
 * Keys: PeopleName, Sex, People, BirthDay (yyyyMMdd), Addr, IDCard, Department,
 * StrartDate, EndDate, FpDate (hex, at most 1024 bytes = two 512-byte blocks; zero-padded,
 * may be absent). PeopleName, IDCard and BirthDay are required; others default to "".
 */
package com.huashi.otg.sdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Built only through parse, which keeps each key=value line (a leading byte-order mark dropped, a
 * later duplicate key winning), throws IllegalArgumentException when PeopleName or IDCard is
 * missing or BirthDay is not a strict yyyyMMdd date, and expands FpDate into a fixed 1024-byte
 * array whose unused tail stays zero; getters for absent keys return an empty string.
 */
public class CardInfo {

    private final Map<String, String> values;
    private final Date birthDay;
    private final byte[] fpDate;

    private CardInfo(Map<String, String> values, Date birthDay, byte[] fpDate) {
        this.values = values;
        this.birthDay = birthDay;
        this.fpDate = fpDate;
    }

    static CardInfo parse(File file) throws IOException {
        Map<String, String> v = new HashMap<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("\uFEFF")) line = line.substring(1);
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
                v.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        if (v.getOrDefault("PeopleName", "").isEmpty() || v.getOrDefault("IDCard", "").isEmpty()) {
            throw new IllegalArgumentException("PeopleName and IDCard are required");
        }
        Date birth;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            f.setLenient(false);
            birth = f.parse(v.getOrDefault("BirthDay", ""));
        } catch (ParseException e) {
            throw new IllegalArgumentException("BirthDay must be yyyyMMdd");
        }
        return new CardInfo(v, birth, hex(v.getOrDefault("FpDate", "")));
    }

    private static byte[] hex(String s) {
        s = s.replaceAll("\\s", "");
        if (s.length() % 2 != 0 || s.length() > 2048) {
            throw new IllegalArgumentException("FpDate must be even-length hex of at most 1024 bytes");
        }
        byte[] out = new byte[1024];
        for (int i = 0; i < s.length(); i += 2) {
            int hi = Character.digit(s.charAt(i), 16), lo = Character.digit(s.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("FpDate is not hex");
            out[i / 2] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    private String get(String key) {
        return values.getOrDefault(key, "");
    }

    public String getPeopleName() { return get("PeopleName"); }
    public String getSex() { return get("Sex"); }
    public String getPeople() { return get("People"); }
    public Date getBirthDay() { return birthDay; }
    public String getAddr() { return get("Addr"); }
    public String getIDCard() { return get("IDCard"); }
    public String getDepartment() { return get("Department"); }
    public String getStrartDate() { return get("StrartDate"); }
    public String getEndDate() { return get("EndDate"); }
    public byte[] getFpDate() { return fpDate; }
}
