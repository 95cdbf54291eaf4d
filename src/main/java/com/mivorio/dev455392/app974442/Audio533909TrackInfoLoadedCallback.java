/*
 * Receives loaded metadata for an item, fills the activity's track info fields and shows dialog 2.
 * The end state matches Audio533909TrackInfoFallbackRunnable, except that artist, album and year
 * come from the metadata.
 */
package com.mivorio.dev455392.app974442;

final class Audio533909TrackInfoLoadedCallback implements BackgroundTask.Listener {
    final Audio533909 activity;
    final AudioItem item;

    Audio533909TrackInfoLoadedCallback(Audio533909 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioItem info) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;

        // A null result leaves artist, album and year blank, exactly as the fallback runnable
        // does. Title and description always come from the captured item, never from info.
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
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
