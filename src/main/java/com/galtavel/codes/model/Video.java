/*
 * Plain Serializable holder of a title, a URL and a type. In the tests a null or empty title
 * appears as "Server N" in the server list, and a null type makes the player treat the URL as an
 * HLS playlist.
 */
package com.galtavel.codes.model;

import java.io.Serializable;

/**
 * One server or live-TV channel.
 */
public class Video implements Serializable {
    private String title;
    private String fileUrl;
    private String fileType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
