/*
 * Holds two strings, lab and url, with plain getters and setters; both stay null until set.
 */
package com.eltavel.admin.paizhi.model;

public class PlayList {
    private String lab;
    private String url;

    public String getLab() {
        return lab;
    }

    public void setLab(String lab) {
        this.lab = lab;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
