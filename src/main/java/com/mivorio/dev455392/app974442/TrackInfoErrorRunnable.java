/*
 * Removes the owner's dialog 3, then shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev455392.app974442;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio533909 owner;

    TrackInfoErrorRunnable(Audio533909 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
