package com.mivorio.dev455392.app974442;

final class Audio533926StationStatusListener implements BackgroundTask.FetchListener {
	final Audio533909 outer;
	final AudioItem audioItem;
	
	Audio533926StationStatusListener(Audio533909 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only these two statuses record the url
		switch(status) {
		// Only statuses -3 and -1 store the url in lastTrackUrl. All other statuses are ignored.
		case -3:
		case -1:
			outer.lastTrackUrl = url;
			break;

		default:
			break;
		}
	}
}
