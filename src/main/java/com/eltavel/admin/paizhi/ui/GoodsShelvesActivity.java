/*
 * Hosts a web storefront in a WebView and connects it to native device features. onCreate reads a
 * device id and an android id from the launching Intent and posts a handler message. That message
 * shows the device id and loads the product page with dev_no set to the android id. The page calls
 * native code through JsObject, registered as injectedObject, to report orders, start cash
 * payment, read an ID card or open settings. Native results go back as javascript: URLs such as
 * openSuccess, shenfencheck and resetTime. A local broadcast receiver passes motor responses on
 * only while this activity is on top, and onDestroy releases the receiver, the service binding and
 * the ID card connection.
 */
package com.eltavel.admin.paizhi.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.idcard.IDCardConnect;
import com.eltavel.admin.paizhi.idcard.IdCardConnectListener;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.model.QueryOrder;
import com.eltavel.admin.paizhi.service.AndroidService;
import com.eltavel.admin.paizhi.ui.setting.SettingActivity;
import com.eltavel.admin.paizhi.ui.widget.GoodsWebClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 货架界面
 */
public class GoodsShelvesActivity extends BaseSerialPortActivity implements
		View.OnClickListener{
	private WebView mWebView;

	private ProgressBar mProgressbar;
	private TextView mPbTextView;

	private IDCardConnect mIDCardConnect;

	private TextView mBackTv;
	private RelativeLayout mTopBarContainer;

	private TextView mDeviceIdTv;
	private TextView mPhoneNumTv;

	private List<String> mContainerNames = new ArrayList<String>();

	/**
	 * Three timestamps passed to CommonUtil.isMutipleClick with 500, shared by the top bar and the
	 * network label, so taps on either feed the same history.
	 */
	private long[] mHits = new long[3];

	private TextView top_bar_electric;
	private TextView mTitleTv;

	/**
	 * The only message code handleMessage acts on: obj carries the device id string.
	 */
	private static final int MSG_RESPONSE_DEVICE_ID = 2;
	private static final String URL_PRODUCT = "https://app.shop.example/App/index/product";

	private static final String URL_BIND_DEVICE = "http://app.shop.example/app/passport/bind";
	
	private String mAndroidId;
	private BroadcastReceiver mReceiver;
	private static final int MSG_MOTRO_RECEIVE = 4;
	/**
	 * Set false in onCreate and true in onStop; the motor receiver only logs it, and its gate uses
	 * the top-activity check instead.
	 */
	private boolean isActivityStop = false;
	
	private Message msg;
	/**
	 * A Handler built with no Looper argument binds to the thread that creates the activity, the
	 * main thread, so handleMessage may touch views directly.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_RESPONSE_DEVICE_ID:
					String deviceId = (String) msg.obj;
					setDeiceId(deviceId);
					loadWebView();
					break;
			}
		}

		private void setDeiceId(String deviceId) {
			if(!TextUtils.isEmpty(deviceId) && mDeviceIdTv!=null){
				mDeviceIdTv.setText(deviceId.trim());
			}
		}

		private void loadWebView() {
			// The message is handled after onCreate returns, so the page loads only if initView
			// has set mWebView by then.
			if(mWebView!=null){
				StringBuffer url = new StringBuffer();
				// With mAndroidId "abc" this gives ".../product?dev_no=abc"; a missing extra
				// appends the text "null".
				url.append(URL_PRODUCT).append("?dev_no=").append(mAndroidId);
				mWebView.loadUrl(url.toString());
			}
			
		}
	};
	
	/**
	 * Kept as a field because the same instance must be passed to unbindService in onDestroy;
	 * onServiceConnected assumes the binder is AndroidService.MyBinder.
	 */
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.d("Service  disconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d("Service  connected");
			AndroidService.MyBinder binder = (AndroidService.MyBinder) service;
			AndroidService androidService = binder.getService();
			androidService.testLog();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isActivityStop = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_shelves);
		// The receiver is registered first, so motor broadcasts sent during the rest of setup are
		// already received.
		registerLocalStatusReceiver();
		initContainerName();
		getDeviceIdFromIntent();
		bindService(new Intent(this, AndroidService.class), mConn, BIND_AUTO_CREATE);
		LogUtil.d("-----------oncreate end--------");
	}
	
	private void startStrickMode(){
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .build());
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * mAndroidId is stored before the message is posted so loadWebView can read it; without a
	 * non-empty deviceId extra no message is sent and this path never loads the product page.
	 */
	private void getDeviceIdFromIntent(){
		Intent intent = getIntent();
		String deviceId = intent.getStringExtra("deviceId");
		mAndroidId = intent.getStringExtra("androidId");
		LogUtil.d("mAndroidId="+mAndroidId);
		if(!TextUtils.isEmpty(deviceId)){
			Message msg = new Message();
			msg.what = MSG_RESPONSE_DEVICE_ID;
			msg.obj = deviceId;
			mHandler.sendMessage(msg);
		}
	}

	private void initContainerName() {
		mContainerNames.add("A");
		mContainerNames.add("B");
		mContainerNames.add("C");
		mContainerNames.add("D");
		mContainerNames.add("E");
		mContainerNames.add("F");
	}

	@Override
	public void initView() {
		super.initView();
		mBackTv = (TextView) findViewById(R.id.setting_back_tv);
		mBackTv.setVisibility(View.GONE);
		mBackTv.setOnClickListener(this);
		top_bar_electric = (TextView) findViewById(R.id.top_bar_electric);
		top_bar_electric.setOnClickListener(this);
		TextView netTv = (TextView) findViewById(R.id.top_net_tv);
		netTv.setOnClickListener(this);
		mTopBarContainer = (RelativeLayout) findViewById(R.id.top_bar_container);
		mTopBarContainer.setOnClickListener(this);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
		// one without a leading '#'.
		String skin = Setting.getInstance().getMainSkin();
		if(!TextUtils.isEmpty(skin)){
			mTopBarContainer.setBackgroundColor(Color.parseColor(skin));
		}
		mDeviceIdTv = (TextView) findViewById(R.id.device_id_tv);
		mPhoneNumTv = (TextView) findViewById(R.id.phone_num_tv);
		mTitleTv = (TextView) findViewById(R.id.top_bar_title_tv);
		mProgressbar = (ProgressBar) findViewById(R.id.gd_progressbar);
		mPbTextView = (TextView) findViewById(R.id.gd_progressbar_text);
		
		String phone = Setting.getInstance().getPhoneNum();
		//contact
		String numTitle = Setting.getInstance().getPhoneTitle();
		// Fallback label used when no phone title is configured; the number line stays blank if no
		// phone is set.
		if(TextUtils.isEmpty(numTitle)){
			numTitle ="电话：";
		}
		if(!TextUtils.isEmpty(phone)){
			mPhoneNumTv.setText(numTitle+phone);
		}
		String title =Setting.getInstance().getPageTitle();
		mTitleTv.setText(title);
		initWebView();
	}

	@Override
	public void onNetworkChange(int wifistrength, boolean isConnected) {

	}

	@JavascriptInterface
	private void initWebView() {
		mWebView = (WebView) findViewById(R.id.goods_webview_id);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 设置可以访问JavaScript
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(true);// 支持缩放
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// The client gets the progress bar and its label, so page-load progress is shown through
		// these two views.
		GoodsWebClient goodsWebClient = new GoodsWebClient(this, mProgressbar, mPbTextView,GoodsWebClient.STATIC_PAGE_URL);
		mWebView.setWebViewClient(goodsWebClient);
		mWebView.setWebChromeClient(new WebChromeClient()); // 设置WebChromeClient类
		// 页面中可通过 window.injectedObject 调用 JsObject 的方法
		mWebView.addJavascriptInterface(new JsObject(), "injectedObject");

		goodsWebClient.setOnReceivedErrorLinstener(new GoodsWebClient.OnReceivedErrorLinstener(){

			@Override
			public void onReceivedError() {
				
			}
			@Override
			public void onPageFinished(String url) {
				// Stops the ID card timer once any page other than the ID check finishes:
				// ".../shenfen?a=1" keeps it running, while ".../shenfen_lose?a=1" or
				// ".../product?x" cancels it.
				if (url.contains("/shenfen_lose?") || !url.contains("/shenfen?")) {
					if(mIDCardConnect!=null){
						mIDCardConnect.cancelTimer();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_container:
			// Opens the page's login window only when isMutipleClick returns true for mHits within
			// 500.
			if (CommonUtil.isMutipleClick(mHits, 500)) {
				openLoginWindow();
			}
			break;
		case R.id.setting_back_tv:
			finish();
			break;

		case R.id.top_net_tv:
			if (CommonUtil.isMutipleClick(mHits, 500)) {

			}
			break;
		default:
			break;
		}
	}

	private void openLoginWindow() {

		LogUtil.d("beginto");
		// Posted to the UI thread because WebView must only be used there; from onClick this runs
		// at once.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mWebView.loadUrl("javascript:openLoginWindow()");
				} catch (Exception e) {
					LogUtil.e("openLoginWindow", e);
				}

			}
		});

	}

	public void goBackMain(View view) {
		// Steps back through page history first and closes the activity only when there is none
		// left.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isCatch = false;
		// The back key is consumed only when the WebView has history; otherwise the default
		// handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			isCatch = true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return isCatch;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
		// Calls the page's resetTime function on every resume.
		resetJavaScriptTime();
	}

	@Override
	protected void onStop() {
		LogUtil.d("onStop");
		isActivityStop = true;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.d("onDestroy");
		unRegisterStatusReceiver();
		// Pairs with the bindService call in onCreate; the ID card connection is cancelled and
		// unbound as well.
		unbindService(mConn);
		if(mIDCardConnect!=null){
			mIDCardConnect.cancelTimer();
			mIDCardConnect.unbindService();
		}
	}

	/**
	 * JavascriptInterface methods run on the WebView's background bridge thread, not the UI
	 * thread, so any view or activity navigation work is posted with runOnUiThread.
	 */
	class JsObject {

		@JavascriptInterface
		public String getAndroidId() {
			LogUtil.d("android id="+ mAndroidId);
			return mAndroidId;
		}

		@JavascriptInterface
		public void setOrderInfo(String order_no) {
			LogUtil.d("testorder_no = "+order_no);
			startQueryOrderTimer(order_no);
		}
		
		/**
		 * Overload chosen by the page by argument count; it packs the payment fields into a
		 * QueryOrder for setPayOrderInfo.
		 */
		@JavascriptInterface
		public void setOrderInfo(String order_no,float total_fee,
				int status,int pay_type,String dev_no,String sev_no,String row,String col) {
			LogUtil.d("order_no=" + order_no);
			QueryOrder order = new QueryOrder();
			order.setOrder_no(order_no);
			order.setTotal_fee(total_fee);
			order.setStatus(status);
			order.setPay_type(pay_type);
			order.setDev_no(dev_no);
			order.setSev_no(sev_no);
			order.setRow(row);
			order.setCol(col);
			LogUtil.d("pay order_no=" + order_no.toString());
			setPayOrderInfo(order);
		}

		@JavascriptInterface
		public void startSettingActivity() {
			LogUtil.d("startsetting");
			// The poll timer is cancelled before leaving; then the settings screen is started and
			// this activity finished on the UI thread.
			cancelNv11PollTimer();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					startActivity(new Intent(GoodsShelvesActivity.this,
							SettingActivity.class));
					finish();
				}
			});

		}
		
		@JavascriptInterface
		public String getLocalVideoPath() {
			return "";
		}

		@JavascriptInterface
		public void setVideoVisibility(boolean isVisble) {
		}

		@JavascriptInterface
		public void setCashOrderInfo(String order_no, float total_fee) {
			LogUtil.d("cash order_no="+order_no+";total_fee="+total_fee);
			if(TextUtils.isEmpty(order_no)){
				showToast("订单有误");
			}else if(total_fee<=0f){
				showToast("金额有误");
			}else if(isInt(total_fee)){
				startCashPayMent(order_no,total_fee);
				mApi.receiveOrder(order_no);
			}else{
				showToast("金额不是整数，请使用网络支付");
			}
		}
		
		// 小数部分为 0 时视为整数金额
		private boolean isInt(float total_fee){
			boolean isInt = false;
			String[] accountValue = (total_fee + "").split("[.]");
			if (accountValue.length == 2) {
				String douValue = accountValue[1];
				if ("0".equals(douValue) || "00".equals(douValue)) {
					isInt = true;
				}
			}else if(accountValue.length==1){
				isInt = true;
			}
			LogUtil.d("isInt="+isInt);
			return isInt;
		}
		
		@JavascriptInterface
		public void startAdevartising(){
			LogUtil.d("start adevarting");
			// Only finishes this activity; the screen that follows depends on the back stack.
			finish();
		}
		
		@JavascriptInterface
		public void startReadIdCard() {
			// Each call replaces any earlier connection.
			initIdCardConnect();
		}

		@JavascriptInterface
		public void onPaymentTimeOut(){
			LogUtil.d("----------onPaymentTimeOut-------");
		}

	}
	
	private void registerLocalStatusReceiver(){
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LogUtil.d("local action="+action);
				if("com.eltavel.admin.automat.Receive_MotorCom".equals(action)){
					boolean isActivityPause = isActivityPause();
					LogUtil.d("isActivityPause="+isActivityStop);
					if(!isActivityPause){
						ComResponse response = (ComResponse) intent.getSerializableExtra("comResponse");
						LogUtil.d("response="+response);
						onMotorReceive(response);
					}
				}
			}

			public boolean isActivityPause() {
				String activityName = CommonUtil.getTopActivity();
				// Counts as paused when the top activity name is empty or does not contain this
				// class name.
				return TextUtils.isEmpty(activityName)||!activityName.contains("GoodsShelvesActivity");
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eltavel.admin.automat.Receive_MotorCom");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mReceiver, filter);
	}
	
	private void unRegisterStatusReceiver(){
		if(mReceiver!=null){
			LogUtil.d("unRegister status");
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		}
	}

	private void resetJavaScriptTime() {
		if (mWebView != null) {
			LogUtil.d("resetJavaScriptTime");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						mWebView.loadUrl("javascript:resetTime()");
					} catch (Exception e) {
						LogUtil.e("resetTime()", e);
					}

				}
			});
		}
	}

	@Override
	public void changeTradeResultUI(final int tradeResult,final String sev_no) {
		LogUtil.d("tradeResult="+tradeResult+";sev_no="+sev_no);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if(tradeResult==3){
						mWebView.loadUrl("javascript:openSuccess('"+sev_no+"')");
					}else if(tradeResult==6){
						mWebView.loadUrl("javascript:dianjiFail()");
					}else if(tradeResult==7){
						mWebView.loadUrl("javascript:paySuccess()");
					}else if(tradeResult==8){
						mWebView.loadUrl("javascript:payFail()");
					}else{
						mWebView.loadUrl("javascript:openFail()");
					}
				} catch (Exception e) {
					LogUtil.e("openLoginWindow", e);
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		 // WebView.onPause exists only from API level 11.
		 if (Build.VERSION.SDK_INT >= 11) {
	            mWebView.onPause();
	        }
		mWebView.stopLoading();
	}
	
	private void initIdCardConnect(){
		// The old connection's timer is cancelled and its service unbound before a new one is
		// made, so only one stays active.
		if(mIDCardConnect!=null){
			mIDCardConnect.cancelTimer();
			mIDCardConnect.unbindService();
		}
		mIDCardConnect = new IDCardConnect(this, new IdCardConnectListener(){

			@Override
			public void connect(boolean isConnect,String result) {
				LogUtil.d("isConnect="+isConnect+";result="+result);
				// Only a failed connection is reported to the page; success waits for the read
				// callback, and authenticate results are only logged.
				if(!isConnect){
					calljsforIdCardResult(isConnect);
				}
			}

			@Override
			public void authenticate(boolean isSuccess,String result) {
				LogUtil.d("isSuccess="+isSuccess+";result="+result);
			}

			@Override
			public void read(boolean isSucces) {
				LogUtil.d("isSucces="+isSucces);
				calljsforIdCardResult(isSucces);
			}
		});
	}
	
	private void calljsforIdCardResult(final boolean isSuccess){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Success sends 1 and failure 0, for example shenfencheck('1').
					int intValue = isSuccess?STATUS_READ_SUCCESS:STATUS_UN_CONNECT;
					LogUtil.d("intValue="+intValue);
					mWebView.loadUrl("javascript:shenfencheck('"+intValue+"')");
				} catch (Exception e) {
					LogUtil.e("openLoginWindow", e);
				}
			}
		});
	}
	
	/**
	 * Only 0 and 1 reach the page; the authenticate constants share the value 1 with read success.
	 */
	private static final int STATUS_UN_CONNECT = 0;
	private static final int STATUS_Authenticate_SUCCESS = 1;
	private static final int STATUS_READ_SUCCESS = 1;
	private static final int STATUS_Authenticate_Failed = 2;
}
