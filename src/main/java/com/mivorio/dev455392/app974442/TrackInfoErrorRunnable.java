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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
