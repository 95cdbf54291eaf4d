/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread. Each step's
 * outcome is recorded in a status that is both kept in memory and persisted to SharedPreferences,
 * and is announced through local broadcasts. onHandleIntent dispatches on the intent action. LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist
 * from the static current playlist plus four string-array resources through
 * Playlist.PlaylistExpander, and can save the result. SAVE writes the current playlist. CANCEL is
 * acted on in onStartCommand on the main thread, which sets a flag and cancels the live loader or
 * expander; the worker checks these after each step, and static helpers let other components read
 * the persisted status.
 */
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

public class Audio533958_PlaylistManager extends IntentService {

	public final static String ACTION_PREFIX = "com.mivorio.dev455392.app974442.Audio533958.PlaylistManager.";
	/**
	 * Every broadcast action shares this prefix, so it is distinct from the request actions built
	 * on ACTION_PREFIX.
	 */
	public final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.";
	
	public final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	public final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	
	public final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";
	public final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
	public final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
	
	public final static String EXTRA_FILENAME = "com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app974442.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 3600000 = 86,400,000 ms, one day, which fits in an int before widening; it is used when
	 * a LOAD intent carries no max-age extra.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000;
	
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app974442.PlaylistManager.extra.PLAYLIST_ID";

	public final static String EXTRA_STATUS = "com.mivorio.dev455392.app974442.PlaylistManager.extra.STATUS";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app974442.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public final static String SHARED_PREFS_NAME = "com.mivorio.dev455392.app974442.Audio533958.PlaylistManager" ;
	public final static String STATUS_KEY = "STATUS" ;
	
	
	/**
	 * Static, so it outlives each service instance. It is written by a successful load or expand
	 * and by setCurrentPlaylist, and it is read as the source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * setStatus mirrors this value into preferences, while broadcastError and the NOT_LOADED
	 * broadcast read this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker between steps.
	 */
	private volatile boolean cancelled;

	public Audio533958_PlaylistManager() {
		super("Audio533958_PlaylistManager");
		
	}
	
	/**
	 * A max age of 0 turns off the staleness test, because loadPlaylist only compares ages when
	 * the limit is above zero.
	 */
	static Intent createLoadIntent (Context ctx, String filename)
	{
		Intent intent = new Intent(Audio533958_PlaylistManager.ACTION_LOAD, null, ctx, Audio533958_PlaylistManager.class);
		intent.putExtra(Audio533958_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio533958_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when loading succeeds and the file is fresh. Otherwise it returns
	 * null and leaves a status (ERROR_LOADING, STALE, NOT_FOUND, or LOADING after a cancel) that
	 * onHandleIntent passes on to receivers.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		
		try {
			// The clock is read before loading, so the age is measured from the start of the load.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				// A cancel leaves the status LOADING, as set by onHandleIntent.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;  // just exit
			}
			// Example: with a limit of 86,400,000 and a timestamp two days old, the age is
			// 172,800,000, which is over the limit, so the status is STALE. A timestamp in the
			// future gives a negative age and is also treated as stale.
			long ageMilliSecs = now - playlistLoader.timestamp;
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf expects the constant name that
	 * setStatus writes.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static public String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Shared by ACTION_SAVE and save-after-expand. A null playlist or a missing filename ends with
	 * ERROR_SAVING and an error broadcast, without touching storage.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// The new loader replaces the field, so onDestroy sees it. onDestroy skips cancelling it
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	
	/**
	 * commit writes synchronously, so the static readStatus helpers see the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(STATUS_KEY, status.name());
		editor.commit();
	}

	/**
	 * The filename and id extras are optional. The status extra comes from the current field, so
	 * callers set the status before calling this.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the neighbouring helpers, this checks the persisted status, so it can be called from
	 * outside the service instance.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so the broadcaster exists whenever the worker
		// sends.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly. It is left alone while SAVING so
		// that a write in progress is not cut off.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()) )
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancels loading in progress
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel(); // cancels expanding in progress
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the extras are validated, so isLoadingOrExpanding reports
			// true from the start.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loadPlaylist returns, covering the flag and either
			// worker's own state. It is reported as CANCELLED_LOADING through the error broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Copying the static field to a local keeps the source fixed even if
			// setCurrentPlaylist runs during the expand.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			// The id extras default to 0 when absent. Each one must name a string-array resource
			// for the getStringArray calls below.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving requires the flag and a filename that is not empty. A null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist;
			if (cancelled) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				playlist = null;
			}
			else if (sourcePlaylist != null)
			{
				final Resources rsrs = getResources();
				if (rsrs != null) 
				{
					// Only the id and name go to the constructor. The remaining metadata is copied
					// from the source below, so the expanded playlist keeps it.
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null)
					{
						String[] files = rsrs.getStringArray(files_res_id);
						String[] titles = rsrs.getStringArray(titles_res_id);
						String[] descriptions = rsrs.getStringArray(descriptions_res_id);
						String[] trackTypes = rsrs.getStringArray(track_types_res_id);
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.artist = sourcePlaylist.artist; 
						expander.imageUrl = sourcePlaylist.imageUrl; 
						expander.album = sourcePlaylist.album; 
						expander.genre = sourcePlaylist.genre;
						expander.path = sourcePlaylist.audioFolder;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
			}
			else
			{
				playlist = null;
			}
			// This catches a cancel that arrived from onStartCommand or onDestroy while expand was
			// running.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so the status goes EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, saveFilename);
				}
			}
			else if (!cancelled)
			{
				// This is reached only when the flag is not set, so a cancel that has already been
				// reported above is not reported again as an expand error.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
			// ends with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// when cancel action is send, set cancelled flag and stop service
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}
