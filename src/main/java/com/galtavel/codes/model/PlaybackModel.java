/*
 * Carries one playback request into the player screen; the tests put it into the intent as a
 * Serializable extra. It holds the main video's URL and type and, for live TV, a channel list. In
 * the tests a category of "tv" turns on channel switching, while a null category and a null list
 * give plain single-video playback.
 */
package com.galtavel.codes.model;

import java.io.Serializable;
import java.util.List;

/**
 * What the screen that starts the player hands it: the video to play and, for live TV, the channels.
 */
public class PlaybackModel implements Serializable {
    private String title;
    private String videoUrl;
    private String videoType;
    private String category;
    private List<Video> videoList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public List<Video> getVideoList() {
        return videoList;
    }

    public void setVideoList(List<Video> videoList) {
        this.videoList = videoList;
    }
}
