package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * A track's info as the player screen shows it.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
