package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * Fills the activity's track fields from the lookup and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1600853467_319147a024$17
implements TrackInfoListener {
    final Audioplayer_1600853467_319147a024 activity;
    final AudioItem item;

    Audioplayer_1600853467_319147a024$17(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1600853467_319147a024.stopLookup(activity);
        activity.trackTitle = item.title;
        // Without info, artist, album and year are cleared so nothing is left from an earlier
        // track.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1600853467_319147a024.showTrackFields(activity);
        activity.trackInfoShown = true;
        Audioplayer_1600853467_319147a024.clearLookupError(activity);
        activity.showDialog(2);
    }
}
