/*
 * Reads a packaged track's tags off the main thread with MediaMetadataRetriever, then hands the
 * result, or null, to the listener in onPostExecute. The asset descriptor is closed on every path.
 */
package com.mivorio.dev455392.app974442;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track that ships in the assets, and closes its descriptor. */
final class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, AudioItem> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's part of the shared file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A failed read yields null, so the listener must accept null.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
