/*
 * Sends device reports and fetches device settings over HTTP GET: status flags, alarms, trade
 * results, local payments, location, temperatures and ID-card data go out, while skin, play mode,
 * receipt footer text and the play list come back. Signed requests build a sorted key=value&
 * string and hash it with getSign. getURL then appends sign= to that same string, so the query
 * carries exactly the text that was signed. Most methods take a Response from the inherited get,
 * log the body and close the response in finally. Errors are logged rather than thrown, so callers
 * see null, an empty string or no effect. Footer text and the play list are kept in the Setting
 * singleton, and a play list fetch also removes local videos that are not on the new list.
 */
package com.eltavel.admin.paizhi.api;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.MyApplication;

import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.MD5Util;
import com.eltavel.admin.paizhi.common.MyRebooter;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.model.PlayList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备相关
 */
public class DeviceApi extends BaseApi {

    /**
     * Endpoint names that start each request path; every method appends its own query string after
     * one of them.
     */
    private static final String URL_GET_DEVICEID = "dev_id";
    private static final String URL_ALARM = "alarm";
    private static final String URL_TRADE_RESULT = "trade_result";
    private static final String URL_DEVICE_STATUS = "dev_status";
    private static final String URL_GET_MAIN_SKIN = "getMainSkin";
    private static final String URL_GET_PLAY_MODEL = "getPlayModel";
    private static final String URL_RECEIPTS_FOOT_TEXT = "receipts_foot_text";
    private static final String URL_PLAY_LIST = "play_list";
    private static final String URL_UPLOAD_LOCATION = "getlocation";
    private static final String URL_TAKE_GOODS = "quhuo_type";
    private static final String URL_UPLOAD_TEMPERATURES = "check_wendu";
    private static final String URL_LOCAL_PAYMENT = "localPayment";

    /**
     * Reports the lack_* flags as a signed request and acts on the reply. cmd is read only when
     * ret is 1. reboot and halt both go through MyRebooter, and any other cmd does nothing. A
     * reply missing ret or cmd raises JSONException, which is logged.
     */
    public void uploadDeviceStatus(String nonce_str, String account, String dev_no,
                                   int lack_coin, int lack_money, int lack_paper) {
        Response response = null;
        // The signing text is built once, so the exact same string is hashed and then sent as the
        // query.
        String original = getStatusOriginal(nonce_str, account, dev_no, lack_coin, lack_money, lack_paper);
        try {
            String md5 = getSign(original);
            String url = getURL(URL_DEVICE_STATUS, original, md5);
            response = get(url);
            if (response != null) {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    LogUtil.d("body=" + body);
                    JSONObject jo = new JSONObject(body);
                    int ret = jo.getInt("ret");
                    if (ret == 1) {
                        String cmd = jo.getString("cmd");
                        MyRebooter myRebooter = new MyRebooter();
                        if ("reboot".equals(cmd)) {
                            myRebooter.reboot("reboot");
                        } else if ("halt".equals(cmd)) {
                            // halt is carried out by passing the -p option to the reboot command
                            // rather than a plain reboot.
                            myRebooter.reboot("reboot -p");
                        }
                    }
                } else {
                    LogUtil.e("response failed");
                }
            }
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e("NoSuchAlgorithmException", e);
        } catch (JSONException e) {
            LogUtil.e("uploadDevice satus", e);
        } catch (IOException e) {
            LogUtil.e("uploadDevice satus", e);
        } finally {
            // Closing in finally releases the response on every path, including after a JSON parse
            // error.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Builds the signing text by storing each value under its key and then emitting the pairs in
     * alphabetical key order, each followed by &. For example, account=A, dev_no=D, lack_coin=0,
     * lack_money=1, lack_paper=0 and nonce_str=N give
     * account=A&dev_no=D&lack_coin=0&lack_money=1&lack_paper=0&nonce_str=N&.
     */
    private String getStatusOriginal(String nonce_str, String account, String dev_no,
                                     int lack_coin, int lack_money, int lack_paper) {
        String[] ary = new String[]{"nonce_str", "account", "dev_no",
                "lack_coin", "lack_money", "lack_paper"};
        HashMap<String, Object> params = new HashMap<>();
        params.put(ary[0], nonce_str);
        params.put(ary[1], account);
        params.put(ary[2], dev_no);
        params.put(ary[3], lack_coin);
        params.put(ary[4], lack_money);
        params.put(ary[5], lack_paper);
        // Sorting happens after the map is filled, so looking up by name still pairs each key with
        // its own value even though the array positions move.
        Arrays.sort(ary);
        StringBuffer original = new StringBuffer();
        for (String str : ary) {
            original.append(str).append("=").append(params.get(str)).append("&");
        }
        return original.toString();
    }

    /**
     * Returns the MD5 of the signing text with a key= pair appended. Every signing builder ends
     * with &, so the joined text stays well separated. The key pair is part of the hash but never
     * appears in the URL, because getURL adds only sign.
     */
    private String getSign(String original) throws NoSuchAlgorithmException {
        return MD5Util.encode(original + "key=YOUR_SIGN_KEY");
    }


    /**
     * Acknowledges an order by order_no on the order_know endpoint, unsigned; the reply is only
     * logged.
     */
    public void receiveOrder(String order_no) {
        ResponseBody body = null;
        Response re = null;
        StringBuffer url = new StringBuffer();
        url.append("order_know");
        url.append("?order_no=").append(order_no);
        try {
            re = get(url.toString());
            if (re != null) {
                body = re.body();
            }
            if (body != null) {
                String strBody = body.string();
                LogUtil.i("uploadLocation body=" + strBody);
            }
        } catch (IOException e) {
            LogUtil.i("uploadLocation error", e);
        } finally {
            if (re != null) {
                re.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Unlike the other methods, this one hands back the raw Response without reading or closing
     * it, so the caller owns it and must close it. It returns null when get throws IOException.
     */
    public Response queryOrder(String nonce_str, String out_trade_no) {
        StringBuffer bf = new StringBuffer();
        bf.append("query_order").append("?");
        bf.append("nonce_str=").append(nonce_str);
        bf.append("&out_trade_no=").append(out_trade_no);
        String url = bf.toString();
        LogUtil.d("begin queryOrder url=" + url);
        Response re = null;
        try {
            re = get(url);
        } catch (IOException e) {
            LogUtil.e("get error", e);
        }
        return re;
    }

    /**
     * Uses the whole response body as the device id. An unsuccessful status, a null body or an
     * IOException leaves it as the empty string.
     */
    public String queryDeviceId(String dev_no) {
        StringBuffer url = new StringBuffer();
        url.append(URL_GET_DEVICEID);
        url.append("?dev_no=").append(dev_no);
        Response re = null;
        String deviceId = "";
        ResponseBody body = null;
        LogUtil.e("queryDev url = " + getFullPath(url.toString()));
        try {
            re = get(url.toString());
            if (re != null) {
                if (re.isSuccessful()) {
                    body = re.body();
                    if (body != null) {
                        deviceId = body.string();
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e("get  deviceId error", e);
        } finally {
            if (re != null) {
                re.close();
            }
            if (body != null) {
                body.close();
            }
        }
        LogUtil.d("deviceId=" + deviceId);
        // A body longer than 20 characters is replaced by a fixed marker string. Callers therefore
        // get an empty string, a value of at most 20 characters, or that marker.
        if (deviceId.length() > 20) {
            deviceId = "异常";
        }

        return deviceId;
    }


    /**
     * Reports the final status of a trade with a signed request. A null or empty out_trade_no
     * returns before any request is made, and the reply is only logged.
     */
    public void tradeResult(String out_trade_no, int status) {
        LogUtil.d("out_trade_no=" + out_trade_no + ";status=" + status);
        if (TextUtils.isEmpty(out_trade_no)) {
            return;
        }
        Response response = null;
        String original = getTradeResultOriginal(out_trade_no, status);
        try {
            String md5 = getSign(original);
            String url = getURL(URL_TRADE_RESULT, original, md5);
            response = get(url);
            if (response != null) {
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    LogUtil.d("tradeResult body=" + body);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e("tradeResult NoSuchAlgorithmException", e);
        } catch (IOException e) {
            LogUtil.e("tradeResult error", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public void localPayment(String order_no) {
        LogUtil.d("localPayment order_no = " + order_no);
        if (TextUtils.isEmpty(order_no)) {
            return;
        }
        Response response = null;
        ResponseBody body = null;
        try {
            // The signing text here is the single pair order_no=X&, so the URL becomes
            // localPayment?order_no=X&sign=<md5>.
            String original = "order_no=" + order_no + "&";
            String md5 = getSign(original);
            String url = getURL(URL_LOCAL_PAYMENT, original, md5);
            response = get(url);
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String strBody = body.string();
                LogUtil.i("uploadLocation body=" + strBody);
            }
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e("tradeResult NoSuchAlgorithmException", e);
        } catch (IOException e) {
            LogUtil.i("uploadLocation error", e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * 获取播放模式
     */
    public String getPlayModel(String account) {
        // Returns set.play_model from the reply only when ret is 1. A missing body, any other ret,
        // a JSON error or an IOException gives null. The finally block closes the response even on
        // the early null returns.
        LogUtil.i("getMainSkin account=" + account);
        Response response = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append(URL_GET_PLAY_MODEL).append("?");
        buffer.append("account=").append(account);
        try {
            response = get(buffer.toString());
            ResponseBody body = null;
            if (response != null) {
                body = response.body();
            }
            if (body == null) {
                return null;
            }
            String jsonBody = body.string();
            LogUtil.i("getMainSkin jsonBody=" + jsonBody);
            JSONObject jo = new JSONObject(jsonBody);
            int ret = jo.getInt("ret");
            if (ret != 1) {
                return null;
            }
            JSONObject set = jo.getJSONObject("set");
            LogUtil.e("account = " + set.getString("account"));
            String skin = set.getString("play_model");
            LogUtil.e("skin = " + skin);
            return skin;
        } catch (IOException e) {
            LogUtil.e("error", e);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    /**
     * Stores the raw reply body, unparsed, as the receipt footer text in Setting. The HTTP status
     * is not checked, so any body that comes back is saved.
     */
    public void queryReceiptsFootText(String account) {
        Response response = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append(URL_RECEIPTS_FOOT_TEXT).append("?");
        buffer.append("account=").append(account);
        try {
            response = get(buffer.toString());
            ResponseBody body = null;
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.d("jsonBody=" + jsonBody);
                Setting.getInstance().setReceipts_foottext(jsonBody);
            }
        } catch (IOException e) {
            LogUtil.e("error", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    public String getMainSkin(String account) {
        // Follows the same flow as getPlayModel but returns set.skin, giving null on every failure
        // path.
        LogUtil.i("getMainSkin account=" + account);
        Response response = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append(URL_GET_MAIN_SKIN).append("?");
        buffer.append("account=").append(account);
        try {
            response = get(buffer.toString());
            ResponseBody body = null;
            if (response != null) {
                body = response.body();
            }
            if (body == null) {
                return null;
            }
            String jsonBody = body.string();
            LogUtil.i("getMainSkin jsonBody=" + jsonBody);
            JSONObject jo = new JSONObject(jsonBody);
            int ret = jo.getInt("ret");
            if (ret != 1) {
                return null;
            }
            JSONObject set = jo.getJSONObject("set");
            LogUtil.e("account = " + set.getString("account"));
            String skin = set.getString("skin");
            LogUtil.e("skin = " + skin);
            return skin;
        } catch (IOException e) {
            LogUtil.e("error", e);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return null;
    }

    /**
     * Uses the current time in milliseconds as nonce_str. The keys are already in alphabetical
     * order, so the result reads nonce_str=T&out_trade_no=X&status=S&.
     */
    private String getTradeResultOriginal(String out_trade_no, int status) {
        String nonce_str = "" + System.currentTimeMillis();
        String[] ary = new String[]{"nonce_str", "out_trade_no", "status"};
        HashMap<String, Object> params = new HashMap<>();
        params.put(ary[0], nonce_str);
        params.put(ary[1], out_trade_no);
        params.put(ary[2], status);
        Arrays.sort(ary);
        StringBuffer original = new StringBuffer();
        for (String str : ary) {
            original.append(str).append("=").append(params.get(str)).append("&");
        }
        return original.toString();
    }

    /**
     * Sends a signed alarm message built by getAlarm; the reply is only logged.
     */
    public void uploadAlarm(String account, String dev_no, String alarm_msg) {
        String alarm = getAlarm(account, dev_no, alarm_msg);
        LogUtil.d("alarm=" + alarm);
        Response response = null;
        ResponseBody body = null;
        try {
            String md5 = getSign(alarm);
            String url = getURL(URL_ALARM, alarm, md5);
            response = get(url);
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.d("alarm body=" + jsonBody);
            }
        } catch (NoSuchAlgorithmException e) {
            LogUtil.d("md5 error");
        } catch (IOException e) {
            LogUtil.d("alarm error", e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Joins the endpoint, the signing text and the sign. For example, alarm with a=1&b=2& and hash
     * M gives alarm?a=1&b=2&sign=M. original must end with &, or the sign pair would run into the
     * last value.
     */
    private String getURL(String urlKey, String original, String md5) {
        StringBuffer urlSb = new StringBuffer();
        urlSb.append(urlKey).append("?");
        urlSb.append(original);
        urlSb.append("sign=").append(md5);
        return urlSb.toString();
    }

    /**
     * The sorted order is account, alarm_msg, dev_no, nonce_str, and the nonce is the current time
     * in milliseconds. Values are inserted as they are, so the same text is both signed and sent.
     */
    private String getAlarm(String account, String dev_no, String alarm_msg) {
        String nonce_str = "" + System.currentTimeMillis();
        String[] ary = new String[]{"nonce_str", "account", "dev_no", "alarm_msg"};
        HashMap<String, Object> params = new HashMap<>();
        params.put(ary[0], nonce_str);
        params.put(ary[1], account);
        params.put(ary[2], dev_no);
        params.put(ary[3], alarm_msg);
        Arrays.sort(ary);
        StringBuffer original = new StringBuffer();
        for (String str : ary) {
            original.append(str).append("=").append(params.get(str)).append("&");
        }
        return original.toString();
    }

    /**
     * Fetches the play list, parses it as a JSON list of PlayList, then prunes local videos and
     * stores the URL list. Pruning runs against the freshly parsed list. A body that isGoodJson
     * rejects leaves both the files and the saved list unchanged.
     */
    public void getPlayList(String account) {
        LogUtil.i("account=" + account);
        Response response = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append(URL_PLAY_LIST).append("?");
        buffer.append("account=").append(account);
        try {
            response = get(buffer.toString());
            ResponseBody body = null;
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.i("video jsonBody=" + jsonBody);
                if (!isGoodJson(jsonBody)) {
                    return;
                }
                Gson gson = new Gson();
                Type type = new TypeToken<List<PlayList>>() {
                }.getType();
                List<PlayList> lists = gson.fromJson(jsonBody, type);
                deleteOldVideoFile(lists);
                savePlayList(lists);
                for (PlayList pl : lists) {
                    LogUtil.i("lab: " + pl.getLab() + "; url: " + pl.getUrl());
                }
            }
        } catch (IOException e) {
            LogUtil.e("error", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    //删除不存在于playlist中的视频文件
    private void deleteOldVideoFile(List<PlayList> lists) {
        if (lists == null) {
            return;
        }
        // Only the internet subfolder of the video folder is pruned; if it does not exist, there
        // is nothing to delete.
        String jinyVideoFolder = CommonUtil.getJinyVideoFolder();
        File file = new File(jinyVideoFolder, CommonUtil.VIDEO_FOLDER_INTERNET);
        if (!file.exists()) {
            return;
        }
        List<String> oldVideos = getDeleteVideNames(lists, file);
        deleteFile(file, oldVideos);

    }

    /**
     * Keeps a file when its name equals the last path segment of any play-list URL, taken after
     * the last File.separator; a URL ending in /v/a.mp4 keeps a.mp4. A URL with no separator gives
     * index -1, so the whole URL is compared. Every unmatched file is returned for deletion, and a
     * folder whose list() is null yields an empty list.
     */
    private List<String> getDeleteVideNames(List<PlayList> lists, File file) {
        String[] videos = file.list();
        List<String> oldVideos = new ArrayList<>();
        if (videos == null) {
            return oldVideos;
        }
        for (String fileName : videos) {
            boolean isNormal = false;
            for (PlayList pl : lists) {
                String url = pl.getUrl();
                int s = url.lastIndexOf(File.separator);
                if (url.substring(s + 1).equals(fileName)) {
                    isNormal = true;
                    break;
                }
            }
            if (!isNormal) {
                LogUtil.d("delete fileName=" + fileName);
                oldVideos.add(fileName);
            }
        }
        return oldVideos;
    }

    /**
     * Deletes each listed name inside parent, skipping names that no longer exist.
     */
    private void deleteFile(File parent, List<String> oldVideos) {
        for (String old : oldVideos) {
            File oldFile = new File(parent, old);
            if (oldFile.exists()) {
                oldFile.delete();
                LogUtil.d("delete oldFile=" + old);
            }
        }
    }

    /**
     * Joins the URLs with commas and drops the trailing comma, so [a, b] gives a,b. A null or
     * empty list stores an empty string, which clears the saved list.
     */
    private void savePlayList(List<PlayList> lists) {
        StringBuffer buffer = new StringBuffer();
        if (lists != null) {
            for (PlayList pl : lists) {
                buffer.append(pl.getUrl()).append(",");
            }
        }
        String list = buffer.toString();
        if (list.endsWith(",")) {
            list = list.substring(0, list.length() - 1);
        }
        LogUtil.d("playList=" + list);
        Setting.getInstance().setPrefKeyPlayList(list);
    }

    public void isNeedIdCard() {

    }


    public void uploadIdCard(String url, String uname, String bdate, String address, int sex, String cardNumber,
            String img) {
        /** 此代码为测试方便写，只用于可调试的版本 **/
        if (uname.startsWith("江")
                && (MyApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Applies only when the app is debuggable and the name starts with that character; the
            // name, address and card number are then replaced with fixed values before encoding.
            uname = "测试号";
            address = "广东广州天河区";
            cardNumber = "110000199001010000";
        }

        // Sends the ID-card fields as a query string against the CITY_NOBLE base. Text fields are
        // URL-encoded by encodeParam, sex goes as a number, and img is added only when it is
        // non-empty. The reply is only logged.
        Response response = null;
        ResponseBody body = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("?mod=mobile&name=shopwap&do=idcard&op=add");
            sb.append("&uname=").append(encodeParam(uname));
            sb.append("&bdate=").append(encodeParam(bdate));
            sb.append("&address=").append(encodeParam(address));
            sb.append("&sex=").append(sex);
            sb.append("&cardNumber=").append(encodeParam(cardNumber));
            if (!TextUtils.isEmpty(img)) {
                sb.append("&img=").append(encodeParam(img));
            }
            response = get(CITY_NOBLE, sb.toString());
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.d("uploadIdcard body=" + jsonBody);
            }
        } catch (IOException e) {
            LogUtil.d("uploadIdcard error", e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Applies UTF-8 URL encoding and maps null to an empty value. It declares IOException because
     * URLEncoder.encode with a charset name throws UnsupportedEncodingException, which is a
     * subclass of it.
     */
    private static String encodeParam(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Requests app/index/quhuo_type on BASE_DOMAIN with the account, unsigned; the reply is only
     * logged.
     */
    public void takeGoodsType(String account) {
        Response response = null;
        ResponseBody body = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("app/index/");
            sb.append(URL_TAKE_GOODS);
            sb.append("?account=").append(account);
            response = get(BASE_DOMAIN, sb.toString());
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.d("take goods type body=" + jsonBody);
            }
        } catch (IOException e) {
            LogUtil.d("take goods type error", e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Sends position and mcode to app/index/getlocation on BASE_DOMAIN, appended as they are; the
     * reply is only logged.
     */
    public void uploadLocation(String position, String mcode) {
        Response response = null;
        ResponseBody body = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("app/index/");
            sb.append(URL_UPLOAD_LOCATION);
            sb.append("?position=").append(position);
            sb.append("&mcode=").append(mcode);
            response = get(BASE_DOMAIN, sb.toString());
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.d("uploadLocation body=" + jsonBody);
            }
        } catch (IOException e) {
            LogUtil.d("uploadLocation error", e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * The request path has no endpoint name, only the query ?pcode=...; the reply is only logged.
     */
    public void checkOrderNo(String pcode) {
        Response response = null;
        ResponseBody body = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("?pcode=").append(pcode);
            response = get(sb.toString());
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.d("checkOrderNo body=" + jsonBody);
            }
        } catch (IOException e) {
            LogUtil.d("checkOrderNo error", e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Sends the temperature as the wendu parameter of check_wendu together with device_no,
     * unsigned; the reply is only logged.
     */
    public void uploadTemperatures(String device_no, int temperatures) {
        Response response = null;
        ResponseBody body = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(URL_UPLOAD_TEMPERATURES);
            sb.append("?device_no=").append(device_no);
            sb.append("&wendu=").append(temperatures);
            response = get(sb.toString());
            if (response != null) {
                body = response.body();
            }
            if (body != null) {
                String jsonBody = body.string();
                LogUtil.d("checkOrderNo body=" + jsonBody);
            }
        } catch (IOException e) {
            LogUtil.d("checkOrderNo error", e);
        } finally {
            if (response != null) {
                response.close();
            }
            if (body != null) {
                body.close();
            }
        }
    }
}
