/*
 * MainActivity is a full-screen, always-on home screen built from a WebView and a VideoView. The
 * WebView shows a remote page that talks back through a JavaScript bridge, and the VideoView loops
 * through local video files. onCreate starts background lookups for the device id, play model and
 * top-bar colour. Each lookup writes its result to Setting and posts a message to mHandler, which
 * applies it to the views on the UI thread. Broadcast receivers react to finished downloads and to
 * title or phone updates, and the activity opens GoodsShelvesActivity either from a tap or after a
 * delay during self-check.
 */
package com.eltavel.admin.paizhi.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.api.DeviceApi;
import com.eltavel.admin.paizhi.common.CCountDownTimer;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.service.AndroidService;
import com.eltavel.admin.paizhi.ui.setting.SettingActivity;
import com.eltavel.admin.paizhi.ui.widget.AdWebClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends MainTitleActivity implements View.OnClickListener {

    /**
     * This page is loaded when the WebView is set up and again each time the refresh timer
     * finishes.
     */
    private static final String URL_ADS = "https://app.vendor.example/app/index/index";
    private static final String URL_PRODUCT = "http://app.vendor.example/App/index/product";
    private static final String URL_BIND_DEVICE = "http://app.vendor.example/app/passport/bind";

    /**
     * Filled once in onCreate with the six letters A to F, in that order.
     */
    private List<String> mContainerNames = new ArrayList<>();
    private DeviceApi mApi;

    /**
     * Message codes switched on in mHandler.handleMessage, so each must keep a distinct value.
     */
    private static final int MSG_RESPONSE_DEVICE_ID = 2;
    private static final int MSG_START_PLAY_VIDEO = 5;
    private static final int MSG_DOWNLOAD_COMPLETE = 6;
    private static final int MSG_SET_VIDEO_VISIBLE = 4;
    private static final int MSG_PLAY_MODEL = 7;
    private static final int MSG_MAIN_SKIN = 8;
    /**
     * Tap-time history for the top bar, handed to CommonUtil.isMutipleClick with a 500 ms window
     * before the login window may open.
     */
    private long[] mHits = new long[3];
    /**
     * Written from the device-id lookup thread and from readTitleNum, and passed to
     * GoodsShelvesActivity as the "deviceId" extra.
     */
    private String mDeviceId;
    private String mAndroidId;
    /**
     * Starts as an empty string, so the phone line shows only its prefix until a number is read or
     * broadcast.
     */
    private String mPhoneNum = "";
    private String mNumTitle;
    private TextView top_bar_electric;
    private RelativeLayout mTopBarContainer;
    private TextView mDeviceIdTv;
    private TextView mNetStatusTv;
    private TextView mPageTitleTv;
    private TextView mPhoneNumTv;
    private TextView mPhoneTitleTv;
    private TextView mPrintStatusTv;
    private BroadcastReceiver mReceiver;
    private WebView mWebView;
    private VideoView videoView;
    /**
     * Set once in onCreate from the current configuration, and required to be false before video
     * is shown or played.
     */
    private boolean IS_LANDSCAPE = false;


    /**
     * Holds at most one pending WebView reload, because reFreshWebViewDelay cancels the old timer
     * before it makes a new one.
     */
    private CCountDownTimer mReFreshWebviewTimer;
    private String mPageTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.e("onCreate");
        Log.e("zzz", "-----isWindow----" + MyApplication.isWindowState);
        Log.e("zzz", "-----APP Width----" + MyApplication.APP_WIDTH);
        Log.e("zzz", "-----App Height----" + MyApplication.APP_HEIGHT);

        // Low-profile plus fullscreen dims the navigation controls and hides the status bar, and
        // the keep-screen-on flag stops the display from sleeping.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            IS_LANDSCAPE = true;
        } else {
            IS_LANDSCAPE = false;
        }
        LogUtil.e("orientation = " + getResources().getConfiguration().orientation);
        LogUtil.i("IS_LANDSCAPE = " + IS_LANDSCAPE);

        // mApi must exist before the three background requests below, because each of them calls
        // it from a worker thread.
        mApi = new DeviceApi();
        initContainerName();
        requestDeviceId();
        getAdPlayModel();
        getMainSkin();
        bindService();
    }



    @Override
    protected void onStart() {
        super.onStart();
        //注册usb广播接收器
        if (mPrinterConnection != null) {
            mPrinterConnection.unRegisterUsbReceiver();
            mPrinterConnection.registUsbBroadcastReceiver();
        }
        unRegisterMainBroadcast();
        registerMainBroadcast();
        unRegisterLocalReceiver();
        registerLocalReceiver();
        LogUtil.e("MainActivity onStart");

        stepMotorDetection();

    }

    /**
     * During self-check, with an account saved and at least one step motor mounted, the shelves
     * screen opens after 3 s; in any other case the detection flag is cleared so goToBuy stops
     * refusing purchases.
     */
    private void stepMotorDetection() {
        if (MyApplication.isDetection && !TextUtils.isEmpty(Setting.getInstance().getAccount()) && hasStepMotor()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGoodsShelvesActivity();
                }
            }, 3000);
        } else {
            MyApplication.isDetection = false;
        }
    }


    /**
     * Checks slots 0 through 6 inclusive, which is seven slots, and returns true at the first slot
     * with a mounted step motor.
     */
    public boolean hasStepMotor(){

        for (int i = 0; i <= 6; i++) {
            boolean containerStatus = Setting.getInstance().getMountStepMotor(i);
            if(containerStatus){
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d("main onpause");
        // The video, cookie sync, pending refresh and page load are all stopped here; onResume
        // restarts the video after 1 s, restarts cookie sync and schedules a reload after 8 s.
        videoView.pause();
        CookieSyncManager.getInstance().stopSync();

        canceReFreshWebviewTimer();
        mWebView.stopLoading();

    }

    /**
     * The cast to AndroidService.MyBinder works only when the service hands back that binder
     * class; once connected, the service is asked to log.
     */
    private ServiceConnection mConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d("Service  disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d("Service  connected");
            AndroidService.MyBinder myBinder = (AndroidService.MyBinder) service;
            AndroidService androidService = myBinder.getService();
            androidService.testLog();
        }
    };

    private void bindService() {
        Intent intent = new Intent(this, AndroidService.class);
        bindService(intent, mConn, BIND_AUTO_CREATE);
    }

    /**
     * Reads ANDROID_ID, asks the server for the matching device id, then caches it and posts it
     * for display; an empty reply leaves both the cache and the label as they were.
     */
    private void requestDeviceId() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                LogUtil.d("request mAndroidId=" + mAndroidId);

                mDeviceId = mApi.queryDeviceId(mAndroidId);
                LogUtil.d("deviceId=" + mDeviceId);

                if (!TextUtils.isEmpty(mDeviceId)) {
                    //cache device id
                    Setting.getInstance().setDeviceId(mDeviceId);

                    // The id travels as msg.obj, because the label can only be changed on the UI
                    // thread.
                    Message msg = mHandler.obtainMessage(MSG_RESPONSE_DEVICE_ID, mDeviceId);
                    mHandler.sendMessage(msg);
                }
                return null;
            }
        }.execute();
    }

    /**
     * "P" sets the play model to false, while any other reply, including an empty one, sets it to
     * true. For example, a reply of "V" gives true, and MSG_PLAY_MODEL then shows the video only
     * in window state and portrait. With no account saved, nothing is fetched and no message is
     * sent.
     */
    private void getAdPlayModel() {
        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
            @Override
            public void run() {

                String account = Setting.getInstance().getAccount();
                if (!TextUtils.isEmpty(account)) {

                    String model = mApi.getPlayModel(account);
                    if (!TextUtils.isEmpty(model)) {
                        if (model.equals("P")) {
                            Setting.getInstance().setPlayModel(false);
                        } else {
                            Setting.getInstance().setPlayModel(true);
                        }
                    } else {
                        Setting.getInstance().setPlayModel(true);
                    }
                    mHandler.sendEmptyMessage(MSG_PLAY_MODEL);
                }
            }
        });
    }

    /**
     * Stores whatever the server returns, even an empty value, and leaves the handler to decide
     * whether it is a usable colour.
     */
    private void getMainSkin() {
        ThreadManager.getInstance().addToFixedThreadPool(new Runnable() {
            @Override
            public void run() {
                String account = Setting.getInstance().getAccount();
                if (!TextUtils.isEmpty(account)) {
                    String skin = mApi.getMainSkin(account);
                    Setting.getInstance().setMainSkin(skin);

                    mHandler.sendEmptyMessage(MSG_MAIN_SKIN);
                }
            }
        });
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
        top_bar_electric = (TextView) findViewById(R.id.top_bar_electric);
        top_bar_electric.setOnClickListener(this);
        mNetStatusTv = (TextView) findViewById(R.id.top_net_tv);
        mNetStatusTv.setOnClickListener(this);
        mPrintStatusTv = (TextView) findViewById(R.id.status_print);

        mTopBarContainer = (RelativeLayout) findViewById(R.id.top_bar_container);
        mTopBarContainer.setOnClickListener(this);

        String skin = Setting.getInstance().getMainSkin();
        // The literal text "null" counts as no skin; otherwise the value goes to Color.parseColor,
        // so "#FF0000", for example, paints the bar red.
        if (!TextUtils.isEmpty(skin) && !skin.equals("null")) {
            mTopBarContainer.setBackgroundColor(Color.parseColor(skin));
        }

        mDeviceIdTv = (TextView) findViewById(R.id.device_id_tv);
        mPhoneNumTv = (TextView) findViewById(R.id.phone_num_tv);
        mPageTitleTv = (TextView) findViewById(R.id.top_bar_title_tv);
        setTitleText();
        initWebView();
        initVideoView();
    }

    /**
     * An empty title prefix falls back to the default "电话：", and the number is appended to it, so
     * a phone of "123" displays as "电话：123".
     */
    private void setTitleText() {

        if (TextUtils.isEmpty(mNumTitle)) {
            mNumTitle = "电话：";
        }
        mPhoneNumTv.setText(mNumTitle + mPhoneNum);
        mPageTitleTv.setText(mPageTitle);
    }

    @Override
    public void onNetworkChange(int wifiStrength, boolean isConnected) {
        LogUtil.d("wifiStrength=" + wifiStrength);
        reFreshWebViewDelay(10 * 1000);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * Replaces any pending reload with a new countdown of delayMillis and ticks every 10 s. The
     * ticks do nothing; only onFinish reloads URL_ADS. For example, onResume asks for 8000 ms, and
     * a network change 5 s later cancels that and reloads 10 s after the change instead.
     */
    private void reFreshWebViewDelay(long delayMillis) {
        canceReFreshWebviewTimer();

        final long period = 10 * 1000;
        mReFreshWebviewTimer = new CCountDownTimer(delayMillis, period) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                reFreshWebView();
            }

            private void reFreshWebView() {
                if (mWebView != null) {
                    LogUtil.d("loadURL");
                    mWebView.loadUrl(URL_ADS);
                }
            }
        };
        mReFreshWebviewTimer.start();
    }

    private void canceReFreshWebviewTimer() {
        if (mReFreshWebviewTimer != null) {
            mReFreshWebviewTimer.cancel();
        }
    }

    @JavascriptInterface
    private void initWebView() {
        mWebView = (WebView) findViewById(R.id.main_webview);

        // Lollipop and later accept third-party cookies for this WebView, while older versions
        // only switch cookie acceptance on globally.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }

        // The sync manager is created here, and onPause and onResume use its getInstance
        // afterwards.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        WebSettings webSettings = mWebView.getSettings();
        initWebViewSettings(webSettings);

        mWebView.setWebViewClient(new AdWebClient(AdWebClient.MAIN_AD_URL));

        mWebView.setWebChromeClient(new WebChromeClient());

        // The page reaches JsObject's annotated methods through the global name injectedObject.
        mWebView.addJavascriptInterface(new JsObject(), "injectedObject");
        // A software layer draws the WebView without hardware acceleration.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.loadUrl(URL_ADS);

        // 状态未改变 20秒后主动刷新
        reFreshWebViewDelay(20000);
    }


    private void initWebViewSettings(WebSettings webSettings) {
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_bar_container: {
                // The login window opens only when isMutipleClick reports a multi-tap within 500
                // ms; a single tap does nothing.
                boolean ret = CommonUtil.isMutipleClick(mHits, 500);
                if (ret) {
                    openLoginWindow();
                }
            }
            break;
        }
    }


    /**
     * Refused with a toast while MyApplication.isDetection is true, that is, during self-check.
     */
    public void goToBuy(View view) {
        if (!MyApplication.isDetection) {
            startGoodsShelvesActivity();
        } else {
            Toast.makeText(this, "正在自检，请稍后再购买", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The shelves screen receives the device id and Android id as extras, and either may still be
     * null if its lookup has not finished.
     */
    private void startGoodsShelvesActivity() {
        Intent intent = new Intent();
        intent.putExtra("deviceId", mDeviceId);
        intent.putExtra("androidId", mAndroidId);
        intent.setClass(MainActivity.this, GoodsShelvesActivity.class);
        startActivity(intent);
    }


    /**
     * Calls the page's own openLoginWindow JavaScript function. The call is posted to the UI
     * thread, and any exception is logged rather than thrown.
     */
    private void openLoginWindow() {
        LogUtil.d("beginto");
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean feedBack = false;
        // Back first walks the WebView history, and only when the page has no history does the key
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            feedBack = true;
            return feedBack;
        } else {
            feedBack = super.onKeyDown(keyCode, event);
        }

        return feedBack;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // resume video after one second
        mHandler.sendEmptyMessageDelayed(MSG_START_PLAY_VIDEO, 1000);
        CookieSyncManager.getInstance().startSync();
        reFreshWebViewDelay(8000);
        //恢复最新的title 电话
        refreshTitleNum();
    }

    /**
     * The stored values are reloaded only when the device-id label or the phone label is empty.
     */
    private void refreshTitleNum() {
        String deviceIdStr = mDeviceIdTv.getText().toString();
        LogUtil.d("deviceIdStr=" + deviceIdStr);
        String phoneNumStr = mPhoneNumTv.getText().toString();

        if (TextUtils.isEmpty(deviceIdStr) || TextUtils.isEmpty(phoneNumStr)) {
            readTitleNum();
        }
    }

    private void readTitleNum() {

        // The four settings are read off the UI thread, and onPostExecute then applies them to the
        // labels on the UI thread.
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void[] objects) {
                mDeviceId = Setting.getInstance().getDeviceId();
                mPhoneNum = Setting.getInstance().getPhoneNum();
                mNumTitle = Setting.getInstance().getPhoneTitle();
                mPageTitle = Setting.getInstance().getPageTitle();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The device id is trimmed before display, and an empty id leaves the label
                // unchanged.
                if (!TextUtils.isEmpty(mDeviceId)) {
                    mDeviceIdTv.setText(mDeviceId.trim());
                }

                setTitleText();
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d("onDestroy");
        // Unbinds the service and drops every receiver registered in onStart.
        mPrinterConnection.unRegisterUsbReceiver();
        if (mConn != null) {
            unbindService(mConn);
        }
        unRegisterMainBroadcast();
        unRegisterLocalReceiver();
    }


    private void initVideoView() {
        // The file list is read once here for the first clip; startNextVideo reads it again each
        // time it runs.
        final List<String> videos = CommonUtil.getAllLocalVideoPaths();

        videoView = (VideoView) findViewById(R.id.video_vv);
        // The video area is visible only in window state, with the play model on, in portrait.
        if (MyApplication.isWindowState && Setting.getInstance().getPlayModel() && !IS_LANDSCAPE) {
            videoView.setVisibility(View.VISIBLE);
        } else {
            videoView.setVisibility(View.GONE);
        }

        //横屏时，隐藏视屏播放框
        int ori = this.getResources().getConfiguration().orientation;     //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            videoView.setVisibility(View.GONE);
        }

        MediaController mc = new MediaController(this);
        mc.setVisibility(View.GONE);                            //隐藏播放器UI界面
        videoView.setMediaController(mc);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Focus is taken off the WebView once the clip is ready.
                mWebView.clearFocus();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer media) {
                LogUtil.d("onCompletion");

                // A finished clip leads to the next clip after 1.5 s, and an error retries after 5
                // s. Returning true marks the error as handled, so the completion listener is not
                // called for it as well.
                mHandler.sendEmptyMessageDelayed(MSG_START_PLAY_VIDEO, 1500);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                LogUtil.e("videoView onErrorListener");
                mHandler.sendEmptyMessageDelayed(MSG_START_PLAY_VIDEO, 5000);
                return true;
            }
        });

        // Autoplay of the first file needs at least one video, a visible player and a saved
        // account.
        if (!videos.isEmpty() && videoView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(Setting.getInstance().getAccount())) {
            String localPath = videos.get(0);
            startVideo(localPath);
        }

    }

    /**
     * Index of the next clip in the list, wrapped back to 0 when it reaches the list size. With
     * three files, for example, index 3 becomes 0.
     */
    int videoIndex = 0;

    private void startNextVideo() {
        List<String> videos = CommonUtil.getAllLocalVideoPaths();
        LogUtil.d("allvides.size=" + videos.size());
        if (!videos.isEmpty()) {

            if (videoIndex >= videos.size()) {
                videoIndex = 0;
            }
            LogUtil.d("videoIndex=" + videoIndex);
            String videoPath = videos.get(videoIndex);
            startVideo(videoPath);
            videoIndex++;
        }
    }

    /**
     * Plays only a non-empty path, and only while the player is visible. Clearing both z-order
     * flags keeps the video surface beneath the window content, and focus then returns to the
     * WebView.
     */
    private void startVideo(String videoPath) {
        LogUtil.e("videoPath=" + videoPath);
        if (!TextUtils.isEmpty(videoPath) && videoView.getVisibility() == View.VISIBLE) {
            try {
                videoView.setZOrderOnTop(false);
                videoView.setZOrderMediaOverlay(false);
                videoView.setVideoPath(videoPath);
                videoView.start();
                videoView.clearFocus();
                mWebView.requestFocus();
            } catch (Exception e) {
                showToast("视频格式有误，播放失败,请删除该视频");
            }
        }
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so messages posted
     * from worker threads and the JavaScript bridge are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_RESPONSE_DEVICE_ID: {
                    String deviceId = (String) msg.obj;
                    mDeviceIdTv.setText(deviceId.trim());
                }
                break;

                case MSG_START_PLAY_VIDEO: {
                    // 未在登录状态  不播放视频
                    if (MyApplication.isWindowState && !TextUtils.isEmpty(Setting.getInstance().getAccount()) && !IS_LANDSCAPE) {
                        startNextVideo();
                    }
                }
                break;

                case MSG_SET_VIDEO_VISIBLE: {
                    // msg.obj holds the boxed Boolean sent by setVideoVisibility, and showing the
                    // player also restarts playback.
                    boolean isVisble = (boolean) msg.obj;
                    final int visibility = isVisble ? View.VISIBLE : View.GONE;
                    videoView.setVisibility(visibility);
                    if (isVisble) {
                        videoView.start();
                    }
                }
                break;

                case MSG_DOWNLOAD_COMPLETE: {
                    // Acts only when nothing is playing. The loop stops at the first file that
                    // exists; if none exists, video keeps the last path tried, and it stays null
                    // only when the list is empty.
                    if (videoView != null && !videoView.isPlaying()) {
                        List<String> videos = CommonUtil.getAllLocalVideoPaths();
                        File video = null;
                        for (String videopath : videos) {
                            video = new File(videopath);
                            if (video.exists()) {
                                break;
                            }
                        }
                        if (video != null) {
                            startVideo(video.getAbsolutePath());
                        }
                    }
                }
                break;

                case MSG_PLAY_MODEL: {

                    // The same three conditions as in initVideoView are checked again now that the
                    // play model has been fetched.
                    if (Setting.getInstance().getPlayModel() && MyApplication.isWindowState && !IS_LANDSCAPE) {
                        videoView.setVisibility(View.VISIBLE);
                    } else {
                        videoView.setVisibility(View.GONE);
                    }

                }
                break;

                case MSG_MAIN_SKIN: {
                    // The skin was stored by getMainSkin just before this message was sent.
                    String skin = Setting.getInstance().getMainSkin();
                    if (!TextUtils.isEmpty(skin) && !skin.equals("null")) {
                        mTopBarContainer.setBackgroundColor(Color.parseColor(skin));
                    }
                }
                break;
            }
        }
    };


    /**
     * Listens for the system's download-complete broadcast so that a newly downloaded video can
     * start when the player is idle.
     */
    public void registerMainBroadcast() {
        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    mHandler.sendEmptyMessage(MSG_DOWNLOAD_COMPLETE);
                }
            }
        };
        registerReceiver(mReceiver, filter);
    }

    /**
     * Does nothing until a receiver has been registered.
     */
    public void unRegisterMainBroadcast() {
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    //local receiver
    private BroadcastReceiver mLocalReceiver;

    /**
     * Each of the three in-app actions replaces one title field and redraws both labels; a missing
     * extra stores null.
     */
    private void registerLocalReceiver() {
        mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.d("local action=" + action);
                if ("com.eltavel.admin.automat.Update_PhoneNum".equals(action)) {
                    mPhoneNum = intent.getStringExtra("phoneNum");
                    setTitleText();

                } else if ("com.eltavel.admin.automat.Update_NumTitle".equals(action)) {
                    mNumTitle = intent.getStringExtra("numTitle");
                    setTitleText();
                } else if ("com.eltavel.admin.automat.Update_PageTitle".equals(action)) {
                    mPageTitle = intent.getStringExtra("pageTitle");
                    setTitleText();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Update_PhoneNum");
        filter.addAction("com.eltavel.admin.automat.Update_NumTitle");
        filter.addAction("com.eltavel.admin.automat.Update_PageTitle");

        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, filter);
    }

    private void unRegisterLocalReceiver() {
        if (mLocalReceiver != null) {
            LogUtil.d("unRegister status");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        }
    }

    /**
     * WebView calls these bridge methods on its own background thread, so any view work is passed
     * to the UI thread through runOnUiThread or mHandler.
     */
    class JsObject {

        @JavascriptInterface
        public String getAndroidId() {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            LogUtil.d("android id=" + id);
            return id;
        }

        @JavascriptInterface
        public void saveAccount(final String account) {
            // The account is saved on the single worker thread, and then the play model and skin
            // are fetched again for the new account.
            ThreadManager.getInstance().addToSingleThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("account=" + account);
                    Setting.getInstance().setAccount(account);
                    getAdPlayModel();
                    getMainSkin();
                }
            });
        }

        @JavascriptInterface
        public void startSettingActivity() {
            LogUtil.d("startsetting");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, SettingActivity.class));
                }
            });
        }

        /**
         * Always returns an empty string.
         */
        @JavascriptInterface
        public String getLocalVideoPath() {
            return "";
        }

        @JavascriptInterface
        public void setVideoVisibility(boolean isVisble) {

            Message msg = new Message();
            msg.what = MSG_SET_VIDEO_VISIBLE;
            msg.obj = isVisble;
            // Showing the player happens at once, while hiding it waits 800 ms.
            long delayMillis = isVisble ? 0 : 800;
            mHandler.sendMessageDelayed(msg, delayMillis);
        }

        @JavascriptInterface
        public void startGoodsShelves() {
            LogUtil.d("sart goodsShelves");
            // The opposite of the top-bar check: the screen opens only when the call is not a
            // repeat within 500 ms, so a quick double call from the page opens it only once.
            boolean ret = CommonUtil.isMutipleClick(hits, 500);
            if (!ret) {
                startGoodsShelvesActivity();
            }
        }
    }

    /**
     * Two-entry tap history used only by startGoodsShelves.
     */
    long[] hits = new long[2];

}
