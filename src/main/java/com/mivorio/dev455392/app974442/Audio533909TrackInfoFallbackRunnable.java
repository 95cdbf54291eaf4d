/*
 * Shows track info for an item without fetched metadata. It removes dialog 3 and clears the
 * pending metadata task and item. It then fills the activity's track info fields from the item's
 * title and description, with blank artist, album, year and shoutcast text, resets the scroll
 * position to 0 and shows dialog 2.
 */
package com.mivorio.dev455392.app974442;

final class Audio533909TrackInfoFallbackRunnable implements Runnable {
    final Audio533909 activity;
    final AudioItem item;

    Audio533909TrackInfoFallbackRunnable(Audio533909 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
