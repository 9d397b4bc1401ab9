/*
 * Drives a USB serial receipt printer from a test screen. Each button click in onClick writes a
 * byte sequence to the FTDriver obtained from PrintHelper, either built with HexUtils helpers or
 * assembled by hand for barcodes and the status query. The rotation chosen in the radio group is
 * kept in Rotate and sent ahead of most text jobs. A broadcast receiver hands USB attach and
 * detach intents to the driver and restarts it at SERIAL_BAUDRATE on attach. print lays out an
 * order receipt through printText and feedLine and ends with a paper cut.
 */
package com.eltavel.admin.paizhi.masungprint;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jelly.qrcode.util.QRCodeInfo;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.model.QueryOrder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ksksue.driver.serial.FTDriver;
import jp.ksksue.driver.serial.HexUtils;

public class FTSampleTerminalActivity extends Activity implements View.OnClickListener {
	/**
	 * Set once in initFTDriver during onCreate; handleStatus and onClick use it without a null
	 * check, so they rely on onCreate having run first.
	 */
	FTDriver mSerial;
	/**
	 * Read only by the USB receiver, which reopens the driver at this rate after a device is
	 * attached.
	 */
	final int SERIAL_BAUDRATE = 115200;
	final int mOutputType = 0;
	final boolean SHOW_LOGCAT = false;

	String TAG = "FTSampleTerminal";

	Handler mHandler = new Handler();

	private RadioGroup rotateRadioGroup = null;
	private Button btWrite;
	private Button btWrite1;
	private Button btWrite3;
	private Button btWrite4;
	private Button btWrite5;
	private Button btWrite6;
	private Button btWrite7;
	private Button btWrite8;

	private Button mJinYBtn;

	private EditText etWrite;
	private Button btPrintStatus;
	/**
	 * Encoded sample text, built once in onCreate from m_strPrintData and reused by the btWrite1,
	 * btWrite5, btWrite6 and btWrite7 jobs.
	 */
	byte[] bytes = null;
	/**
	 * 0 for the normal radio button and 1 for vertical; it is passed to HexUtils.SetPrintRotate
	 * before each text job and starts at 0, so jobs print unrotated until a button is chosen.
	 */
	private int Rotate = 0;


	public String m_strPrintData = "";
	/**
	 * Status messages: the first is shown for replies starting with 0x10 or 0x12, the second for
	 * 0x70, the third for any other reply, and the fourth when no reply arrives. onCreate replaces
	 * them with English text when m_intLanguage is not 0.
	 */
	public String m_strLanguage1 = "????";
	public String m_strLanguage2 = "??";
	public String m_strLanguage3 = "??";
	public String m_strLanguage4 = "????????";
	public int m_intLanguage = 0;
	private Context mContext;
	private ExecutorService mCachedThreadPool;
	/**
	 * Reads the checked id from the group rather than using checkedId; any id other than the two
	 * known buttons leaves Rotate unchanged.
	 */
	private RadioGroup.OnCheckedChangeListener rotateListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int id = group.getCheckedRadioButtonId();
			switch (id) {
				case R.id.normal:
					Rotate = 0;
					break;
				case R.id.vertical:
					Rotate = 1;
					break;
				default:
					break;
			}
		}
	};

	// reads the printer status reply and shows it
	Handler handleStatus = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reads once without polling, so a reply that has not arrived yet counts as a failure
			// and shows m_strLanguage4. Only the first reply byte chooses the message.
			byte[] bRead = new byte[8];
			if (mSerial.read(bRead) > 0) {
				switch (bRead[0]) {
					case 0x10:
					case 0x12:
						Toast.makeText(mContext, m_strLanguage1, Toast.LENGTH_SHORT).show();
						break;
					case 0x70:
						Toast.makeText(mContext, m_strLanguage2, Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(mContext, m_strLanguage3, Toast.LENGTH_SHORT).show();
						break;
				}
				System.out.println("bRead[0]:" + (int) bRead[0]);
			} else {
				Toast.makeText(mContext, m_strLanguage4, Toast.LENGTH_SHORT).show();
			}
			// Clears any queued runs of runnableStatus so the check does not fire again.
			removeCallbacks(runnableStatus);
		}
	};

	/**
	 * Posts an empty message so the status read in handleStatus runs on that handler's thread.
	 */
	Runnable runnableStatus = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			handleStatus.sendMessage(msg);
		}
	};

	/**
	 * On attach it passes the intent to the driver and then calls begin at SERIAL_BAUDRATE; on
	 * detach it only passes the intent, leaving reopening to the next attach.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				mSerial.usbAttached(intent);
				mSerial.begin(SERIAL_BAUDRATE);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				mSerial.usbDetached(intent);
			}
		}
	};
	
	private TextView mTiltleBackTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_masung_test);
		mCachedThreadPool = Executors.newCachedThreadPool();
		mContext = this;
		rotateRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_rotate_id);
		btWrite = (Button) findViewById(R.id.btWrite);
		btWrite1 = (Button) findViewById(R.id.btWrite1);
		btWrite3 = (Button) findViewById(R.id.btWrite3);
		btWrite4 = (Button) findViewById(R.id.btWrite4);
		btWrite5 = (Button) findViewById(R.id.btWrite5);
		btWrite6 = (Button) findViewById(R.id.btWrite6);
		btWrite7 = (Button) findViewById(R.id.btWrite7);
		btWrite8 = (Button) findViewById(R.id.btWrite8);
		mJinYBtn = (Button) findViewById(R.id.jiny_test_btn);


		etWrite = (EditText) findViewById(R.id.etWrite);
		btPrintStatus = (Button) findViewById(R.id.btStatus);
		mTiltleBackTv = (TextView) findViewById(R.id.title_back_tv);
		mTiltleBackTv.setOnClickListener(this);

		// The branch chosen here fixes both the sample text and, in the else branch, the English
		// status messages; the first branch keeps the status strings at their field values.
		if (m_intLanguage == 0) {
			m_strPrintData = "1,????\u5eef?????80mm???????????????\u5f30?????\u0435?????????????????????????\u0430??????????\u0421???????????????????????????\u9df3???????????????????\u03bb??????????\u5eef?????????????\u8c78?\u0423?\n" +
					"2,?????????????????????????????????????170mm/s;\n" +
					"3,???????????????????180mm\n" +
					"4,??????\u03bb?\u00fc?????????????\u0427????????????????????????????????epsonM-T532??????????\u78ec???????\u03ba\u03b8????\n" +
					"5,???????????????USB????????????????????????????????????\n" +
					"6,?????????????????????????????????????????????\n" +
					"7,?????????????????????????????????\u0431?????????\n";
		} else {
			m_strPrintData = "Small panel structure, using the latest ARM design  and printers movement in the same institution, reduce the space of the installation, the  installation of improve product reliability; The design is exquisite, stable performance  and fashion appearance. With automatic feed, automatic paper cutting, paper detection,  and other functions, to make the end user to use more simple and smooth\n" +
					"Interface??Serial port(RS232 or TTL),USB\n";
			m_strLanguage1 = "Normal";
			m_strLanguage2 = "Out of paper";
			m_strLanguage3 = "Abnormal";
			m_strLanguage4 = "Gets status failure";
		}

		// Default input for the text, QR and barcode jobs; barCodePrint pads these ten digits to
		// twelve, giving 001234567890.
		etWrite.setText("1234567890");

		/* init FTDriver */
		initFTDriver();

		// listen for new devices
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Registered here and unregistered in onDestroy.
		registerReceiver(mUsbReceiver, filter);
		// Built after m_strPrintData is chosen, so the encoded bytes follow the language branch
		// above.
		if (bytes == null) {
			bytes = HexUtils.GetPrintData(m_strPrintData);
		}
		rotateRadioGroup.setOnCheckedChangeListener(rotateListener);

		btWrite.setOnClickListener(this);
		btWrite1.setOnClickListener(this);
		btWrite3.setOnClickListener(this);
		btWrite4.setOnClickListener(this);
		btWrite5.setOnClickListener(this);
		btWrite6.setOnClickListener(this);
		btWrite7.setOnClickListener(this);
		btWrite8.setOnClickListener(this);
		btPrintStatus.setOnClickListener(this);

		mJinYBtn.setOnClickListener(this);
	}

	private void initFTDriver() {
		mSerial = PrintHelper.getIns(this).getFTDriver();
	}

	@Override
	public void onClick(View view) {
		try {
			String etstring;
			String strWrite;
			byte[] etBytes;
			// One line feed, sent after the text in the btWrite and btWrite4 jobs.
			byte[] bFeedline = HexUtils.hexStr2FeedLine(1);

			switch (view.getId()) {
				case R.id.btWrite1:
					// Each text job sends rotation first, then a mode setting, then the text, so
					// the settings are in place before the text that follows.
					mSerial.write(HexUtils.SetPrintRotate(Rotate));
					mSerial.write(HexUtils.SetPrintModel(0, 0));
					mSerial.write(bytes, bytes.length);
					break;
				case R.id.btWrite3:
					txQrPrint();
					break;
				case R.id.btWrite7:
					mSerial.write(HexUtils.SetPrintRotate(Rotate));
					mSerial.write(HexUtils.SetPrintModel(1, 1));
					mSerial.write(bytes, bytes.length);
					// Unlike btWrite1, this job also feeds four lines and cuts with mode 0;
					// btWrite5 does the same with cut mode 1.
					byte[] etBytes2 = HexUtils.hexStr2FeedLine(4);
					byte[] etBytes3 = HexUtils.hexStr2CutPaper(0);
					mSerial.write(etBytes2, etBytes2.length);
					mSerial.write(etBytes3, etBytes3.length);
					break;
				case R.id.btWrite5:
					mSerial.write(HexUtils.SetPrintRotate(Rotate));
					mSerial.write(HexUtils.SetWhiteModel(1));
					mSerial.write(bytes, bytes.length);
					byte[] etBytes4 = HexUtils.hexStr2FeedLine(4);
					byte[] etBytes5 = HexUtils.hexStr2CutPaper(1);
					mSerial.write(etBytes4, etBytes4.length);
					mSerial.write(etBytes5, etBytes5.length);
					break;
				case R.id.btWrite6:
					mSerial.write(HexUtils.SetPrintRotate(Rotate));
					mSerial.write(HexUtils.SetWhiteModel(0));
					mSerial.write(bytes, bytes.length);
					break;
				case R.id.btWrite8:
					barCodePrint();
					break;
				case R.id.btStatus:
					// Sends a fixed three-byte query, then polls read every 20 ms through sleep up
					// to ten times. onClick runs on the UI thread, so the screen is held for at
					// most about 200 ms before failure is reported.
					byte[] tempBytes = new byte[3];
					int iIndex = 0;
					tempBytes[iIndex++] = 0x10;
					tempBytes[iIndex++] = 0x04;
					tempBytes[iIndex++] = 0x04;
					mSerial.write(tempBytes, iIndex);
					byte[] bRead = new byte[8];
					int iLoopCnt = 0;
					// poll the status reply up to 10 times
					while (iLoopCnt < 10) {
						sleep(20);
						int iLen = mSerial.read(bRead);
						if (iLen > 0) {
							System.out.println("bRead[0]:" + (int) bRead[0]);
							switch (bRead[0]) {
								case 0x10:
								case 0x12:
									Toast.makeText(mContext, m_strLanguage1, Toast.LENGTH_SHORT).show();
									break;
								case 0x70:
									Toast.makeText(mContext, m_strLanguage2, Toast.LENGTH_SHORT).show();
									break;
								default:
									Toast.makeText(mContext, m_strLanguage3, Toast.LENGTH_SHORT).show();
									break;
							}
							// Leaves the while loop with iLoopCnt below 10, so the failure toast
							// below is skipped.
							break;
						}
						iLoopCnt++;
					}
					// Reached with 10 only when all ten polls read nothing.
					if (iLoopCnt >= 10) {
						Toast.makeText(mContext, m_strLanguage4, Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.btWrite:
					etstring = etWrite.getText().toString();
					// An empty field sends nothing, not even the rotation or the feed.
					if (etstring != null && !"".equals(etstring)) {
						// The text is turned into a hex string by getHexResult and back into bytes
						// by hexStr2Bytes; printText uses the same path.
						strWrite = HexUtils.getHexResult(etstring);
						etBytes = HexUtils.hexStr2Bytes(strWrite);
						mSerial.write(HexUtils.SetPrintRotate(Rotate));
						mSerial.write(HexUtils.SetUlineModel(0));
						mSerial.write(etBytes, etBytes.length);
						mSerial.write(bFeedline, bFeedline.length);
					}
					break;
				// Same path as btWrite but with SetUlineModel(1) in place of 0.
				case R.id.btWrite4:
					String etstring2 = etWrite.getText().toString();
					if (etstring2 != null && !"".equals(etstring2)) {
						strWrite = HexUtils.getHexResult(etstring2);
						byte[] etBytes1 = HexUtils.hexStr2Bytes(strWrite);
						mSerial.write(HexUtils.SetPrintRotate(Rotate));
						mSerial.write(HexUtils.SetUlineModel(1));
						mSerial.write(etBytes1, etBytes1.length);
						mSerial.write(bFeedline, bFeedline.length);
					}
					break;
				case R.id.jiny_test_btn:
					// Sends an empty QueryOrder; print writes nothing unless the driver reports a
					// connection.
					print(new QueryOrder());
					break;
				case R.id.title_back_tv:
					finish();
					break;

				default:
					break;
			}
		} catch (Exception e) {
			// Any exception from a job ends up here; when the driver reports no connection, the
			// USB receiver is registered again so that a later attach can restart the driver.
			if (!mSerial.isConnected()) {
				// listen for new devices
				IntentFilter filter = new IntentFilter();
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				registerReceiver(mUsbReceiver, filter);
			}
		}
	}

	/**
	 * Builds the QR bytes with QRCodeInfo.GetQRBCode from the field text, using "USBPrint" when
	 * the field is empty, and writes a copy of them in a single call.
	 */
	private void txQrPrint() {
		QRCodeInfo codeInfo = new QRCodeInfo();
		String etstring = etWrite.getText().toString();
		if (TextUtils.isEmpty(etstring))
			etstring = "USBPrint";
		byte[] bQRcode = codeInfo.GetQRBCode(etstring, 0);
		int cnt = bQRcode.length;
		// Element-by-element copy of all cnt bytes, written unchanged.
		byte[] cmd = new byte[cnt];
		for (int iIndex = 0; iIndex < cnt; iIndex++) {
			cmd[iIndex] = bQRcode[iIndex];
		}
		mSerial.write(cmd, cnt);
	}

	/**
	 * Writes a twelve-byte setup block carrying barWidth and barHeight, then a second block with
	 * codeType, a length byte, the twelve digits and seven trailing bytes. That second block is 4
	 * + 12 + 7 = 23 bytes, which fits in b_send.
	 */
	private void barCodePrint() {
		byte barWidth = 2;
		char barHeight = 160;
		char codeType = 'C';
		byte data[] = new byte[100];
		int iIndex = 0;
		byte[] b_send = new byte[64];
		try {
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x77;
			b_send[iIndex++] = barWidth;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x68;
			b_send[iIndex++] = (byte) barHeight;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x66;
			b_send[iIndex++] = 0;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x48;
			b_send[iIndex++] = 2;
			mSerial.write(b_send, iIndex);
			String strValue = etWrite.getText().toString();
			// Forces exactly twelve characters: longer input keeps its first twelve, and shorter
			// input is left-padded with zeros, so "123" becomes "000000000123".
			if (strValue.length() > 12) {
				strValue = strValue.substring(0, 12);
			} else if (strValue.length() < 12) {
				strValue = "000000000000" + strValue;
				strValue = strValue.substring(strValue.length() - 12);
			}
			byte strBytes[] = strValue.getBytes();
			int i;
			int length = strBytes.length;
			for (i = 0; i < length; i++) {
				// A non-digit aborts with a toast after the setup block has already been written,
				// so only the second block is skipped.
				if (strBytes[i] < '0' || strBytes[i] > '9') {
					Toast.makeText(mContext, "Data error!", Toast.LENGTH_SHORT).show();
					return;
				}
				data[i] = strBytes[i];
			}
			iIndex = 0;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x6b;
			b_send[iIndex++] = (byte) codeType;
			// Always 12 at this point, because every byte passed the digit check.
			b_send[iIndex++] = (byte) length;
			for (i = 0; i < length; i++) {
				b_send[iIndex++] = data[i];
			}
			b_send[iIndex++] = 0;
			b_send[iIndex++] = 0x0a;
			b_send[iIndex++] = 0x0a;
			b_send[iIndex++] = 0x0a;
			b_send[iIndex++] = 0x0a;
			b_send[iIndex++] = 0x1b;
			b_send[iIndex++] = 0x69;
			mSerial.write(b_send, iIndex);
		} catch (Exception e) {
			System.out.println("bar code print exception:" + e.getMessage());
		}
	}

	/**
	 * Writes the same setup block as barCodePrint, then encodes the whole field text according to
	 * setType and sends codeType, a length byte, the prefix '{' 'A' and the encoded data.
	 */
	private void bar128CodePrint() {
		byte barWidth = 2;
		char barHeight = 160;
		char codeType = 'I';
		// Fixed at 0, so the case 0 branch below is the one taken.
		char setType = 0; // 0 A setting 1 B setting 2 C setting
		byte data[] = new byte[100];
		int iIndex = 0;
		// Text longer than 58 encoded bytes overruns b_send after its six header bytes; the
		// exception is caught below and printed.
		byte[] b_send = new byte[64];
		try {
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x77;
			b_send[iIndex++] = barWidth;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x68;
			b_send[iIndex++] = (byte) barHeight;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x66;
			b_send[iIndex++] = 0;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x48;
			b_send[iIndex++] = 2;
			mSerial.write(b_send, iIndex);
			String etstring = etWrite.getText().toString();
			byte strBytes[] = etstring.getBytes();
			int i;
			int length = strBytes.length;
			// Empty text returns after the setup block is sent.
			if (length == 0)
				return;
			int j = 0;
			switch (setType) {
				case 0:
					for (i = 0; i < length; i++) {
						// Rejects any byte above 95; bytes that are negative in Java, such as
						// those from multi-byte characters, pass this check.
						if (strBytes[i] > 95) {
							Toast.makeText(mContext, "Data error!", Toast.LENGTH_SHORT).show();
							return;
						}
						data[j++] = strBytes[i];
					}
					break;
				case 1:
					for (i = 0; i < length; i++) {
						if (strBytes[i] < ' ' || strBytes[i] > 127) {
							Toast.makeText(mContext, "Data error!", Toast.LENGTH_SHORT).show();
							return;
						}
						data[j++] = strBytes[i];
					}
					break;
				case 2:
					// Packs digit pairs into one byte each: "1234" gives 12 and 34, and "123"
					// gives 12 followed by '{', 'A' and '3' for the odd last digit.
					for (i = 0; i < length; i++) {
						if (strBytes[i] < '0' || strBytes[i] > '9') {
							Toast.makeText(mContext, "Data error!", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					for (i = 0; i < length; i++) {
						// Only an odd-length string reaches its last index here, because the loop
						// steps two at a time.
						if ((i + 1) == length) {
							data[j++] = '{';
							data[j++] = 'A';
							data[j++] = strBytes[i];
							break;
						}
						data[j++] = (byte) ((strBytes[i] - '0') * 10 + strBytes[i + 1] - '0');
						i++;
					}
					break;
			}
			// Counts the two prefix bytes '{' and 'A' written ahead of the data, so "AB" encodes
			// to j = 2 and length 4.
			length = j + 2;
			iIndex = 0;
			b_send[iIndex++] = 0x1d;
			b_send[iIndex++] = 0x6b;
			b_send[iIndex++] = (byte) codeType;
			b_send[iIndex++] = (byte) length;
			b_send[iIndex++] = '{';
			b_send[iIndex++] = 'A';
			for (i = 0; i < length - 2; i++) {
				b_send[iIndex++] = data[i];
			}
			mSerial.write(b_send, iIndex);
		} catch (Exception e) {
			System.out.println("bar code print exception:" + e.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		// Balances the registration in onCreate.
		unregisterReceiver(mUsbReceiver);
		super.onDestroy();
	}

	/**
	 * Waits on this activity's monitor, which is why the method is synchronized; an interrupt ends
	 * the wait early and is ignored.
	 */
	public synchronized void sleep(long msec) {
		try {
			wait(msec);
		} catch (InterruptedException e) {
		}
	}



	public boolean isConnected() {
		return (mSerial != null && mSerial.isConnected());
	}

	/**
	 * Writes an order receipt one line at a time through printText, with feedLine spacing, then
	 * feeds four lines and cuts. A null order or a disconnected driver prints nothing.
	 */
	public void print(QueryOrder order) {
		if (order == null) {
			return;
		}
		LogUtil.d("mSerial=" + mSerial);
		if (isConnected()) {
			LogUtil.d("begin to print");
			try {
				// Only this first feed is guarded; exceptions from later writes reach the caller,
				// which for the test button is the catch in onClick.
				feedLine(1);
			} catch (Exception e) {
				LogUtil.e("feedLine", e);
			}

			//时间
			String date = CommonUtil.getDate();

			// Each section starts with a fresh buffer, so this first one is replaced before use.
			StringBuffer sb = new StringBuffer();

			// 姓名
			sb = new StringBuffer();
			sb.append(getString(R.string.true_name)).append(order.getTrue_name());
			printText(sb.toString());
			feedLine(1);

			//编号
			sb = new StringBuffer();
			String machineId = Setting.getInstance().getDeviceId();
			sb.append(getString(R.string.machine_id)).append(machineId);
			printText(sb.toString());

			//订单号
			sb = new StringBuffer();
			sb.append(date).append(getString(R.string.order_no)).append(order.getOrder_no());
			printText(sb.toString());

			//标题
			sb = new StringBuffer();
			String info = "商品名称  规格  数量  单价";
			sb.append(info);
			printText(sb.toString());
			feedLine(1);

			//商品明细
			sb = new StringBuffer();
			// The quantity is always written as 1, and the unit price slot holds the order's total
			// fee.
			sb.append(order.getGoods_name()).append("/")
					.append(order.getSpec()).append("/")
					.append("1").append("/").append(order.getTotal_fee());
			printText(sb.toString());

			String brokenLine = "-----------------------------";

			sb = new StringBuffer();
			sb.append(brokenLine);
			printText(sb.toString());
			feedLine(1);

			//有效期
			sb = new StringBuffer();
			sb.append("有效期:").append(order.getEdate());
			printText(sb.toString());

			//批号
			sb = new StringBuffer();
			sb.append("批号:").append(order.getBatch());
			printText(sb.toString());

			//生产厂家
			sb = new StringBuffer();
			sb.append("生产厂家:").append(order.getVendor());
			printText(sb.toString());

			//零售金额
			sb = new StringBuffer();
			sb.append("零售金额：").append(order.getTotal_fee());
			printText(sb.toString());
			feedLine(1);

			//应收金额
			sb = new StringBuffer();
			sb.append("应收金额：").append(order.getTotal_fee());
			printText(sb.toString());

			//支付方式
			sb = new StringBuffer();
			int payType = order.getPay_type();
			sb.append("支付方式：");
			// A pay type other than 1 or 2 prints the label with nothing after it.
			if (payType == 1) {
				sb.append("微信支付");
			} else if (payType == 2) {
				sb.append("支付宝");
			}
			printText(sb.toString());

			//取货柜
			sb = new StringBuffer();
			sb.append("取货柜：").append(order.getSev_no()).append("柜");
			printText(sb.toString());

			sb = new StringBuffer();
			sb.append(brokenLine);
			printText(sb.toString());

			// StringBuffer.append turns a null footer into the text "null", which is then printed.
			String tips = Setting.getInstance().getReceipts_foottext();

			LogUtil.d("tips=" + tips);

			//结束语
			sb = new StringBuffer();
			sb.append(tips);
			printText(sb.toString());

			//页尾结束
			feedLine(4);
			// Same four-line feed and cut mode 0 as the btWrite7 job.
			pageCut();
		}
	}

	private void feedLine(int line) {
		byte[] feedBytes = HexUtils.hexStr2FeedLine(line);
		// Does nothing when the driver is null instead of throwing.
		if (mSerial != null) {
			mSerial.write(feedBytes, feedBytes.length);
		}
	}

	private void printText(String text) {
		if (mSerial == null) {
			return;
		}
		LogUtil.d("text=" + text);
		// Empty or null text is skipped entirely; each non-empty line is followed by exactly one
		// line feed.
		if (!TextUtils.isEmpty(text)) {
			byte[] bFeedline = HexUtils.hexStr2FeedLine(1);

			String strWrite = HexUtils.getHexResult(text);
			byte[] etBytes = HexUtils.hexStr2Bytes(strWrite);
			mSerial.write(etBytes, etBytes.length);
			mSerial.write(bFeedline, bFeedline.length);
		}
	}

	/**
	 * Cuts the paper.
	 */
	private void pageCut() {
		// Cut mode 0, the same mode used by print and btWrite7.
		byte[] cutBytes = HexUtils.hexStr2CutPaper(0);
		if (mSerial != null) {
			mSerial.write(cutBytes, cutBytes.length);
		}
	}
}
