/*
 * Test screen for the coin-out device. It opens an MH125GAOutCoin that reports to a main-thread
 * handler, then polls the port from its own ReadHandlerThread, first after 1 s and then every 500
 * ms. Each reply reaches mHandler and is appended to the receive view. Buttons send typed hex, the
 * query, no-response or reset constants, or a one-coin payout. While the screen is resumed, a
 * local receiver also forwards ComResponse objects from the OutCoin_Ressult broadcast into the
 * same handler, unless another activity is on top.
 */
package com.eltavel.admin.paizhi.mhcn61;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.model.ComResponse;

public class OutCoinTestActivity extends Activity implements View.OnClickListener{
	private ReadHandlerThread handlerThread;
	private Handler mTaskHandler;

	private Message msg;

	private MH125GAOutCoin mSerial;
	private static final String CLASSNAME = "OutCoinTestActivity";
	private EditText Emission;
	private TextView mReceptionTxt;

	private TextView mTitleTv;
	private TextView mBackTv;
	private BroadcastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_coin);

		mTitleTv = (TextView) findViewById(R.id.console_title_tv);
		mBackTv = (TextView) findViewById(R.id.test_title_back_tv);
		mBackTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// mHandler is a field set up before onCreate runs, so the device gets a non-null handler;
		// the port is opened before any read is scheduled.
		mSerial = new MH125GAOutCoin(mHandler);
		mSerial.open(this);
		


		mTitleTv.setText("退币机");
		// Has to run before the first poll is scheduled below, because it creates mTaskHandler.
		initLoopThread();

		mReceptionTxt = (TextView) findViewById(R.id.out_coin_receive_et);
		Emission = (EditText) findViewById(R.id.out_coin_send_et);

		Button clearBtn=(Button)findViewById(R.id.clear_btn);
		clearBtn.setOnClickListener(this);
		// Loop tasks after 1s
		mTaskHandler.sendEmptyMessageDelayed(ReadHandlerThread.MSG_READ_COM_DATA, 1000);//1s
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver exists only between onResume and onPause, so broadcasts sent while the
		// screen is paused are not received.
		registerLocalStatusReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unRegisterStatusReceiver();
	}


	public void send(View view) {
		sendWriteData(Emission.getText().toString());
	}

	public void queryCoin(View view) {
		sendWriteData(OutCommand.CMD_QUERY);
	}

	public void withoutResponse(View view) {
		sendWriteData(OutCommand.CMD_WITHOUT_RESPONSE);
	}

	/**
	 * Sends a one-coin payout built by MH125GAOutCoin rather than a fixed string from OutCommand.
	 */
	public void outCoin(View view){
		if(mSerial!=null){
			mSerial.outCoin(1);
		}
	}

	public void reset(View view){
		sendWriteData(OutCommand.CMD_RESET);
	}









	private void initLoopThread() {
		handlerThread = new ReadHandlerThread("readTask");
		handlerThread.start();
		mTaskHandler = new Handler(handlerThread.getLooper(), handlerThread);
	}

	/**
	 * Null or empty input sends nothing; spaces anywhere in the text are removed before the port
	 * class converts the hex to bytes.
	 */
	private void sendWriteData(String command) {
		// like cmd:"056441101040428402e2"
		// or like cmd:"0564 4110 1040 4284 02e2"
		if (!TextUtils.isEmpty(command)) {
			LogUtil.d("outcoin write="+command);
			String cmd = command.trim().replaceAll(" ", "");
			byte[] bTmp = mSerial.hexString2Bytes(cmd);
			mSerial.writeCom(bTmp);
		}
	}


	private class ReadHandlerThread extends HandlerThread implements Handler.Callback {

		public static final int MSG_READ_COM_DATA = 1;

		public ReadHandlerThread(String name) {
			super(name);
		}

		@Override
		public boolean handleMessage(Message msg) {
			int what = msg.what;
			LogUtil.d("what="+what);
			switch (what) {
				case MSG_READ_COM_DATA:
					mSerial.readData(12);
					mTaskHandler.sendEmptyMessageDelayed(what, 500);
					break;
			}
			LogUtil.d("----io finish-----");
			return true;
		}

	}



	protected void showToast(String str){
		Toast.makeText(this,str,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Created with the no-argument Handler constructor while the activity is built on the main
	 * thread, so replies are appended to the view on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) {
				case MH125GAOutCoin.MSG_OUTCOIN_RESPONSE:
					ComResponse re=(ComResponse)msg.obj;
					String reStr =re.getResponse();
					LogUtil.d("mReceptionEt="+reStr+"  "+Thread.currentThread().getName());
					mReceptionTxt.append(reStr+"\n");
					LogUtil.d("mReceptionEt end");
					break;
			}
		}


		public void setCoinNum(String coinNum){

		}

		private void onCoinReceive(String reStr) {
			if (OutCommand.S_GIVE_FINISH.equalsIgnoreCase(reStr)) {
				showToast("出币成功");
				setCoinNum( reStr);
			}else if(OutCommand.S_LACK_COIN.equalsIgnoreCase(reStr)){
				showToast("缺币");
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The port is closed on the read thread, after a read under way; later reads are dropped.
		mTaskHandler.post(new Runnable() {
			@Override
			public void run() {
				mSerial.close();
			}
		});
		handlerThread.quitSafely();
	}

	@Override
	public void onClick(View view) {
		int id=view.getId();
		switch (id){
			case R.id.clear_btn:
				mReceptionTxt.setText("");
				break;
		}
	}
	private void registerLocalStatusReceiver(){
		mReceiver =new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LogUtil.d("local action="+action);
				if("com.eltavel.admin.automat.OutCoin_Ressult".equals(action)){
					boolean isActivityPause = isActivityPause();
					LogUtil.d("isActivityPause="+isActivityPause);
					if(!isActivityPause){
						ComResponse response = (ComResponse) intent.getSerializableExtra("comResponse");
						mHandler.sendMessage(mHandler.obtainMessage(MH125GAOutCoin.MSG_OUTCOIN_RESPONSE, response));
					}
				}

			}

			// Treats the screen as paused when the top activity name is empty or does not contain
			// CLASSNAME, and the broadcast is then ignored.
			public boolean isActivityPause(){
				String activityName = CommonUtil.getTopActivity();
				return TextUtils.isEmpty(activityName)||!activityName.contains(CLASSNAME);
			}

		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.eltavel.admin.automat.OutCoin_Ressult");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,filter);
	}

	/**
	 * mReceiver is kept after unregistering; the next onResume replaces it with a new receiver.
	 */
	private void unRegisterStatusReceiver(){
		if(mReceiver!=null){
			LogUtil.d("unRegister status");
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		}
	}

}
