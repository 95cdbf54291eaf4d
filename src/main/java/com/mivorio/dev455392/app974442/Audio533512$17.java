package com.mivorio.dev455392.app974442;

/**
 * Dismisses dialog 3, copies the item and its track info into the owner, then shows dialog 2.
 */
final class Audio533512$17 implements TrackInfoCallback {
    final Audio533512 owner;
    final AudioItem item;

    Audio533512$17(Audio533512 audio533512, AudioItem audioItem) {
        this.owner = audio533512;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio533512.clearLoading(this.owner);
        this.owner.trackTitle = this.item.title;
        // Null info blanks artist, album and genre so values from the previous track do not
        // remain. The title always comes from the item.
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
        Audio533512.refreshDisplay(this.owner);
        this.owner.trackInfoPending = true;
        Audio533512.resetSelection(this.owner);
        this.owner.showDialog(2);
    }
}
