package com.cydevia.lagukangenband;

/**
 * Replaces dialog 3 with dialog 2, showing the track's tag info.
 */
final class TrackInfoTagsListener implements TrackTagsListener {
    final AudioItem item;
    final Audio499886 activity;

    TrackInfoTagsListener(Audio499886 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTagsRead(String title, String artist, String album, String year) {
        this.activity.removeDialog(3);
        // Clearing first keeps fields from an earlier track from leaking into this one.
        this.activity.fillTrackInfo(this.item, null);
        this.activity.trackInfoTitle = this.item.title;
        // Missing tags leave artist, album and year empty. Title and description always come from
        // the item.
        this.activity.trackInfoArtist = artist != null ? artist : "";
        this.activity.trackInfoAlbum = album != null ? album : "";
        this.activity.trackInfoYear = year != null ? year : "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // showDialog(2) fills the dialog's views from these fields in onPrepareDialog.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
