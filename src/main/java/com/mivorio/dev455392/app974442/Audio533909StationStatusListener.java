/*
 * Forwards the outcome of a station status fetch to the activity. A result goes to showTrackInfo
 * together with the captured item, and an error with code -3 or -1 stores the failed URL in the
 * activity's lastTrackUrl.
 */
package com.mivorio.dev455392.app974442;

final class Audio533909StationStatusListener implements BackgroundTask.FetchListener {
    final Audio533909 activity;
    final AudioItem item;

    Audio533909StationStatusListener(Audio533909 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastTrackUrl. Other codes are ignored.
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastTrackUrl = url;
            }

            default: {
                break;
            }
        }
    }
}
