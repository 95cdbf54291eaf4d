/*
 * Handles one request at a time on the IntentService worker thread, so loading never blocks the
 * caller. The answer is a local broadcast whose action ends in the result word.
 */
package com.mivorio.dev455392.app974442;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (EXTRA_FILENAME, in the app's files) into a new map, registers it with
 * AudioCacheService.putCacheMap and then replies LOADED, FILE_NOT_FOUND or ERROR, echoing
 * EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is the default, so an empty or missing filename, or any IOException other than a
        // missing file, replies ERROR.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                // A fresh map is filled and registered only after load succeeds, so a failed load
                // never registers partial entries.
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(getFileStreamPath(filename));
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed even when it was null or empty.
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
