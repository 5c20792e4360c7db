package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

/**
 * Metadata lookup callback tied to one item; results are passed to the activity with that item.
 */
final class Audioplayer_1600853467_319147a024$16
implements MetadataLookup.Callback {
    final Audioplayer_1600853467_319147a024 this$0;
    final AudioItem val$item;

    Audioplayer_1600853467_319147a024$16(Audioplayer_1600853467_319147a024 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onResult(MetadataResult result) {
        Audioplayer_1600853467_319147a024.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only codes -3 and -1 keep the message; other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lookupErrorMessage = msg;
        }
    }
}
