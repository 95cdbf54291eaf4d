package com.mivorio.dev455392.app974442;

/**
 * A SHOUTcast v1 station's status as its /7.html page gives it. empty() is the one instance that
 * means "no station data"; the screens compare with it by reference.
 */
final class LoadResult {

    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    LoadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /** The song the station plays now; "" when it names none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
