package com.mivorio.dev455392.app974442;

/**
 * Used when track info cannot be fetched. It shows the item title with empty metadata and resets
 * the selection before setting the fields.
 */
final class Audio533522$18 implements Runnable {
    final Audio533522 owner;
    final AudioItem item;

    Audio533522$18(Audio533522 audio533522, AudioItem audioItem) {
        this.owner = audio533522;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio533522.clearLoading(this.owner);
        Audio533522.resetSelection(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackExtra = "";
        this.owner.trackType = this.item.type;
        Audio533522.refreshDisplay(this.owner);
        this.owner.trackInfoPending = true;
        this.owner.showDialog(2);
    }
}
