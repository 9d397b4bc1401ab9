/*
 * Plays the local video whose path arrives in the "videoPath" intent extra, using standard
 * MediaController controls, and a back label finishes the activity.
 */
package com.eltavel.admin.paizhi.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.ui.BaseActivity;

public class VideoViewActivity extends BaseActivity implements View.OnClickListener {

    private String mVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is read before setContentView so it is ready when initView plays it.
        // BaseVideoFragment.startVideoActivity builds it from folder, separator and file name.
        mVideoPath=getIntent().getStringExtra("videoPath");
        LogUtil.d("path="+mVideoPath);
        setContentView(R.layout.activity_video_view);
    }

    @Override
    public void initView() {
        VideoView videoView = (VideoView) findViewById(R.id.video_vv);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(mVideoPath);
        // Playback starts at once, and requesting focus lets the focused VideoView take key
        // events.
        videoView.start();
        //获取焦点
        videoView.requestFocus();
        TextView backTv = (TextView) findViewById(R.id.title_back_tv);
        backTv.setOnClickListener(this);
    }

    @Override
    public void onNetworkChange(int wifiStrength, boolean isConnected) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.title_back_tv:
                finish();
                break;
        }
    }
}
