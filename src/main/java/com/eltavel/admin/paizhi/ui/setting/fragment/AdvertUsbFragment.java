/*
 * Lists the videos in the "usb" subfolder of the app video folder as a grid, tags each entry with
 * type 1, and plays a tapped entry through startVideoActivity. The base class later attaches
 * thumbnails on a background thread and then calls updateAdapter to redraw the grid.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.model.VideoInfo;
import com.eltavel.admin.paizhi.ui.setting.fragment.adapter.VideoAdapter;

import java.io.File;
import java.util.List;

public class AdvertUsbFragment extends BaseVideoFragment implements AdapterView.OnItemClickListener {

    private GridView fragment_advert_usb;
    private VideoAdapter mVideoAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_advert_usb, null);
        initView();
        return view;
    }

    private void initView() {
        fragment_advert_usb = (GridView) view.findViewById(R.id.fragment_advert_usb);
        List<VideoInfo> mVideos = getVideoInfo(1,"usb");
        LogUtil.d("usb mVideos.size="+mVideos.size());
        mVideoAdapter = new VideoAdapter(getActivity(),mVideos);
        fragment_advert_usb.setAdapter(mVideoAdapter);
        fragment_advert_usb.setOnItemClickListener(this);

        StringBuffer whereCause = new StringBuffer();
        // Builds "/usb/" with the platform separator, which the thumbnail query wraps in wildcards
        // to find this folder's videos in MediaStore.
        whereCause.append(File.separator).append("usb").append(File.separator);
        loadThumBitmap(mVideos,whereCause.toString());

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoInfo info = (VideoInfo)parent.getAdapter().getItem(position);
        startVideoActivity(info);
    }

    @Override
    public void updateAdapter() {
        // Guards against a refresh that arrives before initView has created the adapter.
        if(mVideoAdapter!=null){
            mVideoAdapter.notifyDataSetChanged();
        }
    }
}
