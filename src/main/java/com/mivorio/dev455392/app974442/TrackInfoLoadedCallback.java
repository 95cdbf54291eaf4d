package com.mivorio.dev455392.app974442;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio533958 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio533958 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old values are cleared before new ones are assigned.
        // showDialog(2) runs last, after every field is set.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year instead of null. The title and
        // description always come from the item.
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
        owner.setupTrackInfoAlbumArt();
        owner.showingTrackInfo = true;
        owner.finishFetchingTrackInfo();
        owner.showDialog(2);
    }
}
