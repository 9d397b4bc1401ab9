/*
 * Shows the advert settings page with two sub-tabs, USB and network, each backed by a child
 * fragment in fragment_advert_content. When the view is built, the USB list is added and its tab
 * is marked selected. The network list is created at the same time but added only on its first
 * click. Each click swaps the two tab backgrounds, adds the chosen child if needed, and then hides
 * both and shows the chosen one in a single transaction.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.ui.BaseFragment;

public class AdvertFragment extends BaseFragment implements View.OnClickListener {


    private TextView fragment_btn_usb;
    private TextView fragment_btn_net;
    private AdvertUsbFragment advertUsbFragment;
    private AdvertNetFragment advertNetFragment;
    FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_advert, null);
        initView();
        return view;
    }

    private void initView() {
        // Both children are rebuilt each time the view is created. They live in the child fragment
        // manager, so they belong to this fragment and not to SettingActivity.
        advertNetFragment = new AdvertNetFragment();
        advertUsbFragment = new AdvertUsbFragment();

        fragmentManager = getChildFragmentManager();
        // The USB fragment was just constructed, so isAdded is false and it is always added here.
        // It shows by default because nothing hides it.
        if (!advertUsbFragment.isAdded()) {
            fragmentManager.beginTransaction().add(R.id.fragment_advert_content, advertUsbFragment).commit();
        }
        fragment_btn_usb = (TextView)view.findViewById(R.id.fragment_btn_usb);
        fragment_btn_net = (TextView)view.findViewById(R.id.fragment_btn_net);
        fragment_btn_usb.setOnClickListener(this);
        fragment_btn_net.setOnClickListener(this);
        fragment_btn_usb.setBackgroundResource(R.drawable.setting_btn_bg_select);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.fragment_btn_usb:
                fragment_btn_usb.setBackgroundResource(R.drawable.setting_btn_bg_select);
                fragment_btn_net.setBackgroundResource(R.drawable.setting_btn_bg);
                if(!advertUsbFragment.isAdded()){
                    fragmentManager.beginTransaction().add(R.id.fragment_advert_content,advertUsbFragment).commit();
                }
                // Hiding both and then showing one in the same transaction leaves the chosen child
                // visible, whichever one was visible before.
                fragmentManager.beginTransaction().hide(advertUsbFragment).hide(advertNetFragment).show(advertUsbFragment).commit();
                break;
            case R.id.fragment_btn_net:
                fragment_btn_usb.setBackgroundResource(R.drawable.setting_btn_bg);
                fragment_btn_net.setBackgroundResource(R.drawable.setting_btn_bg_select);
                if(!advertNetFragment.isAdded()){
                    fragmentManager.beginTransaction().add(R.id.fragment_advert_content,advertNetFragment).commit();
                }
                fragmentManager.beginTransaction().hide(advertUsbFragment).hide(advertNetFragment).show(advertNetFragment).commit();
                break;
        }
    }
}
