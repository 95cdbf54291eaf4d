/*
 * Listener run when a background metadata fetch for an item finishes. It closes dialog 3, drops
 * the owner's task reference, fills the owner's track-info fields from the item and the fetched
 * info, then opens dialog 2.
 */
package com.mivorio.dev455392.app974442;

final class Audio533522TrackInfoLoadedCallback implements BackgroundTask.Listener {
    final Audio533522 owner;
    final AudioItem item;

    Audio533522TrackInfoLoadedCallback(Audio533522 audio533522, AudioItem audioItem) {
        this.owner = audio533522;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(AudioItem info) {
        this.owner.removeDialog(3);
        this.owner.mBackgroundTask = null;
        this.owner.mTrackInfoTitle = this.item.title;
        // Null info clears artist, album and year to empty strings instead of keeping the last
        // track's values. The title always comes from the item.
        if (info != null) {
            this.owner.mTrackInfoArtist = info.artist;
            this.owner.mTrackInfoAlbum = info.album;
            this.owner.mTrackInfoYear = info.year;
        } else {
            this.owner.mTrackInfoArtist = "";
            this.owner.mTrackInfoAlbum = "";
            this.owner.mTrackInfoYear = "";
        }
        // This path always blanks the Shoutcast text.
        this.owner.mTrackInfoShoutcast = "";
        this.owner.mTrackInfoDescription = this.item.description;
        this.owner.mTrackInfoScrollY = 0;
        this.owner.mShowingTrackInfo = true;
        // The pending item is cleared only after the fields are set, whereas the fallback runnable
        // clears it first. showDialog comes last, once every field is assigned.
        this.owner.mGettingTrackInfo = null;
        this.owner.showDialog(2);
    }
}
