/*
 * Declares the operations a downloader offers: start by URL and file name, pause and stop by URL,
 * and remove by id.
 */
package com.eltavel.admin.paizhi.download;

public interface IDownload {

    void start(String url, String fileName);

    void pause(String url);

    void stop(String url);

    void remove(long id);

}
