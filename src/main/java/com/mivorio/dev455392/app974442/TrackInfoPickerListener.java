package com.mivorio.dev455392.app974442;

/**
 * Forwards a confirmed item to the owner. Only some error contexts keep the bad HTML.
 */
final class TrackInfoPickerListener implements PLIConfirmer.PickerListener {
    final Audio533958 owner;
    final AudioItem item;

    TrackInfoPickerListener(Audio533958 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onConfirmed(PlaylistItem playlistItem) {
        owner.showTrackInfo(item, playlistItem);
    }

    @Override
    public final void onError(String badHtml, int errorContext) {
        // Only contexts -3 and -1 store the HTML in owner.lastBadHtml. Other contexts are ignored.
        switch (errorContext) {
            case -3:
            case -1:
                owner.lastBadHtml = badHtml;
                return;
            default:
                return;
        }
    }
}
