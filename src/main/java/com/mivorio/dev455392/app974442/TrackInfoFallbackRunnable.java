package com.mivorio.dev455392.app974442;

/**
 * This does the same as TrackInfoLoadedCallback with no track info, but finishFetchingTrackInfo()
 * is called before the fields are set.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio533958 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio533958 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.finishFetchingTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupTrackInfoAlbumArt();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
