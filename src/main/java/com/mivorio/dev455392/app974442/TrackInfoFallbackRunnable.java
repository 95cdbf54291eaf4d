package com.mivorio.dev455392.app974442;

/**
 * This does the same as TrackInfoLoadedCallback with no track info, but the pending item is
 * cleared before the fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio533909 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio533909 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
