package com.talvero.coranabderrahmanmossad.abderrahmanmos3ad;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user no track info is available.
 */
final class Audioplayer_1600853467_319147a024$19
implements Runnable {
    final Audioplayer_1600853467_319147a024 activity;

    Audioplayer_1600853467_319147a024$19(Audioplayer_1600853467_319147a024 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
