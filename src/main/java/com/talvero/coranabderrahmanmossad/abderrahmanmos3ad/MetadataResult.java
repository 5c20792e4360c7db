package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * What MediaMetadataRetriever gave for a track: each field is null where it gave nothing.
 */
public class MetadataResult {
    public final String artist;
    public final String album;
    public final String year;

    public MetadataResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public boolean hasMetadata() {
        return artist != null || album != null || year != null;
    }
}
