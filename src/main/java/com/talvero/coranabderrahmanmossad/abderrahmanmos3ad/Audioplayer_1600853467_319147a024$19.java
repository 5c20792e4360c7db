package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user no track info is available.
 */
final class Audioplayer_1600853467_319147a024$19
implements Runnable {
    final Audioplayer_1600853467_319147a024 this$0;

    Audioplayer_1600853467_319147a024$19(Audioplayer_1600853467_319147a024 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
