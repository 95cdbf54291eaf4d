package com.mivorio.dev455392.app974442;

final class Audio533926TrackInfoFallbackRunnable implements Runnable {
	final Audio533909 outer;
	final AudioItem audioItem;
	
	Audio533926TrackInfoFallbackRunnable(Audio533909 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		// This path sets the same fields as a null track-info result, but the pending item is
		// cleared before they are set.
		outer.metadataTask = null;

		outer.pendingItem = null;
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
