package com.mivorio.dev455392.app974442;

/**
 * Fallback when no track info is available. It shows the item title with blank metadata. Unlike
 * the info callback, it resets the selection before filling the fields.
 */
final class Audio533512$18 implements Runnable {
    final Audio533512 owner;
    final AudioItem item;

    Audio533512$18(Audio533512 audio533512, AudioItem audioItem) {
        this.owner = audio533512;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio533512.clearLoading(this.owner);
        Audio533512.resetSelection(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackExtra = "";
        this.owner.trackType = this.item.type;
        Audio533512.refreshDisplay(this.owner);
        this.owner.trackInfoPending = true;
        this.owner.showDialog(2);
    }
}
