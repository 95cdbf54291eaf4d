package com.mivorio.dev455392.app974442;

import android.content.Context;

/**
 * Playback preferences of the audio screens.
 */
public final class PodcastPreferences {

    /**
     * Streaming is the one player type the app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
