package com.cydevia.lagukangenband;

/**
 * Replaces dialog 3 with dialog 2, showing the track's tag info.
 */
final class Audio499886$17 implements TrackTagsCallback {
    final AudioItem item;
    final Audio499886 activity;

    Audio499886$17(Audio499886 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackTags info) {
        this.activity.removeDialog(3);
        // Clearing first keeps fields from an earlier track from leaking into this one.
        Audio499886.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null tags leave artist, album and year empty. Title and description always come from the
        // item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio499886.updateTrackInfoViews(this.activity);
        // Here showingTrackInfo is set before refreshTrackDisplay runs, unlike Audio499886$18.
        this.activity.showingTrackInfo = true;
        Audio499886.refreshTrackDisplay(this.activity);
        this.activity.showDialog(2);
    }
}
