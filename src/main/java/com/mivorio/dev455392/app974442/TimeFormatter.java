package com.mivorio.dev455392.app974442;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
public final class TimeFormatter {

    /**
     * Milliseconds as minutes and seconds, "m:ss"; 0 gives "0:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
