/*
 * Takes a TrackInfo carrying one track's artist, album and year.
 */
package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
