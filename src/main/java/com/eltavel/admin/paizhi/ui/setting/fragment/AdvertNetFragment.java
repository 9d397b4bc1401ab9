/*
 * Lists the videos in the "internet" subfolder of the app video folder as a grid, tags each entry
 * with type 2, and plays a tapped entry through startVideoActivity. Thumbnails arrive later: the
 * base class fills them in on a background thread and then calls updateAdapter.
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

public class AdvertNetFragment extends BaseVideoFragment implements AdapterView.OnItemClickListener {

    private GridView mVideoGrid;
    private VideoAdapter mVideoAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_advert_net, null);
        initView();
        return view;
    }

    private void initView() {
        mVideoGrid = (GridView) view.findViewById(R.id.fragment_advert_internet);
        List<VideoInfo> mVideos = getVideoInfo(2,"internet");
        LogUtil.d("mVideos.size="+mVideos.size());
        mVideoAdapter = new VideoAdapter(getActivity(),mVideos);
        mVideoGrid.setAdapter(mVideoAdapter);
        mVideoGrid.setOnItemClickListener(this);

        StringBuffer whereCause = new StringBuffer();
        // Builds "/internet/" with the platform separator; a MediaStore path must contain this
        // substring to be matched to this list.
        whereCause.append(File.separator).append("internet").append(File.separator);
        loadThumBitmap(mVideos,whereCause.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VideoInfo info = (VideoInfo)parent.getAdapter().getItem(position);
        startVideoActivity(info);
    }

    @Override
    public void updateAdapter() {
        // The adapter is null until initView assigns it, so a refresh that arrives earlier is
        // ignored.
        if(mVideoAdapter!=null){
            mVideoAdapter.notifyDataSetChanged();
        }
    }
}
