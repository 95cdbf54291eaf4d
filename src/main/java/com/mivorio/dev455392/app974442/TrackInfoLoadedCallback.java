/*
 * Takes the metadata lookup result for one audio item and turns it into the owner's track info
 * dialog state. Title and description always come from the item; artist, album and year come from
 * the result, or become empty strings when it is null. Shoutcast text and scroll offset are reset,
 * and the pending item is cleared.
 */
package com.mivorio.dev455392.app974442;

final class TrackInfoLoadedCallback implements BackgroundTask.Listener {
    final Audio533909 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio533909 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(AudioItem trackInfo) {
        // Dialog 3 is removed and the finished task dropped before new values are assigned.
        // showDialog(2) runs last, after every field is set.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
