/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, which the static status checks read from any
 * component that holds a ContextWrapper. The current playlist lives in a static field shared
 * across instances. A successful load or expansion replaces it before broadcasting, expansion
 * starts from it, and a save request writes it out. Cancel requests skip the queue in
 * onStartCommand and flag the loader and expander of the job that is running.
 */
package com.mivorio.dev455392.app974442;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533522_PlaylistManager extends IntentService {
	/**
	 * Shared by all service instances and by callers of getCurrentPlaylist and setCurrentPlaylist.
	 * It is null until a successful load or expansion, or setCurrentPlaylist, assigns it.
	 */
	private static Playlist loadedPlaylist;

    public static final String PREF_FILE_NAME = "com.mivorio.dev455392.app974442.Audio533522.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.";

    // Actions this service can handle.
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts this service sends.
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras used with actions and broadcasts.
    static final String EXTRA_FILENAME = "com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app974442.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app974442.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RESID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app974442.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist, while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread in onStartCommand and read by the worker thread between the steps of
     * a load or an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last persisted by setStatus. Broadcasts copy this field into EXTRA_STATUS,
     * so it must hold the outcome before any such broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio533522_PlaylistManager() {
        super("Audio533522_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status rather than an instance field, so callers need no reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as saving, so both isLoadingOrExpanding and isSavingOrExpanding
        // report true while an expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
     * cached playlist of any age. An intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio533522_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and the data
     * passes the age check. Every other path returns null and leaves the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING). A loader cancelled without failing leaves the caller's LOADING
     * untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before load runs, so age is measured from the start of the load,
                // not its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default maxAge of 86,400,000 ms and a timestamp 36
                    // hours before now, age is 129,600,000 ms, which exceeds maxAge, so STALE is
                    // set and null is returned. A timestamp later than now gives a negative age
                    // and is also treated as stale.
                    long age = now - loader.timestamp;

                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException so that a
                // missing file gets its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent. The stored value is an enum name written by
     * setStatus, and valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Carries the current status field, so callers set the failure status first. Filename and
     * playlist id are added only when non-null, so a call with both null sends neither extra.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a non-null playlist and a non-empty filename. A bad argument or an IOException from
     * the save ends in ERROR_SAVING plus an error broadcast, while success returns early after
     * SAVED and a saved broadcast. Replacing loader here means later cancel requests and onDestroy
     * act on this save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes before returning, so the persisted status is current by the time any
     * following broadcast goes out or readStatus is called.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast path uses it, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still busy while status is SAVING is a save in progress, so it is left alone. A
        // pending or running load, and any pending or running expansion, is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService delivers intents here one at a time on its worker thread, so a load,
            // an expansion and a save never overlap within one instance.
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename check so isLoadingOrExpanding reports true
                // for the whole request, including one that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result. A cancel that arrives after
                    // loadPlaylist returned a playlist still ends as CANCELLED_LOADING, and
                    // loadedPlaylist is not updated.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        // Loading was cancelled. Tell observers.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Tell observers the load failed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here is the reason left by loadPlaylist, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        // Load was successful so tell observers.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getCurrentPlaylist get
                        // this playlist. The intent carries only its id.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever is in loadedPlaylist. Without one it fails at once
                // with ERROR_EXPANDING and an error broadcast carrying no filename or id.
                Playlist originalPlaylist = loadedPlaylist;

                if (originalPlaylist != null) {
                    Playlist expanded = null;
                    String origPlaylistID = originalPlaylist.id;

                    // All four resource ids must be supplied. A missing extra defaults to 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expansion itself succeeded.
                    boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the work before an expander is
                    // built. expanded stays null, and the final else-if (!cancelled) branch below
                    // does not add an ERROR_EXPANDING report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = this.getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                                if (expander != null) {
                                    String[] originalFiles = resources.getStringArray(filesResID);
                                    String[] originalTitles = resources.getStringArray(titlesResID);
                                    String[] originalDescriptions = resources.getStringArray(descriptionsResID);
                                    String[] originalTrackTypes = resources.getStringArray(trackTypesResID);
                                    // The expander takes the original's id, name, description,
                                    // image URL, author, link and audio folder. Only the track
                                    // data comes from the four resource arrays.
                                    expander.description = originalPlaylist.description;
                                    expander.imageUrl = originalPlaylist.imageUrl;
                                    expander.author = originalPlaylist.author;
                                    expander.link = originalPlaylist.link;
                                    expander.path = originalPlaylist.audioFolder;
                                    expanded = expander.expand(originalFiles, originalTitles, originalDescriptions, originalTrackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation takes priority over a non-null result, so a cancelled expander
                    // always reports CANCELLED_EXPANDING with the original playlist id.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistID);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        // Tell listeners that we have a new playlist.
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the expanded playlist; the intent carries only its id.
                            loadedPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                        // If specified, cache the playlist.
                        if (savePlaylistAfterExpanding) {
                            // The save runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a second
                            // broadcast follows.
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        // Tell observers the expansion failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds. A null there ends in ERROR_SAVING, and
                // savePlaylist sets SAVING again itself when its arguments are valid.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches the job the
        // worker is running now instead of waiting behind it. The CANCEL intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service regardless of other queued start
            // requests. onDestroy then repeats the loader and expander cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
