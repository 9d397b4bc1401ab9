/*
 * Hosts the settings screen, where seven tab labels each map to one of seven fragments that share
 * the fragment_content container. initView creates every fragment up front, wires the tabs and the
 * back label to onClick, shows the system page and starts a background baud-rate check. A tab
 * click goes through setTabBackground, which clears all seven tab backgrounds before marking one.
 * It then goes through showFragment, which adds the fragment on first use, hides all seven and
 * shows the chosen one. Each switch ends by broadcasting the chosen index locally, so other
 * components can follow the active tab.
 */
package com.eltavel.admin.paizhi.ui.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.ui.MainTitleActivity;
import com.eltavel.admin.paizhi.ui.setting.fragment.AdvertFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.GiveChangeFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.GoodsContainerFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.RankingFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.ReplenishmentFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.SystemFragment;
import com.eltavel.admin.paizhi.ui.setting.fragment.WaresFragment;

public class SettingActivity extends MainTitleActivity implements View.OnClickListener{

    /**
     * The seven fragments are built once in initView and reused for every later switch, so a
     * hidden fragment is not recreated when its tab is chosen again.
     */
    AdvertFragment advertFragment;
    GiveChangeFragment giveChangeFragment;
    GoodsContainerFragment goodsFragment;
    RankingFragment rankingFragment;
    ReplenishmentFragment replenishmentFragment;
    SystemFragment systemFragment;
    WaresFragment waresFragment;
    private FragmentManager fm;
    private LinearLayout mDeviceLayout;
    private TextView mTabSystemTv;
    private TextView mTabContainerTv;
    private TextView mTabGiveChangerTv;
    private TextView mTabAderTv;
    private TextView mTabGoodsManagerTv;
    private TextView mTabReplenishmentTv;
    private TextView mTabRankingTv;
    LinearLayout fragment_content;
    private TextView mBackTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
    }

    @Override
    public void initView() {
        // These lookups search the inflated layout, so they depend on setContentView from onCreate
        // having run; before that, findViewById finds nothing.
        mDeviceLayout=(LinearLayout) findViewById(R.id.device_id_layout);
        // INVISIBLE hides the device-id area but keeps its space in the layout.
        mDeviceLayout.setVisibility(View.INVISIBLE);

        mBackTv = (TextView)findViewById(R.id.setting_back_tv);
        mBackTv.setVisibility(View.VISIBLE);
        mBackTv.setOnClickListener(this);

        advertFragment = new AdvertFragment();
        giveChangeFragment = new GiveChangeFragment();
        goodsFragment = new GoodsContainerFragment();
        rankingFragment = new RankingFragment();
        replenishmentFragment = new ReplenishmentFragment();
        systemFragment = new SystemFragment();
        waresFragment = new WaresFragment();

        fm = getSupportFragmentManager();

        mTabSystemTv = (TextView) findViewById(R.id.main_btn1);
        mTabSystemTv.setOnClickListener(this);
        mTabContainerTv=(TextView) findViewById(R.id.main_btn2);
        mTabContainerTv.setOnClickListener(this);
        mTabGiveChangerTv=(TextView) findViewById(R.id.main_btn3);
        mTabGiveChangerTv.setOnClickListener(this);
        mTabGiveChangerTv.setVisibility(View.VISIBLE);
        mTabAderTv=(TextView) findViewById(R.id.main_btn4);
        mTabAderTv.setOnClickListener(this);
        mTabGoodsManagerTv=(TextView) findViewById(R.id.main_btn5);
        mTabGoodsManagerTv.setOnClickListener(this);
        mTabReplenishmentTv=(TextView) findViewById(R.id.main_btn6);
        mTabReplenishmentTv.setOnClickListener(this);
        mTabRankingTv=(TextView) findViewById(R.id.main_btn7);
        mTabRankingTv.setOnClickListener(this);

        fragment_content = (LinearLayout) findViewById(R.id.fragment_content);

        // Only the system tab gets a background before index 0, the system fragment, is shown as
        // the starting page; the other tabs keep their layout backgrounds until the first click.
        mTabSystemTv.setBackgroundResource(R.drawable.setting_btn_bg);
        showFragment(0);

        // Started last, after the tabs and the first fragment are in place.
        checkPortSetting();
    }

    /**
     * Reads the configured baud rate on an AsyncTask worker thread, then shows port_not_init_txt
     * on the UI thread only when the rate is zero or negative. For example, a stored rate of 9600
     * hides the warning and 0 shows it.
     */
    private void checkPortSetting(){
        new AsyncTask<Void, Void, Void>(){

            // Set in doInBackground and read in onPostExecute; AsyncTask runs the second only
            // after the first returns, so the UI thread sees the result.
            boolean isbaudrate = false;

            @Override
            protected Void doInBackground(Void... params) {
                int baudrate = Setting.getInstance().getBaudRate();
                isbaudrate = baudrate>0;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                TextView textView = (TextView) findViewById(R.id.port_not_init_txt);
                textView.setVisibility(isbaudrate?View.GONE:View.VISIBLE);
            }
        }.execute();

    }

    /**
     * Left empty, so network changes do not affect this screen.
     */
    @Override
    public void onNetworkChange(int wifistrength, boolean isConnected) {

    }

    /**
     * Tab ids do not map to indices in tab order: main_btn3 (give change) shows index 6, while
     * main_btn4 to main_btn7 show indices 2 to 5. The back label finishes the activity, and
     * hideIME runs first for every click.
     */
    @Override
    public void onClick(View v) {
        hideIME(v);
        int id=v.getId();
        switch (id) {
            case R.id.main_btn1:
                setTabBackground(mTabSystemTv);
                showFragment(0);
                break;
            case R.id.main_btn2:
                setTabBackground(mTabContainerTv);
                showFragment(1);
                break;
            case R.id.main_btn3:
                setTabBackground(mTabGiveChangerTv);
                showFragment(6);
                break;
            case R.id.main_btn4:
                setTabBackground(mTabAderTv);
                showFragment(2);
                break;
            case R.id.main_btn5:
                setTabBackground(mTabGoodsManagerTv);
                showFragment(3);
                break;
            case R.id.main_btn6:
                setTabBackground(mTabReplenishmentTv);
                showFragment(4);
                break;
            case R.id.main_btn7:
                setTabBackground(mTabRankingTv);
                showFragment(5);
                break;
            case R.id.setting_back_tv:
                finish();
                break;
        }
    }

    /**
     * All seven tabs are reset before one is marked, so only the clicked tab carries the selected
     * drawable afterwards.
     */
    private void setTabBackground(TextView view){
        resetTabBg();
        view.setBackgroundResource(R.drawable.setting_btn_bg_select);
    }

    private void resetTabBg(){
        mTabSystemTv.setBackgroundResource(R.drawable.setting_btn_bg);
        mTabContainerTv.setBackgroundResource(R.drawable.setting_btn_bg);
        mTabGiveChangerTv.setBackgroundResource(R.drawable.setting_btn_bg);
        mTabAderTv.setBackgroundResource(R.drawable.setting_btn_bg);
        mTabGoodsManagerTv.setBackgroundResource(R.drawable.setting_btn_bg);
        mTabReplenishmentTv.setBackgroundResource(R.drawable.setting_btn_bg);
        mTabRankingTv.setBackgroundResource(R.drawable.setting_btn_bg);
    }

    /**
     * For each index the steps run in a fixed order: add if not yet added, hide all, then show the
     * target, each in its own committed transaction. The manager runs committed transactions in
     * commit order, so the add lands before the hide and the show comes last. An index outside 0–6
     * matches no case and changes nothing on screen, but it is still broadcast.
     */
    private void showFragment(int fragmentIndex) {
        switch (fragmentIndex) {
            case 0:
                if (!systemFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_content, systemFragment).commit();
                }
                hideFragment();
                fm.beginTransaction().show(systemFragment).commit();
                break;
            case 1:
                if (!goodsFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_content, goodsFragment).commit();
                }
                hideFragment();
                fm.beginTransaction().show(goodsFragment).commit();
                break;
            case 2:
                if (!advertFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_content, advertFragment).commit();
                }
                hideFragment();
                fm.beginTransaction().show(advertFragment).commit();
                break;
            case 3:
                if (!waresFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_content, waresFragment).commit();
                }
                hideFragment();
                fm.beginTransaction().show(waresFragment).commit();
                break;
            case 4:
                if (!replenishmentFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_content, replenishmentFragment).commit();
                }
                hideFragment();
                fm.beginTransaction().show(replenishmentFragment).commit();
                break;
            case 5:
                if (!rankingFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_content, rankingFragment).commit();
                }
                hideFragment();
                fm.beginTransaction().show(rankingFragment).commit();
                break;
            case 6:
                if (!giveChangeFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.fragment_content, giveChangeFragment).commit();
                }
                hideFragment();
                fm.beginTransaction().show(giveChangeFragment).commit();
                break;
        }

        // Sent on every call, including the first one from initView.
        sendLocalBroadcast(fragmentIndex);
    }

    /**
     * Sends action Setting_Fragment_Switch with an int extra "fragmentIndex". Only receivers
     * registered through LocalBroadcastManager in this process receive it.
     */
    private void sendLocalBroadcast(int fragmentIndex){
        Intent intent = new Intent();
        intent.setAction("com.eltavel.admin.automat.Setting_Fragment_Switch");
        intent.putExtra("fragmentIndex", fragmentIndex);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Hides all seven fragments in one transaction. showFragment calls it between adding and
     * showing, so only the target ends up visible.
     */
    public void hideFragment() {
        fm.beginTransaction().hide(advertFragment).hide(goodsFragment).hide(rankingFragment).hide(replenishmentFragment).hide(systemFragment).hide(waresFragment).hide(giveChangeFragment).commit();
    }

    /**
     * The back key closes the settings screen and returns true to consume the event; other keys go
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
