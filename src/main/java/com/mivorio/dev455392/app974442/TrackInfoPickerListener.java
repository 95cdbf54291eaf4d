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
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the URL in owner.lastTrackUrl. Other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastTrackUrl = url;
                return;
            default:
                return;
        }
    }
}
