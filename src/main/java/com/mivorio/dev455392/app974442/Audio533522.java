package com.mivorio.dev455392.app974442;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu callback for the list adapter, which is why refreshList passes this three times to
 * the AudioListAdapter constructor.
 */
public class Audio533522 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemMenuListener  {

	// Activity properties
	int mLabelResId = -1;

	// Toolbar color
	private int mToolbarColor;
	
	// Context state
	private boolean mRetainingInstance;
	
	// Pending set as action
	private int mPendingType = -1;
	/**
	 * Together with mPendingType just above, holds the requested set-as action (1 ringtone, 2
	 * notification sound, 3 alarm sound) and its list index while a permission dialog or the
	 * system write-settings screen is open; -1 in either means nothing is pending, and every
	 * outcome of those dialogs resets both to -1.
	 */
	private int mPendingItem = -1;

	// Popup message
	private Toast mToast = null;
	
	// Player type
	private PlayerType mStreamType = PlayerType.STREAM;
	
	// Now playing text
	private String mStatusText;
	
	// The player UI controls.
	private SeekBar mSeekBar;
	/**
	 * The player views are looked up lazily with findViewById whenever the field is null, so code
	 * that nulls a field (playTrack nulls mTitleView, onStop nulls mTitleView and mSeekBar) makes
	 * the next update fetch the view again.
	 */
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private TextView mTitleView;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;

	// The current playlist
	private Playlist mPlaylist;

	// Listview
	protected RecyclerView mRecyclerView;
	/**
	 * Used by saveListState to read the first fully visible row and by refreshList and the
	 * goto-current-track menu item to scroll.
	 */
	protected LinearLayoutManager mLayoutManager;
	
	// Toolbar menu item
	private MenuItem mRefreshItem;

	// Track info dialog
	private View mTrackInfoView;
	/**
	 * The mTrackInfo fields below hold the text shown in the track information dialog (id 2);
	 * onPrepareDialog reads them, onSaveInstanceState saves them and onCreate restores them, so
	 * the dialog survives recreation with the same content and scroll offset.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Non-null while the progress dialog (id 3) is fetching metadata for this item; it is saved as
	 * a parcelable so the fetch can resume after recreation, and cleared by showTrackInfo, the
	 * cancel listener, onDestroy and the asset-open failure path.
	 */
	AudioItem mGettingTrackInfo;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	BackgroundTask mBackgroundTask;
	/**
	 * Compared by isNewTrackUrl to decide whether a live stream's metadata must be fetched from
	 * the network; it is saved and restored under the key "LastBad7Html".
	 */
	volatile String mLastTrackUrl;
	
	// The audio service: loads and manages the tracks
	private AudioService mAudioService;

	// The audio cache service
	private AudioCacheService mAudioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheClient mCacheClient;
	
	// Binding state of the audio service
	private boolean mServiceBinding = false;
	/**
	 * mServiceBound is set only in onServiceConnected; mServiceBinding, set just before
	 * bindService, keeps onStart and playTrack from issuing a second bind while a connection is
	 * still pending.
	 */
	private boolean mServiceBound = false;

	// Playlist auto start properties
	private boolean mAutoStartPending;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation, -1
	 * for none; it is consumed once by whichever of onServiceConnected and refreshList first has
	 * both the playlist and the service, and is reset to -1 there.
	 */
	private int mAutoPlayTrack = -1;
	
	// Cache service properties
	private boolean mCacheServiceBound;
	
	/**
	 * Static, so shared by every instance of this activity.
	 */
	private static boolean enabled = true;
	/**
	 * Used by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Used to synchronize audio cache option
	private SyncCacheTask mSyncTask;
	
	// Action button indicator colors
	private int mActiveColor = -536870913;
	/**
	 * mActiveColor above and this default color start from the same value and are recomputed by
	 * applyToolbarColor, which onCreate calls with -1 and onToolbarSwatchReady calls with the
	 * toolbar's accent color.
	 */
	private int mDefaultColor = -536870913;
	
	// Used to receive service events
	private LocalBroadcastManager mBroadcastManager;

	// Playlist flags affecting the UI.
	private boolean mRingtoneEnabled = true;
	/**
	 * Together with mRingtoneEnabled above and the share flags below, these gate which context
	 * menu entries are added and whether the share action shows in the toolbar; nothing in this
	 * class changes them after initialization.
	 */
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareEnabled = true;
	private boolean mOptionsShareEnabled = true;
	
	// Indicates if a broadcast receiver has been registered
	private Audio533522.AudioServiceReceiver mAudioServiceReceiver;
	/**
	 * A non-null receiver field means that receiver is registered: onStart registers each one only
	 * when its field is null, and onStop unregisters it and nulls the field.
	 */
	private Audio533522.SetRingtoneReceiver mSetRingtoneReceiver;
	private Audio533522.PlaylistManagerReceiver mPlaylistManagerReceiver;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * the metadata failure path use it to run dialog and field updates there.
	 */
	private final Handler mHandler = new Handler();

	// Timer used to blink the time field while paused.
	private boolean mBlinkVisible = false;
	/**
	 * Each tick flips the current-time view between visible and invisible, so the elapsed time
	 * flashes while the player is paused; stopBlinking stops the timer and forces the view back to
	 * visible.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			// Nothing to flash until the time view has been looked up by setCurrentTime.
			if ( mCurrentTimeView != null ) {
				if ( mBlinkVisible ) {
					mCurrentTimeView.setVisibility( View.VISIBLE );
				} else {
					mCurrentTimeView.setVisibility( View.INVISIBLE );
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}
	} );

	/**
	 * Polls the audio service once a second while it plays and copies the position into the seek
	 * bar and the elapsed-time text; it reschedules itself only while isPlaying is true, so it
	 * stops on its own after a pause or stop.
	 */
	private Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			if ( mAudioService != null ) {
				if ( mSeekBar != null ) {
					// Update the progress bar and current position
					int position = mAudioService.getCurrentPosition();
					// -1 means the service does not know the position yet; the bar is still given
					// -1, which the progress bar clamps to its minimum, and the text falls back to
					// 0:00.
					if ( position != -1 ) {
						mSeekBar.setProgress(position);
						setCurrentTime( TimeFormatter.format( position ) );
					} else {
						// The position is not known yet.
						mSeekBar.setProgress(position);
						setCurrentTime( "0:00" );
					}
					// Keep checking until playing has stopped.
					if ( mAudioService.isPlaying() ) {
						// Posting through the seek bar ties the callback to that view's message
						// queue.
						mSeekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Service connection for the audio service
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		// The binder is a ServiceBinder whose serviceReference yields the AudioService object
		// itself, so this works only for a service running in the same process.
		@Override
		public void onServiceConnected( ComponentName name, IBinder serviceBinder ) {
			mAudioService = (AudioService) ( (ServiceBinder) serviceBinder ).serviceReference.get();
			// Refreshes the player bar first so the seek bar, buttons and title match whatever the
			// service is already doing.
			mServiceBound = true;
			// Update the UI
			refreshPlayerUi();

			// Check if the playing state changed.
			if ( Audio533522.this.mAudioService != null ) {
				// A pause that happened while this activity was not registered for broadcasts sent
				// no state change here, so the blinking is restarted from the current player
				// state.
				if ( isPlayingPlaylist() ) {
					AudioService.PlayerState playerState = Audio533522.this.mAudioService.getPlayerState();
					if ( playerState == AudioService.PlayerState.Paused ) {
						if ( Audio533522.this.mBlinkTimer != null ) {
							Audio533522.this.mBlinkTimer.start();
						}
					}
				}
			}

			// Associate the playlist with the audio service.
			if ( mPlaylist != null && mAudioService != null ) {

				// If the audio service has no playlist yet, give it ours. Otherwise
				// check if it already has our playlist.
				Playlist audioPlaylist = Audio533522.this.mAudioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours; retryCount is reset
				// and auto start is switched off so handing over the list does not start playback.
				if ( audioPlaylist == null || audioPlaylist.size() == 0 ) {
					// Use our copy of the playlist.
					Audio533522.this.mAudioService.setPlaylist( mPlaylist );
					Audio533522.this.mAudioService.retryCount = 0;
					Audio533522.this.mAudioService.setAutoStart(false);
				} else {
					// When the service already holds an equal playlist, its instance is adopted
					// for mPlaylist and the adapter, so the current index and player state the
					// service updates are the ones the list displays.
					boolean samePlaylist = mPlaylist.isSamePlaylist( audioPlaylist );
					if ( samePlaylist ) {
						// The audio service has our playlist. Use the
						// audio service's version.
						mPlaylist = audioPlaylist;
						Audio533522.this.mAudioService.retryCount = 0;
						Audio533522.this.mAudioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)mRecyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( audioPlaylist );
						}
					}
				}
				// Playlist has been associated with the audio service.
				if ( mAutoPlayTrack >= 0 ) {
					playTrack( mAutoPlayTrack );
					mAutoPlayTrack = -1;
					mAutoStartPending = false;
				} else if ( mAutoStartPending ) {
					playTrack( 0 );
					mAutoStartPending = false;
				}
			}

			// The indicators come from the persisted preferences, which may differ from what the
			// service's playlist carries.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the mAudioService reference is kept.
			mServiceBound = false;
		}
	};
	
	/**
	 * On connect, the cache service is pointed at "audio_cache.dat", this activity's own cache
	 * file is merged into it, and a SyncCacheTask is started to reconcile the playlist's cache
	 * flags; onStop cancels that task and unbinds.
	 */
	private ServiceConnection mCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected( ComponentName name, IBinder serviceBinder ) {
			mAudioCacheService = (AudioCacheService) ( (ServiceBinder) serviceBinder ).serviceReference.get();
			mCacheServiceBound = true;
			mAudioCacheService.selectFile("audio_cache.dat");
			mAudioCacheService.mergeCachedFile("Audio533522_cache.dat");
			mSyncTask = new SyncCacheTask();
			// The task reads mPlaylist, mAudioService and mAudioCacheService through this
			// reference from its background thread.
			mSyncTask.activity = Audio533522.this;
			mSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mCacheServiceBound = false;
			mCacheClient = null;
		}
	};
	
	// Class used to receive broadcasts from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Handles the outcomes of load, expand, save and error requests sent to
		 * Audio533522_PlaylistManager; the new playlist itself is not in the intent but is read
		 * from the manager's static current-playlist slot.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			
			// A saved copy was read back from the playlist file.
			if ( "com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				
				// If the audio service is not bound, then it wasn't playing
				boolean playing = mAudioService == null ? false : true;
				// Check if the audio service's playlist is different from ours.
				if ( playing && mAudioService.getPlaylist() != null ) {
					// playing ends up true when the service is bound and either holds no playlist
					// or holds one equal to ours; e.g. a bound service with a null playlist leaves
					// playing true, so the new copy is handed to it below.
					playing = mAudioService.getPlaylist().isSamePlaylist( mPlaylist )?true:false;
				}
				
				// Keep the current repeat and shuffle mode for the new copy.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The modes are read from preferences before the swap because the loaded copy
				// brings its own stored modes, and the user's current choice has to win.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The playlist is now in memory, so we can get the new copy.
				Playlist newPlaylist = Audio533522_PlaylistManager.getCurrentPlaylist();
				// A null slot leaves the current playlist and UI untouched.
				if ( newPlaylist != null ) {
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					// May already hand the new copy to the service with its current track mapped
					// over; see transferPlaylistState.
					transferPlaylistState( mPlaylist );
					refreshList();

					// Make sure the UI has the right state
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the copy back so the file carries the overridden repeat and shuffle
					// modes.
					saveCurrentPlaylist();
					
					// If we were playing, then continue with the new playlist
					if ( playing ) {
						// The service continues with the new copy; its retry counter starts over.
						mAudioService.setPlaylist( mPlaylist );
						mAudioService.retryCount = 0;
					}
					
					// Update the play/pause buttons and now playing text.
					refreshPlayerUi();
					if ( Audio533522.this.mAudioService != null ) {
						if ( isPlayingPlaylist() ) {
							AudioService.PlayerState playerState = Audio533522.this.mAudioService.getPlayerState();
							if ( playerState == AudioService.PlayerState.Paused ) {
								if ( Audio533522.this.mBlinkTimer != null ) {
									Audio533522.this.mBlinkTimer.start();
								}
							}
						}
					}
					
				}
			} else if ( "com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No usable saved copy, so the list is rebuilt from the resource arrays;
				// expandPlaylist also asks the manager to save the result.
				expandPlaylist();
			} else if ( "com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				
				// If the audio service is not bound, then it wasn't playing
				boolean playing = mAudioService == null ? false : true;
				// Check if the audio service's playlist is different from ours.
				if ( playing && mAudioService.getPlaylist() != null ) {
					// Same equality test as for PLAYLIST_LOADED above.
					playing = mAudioService.getPlaylist().isSamePlaylist( mPlaylist )?true:false;
				}
				
				// Keep the current repeat and shuffle mode for the new copy.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The playlist is now in memory, so we can get the new copy.
				Playlist newPlaylist = Audio533522_PlaylistManager.getCurrentPlaylist();
				// Same swap as for a loaded copy, except that nothing is saved here because the
				// manager already saved after expanding.
				if ( newPlaylist != null ) {
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					// The new copy takes over the track index and player state of the service's
					// list when both describe the same playlist.
					transferPlaylistState( mPlaylist );
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// If we were playing, then continue with the new playlist
					if ( playing ) {
						mAudioService.setPlaylist( mPlaylist );
						mAudioService.retryCount = 0;
					}
				
				}
				
				// The playlist has been refreshed. Hide the refresh spinner icon.
				stopRefreshProgress();
				
			} else if ( "com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
			} else if ( "com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status is the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for a name that is not one.
				String status = intent.getStringExtra( "com.mivorio.dev455392.app974442.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					// Only an expand failure changes the UI, by removing the refresh spinner that
					// expandPlaylist started.
					switch ( PlaylistStatus.valueOf( status ) ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// The refresh operation has failed. Get rid of the refresh icon.
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Class used to receive broadcasts from the set ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive( Context context, Intent intent ) {

			String action = intent.getAction();
			if ( "com.mivorio.dev455392.app974442.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if ( "com.mivorio.dev455392.app974442.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}
	
	// Class used to receive broadcasts from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	// Class used to receive broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Mirrors the audio service's playback events into the player bar and the list, but only
		 * while the service is playing this activity's playlist.
		 */
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			// Ignore audio service events unless playing the playlist
			if ( !isPlayingPlaylist() ) {
				// Events about another screen's playlist would otherwise overwrite this player
				// bar.
				return;
			}

			// The STATE extra holds the name of an AudioService.PlayerState constant and is
			// converted with valueOf.
			if ( "com.mivorio.dev455392.app974442.broadcast.STATE_CHANGED".equals( action ) ) {
				
				// Get the new player state
				String value = intent.getStringExtra( "com.mivorio.dev455392.app974442.extra.STATE" );
				
				// Get the player type associated with this broadcast.
				// (Player type is not used here.)
				int playerTypeCode = intent.getIntExtra( "com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0 );
				
				// Update the UI based on the player state
				switch ( AudioService.PlayerState.valueOf( value ) ) {
					// Preparing shows the new title at once and resets the position to 0 before
					// the duration is known.
					case Preparing:
						if ( Audio533522.this.mAudioService != null ) {
							setTrackTitle( Audio533522.this.mAudioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						stopBlinking();
						// Clear the current position
						if ( Audio533522.this.mSeekBar != null ) {
							Audio533522.this.mSeekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					// refreshPlayerUi reads the prepared duration and position and starts the
					// one-second progress polling.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;
					// Pause shows the play button and starts the time field flashing.
					case Paused:
						updatePlayPauseButtons(false);
						if ( Audio533522.this.mBlinkTimer != null ) {
							Audio533522.this.mBlinkTimer.start();
						}
						break;
					// After onStop nulled the field the seek bar is looked up again here.
					case Stopped:
						if ( Audio533522.this.mSeekBar == null ) {
							Audio533522.this.mSeekBar = findViewById(R.id.seekbar);
						}
						if ( mSeekBar != null ) {
							Audio533522.this.mSeekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );

						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title only when it shows something other than the no-track
						// text, e.g. a now-playing title or an error message becomes an empty
						// line.
						if ( mStatusText != null && !mStatusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					default:
						break;
				}
				
				// The visual representation of the current track may have changed.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				// The row of the current track may need a different highlight or status icon.
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ( "com.mivorio.dev455392.app974442.broadcast.POSITION_CHANGED".equals(action) ) {
				
				// Get the new progress value and move the thumb position.
				if ( Audio533522.this.mSeekBar != null ) {
					// The position is in the same units as the seek bar's maximum, which
					// refreshPlayerUi sets from the service's duration.
					int seekPosition = intent.getIntExtra( "com.mivorio.dev455392.app974442.extra.SEEK_POSITION", 0);
					Audio533522.this.mSeekBar.setProgress( seekPosition );
					Audio533522.this.setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
				
			} else if ( "com.mivorio.dev455392.app974442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String newText = intent.getStringExtra( "com.mivorio.dev455392.app974442.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text falls back to the no-track string.
				if ( newText == null || newText.length() == 0 ) {
					newText = getString( R.string.no_track );
				} else {
					// Ignore the audio service if it is stopped and there is already a status message
					if ( mAudioService != null && Audio533522.this.mAudioService.getPlayerState() == AudioService.PlayerState.Stopped ) {
						// While the service is stopped, a status line already showing something
						// other than no-track is replaced by an empty line instead of the new
						// text.
						if ( mStatusText != null && !mStatusText.equals( getString( R.string.no_track ) ) ) {
							newText = "";
						}
					}
				}
				// setTrackTitle also records the text in mStatusText for the comparisons above.
				setTrackTitle( newText );
			} else if ( "com.mivorio.dev455392.app974442.broadcast.TRACK_CHANGED".equals( action ) ) {
			} else if ( "com.mivorio.dev455392.app974442.broadcast.ERROR".equals( action ) ) {
				// Show the error message returned by the audio service.
				String message = intent.getStringExtra( "com.mivorio.dev455392.app974442.extra.ERROR_MESSAGE" );
				// A missing message leaves the title unchanged.
				if ( message != null ) {
					setTrackTitle( message );
				}
			}
		}
	}

	// Class used to synchronize audio cache status with our playlist
	final class SyncCacheTask extends AsyncTask<Void, Void, Object> {

		/**
		 * Set by the cache service connection before execute; the background work reads the
		 * activity's fields through it.
		 */
		Audio533522 activity;
		
		/**
		 * Runs off the main thread and walks every playlist item to reconcile the cache service's
		 * flags and statuses with the files on storage and with the player state; it returns
		 * whether any entry was changed so onPostExecute knows whether to redraw the list.
		 */
		@Override
		protected final Object doInBackground( Void... params ) {
			
			Playlist playlist = activity.mPlaylist;
			boolean itemChanged = false;

			// Nothing is done without both a playlist and a bound cache service; the result is
			// then false.
			if ( playlist != null && activity.mAudioCacheService != null ) {
				
				// With cache sync disabled every file check below counts as missing, so every
				// cached flag is cleared and every DOWNLOADED status is reset to NONE.
				boolean synchStatus = NetworkUtils.isCacheSyncEnabled();
				// When enabled, QUEUED items are downloaded during this pass.
				boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
				
				// With the audio service bound the pass also mirrors player state; the else branch
				// below only checks files.
				if ( activity.mAudioService != null ) {

					boolean samePlaylist = activity.mPlaylist.isSamePlaylist( activity.mAudioService.getPlaylist() );
					// For another playlist an empty item is used, so isSameTrack never matches and
					// no status is mirrored.
					AudioItem currentItem = samePlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();

					int count = activity.mPlaylist.size();
					// The loop ends early once the task is cancelled, which onStop does.
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.mPlaylist.getItem( i );
						if ( item != null ) {
							String trackUrl = item.url;
							boolean isCurrentTrack = item.isSameTrack( currentItem );
							// Tracks the cache service has no entry for are skipped by the cache
							// checks but can still get a mirrored status below.
							if ( activity.mAudioCacheService.isItemAvailable( trackUrl ) ) {
								CacheItem cacheItem = activity.mAudioCacheService.getItem( trackUrl );
								// Branch for an entry flagged as cached: the flag is cleared when
								// its file is gone.
								if ( cacheItem.cached ) {
									// This item has a cache flag pointing to a previously downloaded file.
									// Make sure the file exists, otherwise clear the flag.
									boolean fileExists = synchStatus && activity.isCachedFilePresent( cacheItem.fileName );
									// Clearing the flag makes the row stop offering the cached
									// play and delete actions.
									if ( !fileExists ) {
										activity.mAudioCacheService.setItemFlag( trackUrl, false );
										itemChanged = true;
									}
								} else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
									// Flag the item if the downloaded file still exists,
									// otherwise reset its status.
									boolean fileExists = synchStatus && activity.isCachedFilePresent( cacheItem.fileName );
									// A DOWNLOADED entry whose file still exists gets the cached
									// flag; otherwise its status goes back to NONE; either way the
									// list must be redrawn.
									if ( fileExists ) {
										activity.mAudioCacheService.setItemFlag( trackUrl, true );
									} else {
										activity.mAudioCacheService.setItemStatus( trackUrl, CacheItem.Status.NONE );
									}
									itemChanged = true;
								}
								CacheItem.Status itemStatus = cacheItem.status;
								// Only cacheable, non-live items are downloaded automatically.
								if ( autoDownload && itemStatus == CacheItem.Status.QUEUED ) {
									if ( item.isCacheable() && !item.type.isLiveStream() ) {
										// Download queued items
										activity.mAudioCacheService.download( item.url );
									}
								} else if ( itemStatus == CacheItem.Status.PLAYING ||
										itemStatus == CacheItem.Status.STREAMING ) {
									// If the track is not the one that we are currently playing, reset the status
									if ( !samePlaylist || !isCurrentTrack ) {
										// A PLAYING or STREAMING status left on a track that is
										// not the service's current track is turned into STOPPED.
										activity.mAudioCacheService.setItemStatus( trackUrl, CacheItem.Status.STOPPED );
										itemChanged = true;
									}
								}
							}
							// For the current track the status follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if ( samePlaylist && isCurrentTrack ) {
								// Mirror the player state in the cache status of the current track.
								CacheItem.Status statusValue;
								if ( activity.mAudioService.isPlaying() ) {
									if ( activity.mAudioService.isStreaming() ) {
										statusValue = CacheItem.Status.STREAMING;
									} else {
										statusValue = CacheItem.Status.PLAYING;
									}
								} else if ( activity.mAudioService.isPaused() ) {
									statusValue = CacheItem.Status.PAUSED;
								} else {
									// Neither playing nor paused, e.g. stopped or preparing,
									// leaves the status untouched and does not mark a change.
									continue;
								}
								activity.mAudioCacheService.setItemStatus( trackUrl, statusValue );
								itemChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flags and DOWNLOADED statuses are
					// checked, in the same way as above.
					int count = activity.mPlaylist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.mPlaylist.getItem( i );
						if ( item != null ) {
							String trackUrl = item.url;
							if ( activity.mAudioCacheService.isItemAvailable( trackUrl ) ) {
								CacheItem cacheItem = activity.mAudioCacheService.getItem( trackUrl );
								if ( cacheItem.cached ) {
									// This item has a cache flag pointing to a previously downloaded file.
									// Make sure the file exists, otherwise clear the flag.
									boolean fileExists = synchStatus && activity.isCachedFilePresent( cacheItem.fileName );
									if ( !fileExists ) {
										activity.mAudioCacheService.setItemFlag( trackUrl, false );
										itemChanged = true;
									}
								} else {
									CacheItem.Status itemStatus = cacheItem.status;
									if ( itemStatus == CacheItem.Status.DOWNLOADED ) {
										// Flag the item if the downloaded file still exists,
										// otherwise reset its status.
										boolean fileExists = synchStatus && activity.isCachedFilePresent( cacheItem.fileName );
										if ( fileExists ) {
											activity.mAudioCacheService.setItemFlag( trackUrl, true );
										} else {
											activity.mAudioCacheService.setItemStatus( trackUrl, CacheItem.Status.NONE );
										}
										itemChanged = true;
									}
								}
							}
						}
					}
				}
			} else if ( activity.mPlaylist != null ) {
				AudioCacheService cacheService = activity.mAudioCacheService;
			}
			
			// Boxed for the AsyncTask result type and unboxed in onPostExecute.
			return new Boolean( itemChanged );
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute( Object result ) {
			
			Boolean itemChanged = (Boolean)result;

			// A cancelled task never redraws, so a pass interrupted by onStop has no effect on the
			// UI.
			if ( !isCancelled() && itemChanged ) {
				if ( activity.mRecyclerView != null ) {
					RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Checks that a cached file exists on storage
	private boolean isCachedFilePresent( String fileName ) {
		// False for an unbound cache service or a null or empty name; otherwise the name is
		// resolved to a path by the cache service and the file's existence decides.
		return mAudioCacheService != null && fileName != null && fileName.length() > 0
				&& new File( mAudioCacheService.getItemPath( fileName ) ).exists();
	}

	// Carries the audio service's state over to a new copy of the playlist and hands it to the service
	private void transferPlaylistState( Playlist newPlaylist ) {
		// Copies the service's current track and player state onto a new copy of the playlist and
		// gives that copy to the service. When called from the playlist receiver, mPlaylist
		// already refers to the new copy, so the same-instance test below compares the service's
		// list with the new one.
		if ( mAudioService != null && newPlaylist != null ) {
			Playlist audioPlaylist = mAudioService.getPlaylist();
			// A service without a playlist simply receives the new copy below.
			if ( audioPlaylist != null ) {
				Playlist.ensureInitialized();
				// When the service holds the very same object, the index mapping is skipped and
				// only the player state is copied.
				if ( !audioPlaylist.isSameInstance( mPlaylist ) ) {
					// A different playlist in the service is left alone: the method returns
					// without handing anything over.
					if ( !audioPlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					// Use the track that is playing (or was playing), if possible,
					// and make it current in the new playlist.
					int index = audioPlaylist.getCurrentIndex();
					// The service's index is kept when the new copy has the same track at it;
					// otherwise the track is searched for as an item, then by URL, and -1 is used
					// when the service has no current item. Example: the service plays track X at
					// index 3, and X sits at 5 in the expanded copy, so the index check fails,
					// indexOf returns 5 and the copy becomes current at 5.
					if ( index == -1 || !AudioItem.sameTrack( newPlaylist.getItem( index ), mAudioService.getCurrentItem() ) ) {
						AudioItem track = mAudioService.getCurrentItem();
						if ( track != null ) {
							index = newPlaylist.indexOf( track );
							if ( index == -1 ) {
								index = newPlaylist.indexOfUrl( track.url );
							}
						} else {
							index = -1;
						}
					}
					// An index not found in the copy (-1) leaves its current index as it was.
					if ( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The copy reports the same playing, paused or stopped state the service is in.
				newPlaylist.playerState = mAudioService.getPlayerState();
			}
			mAudioService.setPlaylist( newPlaylist );
			mAudioService.retryCount = 0;
		}
	}
	
	// Audio service management methods
	private SharedPreferences getPrefs() {
		// Repeat and shuffle modes are kept in this shared file. The list position and player
		// state go to getPreferences(MODE_PRIVATE), a separate file private to this activity.
		return getSharedPreferences( "com.mivorio.dev455392.app974442.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * Reads the name stored under "REPEAT_MODE" by setRepeatMode, defaulting to OFF; a stored name
	 * that is not a RepeatMode constant makes valueOf throw. The fallbacks to the playlist, the
	 * service and OFF apply only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if ( prefs != null ) {
			String modeStr = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeStr );
		}
		if ( mode == null ) {
			// Get the default value from the current playlist.
			if ( mPlaylist != null ) {
				mode = mPlaylist.repeatMode;
			} else if ( mAudioService != null ) {
				mode = mAudioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key written by setPlaylistMode and
	 * SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if ( prefs != null ) {
			String modeStr = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
			mode = Playlist.ShuffleMode.valueOf( modeStr );
		}
		if ( mode == null ) {
			// Get the default value from the current playlist.
			if ( mPlaylist != null ) {
				mode = mPlaylist.shuffleMode;
			} else if ( mAudioService != null ) {
				mode = mAudioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	// Util methods
	private String getTypeName( int type ) {
		// Maps the three RingtoneManager type constants to their labels for error toasts; any
		// other value throws IllegalArgumentException, so callers pass only alarm, notification or
		// ringtone.
		final int typeStringId;
		switch ( type ) {
			case RingtoneManager.TYPE_ALARM:
				typeStringId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeStringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeStringId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( typeStringId );
	}
	
	/**
	 * Builds the sharing text for one track inside the listening_to string. A track without a
	 * title uses its URL alone; one with a title adds whichever of album, artist and year are
	 * present in parentheses, comma separated, and for a web URL appends a space and the URL.
	 * Example: title Song, album A, no artist, year 1999 gives "Song (A, 1999)". A null item
	 * yields the listening_to string around an empty title.
	 */
	private String getListeningText(AudioItem audioItem) {
		String title = "";
		if ( audioItem != null ) {
			String itemTitle = audioItem.title;
			if ( itemTitle == null || itemTitle.length() <= 0 ) {
				String label = audioItem.url;
				if ( label != null && label.length() > 0 ) {
					title = audioItem.url;
				}
			} else {
				title = itemTitle;

				// Show the album, artist, and year if available
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only non-empty parts are added, so there is never an empty "()" or a leading
				// comma.
				if ( hasAlbum || hasArtist || hasYear ) {
					title += " (";
					if ( hasAlbum ) {
						title += album;
						if ( hasArtist ) {
							title += ", " + artist;
						}
						if ( hasYear ) {
							title += ", " + year;
						}
					} else if ( hasArtist ) {
						title += artist;
						if ( hasYear ) {
							title += ", " + year;
						}
					} else if ( hasYear ) {
						title += year;
					}
					title += ")";
				}
				
				// Attach the URL
				if ( audioItem.isWebUrl() ) {
					// Keeps a space between the title text and the appended URL.
					if ( title.length() > 0 ) {
						title += " ";
					}
					title += audioItem.url;
				}
			}
		}

		return getString( R.string.listening_to, title );
	}

	// Methods to update the UI based on the current player state.
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and any unlisted mode show the shuffle icon in the active color; SHUFFLE
		// keeps the current drawable and switches to the default color.
		ImageButton indicator = findViewById( R.id.indicator_shuffle );
		if ( indicator != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to our playlist and to the service's playlist, updates the indicator,
	 * persists the mode under "PLAYLIST_MODE" and shows the optional toast. Switching to
	 * SEQUENTIAL only changes the mode field here; no reordering is done by this method.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		// Update our copy of the playlist and the audio service's playlist.
		// The service's playlist is only reshuffled if it differs from ours.
		if ( mPlaylist != null ) {
			mPlaylist.shuffleMode = mode;
			// Our copy is reshuffled on every switch to SHUFFLE.
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				mPlaylist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if ( mAudioService != null ) {
			audioPlaylist = mAudioService.getPlaylist();
		}
		if ( audioPlaylist != null ) {
			audioPlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				// The service's list is reshuffled only when its order differs from ours, so a
				// list already matching ours, such as the same object just shuffled above, is not
				// shuffled a second time; with no playlist of our own it is always reshuffled.
				if ( mPlaylist != null ? !audioPlaylist.hasSameOrder( mPlaylist ) : true ) {
					// The audio service's current playlist is different from ours.
					audioPlaylist.shuffle();
				}
			}
		}
		// Update the indicator
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				// commit writes synchronously, so getShuffleMode called right after sees the new
				// value.
				prefsEditor.putString( "PLAYLIST_MODE", mode.name() );
				prefsEditor.commit();
			}
		}
		if ( toastText != null && toastText.length() > 0 ) {
			showToast( toastText );
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById( R.id.indicator_repeat );
		if ( indicator != null ) {
			// The three named modes end with the filter at the bottom; the default branch sets its
			// own filter and returns early.
			int color = -1;
			switch ( mode ) {
			case OFF:
				indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp ) );
				color = mActiveColor;
				break;
			// ONE_TRACK is the only mode with the repeat-one icon.
			case ONE_TRACK:
				indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp ) );
				color = mDefaultColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
				color = mDefaultColor;
				break;
			default:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and our playlist, updates the indicator, persists it
	 * under "REPEAT_MODE" and shows the optional toast; a null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if ( mAudioService != null ) {
			mAudioService.setRepeatMode( mode );
		}
		if ( mPlaylist != null ) {
			mPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( "REPEAT_MODE", mode.name() );
				prefsEditor.commit();
			}
		}
		if ( toastText != null && toastText.length() > 0 ) {
			showToast( toastText );
		}
	}

	/**
	 * A true argument is only believed when the service is playing this playlist; exactly one of
	 * the play and pause buttons is visible afterwards, play when not playing and pause when
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean playing ) {
		// Check the audio service state to ensure it really is playing its list.
		if ( playing ) {
			playing = isPlayingPlaylist();
		}
		if ( mPlayButton == null ) {
			mPlayButton = findViewById( R.id.play );
		}
		if ( mPlayButton != null ) {
			if ( playing ) {
				mPlayButton.setVisibility( View.GONE);
			} else {
				mPlayButton.setVisibility( View.VISIBLE);
			}
		}
		if ( mPauseButton == null ) {
			mPauseButton = findViewById( R.id.pause );
		}
		if ( mPauseButton != null ) {
			if ( playing ) {
				mPauseButton.setVisibility( View.VISIBLE );
			} else {
				mPauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Called by the adapter with the tapped row's index; negative indexes such as
	 * RecyclerView.NO_POSITION are ignored, any other index starts that track through playTrack.
	 */
	@Override
	public final void onItemClick( int itemIndex ) {
		if ( itemIndex < 0 ) {
			return;
		}
		playTrack( itemIndex );
		String eventName = getEventName();
		String eventTitle = getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the context menu for one row. The group id chooses the action (1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info, 11 to 19 cache actions) and the item id is the
	 * list index, which onContextItemSelected reads back from each selected item.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int itemIndex ) {

		// List items
		if ( mPlaylist != null ) {

			// Invalid indexes get an empty menu.
			if ( mPlaylist.isValidIndex( itemIndex )) {

				// Get the track name
				AudioItem track = mPlaylist.getItem( itemIndex );

				// Track information menu item
				if ( track != null ) {
					menu.setHeaderTitle( track.title );
					menu.add( 6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info );
				} else {
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}

				// Build context menu
				if (mRingtoneEnabled && isPhoneDevice() ) {
					// Ringtone is offered only on devices with a phone radio; setAsRingtone checks
					// the same condition again.
					menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (mNotificationEnabled) {
					menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (mAlarmEnabled) {
					menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (mShareEnabled) {
					menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
				}
				// Cache entries: 11 download and play, 12 download, 13 cancel, 14 play, 15 stream,
				// 16 pause, 17 stop, 18 play from the start, 19 delete.
				if ( track != null && track.isCacheable() ) {
					// Without the cache service an empty cache item is used, so the entries below
					// fall back to its flag and status.
					CacheItem cacheItem = mAudioCacheService != null ? mAudioCacheService.getItem( track.url ) : CacheItem.empty();
					// The playing row offers pause, stop and restart; isPlayingPlaylist has
					// already confirmed the service is bound before isPlaying is called.
					if ( isPlayingPlaylist() && mPlaylist.isCurrentIndex( itemIndex ) && mAudioService.isPlaying() ) {
						menu.add( 16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause );
						menu.add( 17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop );
						menu.add( 18, itemIndex, Menu.NONE, R.string.audio_context_menu_reset_progress );
					} else {
						// A cached file offers play (14), otherwise stream (15);
						// onContextItemSelected handles both the same way.
						menu.add( cacheItem.cached ? 14 : 15, itemIndex, Menu.NONE, cacheItem.cached ? R.string.audio_context_menu_play : R.string.audio_context_menu_stream );
					}
					// Cached items can be deleted, queued or downloading ones cancelled, and the
					// rest downloaded with or without playing.
					if ( cacheItem.cached ) {
						menu.add( 19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete );
					} else if ( cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING ) {
						menu.add( 13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download );
					} else {
						menu.add( 11, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play );
						menu.add( 12, itemIndex, Menu.NONE, R.string.audio_context_menu_download );
					}
				}
				
			}
		}
	}
	
	// Navigation menu monitor
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		
		// Shuffle menu: check the item for the current ordering
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		// Checks the shuffle submenu entry matching the persisted mode: SEQUENTIAL checks shuffle
		// off, any other mode checks shuffle on.
		if ( shuffleItem != null ) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if ( shuffleSubMenu != null ) {
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleSubMenu.findItem( menuId );
				if ( modeItem != null ) {
					modeItem.setChecked( true );
				}
			}
		}
		
		// Repeat menu: check the item for the current repeat mode
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null ) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if ( repeatSubMenu != null ) {
				int menuId = 0;
				// The repeat submenu follows the same pattern, with unlisted modes checking repeat
				// off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode ) {
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					default:
						menuId = R.id.repeat_mode_off;
				}
				MenuItem modeItem = repeatSubMenu.findItem( menuId );
				if ( modeItem != null ) {
					modeItem.setChecked( true );
				}
			}
		}
		
		return super.onPrepareOptionsMenu( menu );
	}
	
	// Helper methods
	private void showToast( String message ) {
		// A single Toast is reused, so a new message replaces the one on screen instead of
		// queueing behind it; null or empty messages are ignored.
		if ( message != null ) {
			if ( message.length() > 0 ) {
				if ( mToast == null ) {
					mToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if ( mToast != null ) {
					mToast.setText( message );
					mToast.show();
				}
			}
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the which argument; a
	 * back-press cancel goes to cancelListener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Asks the playlist manager to load the saved "Audio533522_playlist.json"; maxAgeMillis is
	 * passed through as the allowed age of that copy, e.g. 86,400,000 for one day or 0 when
	 * onCreate wants a reload. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent svcIntent = new Intent("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.action.LOAD", null, this, Audio533522_PlaylistManager.class);

		// File information used to load the group of tracks
		svcIntent.putExtra( "com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME", "Audio533522_playlist.json" );
		svcIntent.putExtra( "com.mivorio.dev455392.app974442.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

		// Start the service to load the playlist
		startService(svcIntent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager and saves it afterwards;
	 * the manager answers with PLAYLIST_EXPANDED or an ERROR whose status is ERROR_EXPANDING, both
	 * of which stop the spinner started here.
	 */
	private void expandPlaylist() {

		Intent svcIntent = new Intent("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533522_PlaylistManager.class);
		
		// Set a playlist in the playlist manager.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio533522/playlist_974442_455392_533522";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The playlist id is this activity's class name, the same id onCreate gives a playlist
		// built directly from resources.
		expander.id = this.getClass().getName();
		// The skeleton goes into the manager's static slot before the service is started so the
		// manager finds it there.
		Audio533522_PlaylistManager.setCurrentPlaylist( expander.build() );

		// Resource ID used to locate the array of audio files
		svcIntent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533522_track_files);

		// Resource ID used to locate the array of audio titles
		svcIntent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533522_track_titles);

		// Resource ID used to locate the array of audio descriptions
		svcIntent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533522_track_descriptions);

		// Resource ID used to locate the array of audio type descriptions
		svcIntent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533522_track_types);

		// File information used to save the group of tracks
		svcIntent.putExtra( "com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME", "Audio533522_playlist.json" );
		svcIntent.putExtra( "com.mivorio.dev455392.app974442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		// Start the service to expand the playlist.
		startService(svcIntent);
		
		// Start the refresh spinner icon.
		startRefreshProgress();
	}

	/**
	 * The list travels to the manager through its static slot, so it must be set before the
	 * service is started.
	 */
	private void saveCurrentPlaylist() {
		Intent svcIntent = new Intent("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.action.SAVE", null, this, Audio533522_PlaylistManager.class);
		svcIntent.putExtra( "com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME", "Audio533522_playlist.json" );
		Audio533522_PlaylistManager.setCurrentPlaylist( mPlaylist );
		startService( svcIntent );
	}
	
	/**
	 * Before the menu exists there is no refresh item to animate, so the request is remembered in
	 * progressWhenReady and applied by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if ( mRefreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			// Remember to start the progress when we create the menu item
			progressWhenReady = true;
		}
	}
	
	/**
	 * Also drops any remembered request, so a menu created later shows no spinner.
	 */
	private void stopRefreshProgress() {
		if ( mRefreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
	 * state and current index in this activity's private preferences; refreshList scrolls back to
	 * that row. Nothing is saved before the layout manager exists.
	 */
	private void saveListState() {
		if ( mLayoutManager != null ) {
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences( MODE_PRIVATE );
			if ( settings != null ) {
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );
					if ( mPlaylist != null ) {
						editor.putString( "playerState", mPlaylist.playerState.name() );
						editor.putInt( "currentTrack", mPlaylist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}
	
	// Playlist Methods
	private boolean isPlayingPlaylist() {
		// True only when the service is bound, we have a playlist and the service holds an equal
		// one; many handlers use this to ignore or redirect player actions.
		return mAudioService != null && mPlaylist != null ? mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) : false;
	}
	
	/**
	 * Puts mPlaylist into the list, creating the adapter on first use and swapping its playlist
	 * afterwards, scrolls to the saved row and then consumes any pending auto-play request.
	 * Returns at once before onCreate has found the recycler view.
	 */
	private void refreshList() {
	
		// The view may not be initialized yet
		if ( mRecyclerView == null ) {
			return;
		}
		
		// Set the adapter in the view if not set already
		if ( mRecyclerView.getAdapter() == null ) {
			AudioListAdapter adapter = new AudioListAdapter( Audio533522.this, Audio533522.this, Audio533522.this, mPlaylist, R.layout.audio_list_row_audio533522 );
			mRecyclerView.setAdapter( adapter );
		} else {
			AudioListAdapter adapter = (AudioListAdapter)mRecyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( mPlaylist );
			}
		}

		// Scroll to the position saved in our settings
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if ( settings != null ) {
			int listIndex = settings.getInt( "listIndex", 0 );
			if ( mLayoutManager != null ) {
				mLayoutManager.scrollToPosition( listIndex );
			}
		}
		
		// Play the track requested by the intent or the first track if an
		// auto start is pending.
		if ( mPlaylist != null && mAudioService != null ) {
			// The requested track is played only when the service is stopped, or paused on a
			// different playlist, so playback already under way is not interrupted; the request is
			// dropped either way.
			if ( mAutoPlayTrack >= 0 ) {
				boolean stopped = mAudioService.isStopped();
				boolean paused = mAudioService.isPaused();
				boolean playingSameList = mPlaylist.isSamePlaylist( mAudioService.getPlaylist() );
				if ( stopped || ( paused && !playingSameList ) ) {
					playTrack( mAutoPlayTrack );
				}
				mAutoPlayTrack = -1;
			} else if ( mAutoStartPending ) {
				boolean stopped = mAudioService.isStopped();
				boolean paused = mAudioService.isPaused();
				boolean playingSameList = mPlaylist.isSamePlaylist( mAudioService.getPlaylist() );
				if ( stopped || ( paused && !playingSameList ) ) {
					playTrack( 0 );
				}
			}
			// Clearing this inside the block means a pending auto start waits until both the
			// playlist and the service are present.
			mAutoStartPending = false;
		}	
	}

	/**
	 * Makes itemIndex current in our playlist, gives the playlist to the service and sends it a
	 * play intent carrying the index. Nothing is sent while the adapter is not set yet, the index
	 * has no item, or the service is unbound.
	 */
	private void playTrack( int itemIndex ) {

		// Update the playlist current index
		if ( mPlaylist != null ) {
			mPlaylist.setCurrentIndex( itemIndex );
		}
		AudioItem track = null;
		AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
		if (adapter != null) {
			track = adapter.getItem( itemIndex );
		}
		if ( track != null && mAudioService != null ) { 

			// Play the current item from the playlist.
			mAudioService.setPlaylist( mPlaylist );
			mAudioService.retryCount = 0;
			mAudioService.setAutoStart(false);
			
			// Skip to the track that was just selected.
			Intent svcIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass() );
			svcIntent.putExtra( "com.mivorio.dev455392.app974442.extra.TRACK_INDEX", itemIndex );
			startService( svcIntent );
			
			// Set the title field to null to ensure it gets refreshed
			mTitleView = null;
			// Nulling mTitleView first makes refreshPlayerUi treat the title as stale and take the
			// service's now-playing text.
			if (!mServiceBound) {
				mServiceBinding = true;
				bindService(svcIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	// SeekBar methods
	private void stopBlinking() {
		// Blinking is only stopped once the time view is known, because the view is forced visible
		// at the same time.
		if ( mBlinkTimer != null ) {
			if ( mCurrentTimeView != null ) {
				mBlinkTimer.stop();
				mCurrentTimeView.setVisibility( View.VISIBLE);
			}
		}
	}
	
	/**
	 * Syncs the player bar with the service. When the service plays our list the seek bar is
	 * enabled, sized to the duration, positioned and hooked to user seeks; otherwise everything
	 * resets to 0:00, the no-track title and both buttons showing play.
	 */
	private void refreshPlayerUi() {
		
		mSeekBar = findViewById( R.id.seekbar );
		if ( mSeekBar != null ) {
			// isPlayingPlaylist already implies a bound service, so the service calls in this
			// branch have a target.
			if (mAudioService != null && isPlayingPlaylist() ) {
				mSeekBar.setEnabled( true );
				if ( mAudioService.isPrepared() ) {

					// Set the seek bar max to the track duration.
					mSeekBar.setMax( mAudioService.getDuration() );

					// Update the displayed text title
					if ( mTitleView == null || mStatusText == null || mStatusText.equals( getString( R.string.no_track ) ) ) {
						// The title is replaced only when the view was just reset, nothing was
						// recorded, or it shows no-track, so an error or status line already shown
						// stays.
						setTrackTitle( mAudioService.getNowPlayingText() );
					}
					
					// Update the time field
					int currentPos = mAudioService.getCurrentPosition();
					// -1 means the position is unknown; the bar and text fall back to 0 and 0:00,
					// and the total time likewise.
					if ( currentPos != -1 ) {
						mSeekBar.setProgress( currentPos );
						setCurrentTime( TimeFormatter.format( currentPos ) );
					} else {
						mSeekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}

					// Update the total time field
					int totalTime = mAudioService.getDuration();
					if ( totalTime != -1 ) {
						setTotalTime( TimeFormatter.format( totalTime ) );
					} else {
						setTotalTime( "0:00" );
					}

					if ( mAudioService.isPlaying() ) {
						// Starts the one-second polling in mProgressRunnable, which then
						// reschedules itself while playback continues.
						mSeekBar.postDelayed(mProgressRunnable, 1000);
					}
				} else {
					// The track hasn't been prepared yet.
					mSeekBar.setProgress( 0 );
				}

				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service still plays our
						// list; programmatic setProgress calls come with fromUser false and do
						// nothing here.
						if (fromUser && mAudioService != null ) {
							// Change the current position and current time
							if ( isPlayingPlaylist() ) {
								mAudioService.seekTo(progress);
							}
							setCurrentTime( TimeFormatter.format(progress) );
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Ensure the correct Play/Pause button is displayed.
				updatePlayPauseButtons(mAudioService.isPlaying());
			} else {
				
				// The service isn't playing our list, so disable the seek bar and update the buttons.
				mSeekBar.setEnabled( false );
				mSeekBar.setProgress( 0 );

				// Clear the play and pause buttons
				updatePlayPauseButtons(false);
				setCurrentTime( "0:00" );

				// Update the total time playing text view
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				// Turn off the blinking
				stopBlinking();

				// Update the list view to remove the selected item
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if ( adapter != null ) {
					// The list drops the current-track highlight when our playlist is no longer
					// the one playing.
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Looks the view up on first use or after it was forgotten; no-op when the layout has no such
	 * view.
	 */
	private void setCurrentTime(String text) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTime, for the total-duration view.
	 */
	private void setTotalTime(String text) {
		if (mTotalTimeView == null) {
			mTotalTimeView = findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(text);
		}
	}

	/**
	 * Dispatches the context menu built in onCreateItemContextMenu: the group id selects the
	 * action and the item id is the list index. An item id of -1 and unknown groups go to the base
	 * class; handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {

		// The item id carries the list index set in onCreateItemContextMenu. -1 is left to the base
		// class.
		int itemIndex = menuItem.getItemId();

		if ( itemIndex != -1 ) {

			switch (menuItem.getGroupId()) {
				// Track information: remembers the item and shows the progress dialog;
				// onPrepareDialog for id 3 then starts the matching metadata task.
				case 6:
					// Track information
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(itemIndex);
						if (audioItem != null) {
							boolean isLiveStream = audioItem.type.isLiveStream();
							mGettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					if (mRingtoneEnabled) {
						// Setting a sound needs the system write-settings grant first;
						// requestSetAs then checks the storage permission.
						if (canWriteSettings()) {
							requestSetAs(1, itemIndex);
						} else {
							requestWriteSettings(1, itemIndex);
						}
					}
					break;
				case 2:
					if (mNotificationEnabled) {
						if (canWriteSettings()) {
							requestSetAs(2, itemIndex);
						} else {
							requestWriteSettings(2, itemIndex);
						}
					}
					break;
				case 3:
					if (mAlarmEnabled) {
						if (canWriteSettings()) {
							requestSetAs(3, itemIndex);
						} else {
							requestWriteSettings(3, itemIndex);
						}
					}
					break;
				// Shares the listening text as plain text through the system chooser, or shows an
				// error toast when there is no playlist or item.
				case 4:
					if (mShareEnabled) {
						// Prepare sharing message
						Intent shareIntent = null;
						String listeningText;
						if (mPlaylist != null) {
							AudioItem audioItem = mPlaylist.getItem(itemIndex);
							if (audioItem != null) {
								listeningText = getListeningText(audioItem);
								if ( listeningText.length() == 0 ) {
									// Falls back to the app label when the built text is empty.
									listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, mLabelResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(Audio533522.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio533522.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						// Call the share activity
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Download and play: the cache service is given a PendingIntent that will later
				// send the play action for this index to AudioService, so playback can start when
				// the download completes even if this screen is gone.
				case 11:
					if ( mPlaylist != null ) {
						AudioItem audioItem = mPlaylist.getItem(itemIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Distinct request codes from IdGenerator keep this PendingIntent and
							// the load one below from matching earlier PendingIntents to the same
							// service.
							int requestCode = IdGenerator.nextId();
							Playlist playlist = mPlaylist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev455392.app974442.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev455392.app974442.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0);
							if ( playlist != null ) {
								playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYLIST_ID", playlist.id);
							}
							// The manager prefix and load PendingIntent let the service reload
							// this playlist from "Audio533522_playlist.json" if it does not hold
							// it.
							playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYLIST_MANAGER_PREFIX", Audio533522_PlaylistManager.getActionPrefix());
							if ( title != null && !title.isEmpty() ) {
								playIntent.putExtra("com.mivorio.dev455392.app974442.extra.TITLE", title);
							}
							Intent loadIntent = Audio533522_PlaylistManager.createLoadIntent(this, "Audio533522_playlist.json");
							playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playTrackIntent != null) {
								// With the cache service bound the download is started directly;
								// otherwise a DOWNLOAD intent carrying the same autoplay
								// PendingIntent starts it.
								if ( mAudioCacheService != null ) {
									mAudioCacheService.startDownload( audioItem.url, false, true, playTrackIntent );
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev455392.app974442.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev455392.app974442.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.mivorio.dev455392.app974442.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev455392.app974442.extra.AUTOPLAY_INTENT", playTrackIntent);
									startService(cacheIntent);
								}
								String eventName = getEventName();
								String eventTitle = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audio533522.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Download only; live streams and non-cacheable items are ignored.
				case 12:
					if ( mPlaylist != null ) {
						AudioItem audioItem = mPlaylist.getItem(itemIndex);
						if (audioItem != null) {
							boolean isLiveStream = audioItem.type.isLiveStream();
							if ( audioItem.isCacheable() && !isLiveStream ) { 
								if ( mAudioCacheService != null ) {
									mAudioCacheService.download( audioItem.url );
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev455392.app974442.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev455392.app974442.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.mivorio.dev455392.app974442.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if ( mPlaylist != null && mAudioCacheService != null ) {
						AudioItem audioItem = mPlaylist.getItem( itemIndex );
						if ( audioItem != null ) {
							mAudioCacheService.cancelDownload( audioItem.url );
						}
					}
					break;
				// Play and stream both go through playTrack; the service decides whether to use
				// the cached file.
				case 14:
				case 15:
					playTrack( itemIndex );
					String eventName = getEventName();
					String eventTitle = getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the chosen row is the service's current track in
				// our playlist.
				case 16:
					if ( mAudioService != null ) {
						// Check if the audio service has this playlist
						if ( mPlaylist != null && mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) ) {
							if ( mPlaylist.isCurrentIndex( itemIndex ) ) {
								// The clicked item is playing, so pause the audio
								mAudioService.retryCount = 0;
								mAudioService.setAutoStart(false);
								Intent serviceIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 17:
					if ( mAudioService != null ) {
						// Check if the audio service has this playlist
						if ( mPlaylist != null && mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) ) {
							if ( mPlaylist.isCurrentIndex( itemIndex ) ) {
								// The clicked item is playing, so stop the audio
								mAudioService.retryCount = 0;
								mAudioService.setAutoStart(false);
								Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				// Restart from the beginning: the current track is rewound and its saved cache
				// progress set to 0; any other track only has its saved progress reset, which
				// needs the bound cache service.
				case 18:
					if ( mAudioService != null && mPlaylist != null ) {
						boolean notifyAdapter = false;
						if ( mPlaylist.isSamePlaylist( mAudioService.getPlaylist() ) && mPlaylist.isCurrentIndex( itemIndex ) ) {
							// The clicked item is the current one, so rewind the audio
							notifyAdapter = true;
							mAudioService.retryCount = 0;
							mAudioService.setAutoStart(false);
							mAudioService.seekTo(0);
							if ( mAudioCacheService != null ) {
								mAudioCacheService.setItemProgress( mPlaylist.getItemKey(itemIndex), 0 );
							}
						} else if ( mAudioCacheService != null ) {
							notifyAdapter = true;
							String trackKey = mPlaylist.getItemKey( itemIndex );
							mAudioCacheService.setItemProgress( trackKey, 0 );
						}
						if ( notifyAdapter ) {
							RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Delete uses the bound cache service, or a DELETE intent when it is not bound.
				case 19:
					if ( mPlaylist != null ) {
						AudioItem audioItem = mPlaylist.getItem( itemIndex );
						if ( audioItem != null ) {
							if ( mAudioCacheService != null ) {
								mAudioCacheService.deleteItem( audioItem.url );
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev455392.app974442.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev455392.app974442.extra.FROM_URI", audioItem.url);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected( menuItem );
			}
		} else {
			return super.onContextItemSelected( menuItem );
		}
		return true;
	}

	/**
	 * True for a non-null URL that differs from the last one recorded; null gives false.
	 */
	private boolean isNewTrackUrl(String httpUrl) {
		return httpUrl != null && !httpUrl.equals(mLastTrackUrl);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called with the fetched metadata or an empty LoadResult; it clears the task fields at once,
	 * then on the main thread removes the progress dialog, fills the mTrackInfo fields and shows
	 * dialog 2.
	 */
	void showTrackInfo(AudioItem audioItem, LoadResult loadResult) {

		mBackgroundTask = null;
		mGettingTrackInfo = null;
		
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					// Remove the progress dialog
					removeDialog(3);

					// Prepare the dialog text
					String dialogText;
					// A non-empty result adds the stream title after two line breaks and builds
					// the server status block: online when status is non-zero, then current and
					// unique, peak and maximum listener counts and the bitrate.
					if (loadResult != null && loadResult != LoadResult.empty()) {
						// Add the shoutcast properties
						String lineSeparator = System.getProperty("line.separator");
						if (loadResult.getStreamTitle().length() > 0) {
							mTrackInfoTitle = audioItem.title + lineSeparator + lineSeparator + loadResult.getStreamTitle();
						} else {
							mTrackInfoTitle = audioItem.title;
						}
						dialogText = getString(loadResult.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, loadResult.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, loadResult.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, loadResult.bitrate);
						mTrackInfoShoutcast = dialogText;
					} else {
						mTrackInfoTitle = audioItem.title;
						mTrackInfoShoutcast = "";
					}
					// Artist, album and year are cleared on this path, so onPrepareDialog hides
					// those sections.
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = audioItem.description;
					mTrackInfoScrollY = 0;

					// Show the dialog
					mShowingTrackInfo = true;
					showDialog(2);
					isNewTrackUrl(audioItem.url);
				}
			});
		}

	}

	/**
	 * True while the track information dialog is meant to be visible; set before showDialog(2),
	 * cleared by its OK and cancel handlers, saved across recreation and read by onCreate to force
	 * a fresh playlist load.
	 */
	boolean mShowingTrackInfo;
	
	@Override
	protected Dialog onCreateDialog( int dialogId ) {

		switch ( dialogId ) {
			// Dialog 2 inflates the track info layout and keeps it in mTrackInfoView, because
			// onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
			case 2: { // Track information
				LayoutInflater factory = LayoutInflater.from(this);
				mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						mShowingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mShowingTrackInfo = false;
					}
				}).create();
			}
			// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
			// metadata task and forgets the item.
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mBackgroundTask != null) {
							mBackgroundTask.cancel(true);
							mBackgroundTask = null;
							mGettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(dialogId);
		}
	}
	
	/**
	 * Sets the track as ringtone, notification or alarm sound once the storage permission is
	 * granted. Without it, either a rationale dialog or the system prompt is shown and the pending
	 * fields carry the request; the permission request code equals type (1, 2 or 3), which
	 * onRequestPermissionsResult maps back to the sound type.
	 */
	private void requestSetAs(int type, int item) {
		// Remember the pending action in case the permission has to be requested first.
		mPendingType = type;
		mPendingItem = item;

		// When the permission is already granted the action runs at once and the pending fields
		// are cleared at the end.
		if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
				// Explain why the permission is needed before requesting it.
				String message = getString( R.string.file_save_permission_request );
				showConfirmDialog( message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								switch ( which ) {
									case DialogInterface.BUTTON_NEGATIVE:
										mPendingType = -1;
										mPendingItem = -1;
										break;
									// The pending type doubles as the request code.
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions( Audio533522.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, mPendingType );
										break;
									default:
										mPendingType = -1;
										mPendingItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								mPendingType = -1;
								mPendingItem = -1;
							}
						} );
				return;
			}
			// The result will be handled by onRequestPermissionsResult.
			ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, type );
			// Returns with the pending fields still set, for onRequestPermissionsResult.
			return;
		}

		switch ( type ) {
			case 1:
				setAsRingtone( item, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setAsRingtone( item, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setAsRingtone( item, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
		}

		mPendingType = -1;
		mPendingItem = -1;
	}

	private void requestWriteSettings(int type, int item) {
		// Remember what action we wanted to do while the
		// write settings permission is requested
		mPendingType = type;
		mPendingItem = item;
		String message = getString( R.string.write_settings_permission_request );
		// Display a confirmation dialog
		showConfirmDialog( message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							// Invoke the system activity to grant the permission
							Intent settingsIntent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
							// Opens the write-settings screen for this app's package; request code
							// 50 is what onActivityResult checks for.
							settingsIntent.setData( Uri.parse( "package:com.mivorio.dev455392.app974442" ) );
							// The remembered type and index wait in the pending fields until
							// onActivityResult.
							startActivityForResult( settingsIntent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							mPendingType = -1;
							mPendingItem = -1;
							break;
						default:
							mPendingType = -1;
							mPendingItem = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					mPendingType = -1;
					mPendingItem = -1;
				}
			} );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 comes back from the write-settings screen; the grant is checked directly
		// instead of reading resultCode, and before Android M it is treated as granted.
		if ( requestCode == 50 ) {
			boolean canWrite;
			// The write settings screen returns no result, so
			// check the permission directly.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
				canWrite = Settings.System.canWrite( this );
			} else {
				canWrite = true;
			}
			if ( canWrite ) {
				// Retry the pending action
				if (mPendingType != -1 && mPendingItem != -1) {
					// The retry goes through requestSetAs, which still has to pass the storage
					// permission check.
					requestSetAs(mPendingType, mPendingItem);
				}
			} else {
				// The grant was not given
				mPendingType = -1;
				mPendingItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * mStatusText keeps the last text even when the view is missing, because several handlers
	 * compare it with the no-track string.
	 */
	private void setTrackTitle( String text ) {
		mStatusText = text;
		if ( mTitleView == null ) {
			mTitleView = findViewById(R.id.track_title);
		}
		if (mTitleView != null) {
			mTitleView.setText(text);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist and a valid item exist, the
	 * item is not a live stream, and ringtones are only set on phone devices; each failure shows
	 * its own toast. When all pass, SetRingtoneService receives the item, the playlist's audio
	 * folder and the type, and reports back through RINGTONE_SET or ERROR broadcasts.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		
		String toastText;

		// First check if the external storage is available
		String state = Environment.getExternalStorageState();
		boolean available = Environment.MEDIA_MOUNTED.equals(state);
		
		if (available) {
			if (mPlaylist != null) {
				// An invalid index is treated like a missing item.
				AudioItem audioItem = mPlaylist.isValidIndex( itemIndex ) ? mPlaylist.getItem( itemIndex ) : null;
				if (audioItem != null) {
					// Live streams can't be set
					boolean isLiveStream = audioItem.type.isLiveStream();
					if (isLiveStream) {
						toastText = getString(R.string.unable_to_set_live_stream, getTypeName(type));
						Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					if ( !isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE ) {
						// Ringtones are not supported on devices without a phone.
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// The work runs in the service, not on this thread.
					Intent svcIntent = new Intent(this, SetRingtoneService.class);
					svcIntent.putExtra("com.mivorio.dev455392.app974442.SetRingtoneService.AUDIO_ITEM", audioItem);
					svcIntent.putExtra("com.mivorio.dev455392.app974442.SetRingtoneService.AUDIO_FOLDER", mPlaylist.audioFolder);
					svcIntent.putExtra("com.mivorio.dev455392.app974442.SetRingtoneService.RINGTONE_TYPE", type);
					startService(svcIntent);
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			toastText = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	@Override
	public void onClick( View buttonView ) {

		if ( buttonView != null ) {
			int id = buttonView.getId();
			// Play sends our current index, or 0 without a playlist, after handing our list to the
			// service.
			if ( id == R.id.play ) {
				if ( mAudioService != null ) {
					mAudioService.setPlaylist( mPlaylist );
					mAudioService.retryCount = 0;
					Intent svcIntent = new Intent( mAudioService.getPlayAction(), null, this, mAudioService.getClass() );
					svcIntent.putExtra( "com.mivorio.dev455392.app974442.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0 );
					svcIntent.putExtra( "com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0 );
					startService( svcIntent );
					
					String eventName = getEventName();
					String eventTitle = getActivityTitleForAnalytics();
				}
			} else if ( id == R.id.pause ) {
				if ( mAudioService != null ) {
					Intent svcIntent = new Intent( mAudioService.getPauseAction(), null, this, mAudioService.getClass() );
					startService( svcIntent );
				}
			} else if ( id == R.id.stop ) {
				if ( mAudioService != null ) {
					Intent svcIntent = new Intent( mAudioService.getStopAction(), null, this, mAudioService.getClass() );
					startService( svcIntent );
				}
			} else if ( id == R.id.indicator_shuffle ) {
				// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
					setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if ( id == R.id.indicator_repeat ) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch ( mode ) {
					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off) );
						break;
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					default:
						break;
				}
			} else if ( id == R.id.prev ) {
				// While the service plays our list it moves to the previous track itself;
				// otherwise only our copy's current index moves and the list is redrawn, without
				// starting playback.
				if ( isPlayingPlaylist() ) {
					// Let the audio service move to the previous track.
					Intent svcIntent = new Intent( Audio533522.this.mAudioService.getPreviousAction(), null, this, mAudioService.getClass() );
					startService( svcIntent );
				} else {
					if ( mPlaylist != null ) {
						mPlaylist.previous();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
						toast.show();
					}
				}
			} else if ( id == R.id.next ) {
				// Same split as previous, with a manual advance on our copy.
				if ( isPlayingPlaylist() ) {
					// Let the audio service move to the next track.
					Intent svcIntent = new Intent( Audio533522.this.mAudioService.getSkipAction(), null, this, mAudioService.getClass() );
					startService( svcIntent );
				} else {
					if ( mPlaylist != null ) {
						mPlaylist.next( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
						toast.show();
					}
				}
			}
		}
		
	}

	// Menu handler
	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {
		
		// Set to false for items that must also reach the base class; only then is super called.
		boolean handledEvent = true;
		
		switch ( menuItem.getItemId() ) {
			case R.id.goto_current_track:
				// Scrolls to the service's track when it plays this list; the toast only when none plays.
				if ( isPlayingPlaylist() && !mAudioService.isStopped() ) {
					// Scrolls to the service's current index, which is our list's index because
					// isPlayingPlaylist holds.
					mLayoutManager.scrollToPosition( mAudioService.getPlaylist().getCurrentIndex() );
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
				// The shuffle items return false so the base class sees them too.
				handledEvent = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handledEvent = false;
				break;
			// Repeat items apply only with a playlist; without one they fall through to the base
			// class.
			case R.id.repeat_mode_off:
				if ( mPlaylist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				} else {
					handledEvent = false;
				}
				break;
			case R.id.repeat_mode_single:
				if ( mPlaylist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				} else {
					handledEvent = false;
				}
				break;
			case R.id.repeat_mode_all:
				if ( mPlaylist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				} else {
					handledEvent = false;
				}
				break;
			case R.id.refresh:
				// Saves the list position first so refreshList can scroll back to it once
				// PLAYLIST_EXPANDED arrives.
				saveListState();
				expandPlaylist();
				String eventName = getEventName();
				String eventTitle = getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String listeningText = "";
				// Get the text from the audio service, then from the current
				// playlist, and finally from the application name.
				if ( mAudioService != null && mAudioService.isPrepared() ) {
					// The text comes from the service's prepared track first, then from our
					// current playlist item, and finally from the app label.
					String nowPlaying = mAudioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString( R.string.no_track ) ) ) {
						listeningText = getString( R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = mAudioService.getCurrentItem();
					if ( audioItem != null && audioItem.isWebUrl() ) {
						if ( listeningText.length() > 0 ) {
							listeningText += " ";
						}
						listeningText += audioItem.url;
					}
				} else if ( mPlaylist != null && mPlaylist.getCurrentIndex() != -1 ) {
					// Only reached when the service is unbound or not prepared and our playlist
					// has a current index.
					AudioItem item = mPlaylist.getCurrentItem();
					listeningText = getListeningText(item);
				}
				// Also covers a prepared service whose now-playing text is empty or no-track and
				// whose item is not a web URL.
				if ( listeningText.length() == 0 ) {
					listeningText = getString( R.string.listening_to, AppLabels.getLabel( this, mLabelResId ));
				}
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				break;
			case R.id.stop:
				if ( mAudioService != null ) {
					Intent serviceIntent = new Intent( mAudioService.getStopAction(), null, this, mAudioService.getClass() );
					startService( serviceIntent );
				}
				break;
			default:
				handledEvent = false;
		}

		if ( !handledEvent ) {
			return super.onOptionsItemSelected( menuItem );
		} else {
			return true;
		}		
	}

	// Overridden methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio533522_activity_title );
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Delegates to the shared static parentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * Shows the refresh action in the toolbar; needRefreshAction and playlistExpandable are both
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	
	/**
	 * Sets up the player controls and list, restores the track info and refresh state after
	 * recreation, reads the auto-play request on first creation, and then either starts a playlist
	 * load or builds the playlist directly from resources. Services are not bound here; that
	 * happens in onStart.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		// Call base class
		super.onCreate( savedInstanceState );

		// Used to receive broadcasts from the services
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle( R.string.Audio533522_activity_title );

		// Inflate the music controls
		ViewStub stub = findViewById( R.id.music_controls );
		// The music controls are a ViewStub inflated here; a null result hides the stub.
		if ( stub != null) {
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the inflated root's own id from the layout.
			stub.setInflatedId( View.NO_ID );
			View newView = stub.inflate();
			if ( newView == null ) {
				stub.setVisibility( View.GONE );
			}
		}

		// Register method to handle the play button click (in the inflated view)
		if ( mPlayButton == null ) {
			// The buttons exist only after the stub is inflated, so they are looked up and wired
			// here.
			mPlayButton = findViewById( R.id.play );
		}
		if ( mPlayButton != null ) {
			mPlayButton.setOnClickListener( this );
		}
		
		// Register method to handle the pause button click (in the inflated view)
		if ( mPauseButton == null ) {
			mPauseButton = findViewById( R.id.pause );
		}
		if ( mPauseButton != null ) {
			mPauseButton.setOnClickListener( this );
		}
		
		ImageButton v;
		
		// Get the audio playback controls from the inflated view.
		v = findViewById( R.id.prev );
		if ( v != null ) {
			v.setOnClickListener( this );
		}
		
		v = findViewById( R.id.next );
		if ( v != null ) {
			v.setOnClickListener( this );
		}
		
		v = findViewById( R.id.indicator_shuffle );
		if ( v != null ) {
			v.setOnClickListener( this );
		}
		
		v = findViewById( R.id.indicator_repeat );
		if ( v != null ) {
			v.setOnClickListener( this );
		}

		// Load the recycler view
		mRecyclerView = findViewById(R.id.recycler);
		// Rows are treated as not changing the list's size, which lets the list skip relayout on
		// adapter changes.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Retrieve the app label
		if ( mLabelResId == -1 ) {
			// Resolved once; used as fallback sharing text.
			mLabelResId = AppLabels.getLabelResId( this );
		}

		// Restore the settings that were saved during our last visit.
		boolean showingTrackInfo = false;
		// Restoring happens before the playlist decision below, because a track info dialog that
		// was open forces a fresh load.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = showingTrackInfo;
			mLastTrackUrl = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A metadata fetch in progress also counts as showing track info.
			if (mGettingTrackInfo != null) {
				showingTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			mStatusText = savedInstanceState.getString("StatusText");
			if ( mStatusText != null ) {
				setTrackTitle(mStatusText);
			}

			// A spinner that could not be shown before recreation is shown once the menu exists.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			// Set the playlist expandable flag
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to play requested by the intent. After recreation it was acted on already.
		Intent intent = getIntent();
		// Extras are read only on first creation, so recreation does not replay the auto-play
		// request.
		if ( intent != null && savedInstanceState == null ) {
			mAutoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1);
			boolean started = intent.getBooleanExtra("fromNotification", false);
		}
		// Only explicit track requests auto-play from this screen.
		mAutoStartPending = false;

		// Generate the playlist if it isn't being loaded yet.
		int typesResId = R.array.Audio533522_track_types;
		int filesResId = R.array.Audio533522_track_files;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if ( !Audio533522_PlaylistManager.isLoadingOrExpanding( this ) ) {
			
			// Expandable playlists go through the manager; the others are built directly from the
			// resource arrays.
			playlistExpandable = Playlist.isExpandable( this, typesResId, filesResId );

			if ( playlistExpandable ) {
				// Load the expandable playlist; reload it right away
				// if track info is being shown.
				needRefreshAction = true;
				// With track info showing the saved copy must be reloaded, so the allowed age
				// drops to 0.
				boolean reloading = showingTrackInfo;
				if ( !reloading && mShowingTrackInfo ) {
					reloading = true;
				}
				long maxCacheAge = 0;
				if ( !reloading ) {
					// Otherwise a saved copy up to one day old (86,400,000 ms) is accepted.
					maxCacheAge = 24L*60L*60L*1000L;
				}
				loadPlaylist( maxCacheAge );
			} else {
				// Build the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path, id and modes as the expander built in expandPlaylist, so both give
				// equal playlists.
				expander.path = "Audio533522/playlist_974442_455392_533522";
				expander = expander.loadTracks(this, filesResId, R.array.Audio533522_track_titles,
						R.array.Audio533522_track_descriptions, typesResId);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				// Built synchronously, so the list can be shown at once.
				mPlaylist = expander.build();
				refreshList();
			}
		} else {
			// After recreation these flags were restored from the bundle; on first creation they
			// are computed here.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, typesResId, filesResId );
				needRefreshAction = playlistExpandable;
			}
			
			// If the playlist is being expanded, then show the progress
			if ( Audio533522_PlaylistManager.isExpanding( this ) ) {
				// The manager is still expanding, so the spinner is shown now or as soon as the
				// menu exists.
				startRefreshProgress();
			}
		}

		// Make sure volume keys work
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the advertisement view if enabled
		AdManager.addAdView(this, findViewById(R.id.contentAdLayout));

		// Get the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display rotation is stored in mRotation.
		if ( display != null ) {
			mRotation = display.getRotation();
		}

		// Synch with theme color
		applyToolbarColor(-1);
	}

	/**
	 * Adds the ad view once a delayed ad load is allowed.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Add the advertisement view if enabled
		AdManager.addAdView(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any metadata fetch and drops the service reference so no callback reaches a
	 * destroyed activity's service field.
	 */
	@Override
	protected void onDestroy() {
		if ( mBackgroundTask != null ) {
			mBackgroundTask.cancel( true );
			mBackgroundTask = null;
		}
		mGettingTrackInfo = null;
		mAudioService = null;
		super.onDestroy();
	}
	
	/**
	 * Saves the list position and the playlist's player state and current index each time the
	 * activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		mRetainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the mTrackInfo fields, each optional section hidden with its heading
	 * and line when its text is empty; dialog 3 starts the metadata fetch for mGettingTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: {
				// Only while the dialog is meant to be showing and its view has been inflated.
				if ( mShowingTrackInfo && mTrackInfoView != null) {
					String fieldText;
					String value;

					// Update the title
					TextView textView = null;
					textView = mTrackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						fieldText = mTrackInfoTitle;
						if (fieldText == null || fieldText.length() <= 0) {
							value = getString(R.string.track_has_no_title);
						} else {
							value = fieldText;
						}
						textView.setText(value);
					}
					
					// Update the artist
					View headerLine = mTrackInfoView.findViewById(R.id.artist_heading);
					View line = mTrackInfoView.findViewById(R.id.artist_line);
					textView = mTrackInfoView.findViewById(R.id.artist_text);
					// An empty or null value hides the heading, the divider line and the text
					// together.
					boolean lineEmpty = mTrackInfoArtist == null || mTrackInfoArtist.length() <= 0;
					if ( !lineEmpty ) {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.VISIBLE );
						}
						if ( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( mTrackInfoArtist );
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.GONE );
						}
						if ( line != null ) {
							line.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Update the album
					headerLine = mTrackInfoView.findViewById(R.id.album_heading);
					line = mTrackInfoView.findViewById(R.id.album_line);
					textView = mTrackInfoView.findViewById(R.id.album_text);
					lineEmpty = mTrackInfoAlbum == null || mTrackInfoAlbum.length() <= 0;
					if ( !lineEmpty ) {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.VISIBLE );
						}
						if ( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( mTrackInfoAlbum );
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.GONE );
						}
						if ( line != null ) {
							line.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Update the year
					headerLine = mTrackInfoView.findViewById(R.id.year_heading);
					line = mTrackInfoView.findViewById(R.id.year_line);
					textView = mTrackInfoView.findViewById(R.id.year_text);
					lineEmpty = mTrackInfoYear == null || mTrackInfoYear.length() <= 0;
					if ( !lineEmpty ) {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.VISIBLE );
						}
						if ( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( mTrackInfoYear );
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.GONE );
						}
						if ( line != null ) {
							line.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Update the shoutcast data
					headerLine = mTrackInfoView.findViewById(R.id.shoutcast_heading);
					line = mTrackInfoView.findViewById(R.id.shoutcast_line);
					textView = mTrackInfoView.findViewById(R.id.shoutcast_text);
					lineEmpty = mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() <= 0;
					if ( !lineEmpty ) {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.VISIBLE );
						}
						if ( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( mTrackInfoShoutcast );
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.GONE );
						}
						if ( line != null ) {
							line.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Update the description
					headerLine = mTrackInfoView.findViewById(R.id.description_heading);
					line = mTrackInfoView.findViewById(R.id.description_line);
					textView = mTrackInfoView.findViewById(R.id.description_text);
					lineEmpty = mTrackInfoDescription == null || mTrackInfoDescription.length() <= 0;
					if ( !lineEmpty ) {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.VISIBLE );
						}
						if ( line != null ) {
							line.setVisibility( View.VISIBLE );
						}
						if ( textView != null ) {
							textView.setText( mTrackInfoDescription );
							textView.setVisibility(View.VISIBLE);
							// Restore the scroll position
							final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog has laid out its
								// content; before that the view cannot scroll.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, mTrackInfoScrollY);
									}
								});
							}
						}

					} else {
						if ( headerLine != null ) {
							headerLine.setVisibility( View.GONE );
						}
						if ( line != null ) {
							line.setVisibility( View.GONE );
						}
						if ( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}
			
				}
				break;
			}
			case 3: {

				// Picks the metadata source: live streams query the stream server, assets are read
				// from the APK, and other tracks are read by URL through CacheMetadataTask.
				final AudioItem item = mGettingTrackInfo;
				if ( item != null ) {
					String httpUrl = item.url;
					if ( item.type.isLiveStream() ) {
						// A live stream whose URL matches the last one is not fetched again; it
						// shows with an empty result.
						if ( isNewTrackUrl(httpUrl) ) {
							mGettingTrackInfo = item;
							BackgroundTask.FetchListener callbacks = new Audio533522StationStatusListener(this, item);
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(callbacks);
							mBackgroundTask = task;
							task.execute(new String[]{ httpUrl });
						} else {
							showTrackInfo(item, LoadResult.empty());
						}
					} else {
						mGettingTrackInfo = item;
						BackgroundTask.Listener callbacks = new Audio533522TrackInfoLoadedCallback(this, item);
						// Assets are opened as file descriptors, prefixed with the playlist's
						// audio folder when it is set.
						if ( item.isAsset() ) {
							AssetMetadataTask task = new AssetMetadataTask( callbacks );
							mBackgroundTask = task;
							try {
								String fileName = item.url;
								// A list still loading after recreation gives no folder yet.
								String audioFolder = mPlaylist != null ? mPlaylist.audioFolder : null;
								if ( audioFolder != null && !"".equals( audioFolder ) ) {
									fileName = audioFolder + "/" + fileName;
								}
								// openFd throws IOException for a missing asset; the catch below
								// shows the dialog without metadata.
								AssetFileDescriptor afd = getAssets().openFd( fileName );
								task.execute( new AssetFileDescriptor[]{ afd } );
							} catch ( IOException e ) {
								// Show the track info without metadata
								e.printStackTrace();
								// Clears the task state first so the posted runnable shows the
								// plain info dialog.
								mBackgroundTask = null;
								mGettingTrackInfo = null;
								if (mHandler != null) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if ( item.title == null || item.title.isEmpty() ) {
												mTrackInfoTitle = getString(R.string.track_has_no_title);
											} else {
												mTrackInfoTitle = item.title;
											}
											mTrackInfoArtist = "";
											mTrackInfoAlbum = "";
											mTrackInfoYear = "";
											mTrackInfoShoutcast = "";
											mTrackInfoDescription = item.description;
											mTrackInfoScrollY = 0;
											mShowingTrackInfo = true;
											removeDialog(3);
											showDialog(2);
										}});
								}
							}
						} else {
							CacheMetadataTask task = new CacheMetadataTask(callbacks);
							mBackgroundTask = task;
							task.execute(new String[]{ item.url });
						}
					}
				} else {
					// No item means nothing to fetch, so the progress dialog is removed on the
					// main thread.
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED expands again and SAVED loads the saved copy if at most one
	 * day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload the playlist if it is expandable.
		if ( playlistExpandable ) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio533522_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				// Restart the operation
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				// Load from the last save
				loadPlaylist( 24L*60L*60L*1000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * mRetainingInstance marks a configuration-change teardown; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		mRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the refresh flags and the status text; the dialog's
	 * scroll offset is read from the live view only while the dialog is showing, otherwise the
	 * last recorded value is saved.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( mGettingTrackInfo != null ) {
			outState.putParcelable( "GettingTrackInfo", mGettingTrackInfo );
		}
		outState.putString( "LastBad7Html", mLastTrackUrl );
		outState.putBoolean( "ShowingTrackInfo", mShowingTrackInfo );
		if ( mShowingTrackInfo && mTrackInfoView != null ) {
			View scrollView = mTrackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null ) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", mTrackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", mTrackInfoTitle );
		outState.putString( "TrackInfoAlbum", mTrackInfoAlbum );
		outState.putString( "TrackInfoArtist", mTrackInfoArtist );
		outState.putString( "TrackInfoYear", mTrackInfoYear );
		outState.putString( "TrackInfoShoutcast", mTrackInfoShoutcast );
		outState.putString( "TrackInfoDescription", mTrackInfoDescription );
		// Restored as progressWhenReady in onCreate.
		outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", mStatusText );
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the set-as types sent by requestSetAs; the action runs only
		// when the first result is a grant.
		switch ( requestCode ) {
			case 1: {
				// ringtone
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( mPendingItem, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2: {
				// notification
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( mPendingItem, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3: {
				// alarm
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsRingtone( mPendingItem, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		// The pending action is cleared whatever the outcome.
		mPendingType = -1;
		mPendingItem = -1;
	}

	/**
	 * Reads the player type, binds the audio and cache services, registers the three local
	 * receivers and refreshes the player bar, which shows the no-track state until the audio
	 * service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mStreamType = PodcastPreferences.getPlayerType( this );

		// Bind our activity to the audio service.
		if ( !mServiceBound && !mServiceBinding) {
			// Marked before bindService so a second onStart or playTrack does not bind again while
			// the connection is pending.
			mServiceBinding = true;
			// The START action and player type 0 travel with the bind intent.
			Intent svcIntent = new Intent( "com.mivorio.dev455392.app974442.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra( "com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0 );
			bindService( svcIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the audio cache service.
		if ( !mCacheServiceBound ) {
			// The cache service is bound without an action; its connection callback starts the
			// cache sync.
			bindService( new Intent( this, AudioCacheService.class ), mCacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Register to receive broadcasts from the audio service
		if (mAudioServiceReceiver == null) {
			// Local broadcasts from the audio service; AudioServiceReceiver ignores them unless
			// our playlist is the one playing.
			IntentFilter audioServiceFilter = null;
			audioServiceFilter = new IntentFilter( "com.mivorio.dev455392.app974442.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev455392.app974442.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev455392.app974442.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev455392.app974442.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "com.mivorio.dev455392.app974442.broadcast.ERROR" );
			// Every filter also requires CATEGORY_DEFAULT.
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			mAudioServiceReceiver = new AudioServiceReceiver();
			if ( mAudioServiceReceiver != null ) {
				// LocalBroadcastManager delivers only within this process.
				mBroadcastManager.registerReceiver( mAudioServiceReceiver, audioServiceFilter );
			}
		}

		// Register to receive broadcasts from the set ringtone service
		if (mSetRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = null;
			setRingtoneFilter = new IntentFilter( "com.mivorio.dev455392.app974442.SetRingtoneService.RINGTONE_SET" );
			setRingtoneFilter.addAction( "com.mivorio.dev455392.app974442.SetRingtoneService.ERROR" );
			setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if ( mSetRingtoneReceiver != null ) {
				mBroadcastManager.registerReceiver(mSetRingtoneReceiver, setRingtoneFilter );
			}
		}

		// Register to receive broadcasts from the playlist manager
		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app974442.Audio533522.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if ( mPlaylistManagerReceiver != null ) {
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}

		// Update the play/pause buttons and seek bar from the player state.
		refreshPlayerUi();
		
	}

	/**
	 * Saves our copy unless the manager is busy with the file, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and forgets the views and spinner, undoing onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save our copy of the list unless the playlist manager is busy with it
		if ( playlistExpandable && !Audio533522_PlaylistManager.isSavingOrExpanding( this ) ) {
			// Skipped for non-expandable playlists, which are rebuilt from resources each time.
			saveCurrentPlaylist();
		}

		// Cancelling stops the loop and prevents the list redraw in onPostExecute.
		if ( mSyncTask != null ) {
			mSyncTask.cancel( true );
			mSyncTask = null;
		}
		// Cleared here too because onServiceDisconnected is not called for an explicit unbind.
		if ( mCacheServiceBound ) {
			unbindService( mCacheServiceConnection );
			mCacheServiceBound = false;
		}
		
		// Unbind from the audio service.
		if ( mServiceBound) {
			// mServiceBinding is reset with it so onStart binds again.
			unbindService( mServiceConnection);
			mServiceBound = false;
			mServiceBinding = false;
		}
		
		// Unregister the audio service broadcast receiver
		if ( mAudioServiceReceiver != null ) {
			mBroadcastManager.unregisterReceiver( mAudioServiceReceiver );
			mAudioServiceReceiver = null;
		}
		// Unregister the set ringtone broadcast receiver
		if ( mSetRingtoneReceiver != null ) {
			mBroadcastManager.unregisterReceiver( mSetRingtoneReceiver );
			mSetRingtoneReceiver = null;
		}
		// Unregister the playlist manager broadcast receiver
		if ( mPlaylistManagerReceiver != null ) {
			mBroadcastManager.unregisterReceiver( mPlaylistManagerReceiver );
			mPlaylistManagerReceiver = null;
		}
		
		// Forget UI objects
		mTitleView = null;
		// These views are looked up again on the next use.
		mSeekBar = null;
		
		// Hide the refresh spinner icon
		stopRefreshProgress();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private int mRotation = -1;

	/**
	 * Before Android M no write-settings grant exists, so true.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			retVal = Settings.System.canWrite( this );
		}
		return retVal;
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}
	
	/**
	 * Set by startRefreshProgress when no refresh item exists yet; onCreateOptionsMenu applies it.
	 */
	private boolean progressWhenReady;

	/**
	 * Inflates the options menu, shows the share action when enabled, and keeps or removes the
	 * refresh item depending on needRefreshAction, applying a spinner remembered in
	 * progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		// Inflate the options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
			
		// Show the share item if enabled
		if ( mOptionsShareEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
			
		// Show the refresh item if needed
		if ( needRefreshAction ) {
			// Kept so startRefreshProgress and stopRefreshProgress can swap its action view.
			mRefreshItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady ) {
				startRefreshProgress();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * A color of -1 means no toolbar color; otherwise the player bar takes it as background. The
	 * accent color is always passed on to applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady( int color, int accentColor ) {
		if ( color != -1 ) {
			mToolbarColor = color;
			LinearLayout player = findViewById( R.id.music_controls );
			if ( player != null ) {
				player.setBackgroundColor( mToolbarColor );
			}
		}
		applyToolbarColor(accentColor);
	}
	
	/**
	 * Computes the default color (from the argument, or the toolbar theme's primary text color
	 * when -1) and the active color (the theme's secondary text color, falling back to the
	 * default), then tints the player controls: the buttons and time texts in the default color,
	 * the shuffle and repeat indicators in the active color.
	 */
	private void applyToolbarColor(int color) {

		// Without a toolbar theme attribute the existing default color is kept.
		if (color == -1) {
			int target = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (target != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, target));
				mDefaultColor = color;
			}
		} else {
			mDefaultColor = color;
		}
		// The active color equals the default unless the theme provides a secondary text color.
		mActiveColor = mDefaultColor;
		int target = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (target != 0) {
			mActiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, target), mDefaultColor);
		}

		// Update color fields associated with color controls
		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(mDefaultColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(mDefaultColor);
		}

		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(mDefaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(mActiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(mDefaultColor);
		}
	}

	/**
	 * True when no telephony service is available, or when the device reports a phone type other
	 * than none.
	 */
	boolean isPhoneDevice() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
