/*
 * Shows a goods-adding web page inside a WebView and passes the device's Android ID to it as the
 * dev_no query parameter. initWebView registers a JavaScript bridge, loads the page, and installs
 * a client that keeps every navigation in the same WebView while recording each page's URL in
 * mPageUrl. The bridge reads mPageUrl to decide whether the current page may receive the Android
 * ID.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.ui.BaseFragment;

public class ReplenishmentFragment extends BaseFragment{

    private WebView mWebView;

    private static final String URL_ADD = "https://app.vendor.example/app/manage/add_goods";

    /**
     * Written on the UI thread by onPageStarted and read by getAndroidId, which the WebView calls
     * on a separate bridge thread, so volatile makes the latest URL visible there.
     */
    private volatile String mPageUrl;

    /**
     * True only when url has the same scheme and host as URL_ADD, compared case-insensitively;
     * path, port and query are ignored, so any path on that host passes but an http page of the
     * same host fails against the https base. A null url gives false.
     */
    private static boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(URL_ADD);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_replenishment, null);
        initWebView();
        return view;
    }

    private void initWebView() {
        mWebView = (WebView) view.findViewById(R.id.replenishment_wv);
        mWebView.addJavascriptInterface(new JsObject(), "injectedObject");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String androidID = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        LogUtil.d("replenishment androidID="+androidID);
        mWebView.loadUrl(URL_ADD+"?dev_no="+androidID);
        LogUtil.d("url = "+URL_ADD+"?dev_no="+androidID);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d("shouldOverrideUrlLoading url = "+url);
                view.loadUrl(url);
                return true;
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LogUtil.d("shouldOverrideUrlLoading url = "+request.getUrl().toString());
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    class JsObject {
        @JavascriptInterface
        public String getAndroidId() {
            // Any page whose scheme or host differs from URL_ADD gets null, as does the case where
            // no page has started yet and mPageUrl is still null.
            if (!isAppPage(mPageUrl)) {
                return null;
            }
            String androidID = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            LogUtil.d("android id="+androidID);
            return androidID;
        }

    }
}
