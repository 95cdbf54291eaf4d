/*
 * Dismisses dialog 3 on the given activity, then shows a long toast saying that track info could
 * not be obtained.
 */
package com.mivorio.dev455392.app974442;

import android.widget.Toast;

final class Audio533926TrackInfoErrorRunnable implements Runnable {
	final Audio533909 outer;
	
	/**
	 * The activity serves both as the owner of the dialog and as the context for the toast.
	 */
	Audio533926TrackInfoErrorRunnable(Audio533909 activity) {
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
									  outer, 
									  R.string.unable_to_get_track_info, 
									  Toast.LENGTH_LONG
									 )
							.show();
	}
}
