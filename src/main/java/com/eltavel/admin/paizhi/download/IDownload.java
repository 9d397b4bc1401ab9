package com.eltavel.admin.paizhi.download;

/**
 * Here remove takes a DownloadManager id, not a URL.
 */
public interface IDownload {

    /**
     * FileDownloadManager treats filePath as a bare file name.
     */
    void start(String url, String filePath);

    void pause(String url);

    void stop(String url);

    void remove(long id);

}
