package com.mivorio.dev455392.app974442;

final class Audio533522StationStatusListener implements BackgroundTask.FetchListener {
    final Audio533522 owner;
    final AudioItem item;

    Audio533522StationStatusListener(Audio533522 audio533522, AudioItem audioItem) {
        this.owner = audio533522;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only reasons -3 and -1 record the station URL whose status page is bad. Other reasons
        // leave mLastTrackUrl untouched.
        if (reason == -3 || reason == -1) {
            this.owner.mLastTrackUrl = url;
        }
    }
}
