/*
 * A WebView client that logs any load error and answers it by loading the url given to its
 * constructor. It also has a helper that runs on ThreadManager's single thread: it reads the
 * cookies for a url, stores them in Setting and syncs the cookie store.
 */
package com.eltavel.admin.paizhi.ui.widget;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;

public class AdWebClient  extends MyWebViewClient {
	public static final String MAIN_AD_URL = "file:///android_asset/index.html";
	public static final String STATIC_PAGE_URL = "file:///android_asset/goods_net_error.html";
	private String mUrl;

	public AdWebClient(String url) {
		mUrl=url;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		LogUtil.e("load webview error");
		// The reload uses mUrl, not failingUrl, so every error leads back to the same page.
		view.loadUrl(mUrl);
	}


	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	private void syncCookies(final String url) {
		ThreadManager.getInstance().addToSingleThread(new Runnable() {
			@Override
			public void run() {
				// CookieManager returns null when the url has no cookies, and that null is what
				// gets stored.
				String c = CookieManager.getInstance().getCookie(url);
				Setting.getInstance().setCookie(c);
				CookieSyncManager.getInstance().sync();
				LogUtil.d("save cookies url="+url);
			}
		});
	}

}
