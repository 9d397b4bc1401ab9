/*
 * Settings screen for the device's hardware options and display texts. onCreateView fills three
 * text fields from the Setting singleton and routes the action labels to onClick. initCheckBox
 * then attaches listeners that write each box's state straight back to Setting, and starts a
 * background task that reads the stored flags and ticks the boxes on the UI thread. The listeners
 * are attached before that task calls setChecked, so restoring a flag that changes a box also
 * fires its listener and writes the same value back. Each save label stores its field's text,
 * shows a toast and sends a local broadcast carrying the new value.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.idcard.IdCardActivity;
import com.eltavel.admin.paizhi.masungprint.FTSampleTerminalActivity;
import com.eltavel.admin.paizhi.ui.BaseFragment;
import com.eltavel.admin.paizhi.ui.setting.SerialPortPreferences;

import jp.ksksue.driver.serial.FTDriver;

public class SystemFragment extends BaseFragment implements View.OnClickListener{
    /**
     * In field order, these boxes mirror the stored printer, cash note, Gangdu coin, out coin,
     * step motor and ID card mount flags.
     */
    private CheckBox mMoutPrinterCb, mMoutNoteCb, mMountGangduCb, mOutCoinCb, mStepMotorCb, mIdCardCb;

    private static final int MSG_UPDATE_CHECKBOX = 1;
    private EditText mPhoneTitleEt, mPhoneNumEt, mPageTitleEt;
    private TextView mSaveWifiTv, mTestMasungTv, mSavePhoneTitleTv, mSavePhoneNumTv, mSavePageTitleTv,
            mStartWifiSetting, mPortSettingTv, mIdCardTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the XML root's layout parameters are not applied; the view is kept in
        // the inherited view field so initCheckBox can look up the boxes later.
        view = inflater.inflate(R.layout.fragment_system, null);

        mSaveWifiTv = (TextView) view.findViewById(R.id.save_wifi_tv);
        mSaveWifiTv.setOnClickListener(this);
        mTestMasungTv = (TextView) view.findViewById(R.id.test_printer_tv);
        mTestMasungTv.setOnClickListener(this);
        mPhoneTitleEt = (EditText) view.findViewById(R.id.phone_title_edit);
        // The text fields are filled synchronously on the UI thread, unlike the checkbox flags,
        // which initCheckBox reads in the background.
        String phoneTiltle = Setting.getInstance().getPhoneTitle();
        mPhoneTitleEt.setText(phoneTiltle);
        mPhoneNumEt = (EditText) view.findViewById(R.id.phone_num_edit);
        String phoneNum = Setting.getInstance().getPhoneNum();
        mPhoneNumEt.setText(phoneNum);
        mPageTitleEt = (EditText) view.findViewById(R.id.page_title_edit);
        String pageTitle = Setting.getInstance().getPageTitle();
        mPageTitleEt.setText(pageTitle);
        mSavePhoneTitleTv = (TextView) view.findViewById(R.id.save_phone_title_tv);
        mSavePhoneTitleTv.setOnClickListener(this);
        mSavePhoneNumTv = (TextView) view.findViewById(R.id.save_phone_tv);
        mSavePhoneNumTv.setOnClickListener(this);
        mSavePageTitleTv = (TextView) view.findViewById(R.id.save_pagetitle_tv);
        mSavePageTitleTv.setOnClickListener(this);
        mStartWifiSetting = (TextView) view.findViewById(R.id.start_setting_wifi_tv);
        mStartWifiSetting.setOnClickListener(this);
        mPortSettingTv = (TextView) view.findViewById(R.id.port_setting_tv);
        mPortSettingTv.setOnClickListener(this);
        mIdCardTv = (TextView) view.findViewById(R.id.idcard_tv);
        mIdCardTv.setOnClickListener(this);
        initCheckBox();
        return view;
    }

    private void initCheckBox() {
        mMoutPrinterCb = (CheckBox) view.findViewById(R.id.sysf_print_checkbox);
        mMoutPrinterCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.getInstance().setMountPrinter(isChecked);
            }
        });
        mMoutNoteCb = (CheckBox) view.findViewById(R.id.sysf_cash_checkbox);
        mMoutNoteCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.getInstance().setMountCashNote(isChecked);
            }
        });
        mMountGangduCb = (CheckBox) view.findViewById(R.id.sysf_coin_checkbox);
        mMountGangduCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.getInstance().setMountGangduCoin(isChecked);
            }
        });
        mOutCoinCb = (CheckBox) view.findViewById(R.id.sysf_out_coin_checkbox);
        mOutCoinCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.getInstance().setMountOutCoin(isChecked);
            }
        });
        mStepMotorCb = (CheckBox) view.findViewById(R.id.sysf_stepmotor_checkbox);
        mStepMotorCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored with a second argument of 1, the same value passed to getMountStepMotor
                // when the task below reads the flag back.
                Setting.getInstance().setMountStepMotor(isChecked, 1);
            }

        });
        mIdCardCb = (CheckBox) view.findViewById(R.id.sysf_idcard_checkbox);
        mIdCardCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Setting.getInstance().setMountIdcard(isChecked);
            }
        });
        // Because the task's result type is Void, values pass from doInBackground to onPostExecute
        // through the task's own fields.
        new AsyncTask<Void, Void, Void>(){

            boolean printer, cashNote, gangduCon, outCoin, stepMotor;
            boolean isMountIdCard;

            @Override
            protected Void doInBackground(Void... params) {
                printer = Setting.getInstance().getMountPrinter();
                cashNote = Setting.getInstance().getMountNote();
                gangduCon = Setting.getInstance().getMountGangduCoin();
                outCoin = Setting.getInstance().getMountOutCoin();
                stepMotor = Setting.getInstance().getMountStepMotor(1);
                isMountIdCard = Setting.getInstance().getMountIdCard(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mMoutPrinterCb.setChecked(printer);
                mMoutNoteCb.setChecked(cashNote);
                mMountGangduCb.setChecked(gangduCon);
                mOutCoinCb.setChecked(outCoin);
                mStepMotorCb.setChecked(stepMotor);
                mIdCardCb.setChecked(isMountIdCard);
            }
        }.execute();
    }


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        hideIME(v);
        switch (viewId) {
            case R.id.port_setting_tv:
                startActivity(new Intent(getActivity(), SerialPortPreferences.class));
                break;
            case R.id.test_printer_tv:
                startMasungTest();
                break;
            case R.id.start_setting_wifi_tv:
                // Opening the system Wi-Fi settings is limited to API levels above
                // GINGERBREAD_MR1; on older levels this click does nothing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            case R.id.idcard_tv:
                startActivity(new Intent(getActivity(), IdCardActivity.class));
                break;
            // Each save case stores the text exactly as typed, an empty string included. It then
            // shows the same confirmation toast and broadcasts that value, so listening screens
            // get exactly what was stored.
            case R.id.save_phone_title_tv:
                String phoneTitle = mPhoneTitleEt.getText().toString();
                Setting.getInstance().setPhoneTitle(phoneTitle);
                showToast("保存成功");
                sendUpdateNumTitleBroadcast(phoneTitle);
                break;
            case R.id.save_phone_tv:
                String phoneNum = mPhoneNumEt.getText().toString();
                Setting.getInstance().setPhoneNum(phoneNum);
                showToast("保存成功");
                sendUpdatePhoneBroadcast(phoneNum);
                break;
            case R.id.save_pagetitle_tv:
                String pageTitle  = mPageTitleEt.getText().toString();
                Setting.getInstance().setPageTitle(pageTitle);
                showToast("保存成功");
                sendUpdatePageTitleBroadcast(pageTitle);
                break;
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app process for this
     * action; the number travels under the extra key phoneNum.
     */
    private void sendUpdatePhoneBroadcast(String phoneNum) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Update_PhoneNum");
        intent.putExtra("phoneNum", phoneNum);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Receivers must match this action and read the text from the extra key numTitle.
     */
    private void sendUpdateNumTitleBroadcast(String numTitle) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Update_NumTitle");
        intent.putExtra("numTitle", numTitle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Receivers must match this action and read the text from the extra key pageTitle.
     */
    private void sendUpdatePageTitleBroadcast(String pageTitle) {
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Update_PageTitle");
        intent.putExtra("pageTitle", pageTitle);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Called only from onClick while the fragment is attached, so getActivity() supplies the
     * context for the printer test screen.
     */
    private void startMasungTest() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), FTSampleTerminalActivity.class);
        getActivity().startActivity(intent);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private byte[] bytes = null;
    private String m_strPrintData = "";
    private int Rotate = 0;
    final int SERIAL_BAUDRATE = 115200;
    private FTDriver mSerial;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_CHECKBOX:
                    break;
            }
        }
    };


}
