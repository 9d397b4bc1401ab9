package com.eltavel.admin.paizhi.ui.widget;

import android.webkit.WebViewClient;

/**
 * The app's WebViewClient base; links open in the same WebView.
 */
public class MyWebViewClient extends WebViewClient {
}
