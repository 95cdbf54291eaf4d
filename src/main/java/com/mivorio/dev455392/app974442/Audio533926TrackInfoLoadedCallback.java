package com.mivorio.dev455392.app974442;

final class Audio533926TrackInfoLoadedCallback implements BackgroundTask.Listener {
	final Audio533909 outer;
	final AudioItem audioItem;
	
	Audio533926TrackInfoLoadedCallback(Audio533909 activity, AudioItem item) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(AudioItem trackInfo) {
		// The title and description always come from the local audio item, never from the fetched
		// track info.
		outer.removeDialog(3);

		// The fetch is over
		outer.metadataTask = null;

		// use current track title
		outer.trackInfoTitle = audioItem.title;

		// Did we get any track info?
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {

			// Set values to empty
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			
		}
		// This is cleared on every result, whether or not track info arrived.
		outer.trackInfoShoutcast = "";
		
		// Use local description
		outer.trackInfoDescription = audioItem.description;

		// Scroll the panel to its top
		outer.trackInfoScrollY = 0;

		// Show it
		outer.showingTrackInfo = true;

		// Nothing is pending any more
		outer.pendingItem = null;

		// show the track info dialog
		outer.showDialog(2);

	}
}
