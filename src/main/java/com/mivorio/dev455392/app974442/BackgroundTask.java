package com.mivorio.dev455392.app974442;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. Each reads one input in the background and reports to its
 * listener on the main thread; the screens keep the running task so they can cancel it.
 */
abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gets the tags of a file, or null when none could be read. */
    interface Listener {
        void onMetadataLoaded(AudioItem metadata);
    }

    /**
     * Gets a station's status. Before an empty result, onError gets the stream URL and why, on
     * the worker thread: -1 the page is not a status page, -3 the server has no such page, -2 the
     * server could not be reached.
     */
    interface FetchListener {
        void onResult(LoadResult result);

        void onError(String url, int code);
    }

    /**
     * Reads title, album, artist and year from a retriever whose source is set. Null when the
     * file holds none of them, so the screens show the item's own fields.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        boolean none = tags.title == null && tags.album == null && tags.artist == null
                && tags.year == null;
        return none ? null : tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }
}
