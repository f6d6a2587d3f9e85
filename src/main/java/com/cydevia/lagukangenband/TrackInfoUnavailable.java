/*
 * When run, it removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.cydevia.lagukangenband;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
    final Audio499886 activity;

    TrackInfoUnavailable(Audio499886 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
