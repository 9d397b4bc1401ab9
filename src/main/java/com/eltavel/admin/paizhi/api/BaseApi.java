/*
 * Base for HTTP API classes: one lazily created OkHttpClient is shared by all subclasses, and the
 * get methods run blocking GET requests and hand back the raw Response for the caller to read and
 * close. isGoodJson checks that a string parses as JSON.
 */
package com.eltavel.admin.paizhi.api;

import android.text.TextUtils;

import com.eltavel.admin.paizhi.common.LogUtil;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BaseApi
{
  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  public static final String BASE_DOMAIN = "http://app.vendor.example/";

  public static final String URL_API = BASE_DOMAIN +"app/api/";

  public static final String CITY_NOBLE = "http://mall.example/newweixin/index.php";
  private static OkHttpClient client;

  protected static OkHttpClient getClient()
  {
    // Created on first use and reused for every later request.
    if (client == null){
      client = new OkHttpClient();
    }
    return client;
  }

  protected String getFullPath(String path)
  {
    // For example, a path of "user/list" becomes URL_API followed by "user/list".
    return URL_API + path;
  }

  protected Response get(String url)
    throws IOException
  {
    Request request = new Request.Builder()
            .url(getFullPath(url))
            .build();
    // execute blocks until the server answers, so callers must be off the Android main thread;
    // network errors propagate as IOException.
    Response response = getClient().newCall(request).execute();
    return response;
  }

  protected Response get(String domain, String url)
          throws IOException
  {
    // Plain concatenation adds no slash, so either domain or url must supply it.
    String httpUrl = domain + url;
    // Only the domain is logged: the query can carry a card holder's data.
    LogUtil.d("httpUrl=" + domain);
    Request request = new Request.Builder()
            .url(httpUrl)
            .build();
    Response response = getClient().newCall(request).execute();
    return response;
  }

  public static boolean isGoodJson(String json){
    boolean valid = false;
    // Null or empty input returns false without parsing.
    if (!TextUtils.isEmpty(json)) {
      try {
        new JsonParser().parse(json);
        valid = true;
      } catch (JsonParseException e) {
        LogUtil.e("bad json: ");
      }
    }
    return valid;
  }
}
