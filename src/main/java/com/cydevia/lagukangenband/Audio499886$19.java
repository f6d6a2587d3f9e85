package com.cydevia.lagukangenband;

import android.widget.Toast;

final class Audio499886$19 implements Runnable {
    final Audio499886 activity;

    Audio499886$19(Audio499886 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
