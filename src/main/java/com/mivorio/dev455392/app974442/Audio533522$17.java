package com.mivorio.dev455392.app974442;

/**
 * Dismisses dialog 3, fills the owner's track fields from the item and the received info, then
 * shows dialog 2.
 */
final class Audio533522$17 implements TrackInfoCallback {
    final Audio533522 owner;
    final AudioItem item;

    Audio533522$17(Audio533522 audio533522, AudioItem audioItem) {
        this.owner = audio533522;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio533522.clearLoading(this.owner);
        this.owner.trackTitle = this.item.title;
        // Null info clears artist, album and genre to empty strings instead of keeping the last
        // track's values. The title always comes from the item.
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackGenre = info.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackExtra = "";
        this.owner.trackType = this.item.type;
        Audio533522.refreshDisplay(this.owner);
        this.owner.trackInfoPending = true;
        Audio533522.resetSelection(this.owner);
        this.owner.showDialog(2);
    }
}
