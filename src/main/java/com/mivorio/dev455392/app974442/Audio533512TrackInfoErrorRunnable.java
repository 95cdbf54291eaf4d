/*
 * Reports a failed track-info fetch on the owner screen; unlike the fallback runnable, it leaves
 * every track field and pending value unchanged.
 */
package com.mivorio.dev455392.app974442;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast.
 */
final class Audio533512TrackInfoErrorRunnable implements Runnable {
    final Audio533522 owner;

    Audio533512TrackInfoErrorRunnable(Audio533522 audio533522) {
        this.owner = audio533522;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
