package com.mivorio.dev455392.app974442;

/**
 * Forwards a station status to the owner. Only some error contexts keep the bad page's URL.
 */
final class TrackInfoPickerListener implements BackgroundTask.FetchListener {
    final Audio533909 owner;
    final AudioItem item;

    TrackInfoPickerListener(Audio533909 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult playlistItem) {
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
