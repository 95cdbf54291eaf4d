package com.mivorio.dev455392.app974442;

/**
 * Fallback when no track info is available. It shows the item title with blank metadata. Unlike
 * the info callback, it clears the pending item before filling the fields.
 */
final class Audio533512TrackInfoFallbackRunnable implements Runnable {
    final Audio533522 owner;
    final AudioItem item;

    Audio533512TrackInfoFallbackRunnable(Audio533522 audio533522, AudioItem audioItem) {
        this.owner = audio533522;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.mBackgroundTask = null;
        this.owner.mGettingTrackInfo = null;
        this.owner.mTrackInfoTitle = this.item.title;
        this.owner.mTrackInfoArtist = "";
        this.owner.mTrackInfoAlbum = "";
        this.owner.mTrackInfoYear = "";
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.description;
        this.owner.mTrackInfoScrollY = 0;
        this.owner.mShowingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
