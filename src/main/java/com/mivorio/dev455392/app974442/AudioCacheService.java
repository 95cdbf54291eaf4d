/*
 * Keeps a map from audio URLs to cached local files, starts downloads through FileDownloader, and
 * saves or loads that map as named cache files through the AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Callers reach it by binding or through intents to onStartCommand,
 * and the service sends work to those worker services. Their replies come back as local broadcasts
 * to the four inner receivers, which update the active map and re-send the results as AudioCache
 * broadcast events. The static cacheMaps registry hands maps between this service and the workers
 * by file name. downloadingFiles and activeDownloads count the downloads this service started, and
 * when the count reaches zero a changed map is saved and the foreground notification is removed.
 */
package com.mivorio.dev455392.app974442;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound clients through the AudioCacheApi methods and started clients through the ACTION_*
 * intents. Both routes end in the same startDownload, deleteItem and load/save paths.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of maps keyed by cache file name, shared by every instance of the service. It is
     * created on the first putCacheMap with a non-empty name, so it stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles the five FileDownloader broadcasts. Each branch acts only on a non-empty URL that is
     * either tagged with the active cache file or already present in the active map. Events for
     * other cache files are dropped, except for finished downloads, which are forwarded to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // startDownload and cancelDownload tag their intents with currentFile as it was when
            // they were sent, so isCurrent is true only while that same file is still the active
            // one.
            boolean isCurrent = false;
            // Must check this so we don't update the wrong item if the list changes.
            String filename = intent.getStringExtra("com.mivorio.dev455392.app974442.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                isCurrent = true;
            }
            // Marks the item DOWNLOADING in the active map and re-announces it with its target
            // path for UI listeners.
            if ("com.mivorio.dev455392.app974442.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fullItem = intent.getStringExtra(EXTRA_FROM_URI);
                if (fullItem != null && fullItem.length() > 0 &&
                        (isCurrent || cacheMap.isItemAvailable(fullItem))) {
                    String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemStatus(fullItem, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fullItem, fullPath);
                }
            }
            // The order matters: the flag and the DOWNLOADED status are set first, then autoplay
            // runs, then tracking is cleared, and the counter is lowered last, so a save started
            // when the count reaches zero writes the finished state.
            if ("com.mivorio.dev455392.app974442.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fullItem = intent.getStringExtra(EXTRA_FROM_URI);
                if (fullItem != null && fullItem.length() > 0 &&
                        (isCurrent || cacheMap.isItemAvailable(fullItem))) {
                    String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemFlag(fullItem, true);
                    cacheMap.setItemStatus(fullItem, CacheItem.Status.DOWNLOADED);
                    // A cancelled play intent is ignored, so the download is still recorded even
                    // when the play target is gone.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    // Computed before the removal below, because isDownloading turns false once
                    // the URL leaves downloadingFiles and the counter would then never drop. Only
                    // downloads this service started and counted lower the counter.
                    boolean localDownload = isDownloading(fullItem);
                    // An empty set is replaced by null. isDownloading and trackDownloading both
                    // accept null, so null and empty mean the same thing.
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fullItem);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    broadcastDownloaded(fullItem, fullPath);
                    // After the count is lowered, decrementActiveDownloads saves and leaves the
                    // foreground once no counted download remains.
                    if (localDownload) {
                        activeDownloads--;
                        decrementActiveDownloads();
                    }
                }
                // A finished download for a different cache file, whose URL the active map does not
                // hold, is handed to AudioCacheUpdater so it is recorded in that file. Its reply
                // comes back through AudioCacheUpdaterReceiver.
                else if (!isCurrent) {
                    String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && filename.length() > 0 &&
                            fullPath != null && fullPath.length() > 0 &&
                            fullItem != null && fullItem.length() > 0) {
                        // Explicit intent to AudioCacheUpdater with the SET_DOWNLOADED action.
                        // Every extra of the downloader's broadcast is copied first, which carries
                        // the autoplay flag and play intent along. The cache file name, KEY and
                        // PATH are then added on top.
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev455392.app974442.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            serviceIntent.putExtras(intent.getExtras());
                        }
                        serviceIntent.putExtra("com.mivorio.dev455392.app974442.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.mivorio.dev455392.app974442.extra.KEY", fullItem);
                        serviceIntent.putExtra("com.mivorio.dev455392.app974442.extra.PATH", fullPath);
                        // Started as a foreground service through the compat helper, the same way
                        // startSave starts the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }
            // Updates the download notification with the file's base name and a byte progress bar.
            if ("com.mivorio.dev455392.app974442.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fullItem = intent.getStringExtra(EXTRA_FROM_URI);
                if (fullItem != null && fullItem.length() > 0 &&
                        (isCurrent || cacheMap.isItemAvailable(fullItem))) {
                    // Missing byte counts default to 0, which gives setProgress(0, 0, false).
                    long amt = intent.getLongExtra("com.mivorio.dev455392.app974442.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev455392.app974442.extra.TOTAL_BYTES", 0);
                    String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Example: "/x/cache/song.mp3" has its last '/' at index 10, which becomes 11
                    // after the increment, leaving "song.mp3". "a\\b.mp3" has no '/', so the
                    // backslash gives "b.mp3". A path with neither separator is used whole, and a
                    // null path leaves "".
                    String basePath = "";
                    if (fullPath != null) {
                        int index = fullPath.lastIndexOf('/');
                        if (index < 0)
                            index = fullPath.lastIndexOf('\\');
                        if (index >= 0) {
                            index++;
                            basePath = fullPath.substring(index);
                        } else {
                            basePath = fullPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(basePath)
                            .setProgress((int)max, (int)amt, false)
                            .build();
                    // Uses the same id that startDownload passes to startForeground, so each
                    // progress update replaces the foreground notification instead of adding a new
                    // one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The item is marked CANCELLED whether or not this service started it. Only tracked
            // downloads are removed from the set and lower the counter.
            if ("com.mivorio.dev455392.app974442.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fullItem = intent.getStringExtra(EXTRA_FROM_URI);
                if (fullItem != null && fullItem.length() > 0 &&
                        (isCurrent || cacheMap.isItemAvailable(fullItem))) {
                    cacheMap.setItemStatus(fullItem, CacheItem.Status.CANCELLED);
                    if (isDownloading(fullItem)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fullItem);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        decrementActiveDownloads();
                    }
                }
            }
            // A non-empty error message is sent along with the item's URL. Otherwise the generic
            // error is sent, which names no file.
            if ("com.mivorio.dev455392.app974442.FileDownloader.broadcast.ERROR".equals(action)) {
                String fullItem = intent.getStringExtra(EXTRA_FROM_URI);
                if (fullItem != null && fullItem.length() > 0 &&
                        (isCurrent || cacheMap.isItemAvailable(fullItem))) {
                    cacheMap.setItemStatus(fullItem, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error != null && error.length() > 0) {
                        broadcastErrorFor(fullItem, error);
                    } else {
                        broadcastError();
                    }
                    // The same untracking as in the cancelled branch, so a failed download also
                    // ends the foreground state when it was the last one counted.
                    if (isDownloading(fullItem)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fullItem);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Also used as the name of the SharedPreferences file that holds the "notfound_" markers.
     */
    public static final String TAG =
            "AudioCacheService";
    // Actions for inputs coming into the service:
    public static final String ACTION_SAVE_CACHE =
            "com.mivorio.dev455392.app974442.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.mivorio.dev455392.app974442.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD =
            "com.mivorio.dev455392.app974442.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.mivorio.dev455392.app974442.AudioCache.action.DELETE";
    public static final String ACTION_START =
            "com.mivorio.dev455392.app974442.AudioCache.action.START";
    public static final String ACTION_SET_ITEM =
            "com.mivorio.dev455392.app974442.AudioCache.action.SET_ITEM";
    // Extras associated with actions coming into the service:
    public static final String EXTRA_OVERWRITE =
            "com.mivorio.dev455392.app974442.extra.OVERWRITE";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev455392.app974442.extra.FILENAME";
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev455392.app974442.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev455392.app974442.extra.TIMESTAMP";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev455392.app974442.extra.ONLY_IF_CHANGED";
    /**
     * Sent to the loader by mergeCachedFile and read back from the loader's broadcasts to tell
     * merge loads apart from ordinary loads.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.mivorio.dev455392.app974442.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY =
            "com.mivorio.dev455392.app974442.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev455392.app974442.extra.AUTOPLAY_INTENT";

    // Outputs coming from the service, which can be sent as local broadcasts:
    private static final String BROADCAST_ACTION =
            "com.mivorio.dev455392.app974442.AudioCache.broadcast";
    /**
     * Every outgoing event is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so it
     * reaches only receivers inside this app process.
     */
    public static final String BROADCAST_SAVED =
            BROADCAST_ACTION + ".SAVED";
    public static final String BROADCAST_LOADED =
            BROADCAST_ACTION + ".LOADED";
    static final String BROADCAST_CANCELLED =
            BROADCAST_ACTION + ".CANCELLED";
    static final String BROADCAST_ERROR =
            BROADCAST_ACTION + ".ERROR";
    static final String BROADCAST_STATUS_CHANGE =
            BROADCAST_ACTION + ".STATUS_CHANGE";
    static final String BROADCAST_ALREADY_IN_CACHE =
            BROADCAST_ACTION + ".ALREADY_IN_CACHE";
    static final String BROADCAST_DOWNLOADED =
            BROADCAST_ACTION + ".DOWNLOADED";
    static final String BROADCAST_DELETED =
            BROADCAST_ACTION + ".DELETED";
    static final String BROADCAST_DOWNLOADING =
            BROADCAST_ACTION + ".DOWNLOADING";
    // Extras associated with outputs going from the service (in BROADCAST_ACTION only):
    static final String EXTRA_TO_PATH =
            "com.mivorio.dev455392.app974442.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev455392.app974442.extra.ERROR_MESSAGE";
    static final String EXTRA_STATUS =
            "com.mivorio.dev455392.app974442.extra.STATUS";
    static final String EXTRA_FILE =
            "com.mivorio.dev455392.app974442.extra.FILE";

    /**
     * Name of the file whose save is in flight, or "" when none is. startSave refuses a second
     * save of the same name, and the saver's replies are matched against it.
     */
    private String saveFileName;
    /**
     * Name of the file whose ordinary load is in flight, or "". startLoad uses it to refuse
     * duplicates, and cancel and error replies are matched against it.
     */
    private String loadFileName;
    /**
     * The active cache file. It stays "" until the first selectFile, and while it is empty
     * saveIfChanged and startSave do nothing.
     */
    private String currentFile = "";
    /**
     * A load to start once the pending save reports back. It is cleared when the load runs.
     */
    private String queuedFile = "";
    /**
     * lastSaveTime and lastChangeTime are wall-clock milliseconds that hasChanged compares.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * URLs of the downloads this service started and has not yet seen end. It is null when there
     * are none.
     */
    private Set<String> downloadingFiles;
    /**
     * The number of counted downloads. The service stays in the foreground while this is above
     * zero.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener listener;

    /**
     * Passed to every map that becomes active. It reports each file deletion as a DELETED event,
     * or as an error carrying the formatted path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener =
            new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uriStr, String pathStr, boolean success) {
            if (success) {
                broadcastDeleted(uriStr, pathStr);
            } else {
                broadcastErrorFor(uriStr, getString(R.string.unable_to_delete_file, pathStr));
            }
        }
    };

    /**
     * The active map. It is replaced by switchCache and by merge loads, and it is null after
     * onDestroy, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Attached to each map that becomes active. Every status change moves lastChangeTime forward,
     * so hasChanged turns true and the next save-if-changed writes the map. The change is also
     * broadcast, with the enum name as text, and passed on to an external listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String fileName, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Handles the saver's three outcomes. Each acts only when the reply names the save in flight,
     * so replies for earlier saves are ignored. Each outcome clears saveFileName and runs any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app974442.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    // Recording the time here makes hasChanged false until the next status change.
                    // For example, a change at 2000 followed by this save at 2500 leaves nothing
                    // to save.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    saveFileName = "";
                    // Start any queued load operation
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app974442.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);
                    saveFileName = "";
                    // Start any queued load operation
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app974442.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    // Start any queued load operation
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes, separating merge loads (flag set) from ordinary loads of the
     * active file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge path: the map the loader registered for the other file takes over
                        // the listeners and absorbs the active map's entries, then becomes the
                        // active map under currentFile. The source file is deleted in the
                        // background and marked not-found, and its registry entry is removed, so
                        // the same file is never merged twice.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap acm = AudioCacheService.getCacheMap(filename);
                            if (acm != null) {
                                acm.cacheMapListener = cacheMapListener;
                                acm.statusListener = statusListener;
                                if (acm != cacheMap && cacheMap != null) {
                                    acm.mergeFrom(cacheMap);
                                }
                                cacheMap = acm;
                                putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where cache files are looked up by
                                // name.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // loadFileName is cleared only after this call. If the registry holds no
                        // map for the file, the startLoad inside switchCache sees the same name
                        // and returns without starting a second load.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is marked not-found so that later mergeCachedFile calls
                // skip it. A missing ordinary file is reported as an error only if it is the load
                // in flight.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's replies to the SET_DOWNLOADED requests that
     * FileDownloaderReceiver forwards for other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fullItem = intent.getStringExtra("com.mivorio.dev455392.app974442.extra.KEY");
                if (fullItem != null && fullItem.length() > 0) {
                    String fullPath = intent.getStringExtra("com.mivorio.dev455392.app974442.extra.PATH");
                    // Fires autoplay only after the updater has recorded the download in its file.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a download this service
                    // counted is removed from tracking and lowers the counter.
                    if (isDownloading(fullItem)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fullItem);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fullItem, fullPath);
                        activeDownloads--;
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fullItem, fullPath);
                    }
                }
            } else if ("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fullItem = intent.getStringExtra("com.mivorio.dev455392.app974442.extra.KEY");
                if (fullItem != null && fullItem.length() > 0) {
                    if (isDownloading(fullItem)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fullItem);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fullItem = intent.getStringExtra("com.mivorio.dev455392.app974442.extra.KEY");
                if (fullItem != null && fullItem.length() > 0) {
                    if (isDownloading(fullItem)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fullItem);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * A null map removes the entry for that name, and a null or empty name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap acm) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (acm != null) {
                    cacheMaps.put(fileName, acm);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or when no map exists under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Saves the active map under currentFile only when a status change happened after the last
     * successful save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Writes "notfound_<name>" = true into the preferences file named by TAG. apply() commits it
     * in the background. mergeCachedFile reads this marker to skip the file.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, because only the name travels
     * in the intent. saveFileName is set before the start, so repeated requests return early until
     * a saver reply clears it.
     */
    private void startSave(String filename, AudioCacheMap cm) {
        if (filename == null || filename.length() == 0 || cm == null) return;
        if (filename.equals(saveFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cm);
        intent.putExtra(EXTRA_FILENAME, filename);
        saveFileName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The loader is started as a plain service, unlike the saver. loadFileName blocks a duplicate
     * start until a reply clears it.
     */
    final void startLoad(final String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadFileName = filename;
        startService(intent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * With no registered map, an empty one, or with loadNew the active one, is registered and a
     * load is started. The loader's reply arrives later, when currentFile already names this file,
     * so the LOADED branch accepts it.
     */
    private void switchCache(String newfile, boolean loadNew) {
        AudioCacheMap acm = getCacheMap(newfile);
        if (acm == null) {
            // With loadNew and an existing active map, that map is kept and registered under the
            // new name, so its items stay visible while the file loads. In every other case a
            // fresh empty map is used.
            if (!loadNew || cacheMap == null) {
                cacheMap = new AudioCacheMap(cacheMapListener);
            }
            cacheMap.statusListener = statusListener;
            putCacheMap(newfile, cacheMap);
            startLoad(newfile);
        } else {
            acm.cacheMapListener = cacheMapListener;
            acm.statusListener = statusListener;
            // Only switches with loadNew fold the previous active map into the registered one.
            // selectFile's ordinary switch replaces it without merging.
            if (loadNew && cacheMap != null && acm != cacheMap) {
                acm.mergeFrom(cacheMap);
            }
            cacheMap = acm;
        }
        // currentFile is assigned last, after the active map is in place.
        currentFile = newfile;
    }

    /**
     * Both timestamps start at 0, so a new service reports no change until the first status
     * update.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * The set is created lazily. Adding a URL twice has no effect, and startDownload already
     * returns early for tracked URLs, so each URL is counted at most once while it is tracked.
     */
    private void trackDownloading(final String fullUrl) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(fullUrl);
    }

    final boolean isDownloading(final String fullUrl) {
        return downloadingFiles != null && fullUrl != null &&
                downloadingFiles.contains(fullUrl);
    }

    /**
     * One builder is shared, and each caller overwrites its text or progress before building. The
     * "audio_cache" channel it posts to is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Clamps the counter at zero. When no counted download remains, the service saves the map if
     * it changed and removes the foreground notification.
     */
    private void decrementActiveDownloads() {
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true when the URL is already tracked, when a cached file still exists on disk, or
     * when a download is started. Returns false when there is no map, the URL is empty, or the
     * network is down. A cache entry whose file is missing falls through to a new download.
     */
    @Override
    public final boolean startDownload(final String fullUrl, boolean overwrite, boolean autoplay,
                                       PendingIntent playIntent) {
        if (isDownloading(fullUrl)) {
            return true;
        }

        if (cacheMap != null && fullUrl != null && fullUrl.length() > 0) {
            // Check if the file is already in the cached
            if (!overwrite && cacheMap.isItemCached(fullUrl)) {
                // Broadcast an event telling the UI that the item is present
                String path = cacheMap.getItemPath(fullUrl);
                File f = new File(path);
                if (f.exists()) {
                    // Mark as downloaded and update the UI
                    cacheMap.setItemStatus(fullUrl, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fullUrl);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    if (autoplay && playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                    return true;
                }
            }
            // Isn't already in cache.  Start a Service to download it.
            if (NetworkUtils.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted and promoted to foreground only for a download that really starts, so
                // each one is matched by a decrement when it ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setItemStatus(fullUrl, CacheItem.Status.QUEUED);
                // The cache directory is created before the output path is made. The path is
                // stored in the map and then read back for the intent.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String outputFile = cacheMap.makeDownloadPath(fullUrl);
                cacheMap.setItemPath(fullUrl, outputFile);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fullUrl);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fullUrl));
                intent.putExtra("com.mivorio.dev455392.app974442.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The tag lets FileDownloaderReceiver tell whether the replies belong to the file
                // that is still active.
                intent.putExtra("com.mivorio.dev455392.app974442.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, overwrite);
                // Not expecting html
                ArrayList<String> htmlType = new ArrayList<String>();
                htmlType.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev455392.app974442.extra.UNACCEPTABLE_MIME_TYPES", htmlType);
                startService(intent);
                // Tracked after the worker is started. Because the receivers run on the main
                // thread, tracking is in place before any reply is handled.
                trackDownloading(fullUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience form with no overwrite, no autoplay and no play intent.
     */
    public final boolean download(final String fullUrl) {
        return startDownload(fullUrl, false, false, null);
    }

    void broadcastDeleted(final String fullUrl, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fullUrl);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(final String fullUrl, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fullUrl);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fullUrl, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fullUrl);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorFor(final String file, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a failure is not tied to one item. EXTRA_FILE is empty, so listeners can tell it
     * apart from broadcastErrorFor.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained first, because every receiver registration and broadcast below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before startDownload calls startForeground with a notification
        // that names it. It is created on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the EMPTY map with a fresh one and attaches the status listener, so changes are
        // tracked from the start.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusListener = statusListener;
        // initialize receiver when class is created
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app974442.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app974442.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app974442.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app974442.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app974442.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app974442.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no replies reach the state that is torn down below.
     */
    @Override
    public void onDestroy() {
        // unregister receiver when service is stopped
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before the map is detached and nulled, because the save needs the active map and
        // currentFile.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheMapListener = null;
        }
        // After this the public accessors return their fallback values.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. For save and load an empty file name falls back to currentFile. If
     * that is empty too, startSave or startLoad does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Presently do nothing.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED the save is skipped unless a status change happened after the
            // last save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fullUrl = intent.getStringExtra(EXTRA_FROM_URI);
            startDownload(
                    fullUrl,
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(url);
        }
        // START_NOT_STICKY: a killed service is not restarted to replay intents, so in-flight work
        // is tracked only through the receivers' replies.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * These setters write to the active map. They do nothing when it is null.
     */
    public final void setItemStatus(final String fileName, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fileName, status);
        }
    }

    public final void setItemProgress(final String fileName, final int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(fileName, progress);
        }
    }

    public final void setItemFlag(final String fileName, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fileName, flag);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The counters are lowered later, when the
     * downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String fullUrl) {
        if (cacheMap != null && fullUrl != null && fullUrl.length() > 0) {
            CacheItem.Status status = cacheMap.getItemStatus(fullUrl);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.mivorio.dev455392.app974442.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fullUrl);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev455392.app974442.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when a deletion was started or there was nothing on disk to delete. Returns
     * false when there is no map, the URL is empty, the network is down, or the item is not
     * cached.
     */
    @Override
    public final boolean deleteItem(final String fullUrl) {
        boolean status;
        if (cacheMap != null) {
            if (fullUrl != null && fullUrl.length() > 0) {
                if (NetworkUtils.isConnected() && cacheMap.isItemCached(fullUrl)) {
                    final String path = cacheMap.getItemPath(fullUrl);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            // The flag and status change only after the background delete
                            // succeeds. A failure sends an error carrying the path instead.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setItemFlag(fullUrl, false);
                                        cacheMap.setItemStatus(fullUrl, CacheItem.Status.READY);
                                        broadcastDeleted(fullUrl, path);
                                    } else {
                                        broadcastErrorFor(fullUrl, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            status = true;
                        } else {
                            // The file is already gone, so the item is reset at once.
                            cacheMap.setItemFlag(fullUrl, false);
                            cacheMap.setItemStatus(fullUrl, CacheItem.Status.READY);
                            status = true;
                        }
                    } else {
                        status = true;
                    }
                } else {
                    status = false;
                }
            } else {
                status = false;
            }
        } else {
            status = false;
        }
        return status;
    }

    /**
     * For example, a file "old" that is not yet marked starts a merge load. After its LOADED or
     * FILE_NOT_FOUND reply it is marked, and later calls do nothing.
     */
    @Override
    public final void mergeCachedFile(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Selecting the active file does nothing. With no active file yet, the current map is adopted
     * under the new name and a load is started. Otherwise the current map is registered and saved
     * under its old name, then replaced without merging.
     */
    @Override
    public final void selectFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Each getter falls back to an empty item, false, or "" when there is no active map.
     */
    @Override
    public final CacheItem getItem(String fullUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(fullUrl);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isItemAvailable(String fullUrl) {
        if (cacheMap != null) {
            return cacheMap.isItemAvailable(fullUrl);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isItemCached(String fullUrl) {
        if (cacheMap != null) {
            return cacheMap.isItemCached(fullUrl);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemPath(String fullUrl) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fullUrl);
        } else {
            return "";
        }
    }
}
