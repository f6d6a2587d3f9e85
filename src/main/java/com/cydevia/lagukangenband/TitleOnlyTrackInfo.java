/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * all tag and stream fields blank.
 */
package com.cydevia.lagukangenband;

final class TitleOnlyTrackInfo implements Runnable {
    final AudioItem item;
    final Audio499886 activity;

    TitleOnlyTrackInfo(Audio499886 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Removing dialog id 3 discards it and its saved state before dialog id 2 is shown.
        this.activity.removeDialog(3);
        this.activity.fillTrackInfo(this.item, null);
        // These assignments come after fillTrackInfo, so they override whatever it set for these
        // fields.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // showDialog(2) fills the dialog's views from these fields in onPrepareDialog.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
