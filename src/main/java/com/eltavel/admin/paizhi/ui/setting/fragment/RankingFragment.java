/*
 * Shows a ranking web page in a WebView, passing the device's ANDROID_ID as the dev_no query
 * parameter and exposing a script object through which the page can read the same id.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.ui.BaseFragment;
import com.eltavel.admin.paizhi.ui.widget.MyWebViewClient;

/**
 * 排行榜
 */

public class RankingFragment extends BaseFragment {
    private WebView mWebView;
    private static final String URL_RANK = "https://ranking.example/app/manage/rank";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ranking, null, false);
        initWebView();
        return view;
    }

    private void initWebView() {

        mWebView = (WebView) view.findViewById(R.id.ranking_wv);
        // Script in the page reaches JsObject as injectedObject; only its @JavascriptInterface
        // methods are callable from the page.
        mWebView.addJavascriptInterface(new JsObject(), "injectedObject");
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Every load goes to the network instead of the WebView cache, so the ranking is refetched
        // each time.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String androidID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);


        LogUtil.d("ranking androidID=" + androidID);
        mWebView.loadUrl(URL_RANK + "?dev_no=" + androidID);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * WebView calls getAndroidId on its own background thread, not the main thread; it uses
     * getActivity, so it needs the fragment to still be attached.
     */
    class JsObject {

        @JavascriptInterface
        public String getAndroidId() {

            String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            LogUtil.d("android id=" + androidId);
            return androidId;
        }
    }

}
