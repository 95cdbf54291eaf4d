package com.mivorio.dev455392.app974442;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (EXTRA_KEY, EXTRA_PATH) in a cache file that is not the active one
 * (EXTRA_AUDIO_CACHE_FILENAME): in its registered map, or else in the file itself. Replies SAVED
 * with the request's extras, or ERROR with EXTRA_KEY. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA_KEY = "com.mivorio.dev455392.app974442.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev455392.app974442.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev455392.app974442.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply = new Intent("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.ERROR");
        reply.putExtra(EXTRA_KEY, key);
        if (filename != null && filename.length() > 0 && key != null) {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            try {
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(file);
                    } catch (FileNotFoundException e) {
                        // A new file gets this one entry.
                    }
                }
                map.setItemPath(key, intent.getStringExtra("com.mivorio.dev455392.app974442.extra.PATH"));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(file);
                reply = new Intent("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.SAVED");
                reply.putExtras(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
