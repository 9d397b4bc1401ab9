/*
 * Shows a list of recorded videos, each row with its file name, a thumbnail and a delete icon.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag. Tapping a row's delete
 * icon removes that video's file from disk and its entry from the list, then refreshes the list.
 * The adapter keeps the caller's list by reference, so a removal also changes the list the caller
 * holds.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavel.admin.paizhi.R;
import com.eltavel.admin.paizhi.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The constructor replaces this empty list with the caller's list, so a null argument makes
     * getCount throw.
     */
    private List<VideoInfo> mVideos = new ArrayList<VideoInfo>();

    public VideoAdapter(Context ct, List<VideoInfo> videoInfos) {
        mContext = ct;
        mInflater = LayoutInflater.from(mContext);
        mVideos = videoInfos;
    }

    @Override
    public int getCount() {
        return mVideos.size();
    }

    @Override
    public VideoInfo getItem(int i) {
        return mVideos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position, so after a deletion every later row takes a new id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final VideoInfo info = mVideos.get(i);
        ViewHolder holder;
        // Only a brand-new row is inflated and has its views looked up. A recycled row takes the
        // holder cached in its tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_video_info, null);
            holder = new ViewHolder();
            holder.videoImage = (ImageView) view.findViewById(R.id.video_imageView);
            holder.deleteIv = (ImageView) view.findViewById(R.id.video_delete_iv);
            holder.videoName = (TextView) view.findViewById(R.id.video_name_tv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.videoName.setText(info.getFileName());
        // A new listener is set on every bind so that it captures this position's info. A recycled
        // row's old listener is replaced and cannot delete the wrong video.
        holder.deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteFile(info);
            }

            private void deleteFile(VideoInfo info) {
                // The file is found as the child named getFileName inside the directory
                // getFilePath.
                File file = new File(info.getFilePath(), info.getFileName());
                // The file on disk is removed and the item leaves the list.
                if (file.exists()) {
                    file.delete();
                }
                // List.remove(Object) removes the first entry equal to info. notifyDataSetChanged
                // then redraws the rows without it.
                mVideos.remove(info);
                notifyDataSetChanged();
            }
        });

        Bitmap bm = info.getBitmap();
        // Both branches set an image, so a recycled row never keeps the previous video's
        // thumbnail. A video without a bitmap shows the platform play icon.
        if (bm != null) {
            holder.videoImage.setImageBitmap(bm);
        } else {
            holder.videoImage.setImageResource(android.R.drawable.ic_media_play);
        }
        return view;
    }

    class ViewHolder {
        TextView videoName;
        ImageView videoImage, deleteIv;
    }
}
