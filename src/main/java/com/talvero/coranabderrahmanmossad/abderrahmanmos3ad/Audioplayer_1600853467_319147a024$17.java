package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * Fills the activity's track fields from the lookup and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1600853467_319147a024$17
implements TrackInfoListener {
    final Audioplayer_1600853467_319147a024 this$0;
    final AudioItem val$item;

    Audioplayer_1600853467_319147a024$17(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1600853467_319147a024.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // Without info, artist, album and year are cleared so nothing is left from an earlier
        // track.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1600853467_319147a024.access$5100(this$0);
        this$0.trackInfoShown = true;
        Audioplayer_1600853467_319147a024.access$5500(this$0);
        this$0.showDialog(2);
    }
}
