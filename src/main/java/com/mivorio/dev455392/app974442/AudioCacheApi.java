package com.mivorio.dev455392.app974442;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients: downloads for offline play and the cache map, keyed
 * by the track's full URL.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    boolean startDownload(String fullUrl, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    void cancelDownload(String fullUrl);

    boolean deleteItem(String fullUrl);

    void mergeCachedFile(String filename);

    void selectFile(String fileName);

    CacheItem getItem(String fullUrl);

    boolean isItemAvailable(String fullUrl);

    boolean isItemCached(String fullUrl);

    String getItemPath(String fullUrl);
}
