/*
 * Shared base for the advert video lists. getVideoInfo turns the names in one subfolder of the app
 * video folder into VideoInfo entries. loadThumBitmap then queries MediaStore on a background
 * thread for videos whose path contains a folder marker and attaches thumbnails by file name. It
 * then posts MSG_UPDATE_ADAPTER to a Handler, so the subclass's updateAdapter runs on the thread
 * that created the fragment. startVideoActivity opens VideoViewActivity with the selected file's
 * full path.
 */
package com.eltavel.admin.paizhi.ui.setting.fragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.ThreadManager;
import com.eltavel.admin.paizhi.model.VideoInfo;
import com.eltavel.admin.paizhi.ui.BaseFragment;
import com.eltavel.admin.paizhi.ui.setting.VideoViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseVideoFragment extends BaseFragment{

    protected static final int MSG_UPDATE_ADAPTER = 1;

    /**
     * Built without a Looper argument, so it binds to the creating thread's looper. AdvertFragment
     * constructs these fragments in onCreateView on the UI thread, which is where updateAdapter
     * has to run.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what){
                case MSG_UPDATE_ADAPTER:
                    updateAdapter();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * The full path is folder, then separator, then name; for example, ".../usb" and "a.mp4" give
     * ".../usb/a.mp4".
     */
    protected void startVideoActivity(VideoInfo info) {
        StringBuffer path = new StringBuffer();
        path.append(info.getFilePath()).append(File.separator).append(info.getFileName());
        Intent intent = new Intent();
        intent.setClass(getActivity(), VideoViewActivity.class);
        intent.putExtra("videoPath", path.toString());
        getActivity().startActivity(intent);
    }

    /**
     * An empty list returns at once, so no query runs and updateAdapter is not triggered. The
     * ContentResolver is taken on the calling thread, while the fragment has an activity.
     */
    public void loadThumBitmap(final List<VideoInfo> videoInfos, final String whereCause){
        if(videoInfos.isEmpty()){
            return ;
        }
        final ContentResolver contentResolver = getActivity().getContentResolver();
        ThreadManager.getInstance().addToSingleThread(new Runnable() {
            @Override
            public void run() {
                getVideoThumbnail(contentResolver,whereCause,videoInfos);
                // Posted after every thumbnail pass, even when the query matched nothing. The
                // handler does not read the empty-string payload.
                sendMessage(MSG_UPDATE_ADAPTER,"");
            }
        });
    }

    private void sendMessage(int what,Object object){
        mHandler.obtainMessage(what,object).sendToTarget();
    }

    /**
     * videoType is copied onto each entry unchanged; the callers pass 1 for usb and 2 for
     * internet.
     */
    List<VideoInfo> getVideoInfo(int videoType,String videoFolder) {
        List<VideoInfo> videos = new ArrayList<>();
        String parentFolder = CommonUtil.getJinyVideoFolder();
        File videoFile = new File(parentFolder, videoFolder);
        // Creating a missing folder means list() returns an empty array on first use instead of
        // null. A null result is still handled below and yields an empty list.
        if(!videoFile.exists()){
            videoFile.mkdirs();
        }
        String parentPath = videoFile.getAbsolutePath();
        LogUtil.d("videopath=" + parentPath);
        String[] list = videoFile.list();
        if (list != null) {
            // Each non-empty name from list() becomes an entry, subfolders included, in whatever
            // order list() returns.
            for (String videoName : list) {
                if(TextUtils.isEmpty(videoName)){
                    continue;
                }
                VideoInfo info = new VideoInfo();
                info.setFilePath(parentPath);
                info.setFileName(videoName);
                info.setType(videoType);
                videos.add(info);
            }
        }
        return videos;
    }


    public void getVideoThumbnail(ContentResolver contentResolver,String fileParent,List<VideoInfo> infos) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // match videos whose path contains the given folder
        String whereClause = MediaStore.Video.Media.DATA + " LIKE ?";
        // The % wildcards on both sides mean "/usb/" matches any indexed video with "/usb/"
        // anywhere in its path, not only under the app folder.
        String[] whereArgs = new String[]{"%" + fileParent + "%"};
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA}, whereClause, whereArgs, null);
        // With no rows, the cursor is closed and every bitmap is left unchanged.
        if (cursor == null || cursor.getCount() == 0) {
            LogUtil.d("cursor null or 0");
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                String videoId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                // Inside a do-while, continue jumps to the moveToNext condition, so a row without
                // an id is skipped and the loop does not end.
                if(videoId==null) continue;
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                LogUtil.d("filePath="+filePath);
                String videoName = "";
                if(!TextUtils.isEmpty(filePath)){
                    // The name is the text after the last "/": "/sdcard/x/usb/a.mp4" gives
                    // "a.mp4", and a path with no "/" gives the whole path.
                    int lastInext = filePath.lastIndexOf("/");
                    videoName = filePath.substring(lastInext+1);
                }
                LogUtil.d("TitleVideoName="+videoName);

                long videoIdLong = Long.parseLong(videoId);
                // The MINI_KIND thumbnail is fetched for every returned row, whether or not any
                // list entry has that name.
                Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoIdLong, MediaStore.Video.Thumbnails.MINI_KIND, options);
                // Entries match by exact file name, and an empty name breaks out without assigning
                // anything. If two rows share a name, the later row's bitmap overwrites the
                // earlier one.
                for (VideoInfo info : infos) {
                    if(TextUtils.isEmpty(videoName)){
                        break;
                    }
                    if(videoName.equals(info.getFileName())){
                        info.setBitmap(bitmap);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Subclasses refresh their grid here. It is called only from mHandler, so it runs on the
     * handler's thread.
     */
    public abstract void updateAdapter();
}
