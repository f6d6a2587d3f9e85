/*
 * Forwards Shoutcast metadata loaded for one item to the activity's track-info dialog.
 */
package com.cydevia.lagukangenband;

final class TrackInfoShoutcastListener implements ShoutcastInfoTask.Listener {
    final AudioItem item;
    final Audio499886 activity;

    TrackInfoShoutcastListener(Audio499886 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfoLoaded(ShoutcastInfo meta) {
        this.activity.showTrackInfoDialog(this.item, meta);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failed URL on the activity. Other errors are dropped,
        // and no dialog is shown on any error.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastFailedUrl = url;
        }
    }
}
