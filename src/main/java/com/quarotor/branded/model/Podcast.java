/*
 * Realm model of one podcast episode: its id, its title, the audio URL that selection and playback
 * use, and the id of the playlist it is listed under.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {
    private String podcastId;
    private String title;
    /**
     * BrandedApplication.getSelectedPodcast matches on this field, and when several stored
     * podcasts share a URL it takes the first match.
     */
    private String podcastURL;
    // The playlist this podcast belongs to.
    private String playlistId;

    public String getPodcastId() {
        return podcastId;
    }

    public void setPodcastId(String podcastId) {
        this.podcastId = podcastId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public void setPodcastURL(String podcastURL) {
        this.podcastURL = podcastURL;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }
}
