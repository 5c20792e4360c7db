package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * Metadata lookup callback tied to one item; results are passed to the activity with that item.
 */
final class Audioplayer_1600853467_319147a024$16
implements MetadataLookup.Callback {
    final Audioplayer_1600853467_319147a024 activity;
    final AudioItem item;

    Audioplayer_1600853467_319147a024$16(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MetadataResult result) {
        Audioplayer_1600853467_319147a024.showLookupResult(activity, item, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 keep the message; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lookupErrorMessage = msg;
        }
    }
}
