package com.mivorio.dev455392.app974442;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a worker thread. The status is stored in shared
 * preferences so callers can read it through readStatus without holding this service.
 */
public class Audio533909_PlaylistManager extends IntentService {

	/**
	 * ACTION_PREFIX is a compile-time constant, so getActionPrefix() already returns it here even
	 * though it is declared below. If it were not constant, this prefix would start with "null".
	 */
	public static final String BROADCAST_PREFIX = Audio533909_PlaylistManager.getActionPrefix() + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX  + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX  + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX  + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	/*
	 * Actions
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/*
	 * Extras
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app974442.PlaylistManager.";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/*
	 * Identifiers for preferences
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev455392.app974442.Audio533909.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because a cancel arrives through onStartCommand on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/*
	 * Keep track of current playlist.
	 */
	private static Playlist currentPlaylist;

	public Audio533909_PlaylistManager() {
		super("Audio533909_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads a playlist from a file.
	 *
	 * @param context The context for the intent
	 * @param filename name of file to load
	 * @return the filled in Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent result = new Intent(ACTION_LOAD, null, context, Audio533909_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check. Without this extra, onHandleIntent falls
		// back to 24 hours.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads the playlist and passes it to AudioService
	 *
	 * @param fileName of the playlist
	 * @param maxAgeInMilliseconds the max allowed age of playlist. If 0, no staleness check is done.
	 * @return the PlayList. Null if any error occurred.
	 */
	private Playlist loadPlaylist (String fileName, long maxAgeInMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the load.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// On a cancel, the status stays LOADING here, and onHandleIntent decides the
				// outcome. A loader error is an ERROR_LOADING.
				if ((!loader.hasFailed()) && (!loader.isCancelled())) {
					long fileAge = now - loader.timestamp;
					// A negative age (modified time after now) counts as stale. Example: with a
					// max of 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000,
					// so it is STALE and no playlist is returned.
					if ((maxAgeInMilliseconds <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeInMilliseconds))) { // If file isn't stale yet ...
						// Only a fresh load is built and passed to AudioService.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the status of the playlist manager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read current status
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// The stored value must be the name of a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/*
	 * Returns the prevailing action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
	 * Sets the current playlist within the audio playlist manager.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is static, so it is shared by every instance and stays after the service is
		// destroyed.
		currentPlaylist = playlist;
	}

	/*
	 * Saves the playlist.
	 * */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean okToSave = true;

		// A null playlist, or a null or empty file name, ends in ERROR_SAVING with an error
		// broadcast.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			okToSave = false;
		}

		if (okToSave) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					// The status is set to SAVED before the broadcast, so receivers calling
					// readStatus already see SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					okToSave = false;
				}
			}
		}
		// This also covers an IOException from save.
		if (!okToSave) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
		}
	}

	/*
	 * Updates the status of the playlist manager
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the new status can be read before the
				// following broadcast goes out.
				editor.commit();
			}
		}
	}

	/*
	 * Broadcasts an error
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the error status before calling, so the broadcast carries that status.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Gets the current playlist. This might be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if currently expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if currently loading or if currently expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if currently saving or if currently expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager must exist before onHandleIntent, because every result goes out as a local
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel if currently loading or expanding.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOAD an existing playlist

				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the max age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// createLoadIntent always sets 0 instead.
				long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist playlist = null;

				if ((fileName != null) && (!"".equals(fileName))) {
					playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
					return;
				}

				// Was it cancelled during loading?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent myIntent = new Intent();
						myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers can read it
						// through getCurrentPlaylist.
						Audio533909_PlaylistManager.currentPlaylist = playlist;
						myIntent.putExtra(EXTRA_FILENAME, fileName);
						myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(myIntent);
					}
				} else {
					// This covers stale, not found and I/O failures. EXTRA_STATUS tells which one
					// happened.
					Intent myIntent = new Intent();
					myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					myIntent.putExtra(EXTRA_STATUS, status.name());
					myIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(myIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				// EXPAND an existing playlist

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Get the playlist to expand
				Playlist currentPlaylist = Audio533909_PlaylistManager.getCurrentPlaylist();

				// Get the resource ids of the arrays to expand with
				if (currentPlaylist != null) {
					String id = currentPlaylist.id;

					// All four ids must be supplied. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(Audio533909_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio533909_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio533909_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio533909_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					// After expanding, should playlist be saved?
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while it runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {

								// Copy the playlist's properties to the expander
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.categories = currentPlaylist.categories;
								expander.path = currentPlaylist.audioFolder;

								playlist = expander.expand(
														   resources.getStringArray(filesResId), // file names
														   resources.getStringArray(titlesResId), // titles
														   resources.getStringArray(descriptionsResId), // descriptions
														   resources.getStringArray(trackTypesResId) // track types
														 )
												   .build();
							}
						}
					}

					// Was it cancelled during expanding?
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					} else if (playlist != null) {

						// If we got this far, we got a playlist
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent myIntent = new Intent();
							myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio533909_PlaylistManager.currentPlaylist = playlist;
							myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(myIntent);
						}

						// Save playlist if specified
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}

					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {

				// SAVE a playlist to a file

				setStatus(PlaylistStatus.SAVING);

				// Get the playlist to save
				Playlist currentPlaylist = Audio533909_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Save playlist if specified
				savePlaylist(currentPlaylist, fileName);

			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running.
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_CANCEL.equals(action)) {
			// The flag is never cleared, so later intents handled by this same instance also see
			// it as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
