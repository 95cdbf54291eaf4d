package com.mivorio.dev455392.app974442;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a web track from its copy in the audio cache; a track that is not cached
 * gives null.
 */
final class CacheMetadataTask extends BackgroundTask<String, AudioItem> {

    private final Listener listener;

    CacheMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        // The screens select this file as the cache service's current map.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap == null || !cacheMap.isItemCached(urls[0])) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(cacheMap.getItemPath(urls[0]));
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
