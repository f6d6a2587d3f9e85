/*
 * Stand-in for the ad network's setup, which is not rebuilt: no ad is requested or shown, and the
 * ad layout is left empty.
 */
package com.cydevia.lagukangenband;

import android.app.Activity;
import android.widget.LinearLayout;

final class AppInitializer {
    private AppInitializer() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    /** Would refresh the ads shown when a screen comes back; there are none. */
    static void refresh() {
    }
}
