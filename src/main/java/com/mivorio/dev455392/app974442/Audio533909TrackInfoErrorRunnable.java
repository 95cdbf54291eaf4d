/*
 * Reports a failed track-info fetch on the Audio533909 screen; its track fields, metadataTask and
 * pendingItem stay as they were, unlike in the fallback runnable.
 */
package com.mivorio.dev455392.app974442;

import android.widget.Toast;

final class Audio533909TrackInfoErrorRunnable implements Runnable {
    final Audio533909 activity;

    Audio533909TrackInfoErrorRunnable(Audio533909 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
