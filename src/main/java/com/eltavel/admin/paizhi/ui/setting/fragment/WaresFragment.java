/*
 * Shows the goods-management web page in a WebView, passing the device's Android ID as the dev_no
 * query parameter. The same ID is exposed to the page's scripts as injectedObject. Caching is off,
 * so every load fetches the page again.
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
 * 商品管理
 */
public class WaresFragment extends BaseFragment {
    private WebView mWebView;
    private static final String URL_WARES = "https://app.vendor.example/app/manage/goods";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied.
        view = inflater.inflate(R.layout.fragment_wares, null, false);
        initWebView();
        return view;
    }

    private void initWebView() {
        mWebView = (WebView) view.findViewById(R.id.wares_wv);
        // The JavaScript object is added before loadUrl so that the first page can already see it.
        mWebView.addJavascriptInterface(new JsObject(), "injectedObject");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        String androidID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        LogUtil.d("wares androidID=" + androidID);
        mWebView.loadUrl(URL_WARES + "?dev_no=" + androidID);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
    }

    class JsObject {

        /**
         * Only methods with this annotation can be called from JavaScript, and such calls run on a
         * WebView thread, not the UI thread.
         */
        @JavascriptInterface
        public String getAndroidId() {
            return Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
