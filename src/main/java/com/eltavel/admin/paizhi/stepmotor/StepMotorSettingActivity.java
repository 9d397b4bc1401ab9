/*
 * Lets a technician tune the step motor of one cabinet, chosen by an intent extra. initData reads
 * the saved level distances, shipment height and hex base speed from Setting and opens the serial
 * port off the UI thread, then fills the fields. The direct, return and stop buttons each send one
 * command to the shared StepMotorConnection on a background task. The speed buttons step the hex
 * base speed and resend the last command. Save validates and stores the six distances and the
 * speed. A local broadcast receiver, registered from onStart to onStop, handles motor replies and
 * finishes the shipment test by lifting to the shipment height once the return move reports "A0".
 */
package com.eltavel.admin.paizhi.stepmotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltavel.admin.paizhi.MyApplication;
import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.model.ComResponse;
import com.eltavel.admin.paizhi.ui.BaseActivity;

/**
 * 步进电机设置
 */
public class StepMotorSettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the base speed in decimal, while the value itself is kept and sent as the hex string
     * in hexbase.
     */
    private TextView mBaseSpeedText;      //基础速度
    private EditText mFirstLevelEt; //第一级别
    private EditText mSecondLevelEt;//第二级别
    private EditText mThirdLevelEt; //第三级别
    private EditText mFourthLevelEt;    //第四级别
    private EditText mFiveThLevelEt;    //第五级别
    private EditText mSixThLevelEt;     //第6级别
    private EditText mSeventhLevelEt;   //7
    private EditText mEighthLevelEt;   //8
    private EditText mNinthLevelEt;   //9
    private EditText mTenthLevelEt;     //10

    /**
     * Height read by the receiver when a shipment test reaches "A0"; saveStepMotorSetting does not
     * store it.
     */
    private EditText mShipmentsHighEt; //配货高度设置

    /**
     * Its listener saves the shipment switch at once, apart from the save button.
     */
    private CheckBox mShipmentCb;
    private Button btnShipmentsTest;

    private RelativeLayout mStepMotorSettingContainerRl; //容器设置

    /**
     * One-based cabinet number from the intent; every motor call passes it minus one.
     */
    private int mCurrentContainer;
    /**
     * Position 0 of this spinner selects the sixth level field and position 5 the first; see
     * getDinstance.
     */
    private Spinner mLevelSpinner;
    private Spinner mRangeSpeed;
    private int mLevel = 0;
    /**
     * Step added or subtracted by the speed buttons; the start value 1 matches range spinner
     * position 0.
     */
    private int mRange = 1;

    /**
     * Fetched in initData before the background task runs, because that task opens the serial port
     * through it.
     */
    private StepMotorConnection mMotorConnection;
    /**
     * A new receiver is built on each onStart and unregistered in onStop.
     */
    private BroadcastReceiver mReceiver;

    private TextView mCurrentContainerTx;
    //是否为配货测试
    private boolean isShipments = false;
    /**
     * Written inside the background task of sendCommandToMotor; starts at 0, which matches no
     * command, so a speed change before any command sends nothing.
     */
    private int mCurrentCmdType;//1 正转   2 反转   3 停止

    /**
     * 保存成功
     */
    private static final int MSG_SAVE_OK = 1;

    /**
     * Values kept in mCurrentCmdType so that a speed change can repeat the last command.
     */
    private static final int TYPE_CMD_DIRECT = 1;
    private static final int TYPE_CMD_RETURN = 2;
    private static final int TYPE_CMD_STOP_RUNNING = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_motor_setting);
        // Falls back to cabinet 1 when the extra is missing.
        mCurrentContainer = getIntent().getIntExtra("CurrentContainer", 1);
        // initData writes to view fields, so initView must already have bound them.
        initData();
    }

    /**
     * Cabinets 1 to 6 map to labels A to F; any other number falls back to the A label.
     */
    private String getCurrentContainerName(){
        String name = "A柜";
        switch (mCurrentContainer){
            case 1:
                name = "A柜";
                break;
            case 2:
                name = "B柜";
                break;
            case 3:
                name = "C柜";
                break;
            case 4:
                name = "D柜";
                break;
            case 5:
                name = "E柜";
                break;
            case 6:
                name = "F柜";
                break;
        }
        return name;
    }

    private void initData() {
        mCurrentContainerTx.setText(getCurrentContainerName());
        // Assigned here, so commands, speed changes and onPause find it before the port is open.
        mMotorConnection = StepMotorConnection.getIns();
        // The preference reads and the port opening run off the UI thread; the fields are filled
        // in onPostExecute, back on the UI thread.
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {

            boolean isEnableMiddleRemain;
            int firstDistance;
            int secondDistance;
            int thirdDistance;
            int fourthDistance;
            int fifthDistance;
            int sixthDistance;
            int seventhDistance;
            int eighthDistance;
            int ninthDistance;
            int tenthDistance;
            int shipmentsHigh;
            int getGoodsTimes;
            String baseSpeedHex;

            @Override
            protected Void doInBackground(Void... params) {
                isEnableMiddleRemain = Setting.getInstance().getEnableStepMotorMiddleRemain(false);
                firstDistance = Setting.getInstance().getFirstLevleDistance(200);
                secondDistance = Setting.getInstance().getSecondLevleDistance(400);
                thirdDistance = Setting.getInstance().getThirdLevleDistance(600);
                fourthDistance = Setting.getInstance().getFourthLevleDistance(800);
                fifthDistance = Setting.getInstance().getFifthLevleDistance(1000);
                sixthDistance = Setting.getInstance().getSixthLevleDistance(1200);
                seventhDistance = Setting.getInstance().getSeventhLevelDistance(1400);
                eighthDistance = Setting.getInstance().getEighthLevelDistance(1600);
                ninthDistance = Setting.getInstance().getNinthLevelDistance(1800);
                tenthDistance = Setting.getInstance().getTenthLevelDistance(2000);
                shipmentsHigh = Setting.getInstance().getShipmentsHigh(400);
                getGoodsTimes = Setting.getInstance().getWaitingGetGoodsTimes(5);
                // Opened with the application instance, not the activity, as context.
                mMotorConnection.initSerialPort(MyApplication.getInstance());
                // The saved speed is a hex string; the default constant is used when none is
                // saved.
                baseSpeedHex = Setting.getInstance().getHexBaseSpeed(StepMotorConnection.DEAFAULT_BASE_SPEED);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                updateEditTextView();
            }

            private void updateEditTextView() {
                mFirstLevelEt.setText(firstDistance + "");
                mSecondLevelEt.setText(secondDistance + "");
                mThirdLevelEt.setText(thirdDistance + "");
                mFourthLevelEt.setText(fourthDistance + "");
                mFiveThLevelEt.setText(fifthDistance + "");
                mSixThLevelEt.setText(sixthDistance + "");
                mShipmentsHighEt.setText(shipmentsHigh + "");

                //以保存的基础速度为调速起点
                hexbase = baseSpeedHex;
                // Parsed in base 16 for display, so a saved "fa00" shows as 64000; a saved string
                // that is not hex would throw NumberFormatException here.
                int baseSpeed = Integer.parseInt(baseSpeedHex,16);
                mBaseSpeedText.setText(baseSpeed+"");
            }
        });
    }

    /**
     * Listeners here only record choices or toggle the test button; motor commands start from the
     * button handlers below.
     */
    @Override
    public void initView() {
        mFirstLevelEt = (EditText) findViewById(R.id.first_level_setting_et);
        mSecondLevelEt = (EditText) findViewById(R.id.second_level_setting_et);
        mThirdLevelEt = (EditText) findViewById(R.id.third_level_setting_et);
        mFourthLevelEt = (EditText) findViewById(R.id.fourth_level_setting_et);
        mFiveThLevelEt = (EditText) findViewById(R.id.fiveth_level_setting_et);
        mSixThLevelEt = (EditText) findViewById(R.id.sixth_level_setting_et);
        mShipmentsHighEt = (EditText) findViewById(R.id.edit_shipments_high);
        mShipmentCb = (CheckBox) findViewById(R.id.shipments_checkbox);
        // This listener refers to btnShipmentsTest, which is assigned below; that works because
        // the listener runs only on a later change of the box.
        mShipmentCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.getInstance().setShipmentStatus(isChecked);
                if (isChecked) {
                    btnShipmentsTest.setVisibility(View.VISIBLE);
                } else {
                    btnShipmentsTest.setVisibility(View.GONE);
                }
            }
        });
        btnShipmentsTest = (Button) findViewById(R.id.btn_shipments_test);
        // The starting visibility of the test button follows the saved switch.
        if (Setting.getInstance().getShipmentsStatus()) {
            btnShipmentsTest.setVisibility(View.VISIBLE);
        } else {
            btnShipmentsTest.setVisibility(View.GONE);
        }
        mCurrentContainerTx = (TextView) findViewById(R.id.container_name_text);
        mStepMotorSettingContainerRl = (RelativeLayout) findViewById(R.id.stepmotor_setting_rl);
        TextView backTv = (TextView) findViewById(R.id.title_back_tv);
        backTv.setOnClickListener(this);
        mLevelSpinner = (Spinner) findViewById(R.id.spinner);
        mLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mLevel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRangeSpeed = (Spinner) findViewById(R.id.range_spinner);
        mRangeSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0 to 8 give steps of 1 to 10000, e.g. position 4 gives 500; any other
                // position leaves mRange as it was.
                switch (position){
                    case 0:
                        mRange = 1;
                        break;
                    case 1:
                        mRange = 10;
                        break;
                    case 2:
                        mRange = 100;
                        break;
                    case 3:
                        mRange = 200;
                        break;
                    case 4:
                        mRange = 500;
                        break;
                    case 5:
                        mRange = 1000;
                        break;
                    case 6:
                        mRange = 2000;
                        break;
                    case 7:
                        mRange = 5000;
                        break;
                    case 8:
                        mRange = 10000;
                        break;

                }

                LogUtil.d("position=" + position + ";mRange=" + mRange);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mBaseSpeedText = (TextView)findViewById(R.id.base_speed_tx);
    }

    /**
     * Clears the shipment flag so that the next "A0" reply does not start the lift move.
     */
    public void runDirect(View view) {
        isShipments = false;
        sendCommandToMotor(TYPE_CMD_DIRECT);
    }

    public void runReturn(View view) {
        isShipments = false;
        sendCommandToMotor(TYPE_CMD_RETURN);
    }

    public void stopRun(View view) {
        isShipments = false;
        sendCommandToMotor(TYPE_CMD_STOP_RUNNING);
    }

    /**
     * Sets the flag that makes the receiver lift to the shipment height once this return move
     * reports "A0".
     */
    public void shipmentsTest(View view) {
        isShipments = true;
        //先反向运行，回到初始位置
        sendCommandToMotor(TYPE_CMD_RETURN);

    }


    /**
     * Reads the selected level from its text field, not from Setting, so unsaved edits take
     * effect. Position 2 with "800" in the fourth field gives 800. Empty or non-digit text, or a
     * position outside 0 to 5, gives 200.
     */
    private int getDinstance() {
        String distanceStr = "200";
        switch (mLevel) {
            case 0:
                distanceStr = mSixThLevelEt.getText().toString();
                break;
            case 1:
                distanceStr = mFiveThLevelEt.getText().toString();
                break;
            case 2:
                distanceStr = mFourthLevelEt.getText().toString();
                break;
            case 3:
                distanceStr = mThirdLevelEt.getText().toString();
                break;
            case 4:
                distanceStr = mSecondLevelEt.getText().toString();
                break;
            case 5:
                distanceStr = mFirstLevelEt.getText().toString();
                break;
        }
        if (TextUtils.isEmpty(distanceStr) || !TextUtils.isDigitsOnly(distanceStr)) {
            distanceStr = "200";
        }
        return Integer.valueOf(distanceStr);
    }

    private void sendCommandToMotor(final Integer type) {
        // Each command gets its own background task, and mCurrentCmdType changes only when that
        // task runs.
        ThreadManager.getInstance().excutAsncTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mCurrentCmdType = type;
                LogUtil.d("mCurrentCmdType="+mCurrentCmdType);
                switch (mCurrentCmdType) {
                    case TYPE_CMD_DIRECT:
                        // The distance is read from the text fields on the background thread, at
                        // the time the task runs.
                        mMotorConnection.positiveMotion(getDinstance(), mCurrentContainer - 1);
                        break;
                    case TYPE_CMD_RETURN:
                        // The return move always uses a fixed 2000 and ignores the level fields.
                        mMotorConnection.reverseMove(2000, mCurrentContainer - 1);
                        break;
                    case TYPE_CMD_STOP_RUNNING:
                        mMotorConnection.stopRunning(mCurrentContainer - 1);
                }
                return null;
            }
        });
    }

    public void reset(View view) {
    }


    /**
     * Lowercase hex base speed shared by the speed buttons and save. The saved value replaces it
     * when initData's task finishes, so speed taps before then are lost.
     */
    private String hexbase = StepMotorConnection.DEAFAULT_BASE_SPEED;
    public void increaseSpeed(View view) {
        // Parses the hex, adds the step and stores it back as hex: "fa00" with step 100 gives
        // 64100, stored as "fa64".
        int total = Integer.parseInt(hexbase,16) + mRange;
        LogUtil.d("total="+total);
        hexbase = Integer.toHexString(total);
        LogUtil.d("hexbase="+hexbase);
        // setBaseSpeed is called on the UI thread, unlike the motion commands, which go through
        // background tasks.
        mBaseSpeedText.setText(""+total);
        //设置电机基础速度
        mMotorConnection.setBaseSpeed(hexbase);
        //再次运行
        if (mCurrentCmdType != TYPE_CMD_STOP_RUNNING){
            // Resends the last direct or return command so that the new speed takes effect.
            sendCommandToMotor(mCurrentCmdType);
        }
    }

    public void decreaseSpeed(View view) {
        // Same as increaseSpeed with the step subtracted, but not below 0. For example, "fa00"
        // minus 10 gives 63990, stored as "f9f6".
        int total = Math.max(0, Integer.parseInt(hexbase,16) - mRange);
        LogUtil.d("total="+total);
        // A result of 0 becomes "0", which parses again on the next tap.
        hexbase = Integer.toHexString(total);
        LogUtil.d("speed="+hexbase);
        mBaseSpeedText.setText(""+total);

        //设置电机基础速度
        mMotorConnection.setBaseSpeed(hexbase);
        //再次运行
        if (mCurrentCmdType != TYPE_CMD_STOP_RUNNING){
            sendCommandToMotor(mCurrentCmdType);
        }

    }

    /**
     * 保存电机距离设置
     *
     * @param view
     */
    public void saveStepMotorSetting(View view) {
        // Fields are checked from first to sixth; the first bad one shows a toast and returns, so
        // nothing is saved.
        final String firstDistance = mFirstLevelEt.getText().toString();
        LogUtil.d("firstDistance="+firstDistance);
        if (isErrorNumber(firstDistance)) {
            showToast("距离为空或者不是数字");
            return;
        }
        final String secondDistance = mSecondLevelEt.getText().toString();
        if (isErrorNumber(secondDistance)) {
            showToast("距离为空或者不是数字");
            return;
        }
        final String thirdDistance = mThirdLevelEt.getText().toString();
        if (isErrorNumber(thirdDistance)) {
            showToast("距离为空或者不是数字");
            return;
        }
        final String fourthDistance = mFourthLevelEt.getText().toString();
        if (isErrorNumber(fourthDistance)) {
            showToast("距离为空或者不是数字");
            return;
        }
        final String fifthDistance = mFiveThLevelEt.getText().toString();
        if (isErrorNumber(fifthDistance)) {
            showToast("距离为空或者不是数字");
            return;
        }
        final String sixthDistance = mSixThLevelEt.getText().toString();
        if (isErrorNumber(sixthDistance)) {
            showToast("距离为空或者不是数字");
            return;
        }

        // All writes run on ThreadManager's single thread, and hexbase is read when the runnable
        // runs, not when save is tapped.
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                Setting.getInstance().setFirstLevleDistance(Integer.valueOf(firstDistance));
                Setting.getInstance().setSecondLevleDistance(Integer.valueOf(secondDistance));
                Setting.getInstance().setThirdLevleDistance(Integer.valueOf(thirdDistance));
                Setting.getInstance().setFourthLevleDistance(Integer.valueOf(fourthDistance));
                Setting.getInstance().setFifthLevleDistance(Integer.valueOf(fifthDistance));
                Setting.getInstance().setSixthLevleDistance(Integer.valueOf(sixthDistance));
                Setting.getInstance().setHexBaseSpeed(hexbase);
                // Posts back to mHandler so that the toast is shown on the UI thread.
                mHandler.sendEmptyMessage(MSG_SAVE_OK);
            }
        });
    }

    /**
     * Built without a Looper argument while the activity is constructed on the main thread, so it
     * handles messages on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_SAVE_OK:
                    showToast("保存成功！");
                    break;
            }
        }
    };

    private boolean isErrorNumber(String value) {
        // Rejects empty text, any non-digit and any leading zero, so "0" and "050" fail while "50"
        // passes.
        return TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value) || value.startsWith("0") || value.equals("0");
    }

    @Override
    public void onNetworkChange(int networkStatus, boolean isConnected) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_back_tv:
                hideIME(v);
                finish();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregistration in onStop.
        registerLocalReceiver();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reading stops on every pause, while the receiver stays registered until onStop.
        mMotorConnection.stopRead();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unLocalRegisterReceiver();
    }

    private void registerLocalReceiver() {
        // Reacts only to the step motor action added to the filter below.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                LogUtil.d("stepMotorTest action=" + action);
                if ("com.eltavel.admin.automat.Receive_STEPMOTOR".equals(action)) {
                    // The response may be null; onReceiveStepMotor checks for that before use.
                    ComResponse response = (ComResponse) intent.getSerializableExtra("comResponse");
                    onReceiveStepMotor(response);
                }
            }

            private void onReceiveStepMotor(ComResponse response) {

                if (response != null) {
                    String responseCmd = response.getResponse();
                    LogUtil.i("responseCmd=" + responseCmd + ";thread=" + Thread.currentThread().getName());
                    // "B0" and "B1" replies are dropped before any other check.
                    if (!"B0".equals(responseCmd) && !"B1".equals(responseCmd)) {
                        if ("A0".equals(responseCmd)) {
                            //配货测试：回到初始位置后再升到配货高度
                            if (isShipments) {
                                // "A0" triggers the move up by the height typed in the field only
                                // while a shipment test is running, and only once: the lift move
                                // ends with "A0" too. An empty field or one with non-digits uses
                                // the saved height.
                                isShipments = false;
                                String high = mShipmentsHighEt.getText().toString();
                                int shipmentsHigh = TextUtils.isEmpty(high) || !TextUtils.isDigitsOnly(high)
                                        ? Setting.getInstance().getShipmentsHigh(400) : Integer.valueOf(high);
                                mMotorConnection.positiveMotion(shipmentsHigh, mCurrentContainer - 1);
                            }
                        } else if (!"A1".equals(responseCmd)
                                && (!"B5".equals(responseCmd) || !MyApplication.isAppFirstOrder)) {
                            String request = response.getRequest();
                            if (!TextUtils.isEmpty(request) && !"00".equals(responseCmd) && !"01".equals(responseCmd)
                                    && !"02".equals(responseCmd) && !"03".equals(responseCmd)
                                    && !"04".equals(responseCmd) && "05".equals(responseCmd)) {
                            }
                        }
                    }

                }
            }


        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.eltavel.admin.automat.Receive_STEPMOTOR");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unLocalRegisterReceiver(){
        // Skips the call when no receiver was ever created.
        if(mReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }
}
