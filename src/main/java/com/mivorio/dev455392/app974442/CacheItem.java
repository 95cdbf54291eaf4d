package com.mivorio.dev455392.app974442;

/**
 * One entry of the audio cache map. fileName holds the entry's key, the track's full URL.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public String path = "";
    public boolean cached;
    public Status status = Status.NONE;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
