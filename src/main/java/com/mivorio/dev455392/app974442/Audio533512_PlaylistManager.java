/*
 * Handles LOAD, EXPAND and SAVE intents for playlists and reports each outcome by local broadcast
 * and a stored status. LOAD reads a saved playlist and keeps it only if it is recent enough.
 * EXPAND builds a fuller playlist from the current one and four string-array resources, optionally
 * saving it. SAVE writes the current playlist to a file. Requests pass results through the static
 * currentPlaylist, so EXPAND and SAVE need an earlier successful LOAD or setCurrentPlaylist call.
 * CANCEL is caught in onStartCommand and flags the running loader or expander.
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

/**
 * IntentService, so LOAD, EXPAND and SAVE run one at a time on a worker thread. Status is also
 * committed to shared preferences so other components can read it through readStatus.
 */
public class Audio533512_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix; extras use a separate one, so receivers must use
     * these constants rather than rebuild the names.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev455392.app974442.Audio533512.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_PREFIX + "action.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev455392.app974442.PlaylistManager.extra.";
    /**
     * CANCEL stays private and is only checked in onStartCommand.
     */
    private static final String ACTION_CANCEL = (PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL");
    private static final String ACTION_EXPAND = (PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND");
    public static final String ACTION_LOAD = (PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD");
    private static final String ACTION_SAVE = (PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE");
    public static final String BROADCAST_ERROR = (PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR");
    public static final String BROADCAST_PLAYLIST_EXPANDED = (PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    public static final String BROADCAST_PLAYLIST_LOADED = (PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = (PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    public static final String BROADCAST_PLAYLIST_SAVED = (PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED");
    public static final String EXTRA_DESCRIPTIONS_RES_ID = (PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    public static final String EXTRA_FILENAME = (PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME");
    private static final String EXTRA_FILES_RES_ID = (PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID");
    public static final String EXTRA_MAX_AGE_MILLISECS = (PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    public static final String EXTRA_PLAYLIST_ID = (PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    public static final String EXTRA_STATUS = (PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS");
    private static final String EXTRA_TITLES_RES_ID = (PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = (PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    private static final String PREFERENCES_NAME = "com.mivorio.dev455392.app974442.Audio533512.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance once its queue drains; other
     * components reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker. cancelled is never reset, so once set, every later
     * request in this instance sees it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call; broadcastError reads it for the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio533512_PlaylistManager() {
        super("Audio533512_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio533512_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws, with the status set to
     * match. A cancel without failure leaves the status at LOADING for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxStalenessMillis) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark a running load cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            long loadingStart = System.currentTimeMillis();
            loader.load(this, playlistFileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age is the load start minus the saved timestamp. Example: a one-day limit and a file
            // saved two hours before give an age of 7,200,000 ms, so it is FRESH. A timestamp in
            // the future gives a negative age, which counts as stale.
            long playlistAgeMillis = loadingStart - loader.timestamp;
            if (maxStalenessMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxStalenessMillis)) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                // A stale playlist is returned as null, so onHandleIntent sends NOT_LOADED with
                // status STALE.
                setStatus(PlaylistStatus.STALE);
            }
            return playlist;
        } catch (FileNotFoundException fnfe) {
            // A missing file gets its own NOT_FOUND status and is reported through NOT_LOADED, not
            // the error broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string always comes from
     * status.name() in setStatus, so valueOf gets an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p == null || !p.contains(PREF_STATUS)) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends as ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, playlistFileName);
                // The saved broadcast carries only the file name.
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREF_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run before this; every caller does
     * so.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            i.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so callers need no service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone during SAVING, so a save in progress is not cancelled on destroy.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled only while it is pending or running.
        if (!(expander == null || (!expander.isPending() && !expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist.PlaylistExpander pe;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. createLoadIntent
                // always passes 0.
                long maxStalenessMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxStalenessMillis);
                // A load counts as cancelled if CANCEL arrived or the loader was marked cancelled.
                // An expander cancelled by an earlier EXPAND in this instance also makes the load
                // report CANCELLED_LOADING.
                boolean cancelRequested = this.cancelled;
                boolean loadCancelled;
                if (loader == null || !loader.isCancelled()) {
                    loadCancelled = cancelRequested;
                } else {
                    loadCancelled = true;
                }
                if ((expander != null && expander.isCancelled()) || loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load.
                        currentPlaylist = loadedPlaylist;
                        i.putExtra(EXTRA_FILENAME, playlistFileName);
                        i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The status extra says why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Missing ids default to 0, which is not a valid resource id, so the intent
                    // must carry all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then reports it as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (!(resources == null || (pe = new Playlist.PlaylistExpander(playlist.id, playlist.name)) == null)) {
                            // The expander is stored before expand runs so CANCEL can interrupt
                            // it. The playlist's metadata is copied so the expanded playlist keeps
                            // artist, genre, album, image and folder.
                            expander = pe;
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expander.album = playlist.album;
                            expander.imageUrl = playlist.imageUrl;
                            expander.path = playlist.audioFolder;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Order of outcomes: a cancelled expander gives CANCELLED_EXPANDING, a result
                    // gives EXPANDED, the cancelled flag was already reported, and anything else
                    // is ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then currentPlaylist is replaced and the
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist moves the status on to SAVING and then SAVED or
                                // ERROR_SAVING, so EXPANDED does not last.
                                savePlaylist(expandedPlaylist, playlistFileName);
                                return;
                            }
                            return;
                        }
                        if (this.cancelled) {
                            // Already reported as CANCELLED_EXPANDING above.
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist may overwrite the SAVING status with ERROR_SAVING right away if its
                // inputs are missing.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would only see it after
        // the current request ends. The intent still goes to super, but in onHandleIntent no
        // branch matches it.
        if (!(i == null || !ACTION_CANCEL.equals(i.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(i, flags, startId);
    }
}
