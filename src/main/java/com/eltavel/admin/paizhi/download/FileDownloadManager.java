/*
 * Fetches the playlist's videos that are not yet stored on the device, using the platform
 * DownloadManager. checkDownloadFile reads the comma-separated URL list from Setting.
 * getNewFilePaths drops every URL whose tail matches the file name of a local video from
 * CommonUtil. startDownload then passes each remaining URL, with its last path segment as the
 * name, to start, which enqueues it into the internet-video folder on external storage.
 * registerBroadcast hooks completion events to queryFile, which only logs the finished row, and
 * getDownloadFiles lists the downloads whose local path contains that folder's name.
 */
package com.eltavel.admin.paizhi.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.eltavel.admin.paizhi.common.CommonUtil;
import com.eltavel.admin.paizhi.common.LogUtil;
import com.eltavel.admin.paizhi.common.Setting;
import com.eltavel.admin.paizhi.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件下载类-主要负责处理downloadManager相关业务
 *
 */
public class FileDownloadManager implements IDownload {

    /**
     * Obtained once in the constructor from the context's download service, and shared by enqueue,
     * remove and both queries.
     */
    private DownloadManager downloadManager;
    private Context mContext;
    /**
     * Null until registerBroadcast runs; unRegisterBroadcast relies on that to skip unregistering
     * a receiver that was never registered.
     */
    private BroadcastReceiver mReceiver;

    /**
     * The context is kept because the completion receiver is registered and unregistered on it, so
     * both calls go through the same object.
     */
    public FileDownloadManager(Context ct) {
        mContext = ct;
        downloadManager = (DownloadManager) ct.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 开始下载
     *
     * @param url      文件下载路径
     * @param fileName 要保存的文件
     */
    @Override
    public void start(String url, String fileName) {
        LogUtil.d("url=" + url + ";fileName=" + fileName);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        StringBuffer filePath=new StringBuffer();
        filePath.append(CommonUtil.VIDEO_FOLDER_NAME).append(File.separator).append(CommonUtil.VIDEO_FOLDER_INTERNET);
        // Given as a file URI under external storage, where CommonUtil looks for the videos: from
        // Android 10 (API 29) on, as in the host, setDestinationInExternalPublicDir takes only the
        // standard folders such as Movies.
        request.setDestinationUri(Uri.fromFile(new File(new File(
                Environment.getExternalStorageDirectory(), filePath.toString()), fileName))); //设置保存路径
        // The id returned by enqueue is not kept, so a completion can only be tied back to its
        // file by querying the id the broadcast carries.
        downloadManager.enqueue(request);
    }

    @Override
    public void pause(String url) {
        //DownloadManager不支持该功能
    }

    /**
     * Has no effect; cancelling goes through remove, which takes the DownloadManager id rather
     * than a URL.
     */
    @Override
    public void stop(String url) {

    }

    @Override
    public void remove(long id) {
        // DownloadManager.remove cancels the download if it is still running and deletes its row
        // and any file it wrote.
        downloadManager.remove(id);
    }

    /**
     * 注册广播
     */
    public void registerBroadcast() {

        //注册广播
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // With no id extra the default -1 is used; queryFile then finds no row and logs
                // nothing.
                long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                //重新扫文件
                queryFile(downLoadId);
            }
        };
        // Registered on the context given to the constructor; unRegisterBroadcast undoes it on
        // that same context.
        mContext.registerReceiver(mReceiver, intentFilter);

    }

    public void unRegisterBroadcast() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * 查询数据
     */
    public void queryFile(long referenceId) {


        // 利用Downloadmanager.Query ()对下载的查询条件进行封装
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();

        // Filtering by one id yields at most one row, so only the first row is read.
        myDownloadQuery.setFilterById(referenceId);    // 查询下载数据库中的数据
        Cursor myDownload = downloadManager.query(myDownloadQuery);
        // An unknown or removed id gives an empty cursor and the block is skipped; the cursor is
        // closed either way below.
        if (myDownload.moveToFirst()) {    // 保证数据库不空
            // 下载存储路径
            int fileNameIdx = myDownload.getColumnIndex(
                    DownloadManager.COLUMN_LOCAL_FILENAME);
            // 下载存储路径对应的Uri
            int fileUriIdx = myDownload.getColumnIndex(
                    DownloadManager.COLUMN_LOCAL_URI);
            // 下载文件名
            int fileTitleIdx = myDownload.getColumnIndex(
                    DownloadManager.COLUMN_TITLE);

            // These values are only logged; nothing is returned or stored.
            String filePath = myDownload.getString(fileNameIdx);
            String fileUri = myDownload.getString(fileUriIdx);
            String fileTitle = myDownload.getString(fileTitleIdx);

            LogUtil.d(" filePath: " + filePath);
            LogUtil.d("fileUri : " + fileUri);
            LogUtil.d("fileTitle : " + fileTitle);
        }
        myDownload.close();

    }

    /**
     * 检测播放列表中是否有未下载的视频
     */
    public void checkDownloadFile() {
        // The playlist is one string of URLs joined by commas; null or empty means there is
        // nothing to check.
        String allUrl = Setting.getInstance().getPrefKeyPlayList();
        LogUtil.d("all=" + allUrl);
        if (!TextUtils.isEmpty(allUrl)) {
            // split drops trailing empty pieces, so "a,b," gives [a, b] and a lone "," gives an
            // empty array; inner empty pieces, as in "a,,b", reach getNewFilePaths, which skips
            // them.
            String[] paths = allUrl.split(",");
            if (paths != null && paths.length != 0) {
                List<String> allDownloaddFiles = CommonUtil.getAllLocalVideoPaths();
                //比较
                List<String> newPaths = getNewFilePaths(paths, allDownloaddFiles);
                // Whatever getNewFilePaths keeps is enqueued at once, one request per URL.
                startDownload(newPaths);
            }
        }
    }

    /**
     * 获取未下载的文件列表
     *
     * @return
     */
    private List<String> getNewFilePaths(String[] urls, List<String> allVidelPaths) {
        LogUtil.d("urls.size=" + urls.length + ";allpaths.size=" + allVidelPaths);
        List<String> newPaths = new ArrayList<>();
        // Each URL is compared with every local path, so the cost grows with playlist size times
        // the number of stored videos.
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            boolean isDownload = false;
            for (String videoPath : allVidelPaths) {
                if (TextUtils.isEmpty(videoPath)) {
                    continue;
                }
                // With no separator lastIndexOf gives -1 and the whole string is taken as the
                // name; /sdcard/v/a.mp4 gives a.mp4.
                int index = videoPath.lastIndexOf(File.separator);
                String fileName = videoPath.substring(index + 1);
                if (url.endsWith(fileName)) {
                    LogUtil.d("fileName=" + fileName + " had dowload");
                    isDownload = true;
                    break;
                }
            }
            //没下载
            if (!isDownload) {
                LogUtil.d("add to newPaths=" + url);
                // Unmatched URLs keep their playlist order.
                newPaths.add(url);
            }
        }
        return newPaths;
    }

    /**
     * 开始下载集合里的视频
     *
     * @param newPaths
     */
    private void startDownload(List<String> newPaths) {
        LogUtil.d("newPaths=" + newPaths);
        for (String path : newPaths) {
            int index = path.lastIndexOf("/");
            String fileName = path.substring(index + 1);
            start(path, fileName);
        }
    }

    private List<String> getVideoFileNames() {
        List<String> videos = CommonUtil.getAllLocalVideoPaths();
        return videos;
    }


    /**
     * 获取当前下载的视频文件集合
     *
     * @return
     */
    public List<VideoInfo> getDownloadFiles() {
        List<VideoInfo> downloadFiles = new ArrayList<>();
        // 利用Downloadmanager.Query ()对下载的查询条件进行封装
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();

        Cursor myDownload = downloadManager.query(myDownloadQuery);
        // Starting before the first row, moveToNext visits each row once; an empty cursor yields
        // an empty list.
        while (myDownload.moveToNext()) {
            // 下载存储路径
            int fileNameIdx = myDownload.getColumnIndex(
                    DownloadManager.COLUMN_LOCAL_FILENAME);
            // 下载存储路径对应的Uri
            int fileUriIdx = myDownload.getColumnIndex(
                    DownloadManager.COLUMN_LOCAL_URI);
            // 下载文件名
            int fileTitleIdx = myDownload.getColumnIndex(
                    DownloadManager.COLUMN_TITLE);

            // The local filename and the title become the VideoInfo fields; rows whose path lacks
            // the VIDEO_FOLDER_INTERNET name are left out.
            String filePath = myDownload.getString(fileNameIdx);
            String fileUri = myDownload.getString(fileUriIdx);
            String fileTitle = myDownload.getString(fileTitleIdx);
            // 未开始的下载没有本地路径
            if (filePath != null && filePath.contains(CommonUtil.VIDEO_FOLDER_INTERNET)) {
                LogUtil.d(" filePath: " + filePath);
                LogUtil.d("fileUri : " + fileUri);
                LogUtil.d("fileTitle : " + fileTitle);
                VideoInfo info = new VideoInfo();
                info.setFilePath(filePath);
                info.setFileName(fileTitle);
                downloadFiles.add(info);
            }

        }
        // Closed before returning; the VideoInfo objects hold only strings read from it, not the
        // cursor.
        myDownload.close();
        return downloadFiles;
    }
}
