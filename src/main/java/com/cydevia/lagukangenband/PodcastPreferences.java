package com.cydevia.lagukangenband;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type saved under "player_type"; STREAM when none is saved. */
    static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(type);
    }
}
