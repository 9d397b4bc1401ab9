/*
 * Stores the app's settings, device mount flags and running cash counters as key/value pairs in
 * one private SharedPreferences file, reached through a lazily created singleton. The object keeps
 * no values in memory. Each getter reads the file afresh, and each setter opens its own editor,
 * writes one key and commits before returning, so the next getter sees the new value. When a key
 * has never been written, a getter returns a fixed default or the default its caller passes in.
 * Only the baud rate and serial port are read from the app's default preference file instead.
 */
package com.eltavel.admin.paizhi.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;

public class Setting {

    /**
     * The only instance; it carries no data, so sharing it adds no state beyond the stored
     * preferences.
     */
    private static Setting _instance;

    /**
     * Built on the first call and reused afterwards; every method needs
     * MyApplication.getInstance() to return the application, because all storage access goes
     * through it.
     */
    public static Setting getInstance() {
        if (_instance == null) {
            _instance = new Setting();
        }
        return _instance;
    }

    private Setting() {
    }

    /**
     * Name of the preference file behind every key below except the baud rate; a different name
     * would open a different, empty file and leave the stored values unread.
     */
    private static final String PREF_NAME = "JinY_Setting_Prefs";

    /**
     * Key strings are what is written to disk, so changing any value below orphans data already
     * saved under the old key while the constant name can change freely.
     */
    private static final String PREF_KEY_COOKIE = "PREF_KEY_COOKIE";
    private static final String PREF_KEY_ACCOUNT = "PREF_KEY_ACCOUNT";
    private static final String PREF_KEY_DEVICE_ID = "PREF_KEY_DEVICE_ID";
    private static final String PREF_KEY_PHONE_NUM = "PREF_KEY_PHONE_NUM";
    private static final String PREF_KEY_PHONE_TITLE = "PREF_KEY_PHONE_Title";
    private static final String PREF_KEY_Page_Title = "PREF_KEY_Page_Title";
    private static final String PREF_KEY_MAIN_SKIN = "PREF_KEY_MAIN_SKIN";
    private static final String PREF_KEY_PLAY_MODEL = "PREF_KEY_PLAY_MODEL";
    private static final String PREF_KEY_RECEIPTS_FOOTTEXT = "PREF_KEY_ReceiptsFootText";
    private static final String PREF_KEY_PLAY_LIST = "PREF_KEY_PlayList";
    private static final String PREF_KEY_PLAY_LIST_DOWNLOAD = "Download_PlayList";
    private static final String PREF_KEY_STATUS_GANGDU_COIN = "status_gangdu_coin";

    /**
     * Flags for hardware modules fitted to the machine; all of them read false until a setter
     * stores otherwise.
     */
    private static final String KEY_MOUNT_PRINTER = "mount_printer";
    private static final String KEY_MOUNT_CASH_NOTE = "mount_note";
    private static final String KEY_MOUNT_GANGDU_COIN = "mount_gangdu_coin";
    private static final String KEY_MOUNT_OUT_COIN = "mount_out_coin";
    /**
     * Prefix only: the motor index is appended, so each motor gets its own key.
     */
    private static final String KEY_MOUNT_STEP_MOTOR = "mount_step_motor_";
    private static final String KEY_SET_SHIPMENTS = "set_shipments";
    private static final String KEY_NV11_CHANGE_VALUE = "change_rmb_value";
    /**
     * Counters kept as ints; they change only through their setters, which overwrite the stored
     * total with the caller's value rather than adding to it.
     */
    private static final String KEY_TOTAL_NOTE_FOR_CHANGE = "total_note_for_change";
    private static final String KEY_TOTAL_NOTE_PAYIN = "total_note_of_payin";
    private static final String KEY_TOTAL_NOTE_OF_PAYOUT = "total_note_of_payout";
    private static final String KEY_TOTAL_NOTE_OF_BALANCE = "total_note_of_balance";
    private static final String KEY_TOTAL_COIN_OF_PAYIN = "total_coin_of_payin";
    private static final String KEY_TOTAL_COIN_OF_PAYOUT = "total_coin_of_payout";
    private static final String KEY_TOTAL_COIN_IN_CHANGE = "total_coin_of_change";

    private static final String KEY_ENABLE_STEPMOTOR_SETTING = "enable_stepmotor_setting";
    private static final String KEY_ENABLE_STEPMOTOR_MIDDLE_REMAIN = "enable_stepmotor_middle_remain";
    /**
     * Ten separate int keys, one per level, each read with a caller-supplied default.
     */
    private static final String KEY_FIRST_LEVEL_DISTANCE = "first_level_distance";
    private static final String KEY_SECOND_LEVEL_DISTANCE = "second_level_distance";
    private static final String KEY_THIRD_LEVEL_DISTANCE = "third_level_distance";
    private static final String KEY_FOURTH_LEVEL_DISTANCE = "fourth_level_distance";
    private static final String KEY_FIFTH_LEVEL_DISTANCE = "fifth_level_distance";
    private static final String KEY_SIXTH_LEVEL_DISTANCE = "sixth_level_distance";
    private static final String KEY_SEVENTH_LEVEL_DISTANCE = "seventh_level_distance";
    private static final String KEY_EIGHTH_LEVEL_DISTANCE = "eighth_level_distance";
    private static final String KEY_NINTH_LEVEL_DISTANCE = "ninth_level_distance";
    private static final String KEY_TENTH_LEVEL_DISTANCE = "tenth_level_distance";
    private static final String KEY_WAITING_GET_GOODS_TIMES = "waiting_get_goods_time";
    private static final String KEY_GIVE_GOODS_TIMES = "give_goods_times";
    private static final String KEY_GIVE_GOODS_LOCATION = "give_goods_location";
    private static final String KEY_GIVE_SHIPMENTS_HIGH = "give_shipments_high";
    private static final String KEY_IDCARD = "idcard";
    private static final String KEY_TYPE_OF_NOTE = "type_of_note";
    private static final String KEY_STATUS_OF_PRINTER = "status_of_printer";
    private static final String KEY_BASE_SPEED_HEX = "base_speed_hex";

    /**
     * Android keeps one SharedPreferences object per file name in the process, so repeated calls
     * here see the same data.
     */
    private SharedPreferences getSharePerences() {
        return MyApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor on each call, so two setter calls make two separate commits rather
     * than one batched write.
     */
    private SharedPreferences.Editor getEditor() {
        SharedPreferences pref = MyApplication.getInstance().getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        return editor;
    }

    @SuppressWarnings("unused")
    private String getSerialPort(String keyPortName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        String portName = pref.getString(keyPortName, "");
        return portName;
    }

    /**
     * Reads the default preference file that PreferenceManager uses, not PREF_NAME, so the value
     * must be written under "BAUDRATE" there.
     */
    public int getBaudRate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        // decode accepts decimal, 0x hex and leading-zero octal text: "9600" gives 9600, "0x2580"
        // gives 9600, and a missing key gives -1. Stored text that is not a number makes decode
        // throw NumberFormatException.
        int baudRate = Integer.decode(pref.getString("BAUDRATE", "-1"));
        return baudRate;
    }

    /**
     * Returns an empty string when no cookie has been saved.
     */
    public String getCookie() {
        return getSharePerences().getString(PREF_KEY_COOKIE, "");
    }

    /**
     * commit() writes to disk before it returns, so this and every setter below blocks the calling
     * thread for the write.
     */
    public void setCookie(String cokie) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_COOKIE, cokie);
        editor.commit();
    }

    public String getAccount() {
        return getSharePerences().getString(PREF_KEY_ACCOUNT, "");
    }

    public void setAccount(String account) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_ACCOUNT, account);
        editor.commit();
    }

    /**
     * Empty string until setDeviceId has stored a value.
     */
    public String getDeviceId() {
        return getSharePerences().getString(PREF_KEY_DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_DEVICE_ID, deviceId);
        editor.commit();
    }

    public String getPhoneNum() {
        return getSharePerences().getString(PREF_KEY_PHONE_NUM, "");
    }

    public void setPhoneNum(String phoneNum) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_PHONE_NUM, phoneNum);
        editor.commit();
    }

    public String getPhoneTitle() {
        return getSharePerences().getString(PREF_KEY_PHONE_TITLE, "");
    }

    public void setPhoneTitle(String title) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_PHONE_TITLE, title);
        editor.commit();
    }

    /**
     * Falls back to the app_name string resource when nothing, or an empty string, is stored.
     */
    public String getPageTitle() {
        String title = getSharePerences().getString(PREF_KEY_Page_Title, "");

        // isEmpty is true for both null and "", so storing "" through setPageTitle brings back the
        // resource name.
        if (TextUtils.isEmpty(title)) {
            title = MyApplication.getInstance().getString(R.string.app_name);
        }

        return title;
    }

    public void setPageTitle(String title) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_Page_Title, title);
        editor.commit();
    }

    public void setMainSkin(String skin) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_MAIN_SKIN, skin);
        editor.commit();
    }

    public String getMainSkin() {
        return getSharePerences().getString(PREF_KEY_MAIN_SKIN, "");
    }

    /**
     * Stores the caller's flag unchanged under the play-model key.
     */
    public void setPlayModel(boolean hasVideo) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(PREF_KEY_PLAY_MODEL, hasVideo);
        editor.commit();
    }

    /**
     * Defaults to true when the flag has never been stored.
     */
    public boolean getPlayModel() {
        return getSharePerences().getBoolean(PREF_KEY_PLAY_MODEL, true);
    }

    public String getReceipts_foottext() {
        return getSharePerences().getString(PREF_KEY_RECEIPTS_FOOTTEXT, "");
    }

    public void setReceipts_foottext(String receipts_foottext) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_RECEIPTS_FOOTTEXT, receipts_foottext);
        editor.commit();
    }

    /**
     * The list is kept as a single string; this class neither parses nor checks its format.
     */
    public String getPrefKeyPlayList() {
        return getSharePerences().getString(PREF_KEY_PLAY_LIST, "");
    }

    public void setPrefKeyPlayList(String playList) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_PLAY_LIST, playList);
        editor.commit();
    }

    /**
     * Kept under its own key, so saving one list never overwrites the other.
     */
    public String getPrefKeyPlayListDownload() {
        return getSharePerences().getString(PREF_KEY_PLAY_LIST_DOWNLOAD, "");
    }

    public void setPrefKeyPlayListDownload(String playList) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(PREF_KEY_PLAY_LIST_DOWNLOAD, playList);
        editor.commit();
    }

    /**
     * Reads false until setPrefKeyStatusGangduCoin stores true.
     */
    public boolean getPrefKeyStatusGangduCoin() {
        return getSharePerences().getBoolean(PREF_KEY_STATUS_GANGDU_COIN, false);
    }

    public void setPrefKeyStatusGangduCoin(boolean coinStatus) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(PREF_KEY_STATUS_GANGDU_COIN, coinStatus);
        editor.commit();
    }

    public boolean getMountPrinter() {
        return getSharePerences().getBoolean(KEY_MOUNT_PRINTER, false);
    }

    public void setMountPrinter(boolean isMount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_MOUNT_PRINTER, isMount);
        editor.commit();
    }

    public boolean getMountNote() {
        return getSharePerences().getBoolean(KEY_MOUNT_CASH_NOTE, false);
    }

    public void setMountCashNote(boolean isMount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_MOUNT_CASH_NOTE, isMount);
        editor.commit();
    }

    public boolean getMountGangduCoin() {
        return getSharePerences().getBoolean(KEY_MOUNT_GANGDU_COIN, false);
    }

    public void setMountGangduCoin(boolean isMount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_MOUNT_GANGDU_COIN, isMount);
        editor.commit();
    }

    public boolean getMountOutCoin() {
        return getSharePerences().getBoolean(KEY_MOUNT_OUT_COIN, false);
    }

    public void setMountOutCoin(boolean isMount) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_MOUNT_OUT_COIN, isMount);
        editor.commit();
    }

    /**
     * The key is the prefix plus the index, for example index 3 reads "mount_step_motor_3". Every
     * int, including negative ones, maps to its own key, and a motor never set reads false.
     */
    public boolean getMountStepMotor(int index) {
        return getSharePerences().getBoolean(KEY_MOUNT_STEP_MOTOR + index, false);
    }

    /**
     * Must use the same index as getMountStepMotor to reach the same stored flag.
     */
    public void setMountStepMotor(boolean isMount, int index) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_MOUNT_STEP_MOTOR + index, isMount);
        editor.commit();
    }

    /**
     * The caller's default comes back only when the key is absent; a stored value, even 0, always
     * wins. Each key in this class is read and written with one type, since SharedPreferences
     * throws ClassCastException when the types differ.
     */
    public int getNV11ChangeValue(int defaultV) {
        return getSharePerences().getInt(KEY_NV11_CHANGE_VALUE, defaultV);
    }

    public void setNv11ChangeValue(int changeValue) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_NV11_CHANGE_VALUE, changeValue);
        editor.commit();
    }

    public int getNoteOfChange(int defaultV) {
        return getSharePerences().getInt(KEY_TOTAL_NOTE_FOR_CHANGE, defaultV);
    }

    /**
     * Overwrites the total, so callers must read, adjust and write back to change it by an amount.
     */
    public void setNoteOfChange(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TOTAL_NOTE_FOR_CHANGE, value);
        editor.commit();
    }

    public int getNoteOfPayIn(int defaultV) {
        return getSharePerences().getInt(KEY_TOTAL_NOTE_PAYIN, defaultV);
    }

    /**
     * No range check, so negative or overflowed totals are stored as given.
     */
    public void setNoteOfPayIn(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TOTAL_NOTE_PAYIN, value);
        editor.commit();
    }

    public int getNoteOfPayOut(int defaultV) {
        return getSharePerences().getInt(KEY_TOTAL_NOTE_OF_PAYOUT, defaultV);
    }

    public void setNoteOfOut(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TOTAL_NOTE_OF_PAYOUT, value);
        editor.commit();
    }

    public int getNoteOfBalance(int defaultV) {
        return getSharePerences().getInt(KEY_TOTAL_NOTE_OF_BALANCE, defaultV);
    }

    public void setNoteOfBalance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TOTAL_NOTE_OF_BALANCE, value);
        editor.commit();
    }

    public int getCoinOfPayIn(int defaultV) {
        return getSharePerences().getInt(KEY_TOTAL_COIN_OF_PAYIN, defaultV);
    }

    public void setCoinOfPayIn(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TOTAL_COIN_OF_PAYIN, value);
        editor.commit();
    }

    public int getCoinOfPayOut(int defaultV) {
        return getSharePerences().getInt(KEY_TOTAL_COIN_OF_PAYOUT, defaultV);
    }

    public void setCoinOfPayOut(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TOTAL_COIN_OF_PAYOUT, value);
        editor.commit();
    }

    public int getCoinOfChange(int defaultV) {
        return getSharePerences().getInt(KEY_TOTAL_COIN_IN_CHANGE, defaultV);
    }

    /**
     * The only counter setter that limits its input.
     */
    public void setCoinOfChange(int value) {
        // Negative totals are stored as zero: -5 is saved as 0, while 7 is saved as 7.
        value = value < 0 ? 0 : value;
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TOTAL_COIN_IN_CHANGE, value);
        editor.commit();
    }

    /**
     * The caller's default applies only until a value has been stored.
     */
    public boolean getEnableStepMotorSetting(boolean defaultV) {
        return getSharePerences().getBoolean(KEY_ENABLE_STEPMOTOR_SETTING, defaultV);
    }

    public void setEnableStepMotorSetting(boolean value) {
        // Logs each new value before it is stored.
        LogUtil.d("value="+value);
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_ENABLE_STEPMOTOR_SETTING, value);
        editor.commit();
    }

    public boolean getEnableStepMotorMiddleRemain(boolean defaultV) {
        return getSharePerences().getBoolean(KEY_ENABLE_STEPMOTOR_MIDDLE_REMAIN, defaultV);
    }

    public void setEnableStepMotorMiddleRemain(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_ENABLE_STEPMOTOR_MIDDLE_REMAIN, value);
        editor.commit();
    }

    /**
     * Read with the caller's default until setFirstLevleDistance stores a value; the other nine
     * levels work the same way under their own keys.
     */
    public int getFirstLevleDistance(int defaultV) {
        return getSharePerences().getInt(KEY_FIRST_LEVEL_DISTANCE, defaultV);
    }

    public void setFirstLevleDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_FIRST_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getSecondLevleDistance(int defaultV) {
        return getSharePerences().getInt(KEY_SECOND_LEVEL_DISTANCE, defaultV);
    }

    public void setSecondLevleDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_SECOND_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getThirdLevleDistance(int defaultV) {
        return getSharePerences().getInt(KEY_THIRD_LEVEL_DISTANCE, defaultV);
    }

    public void setThirdLevleDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_THIRD_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getFourthLevleDistance(int defaultV) {
        return getSharePerences().getInt(KEY_FOURTH_LEVEL_DISTANCE, defaultV);
    }

    public void setFourthLevleDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_FOURTH_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getFifthLevleDistance(int defaultV) {
        return getSharePerences().getInt(KEY_FIFTH_LEVEL_DISTANCE, defaultV);
    }

    public void setFifthLevleDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_FIFTH_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getSixthLevleDistance(int defaultV) {
        return getSharePerences().getInt(KEY_SIXTH_LEVEL_DISTANCE, defaultV);
    }

    public void setSixthLevleDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_SIXTH_LEVEL_DISTANCE, value);
        editor.commit();
    }

    /**
     * Same pattern as the levels above, under the seventh-level key.
     */
    public int getSeventhLevelDistance(int defaultV) {
        return getSharePerences().getInt(KEY_SEVENTH_LEVEL_DISTANCE, defaultV);
    }

    public void setSeventhLevelDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_SEVENTH_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getEighthLevelDistance(int defaultV) {
        return getSharePerences().getInt(KEY_EIGHTH_LEVEL_DISTANCE, defaultV);
    }

    public void setEighthLevelDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_EIGHTH_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getNinthLevelDistance(int defaultV) {
        return getSharePerences().getInt(KEY_NINTH_LEVEL_DISTANCE, defaultV);
    }

    public void setNinthLevelDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_NINTH_LEVEL_DISTANCE, value);
        editor.commit();
    }

    public int getTenthLevelDistance(int defaultV) {
        return getSharePerences().getInt(KEY_TENTH_LEVEL_DISTANCE, defaultV);
    }

    public void setTenthLevelDistance(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TENTH_LEVEL_DISTANCE, value);
        editor.commit();
    }

    /**
     * Stored as a plain int; any unit is up to the callers.
     */
    public int getWaitingGetGoodsTimes(int defaultV) {
        return getSharePerences().getInt(KEY_WAITING_GET_GOODS_TIMES, defaultV);
    }

    public void setWaitingGetGoodsTimes(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_WAITING_GET_GOODS_TIMES, value);
        editor.commit();
    }

    /**
     * Read with the caller's default until a value is stored.
     */
    public int getGiveGoodsTimes(int defaultV) {
        return getSharePerences().getInt(KEY_GIVE_GOODS_TIMES, defaultV);
    }

    public void setGiveGoodsTimes(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_GIVE_GOODS_TIMES, value);
        editor.commit();
    }

    /**
     * Read with the caller's default until a value is stored.
     */
    public int getGiveGoodsLocation(int defaultV) {
        return getSharePerences().getInt(KEY_GIVE_GOODS_LOCATION, defaultV);
    }

    public void setGiveGoodsLocation(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_GIVE_GOODS_LOCATION, value);
        editor.commit();
    }

    /**
     * Reads false until setShipmentStatus stores true.
     */
    public boolean getShipmentsStatus(){
        return getSharePerences().getBoolean(KEY_SET_SHIPMENTS, false);
    }

    public void setShipmentStatus(boolean status){
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_SET_SHIPMENTS, status);
        editor.commit();
    }

    /**
     * Read with the caller's default until setShipmentsHigh stores a value.
     */
    public int getShipmentsHigh(int defaultV) {
        return getSharePerences().getInt(KEY_GIVE_SHIPMENTS_HIGH, defaultV);
    }

    public void setShipmentsHigh(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_GIVE_SHIPMENTS_HIGH, value);
        editor.commit();
    }

    /**
     * Unlike the other mount flags, the default here comes from the caller.
     */
    public boolean getMountIdCard(boolean defaultV) {
        return getSharePerences().getBoolean(KEY_IDCARD, defaultV);
    }

    public void setMountIdcard(boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(KEY_IDCARD, value);
        editor.commit();
    }

    /**
     * Read with the caller's default until setTypeOfNote stores a value.
     */
    public int getTypeOfNote(int defaultV) {
        return getSharePerences().getInt(KEY_TYPE_OF_NOTE, defaultV);
    }

    public void setTypeOfNote(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_TYPE_OF_NOTE, value);
        editor.commit();
    }

    /**
     * Read with the caller's default until setStatusOfPrinter stores a value.
     */
    public int getStatusOfPrinter(int defaultV) {
        return getSharePerences().getInt(KEY_STATUS_OF_PRINTER, defaultV);
    }

    public void setStatusOfPrinter(int value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(KEY_STATUS_OF_PRINTER, value);
        editor.commit();
    }

    /**
     * Kept as text; no hex parsing or checking happens here, so callers convert it.
     */
    public String getHexBaseSpeed(String defaultV){
        return getSharePerences().getString(KEY_BASE_SPEED_HEX, defaultV);
    }

    public void setHexBaseSpeed(String value){
        SharedPreferences.Editor editor = getEditor();
        editor.putString(KEY_BASE_SPEED_HEX, value);
        editor.commit();
    }
}
