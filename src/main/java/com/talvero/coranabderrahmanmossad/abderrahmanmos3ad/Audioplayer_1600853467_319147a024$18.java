package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * Fallback that shows dialog 2 with only the item's title and path, every other field empty.
 */
final class Audioplayer_1600853467_319147a024$18
implements Runnable {
    final Audioplayer_1600853467_319147a024 activity;
    final AudioItem item;

    Audioplayer_1600853467_319147a024$18(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1600853467_319147a024.stopLookup(activity);
        Audioplayer_1600853467_319147a024.clearLookupError(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1600853467_319147a024.showTrackFields(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
