/*
 * A mutable record built for each video file. The Bitmap is kept in memory with the object, so a
 * list of these holds every thumbnail at once.
 */
package com.eltavel.admin.paizhi.model;

import android.graphics.Bitmap;

/**
 * A local video: its folder, file name, type (1 usb, 2 internet) and thumbnail.
 */
public class VideoInfo {
    private String filePath;
    private String fileName;
    /**
     * The type is stored as given, with no check that it is 1 or 2.
     */
    private int type;
    private Bitmap bitmap;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
