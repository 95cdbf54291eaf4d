package com.mivorio.dev455392.app974442;

final class Audio533512StationStatusListener implements BackgroundTask.FetchListener {
    final Audio533522 owner;
    final AudioItem item;

    Audio533512StationStatusListener(Audio533522 audio533522, AudioItem audioItem) {
        this.owner = audio533522;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    /**
     * Reasons -3 and -1 store the station URL whose status page is bad. Any other reason leaves
     * mLastTrackUrl as it was.
     */
    @Override
    public final void onError(String url, int reason) {
        if (reason == -3 || reason == -1) {
            this.owner.mLastTrackUrl = url;
        }
    }
}
