/*
 * A WebView client that shows a progress bar during slow loads, reloads pages that stall, and
 * handles load errors. On an error it loads the constructor url and closes the activity. Each
 * onPageStarted starts a new CCountDownTimer. onPageFinished or onReceivedError cancels that timer
 * and hides the bar. An optional listener is told about errors and finished pages.
 */
package com.eltavel.admin.paizhi.ui.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.LogUtil;

public class GoodsWebClient extends MyWebViewClient {
	public static final String STATIC_PAGE_URL = "file:///android_asset/goods_net_error.html";
	private String mUrl;
	private Activity mActivity;
	private ProgressBar mProgressBar;
	private TextView mPbText;
	private CCountDownTimer mTimer;private OnReceivedErrorLinstener mOnReceivedErrorLinstener;

	public interface OnReceivedErrorLinstener{
		void onReceivedError();
		void onPageFinished(String url);
	}

	public GoodsWebClient(Activity activity, ProgressBar pb, TextView pbText, String url) {
		mActivity = activity;
		mUrl = url;
		mProgressBar = pb;
		mPbText = pbText;
	}

	public void setOnReceivedErrorLinstener(OnReceivedErrorLinstener linstener){
		mOnReceivedErrorLinstener=linstener;
	}

	/**
	 * Shared by every timer and never set back to true, so showBar runs at most once for the
	 * client's whole life, on the first tick of the first timer.
	 */
	boolean isFirst=true;
	@Override
	public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		LogUtil.d("wburl=" + url);
		// Each page start replaces the last page's timer with one whose onFinish reloads the same
		// url, so a page that neither finishes nor errors is retried.
		cancelTimer();
		mTimer = new CCountDownTimer(15000, 6000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (isFirst){
					showBar();
					isFirst=false;
				}
			}

			@Override
			public void onFinish() {
				LogUtil.e("timeout reload");
				view.loadUrl(url);
			}
		};
		mTimer.start();
	}

	private void showBar() {
		// Only the bar is checked for null, so the bar and its label must both be passed or both
		// be null.
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
			mPbText.setVisibility(View.VISIBLE);
		}
	}

	private void hideBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
			mPbText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		LogUtil.e("load webview error");
		if (mOnReceivedErrorLinstener!=null){
			mOnReceivedErrorLinstener.onReceivedError();
		}
		// The timer is cancelled before the fallback load so that its onFinish cannot reload the
		// failed url on top of it.
		cancelTimer();
		hideBar();
		view.loadUrl(mUrl);
		// The activity closes after the fallback page has started to load.
		finishActivity();
	}

	private void finishActivity() {
		// This timer is not stored, so cancelTimer cannot stop it. Once started, it always
		// finishes the activity, even if a later page loads.
		new CCountDownTimer(5000, 5000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				mActivity.finish();
			}
		}.start();
	}

	private void cancelTimer(){
		if (mTimer!=null){
			mTimer.cancel();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		LogUtil.d("finish ="+url);
		// The stall timer is cancelled here, so a page that finishes is never reloaded.
		cancelTimer();
		hideBar();
		if (mOnReceivedErrorLinstener!=null){
			mOnReceivedErrorLinstener.onPageFinished(url);
		}
	}

}
