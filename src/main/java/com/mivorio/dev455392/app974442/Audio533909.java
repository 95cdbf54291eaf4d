/*
 * Shows a list of audio tracks above a bar of playback controls. Playback is driven by Intents to
 * AudioService, cache work goes to AudioCacheService, and loading, expanding and saving the list
 * goes to Audio533909_PlaylistManager. onCreate either builds the playlist at once from resource
 * arrays or asks the manager to load it, and the reply arrives as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the list and undoes all of it. Most UI updates first check, through
 * isPlayingCurrentPlaylist, that the bound service is playing this same playlist.
 */
package com.mivorio.dev455392.app974442;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Activity to display a list of songs to play, and to handle playback
 */

public class Audio533909 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemMenuListener {
    /**
     * Created on the thread that builds the activity, which is the main thread. Metadata callbacks
     * may run on other threads, so they post their dialog work through this handler.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display's rotation at the end of onCreate, and stays -1 if there is
     * no display.
     */
    private int displayRotation = -1;
    /**
     * Track position from the "AutoPlayTrack" extra of the launching Intent. It is read only on a
     * fresh creation and is consumed by refreshList or by the audio service connection, whichever
     * has both a playlist and a service first. Consuming it resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * directly. It decides whether onCreate loads or builds, whether onRestart reloads, and
     * whether onStop saves. It survives recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable lists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * When set and no autoPlayTrack is pending, the first track (index 0) is played once both the
     * playlist and the service exist. onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * The three receiver fields are non-null only between onStart and onStop. The null checks in
     * onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private int toolbarSwatch;
    private AudioCacheApi pendingRefresh;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again on the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * The running cache sync. It is started when the cache service connects and is cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Cached lookup of the title view. It is cleared in playTrackAt and onStop so the next
     * setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;

    private SeekBar seekBar;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Both icon colors are replaced by applyToolbarTheme from the toolbar theme or swatch. The
     * indicator methods pick between them to show whether a mode is on.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;
    private View trackInfoView;
    /**
     * Resource id used by AppLabels to get the app's label for share text. It stays -1 until
     * onCreate fills it.
     */
    int labelResId = -1;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel handlers and saved as ShowingTrackInfo, so the dialog comes back after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll position of the track info description. It is captured in
     * onSaveInstanceState and re-applied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is saved as GettingTrackInfo, so after recreation
     * onCreate knows a fetch was in progress. onPrepareDialog restarts the fetch from it.
     */
    AudioItem pendingItem;
    /**
     * Metadata task currently running for the progress dialog. It is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    BackgroundTask metadataTask;
    /**
     * Saved and restored as LastBad7Html; isNewTrackUrl compares URLs against it.
     */
    volatile String lastTrackUrl;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
     * the no_track string to decide whether a title may be overwritten, and is saved as
     * StatusText.
     */
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533909_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for one item. With a title it gives the title, then album, artist and year
     * joined by ", " in brackets, then the URL for web items. For example, title "Song", album
     * "A", artist "B", year "2000" gives "Song (A, B, 2000)". With no title the URL is used. The
     * result is always wrapped in the listening_to format, so a null item still yields that format
     * with empty text.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of the three fields is present.
                // Missing fields are skipped, so artist and year alone give "Song (B, 2000)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Web URLs are appended after a space so the receiver of the share gets a usable
                // link. Here text is never empty, because a title was found.
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // No title: the URL alone is the text. If that is empty as well, text stays empty.
                title = item.url;
                if (title != null && title.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track info fields for a live stream. info is compared by reference with
     * LoadResult.empty(), so only that exact instance means there is no station data. The
     * stream's song title follows the item title after one blank line. Artist, album and year are
     * always blanked.
     */
    private void setTrackInfo(AudioItem item, LoadResult info) {
        String shoutcastText;
        if (info != null && info != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle()
                    : item.title;
            // Five lines are joined by the platform line separator with no trailing separator.
            // They are the online/offline state (any non-zero status counts as online), current
            // and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stores the list scroll position, player state and current track in the activity's private
     * preferences. refreshList reads listIndex back to restore the scroll. Nothing is written
     * while the layout manager is still null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example on an empty list,
            // so position 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The state is stored only when there is a playlist. Older values stay in
                        // place otherwise.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously. This runs from onPause, so the values are on
                    // disk before the activity may be killed.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Derives the two icon colors and paints the controls. With swatch -1 the default color is the
     * toolbar theme's primary text color, or stays unchanged when the theme attribute is unset.
     * Any other swatch is used directly. The active color is the theme's secondary text color,
     * with the default as fallback. It is called from onCreate with -1 and from
     * onToolbarSwatchReady with the theme color.
     */
    private void applyToolbarTheme(int swatch) {
        if (swatch == -1) {
            int themeValue = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeValue != 0) {
                swatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeValue));
                defaultIconColor = swatch;
            }
        } else {
            defaultIconColor = swatch;
        }
        activeIconColor = defaultIconColor;
        int themeValue = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeValue != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeValue), defaultIconColor);
        }
        // Play, pause, previous, next and both time labels get the default color. The shuffle and
        // repeat indicators start with the active color until the indicator updates repaint them.
        int target = defaultIconColor;

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(target, PorterDuff.Mode.SRC_IN);
        }
        playIcon = findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(target, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(target);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(target);
        }

        ImageView nextPrevIcon = findViewById(R.id.prev);
        if (nextPrevIcon != null) {
            nextPrevIcon.setColorFilter(target, PorterDuff.Mode.SRC_IN);
        }
        nextPrevIcon = findViewById(R.id.next);
        if (nextPrevIcon != null) {
            nextPrevIcon.setColorFilter(target, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(target);
        }
    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps in the current playlist. It
     * then restores the saved scroll position and handles pending auto-play. The adapter must be
     * attached before playTrackAt runs, because playTrackAt reads the item from the adapter.
     */
    private void refreshList() {
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533909);
            list.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only starts when the service is stopped, or paused on a different playlist, so
        // playback is never interrupted. For example, with autoPlayTrack 3 and the service paused
        // on another list, track 3 starts. If it is paused on this list, nothing plays. Both flags
        // are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) come from rows no longer bound
        // and are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index the playlist's current track, then asks the service to play it. Nothing is sent
     * when the adapter has no item at that index or no service is bound, but the playlist index
     * still moves. list must be non-null, since the adapter is read unchecked.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Start playing the playlist from the given position
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev455392.app974442.extra.TRACK_INDEX", index);
            // The play request is sent with startService, so the service keeps running when the
            // activity later unbinds in onStop.
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the bind delivers onServiceConnected, which refreshes the UI
            // itself. Otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshUi();
            }
        }
    }

    /**
     * Fixed-name preferences holding REPEAT_MODE and PLAYLIST_MODE. They are separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev455392.app974442.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from the preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant, and never returns null. So the fallbacks below are reached only
            // when the preferences are null.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads the shuffle mode from the preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode sequenceMode = null;
        if (prefs != null) {
            // As with the repeat mode, valueOf throws on an unknown stored name, so the fallback
            // chain runs only without preferences.
            sequenceMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (sequenceMode == null) {
            if (playlist != null) {
                sequenceMode = playlist.shuffleMode;
            } else if (audioService != null) {
                sequenceMode = audioService.getShuffleMode();
            } else {
                sequenceMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sequenceMode;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev455392.app974442.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app974442.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * True when the telephony service is missing or reports any phone type other than
     * PHONE_TYPE_NONE. It controls whether the ringtone entry is offered and whether setRingtone
     * accepts a ringtone type.
     */
    private boolean hasCellularRadio() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the per-track menu. Each entry's group id is the action and its item id is the track
     * position, which onContextItemSelected reads back. For a cacheable item, a cached track that
     * is not playing gets Play and Delete. An idle uncached one gets Stream, Download and play,
     * and Download. The track this list is playing right now gets Pause, Stop and Reset progress,
     * plus its cache entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_TRACK_INFO_MENU, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets a menu, headed by the generic title and without the track
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(ITEM_RINGTONE_MENU, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(ITEM_NOTIFICATION_MENU, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ITEM_ALARM_MENU, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ITEM_SHARE_MENU, itemPosition, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable()) {
                // Without a bound cache service an empty CacheItem is used, so the item looks
                // uncached and is offered streaming and download.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
                // isPlayingCurrentPlaylist is true only with a non-null audioService, which makes
                // the later audioService.isPlaying call valid.
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemPosition) && audioService.isPlaying()) {
                    menu.add(ITEM_PAUSE_MENU, itemPosition, 0, R.string.audio_context_menu_pause);
                    menu.add(ITEM_STOP_MENU, itemPosition, 0, R.string.audio_context_menu_stop);
                    menu.add(ITEM_RESET_PROGRESS_MENU, itemPosition, 0, R.string.audio_context_menu_reset_progress);
                } else if (cacheItem.cached) {
                    menu.add(ITEM_PLAY_MENU, itemPosition, 0, R.string.audio_context_menu_play);
                } else {
                    menu.add(ITEM_STREAM_MENU, itemPosition, 0, R.string.audio_context_menu_stream);
                }
                if (cacheItem.cached) {
                    menu.add(ITEM_DELETE_MENU, itemPosition, 0, R.string.audio_context_menu_delete);
                } else if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(ITEM_CANCEL_DOWNLOAD_MENU, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(ITEM_DOWNLOAD_AND_PLAY_MENU, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(ITEM_DOWNLOAD_MENU, itemPosition, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Group ids for the context menu. Ringtone, notification and alarm (1, 2, 3) double as
     * permission request codes and as pendingPermissionRequest values, so they must stay distinct
     * from each other and from CAN_WRITE_SETTINGS_REQUEST.
     */
    private static final int ITEM_DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int ITEM_DOWNLOAD_MENU = 12;
    private static final int ITEM_CANCEL_DOWNLOAD_MENU = 13;
    private static final int ITEM_PLAY_MENU = 14;
    private static final int ITEM_STREAM_MENU = 15;
    private static final int ITEM_PAUSE_MENU = 16;
    private static final int ITEM_STOP_MENU = 17;
    private static final int ITEM_RESET_PROGRESS_MENU = 18;
    private static final int ITEM_DELETE_MENU = 19;
    private static final int ITEM_TRACK_INFO_MENU = 6;
    private static final int ITEM_RINGTONE_MENU = 1;
    private static final int ITEM_NOTIFICATION_MENU = 2;
    private static final int ITEM_ALARM_MENU = 3;
    private static final int ITEM_SHARE_MENU = 4;

    /**
     * Runs when the system write-settings screen returns. The result code is ignored because
     * canWriteSettings reads the real state. If access was granted and a request is pending, it
     * continues with the storage permission step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAN_WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1
                            && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Item id is the track index and group id the action, as set by onCreateItemContextMenu. Every
     * group handled below returns true, even when a guard skipped the work. Unknown groups and a
     * NO_POSITION index go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case ITEM_STREAM_MENU:
            case ITEM_PLAY_MENU:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Only records the item and opens the progress dialog. onPrepareDialog for that dialog
            // starts the actual metadata fetch.
            case ITEM_TRACK_INFO_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // The three sound entries share one flow. Without write-settings access the user is
            // sent to the system screen first, and the request resumes in onActivityResult. With
            // it, the storage permission step runs and ends in setRingtone.
            case ITEM_RINGTONE_MENU:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ITEM_RINGTONE_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ITEM_RINGTONE_MENU, trackIndex);
                    }
                    return true;
                }
                break;
            case ITEM_NOTIFICATION_MENU:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ITEM_NOTIFICATION_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ITEM_NOTIFICATION_MENU, trackIndex);
                    }
                    return true;
                }
                break;
            case ITEM_ALARM_MENU:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ITEM_ALARM_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ITEM_ALARM_MENU, trackIndex);
                    }
                    return true;
                }
                break;
            // Shares the item's describeItem text. If that text is empty, it falls back to naming
            // the app label.
            case ITEM_SHARE_MENU:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, labelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Stops only when this playlist is loaded in the service and the chosen row is its
            // current track. Other rows are ignored.
            case ITEM_STOP_MENU:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Same guard as stop: only the current track of the playlist the service holds can be
            // paused from its row.
            case ITEM_PAUSE_MENU:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingCurrent) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // For the track playing now, it seeks the service to 0 and clears the stored progress.
            // For any other track it only clears the stored progress, and only when the cache
            // service is bound. The list is redrawn so progress markers update.
            case ITEM_RESET_PROGRESS_MENU:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refreshList = false;
                    if (playingCurrent && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // A bound cache service deletes directly. Otherwise a DELETE Intent carrying the URL
            // is sent, which also starts the cache service.
            case ITEM_DELETE_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.url);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev455392.app974442.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app974442.extra.FROM_URI", audioItem.url);
                    startService(intent);
                    return true;
                }
                break;
            // Builds a PendingIntent that makes AudioService play this track with this playlist,
            // and hands it to the cache service to fire once the download ends. Live streams and
            // non-cacheable items are skipped.
            case ITEM_DOWNLOAD_AND_PLAY_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    // Each PendingIntent gets its own request code from IdGenerator.
                    // PendingIntents whose Intents differ only in extras and share a request code
                    // are treated as the same one, so the extras of an earlier request would be
                    // reused.
                    int token = IdGenerator.nextId();
                    Playlist p = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev455392.app974442.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev455392.app974442.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYLIST_ID", p.id);
                    }
                    playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio533909_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev455392.app974442.extra.TITLE", title);
                    }

                    // The play Intent also carries a PendingIntent that loads the saved playlist
                    // JSON, which the service can use to rebuild the list before playing.
                    Intent loadPlaylistIntent = Audio533909_PlaylistManager.createLoadIntent(this,
                            "Audio533909_playlist.json");
                    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this,
                            IdGenerator.nextId(),
                            loadPlaylistIntent, 0);
                    playIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoadPendingIntent);
                    PendingIntent pi = PendingIntent.getService(this,
                            token,
                            playIntent, 0);
                    if (pi != null) {
                        // With a bound cache service the download starts directly. Otherwise the
                        // same request goes as a DOWNLOAD Intent with AUTOPLAY true and the play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url,
                                    false,
                                    true,
                                    pi);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev455392.app974442.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev455392.app974442.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev455392.app974442.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev455392.app974442.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Plain download with no playback afterwards. It goes through the bound service or
            // through a DOWNLOAD Intent with AUTOPLAY false.
            case ITEM_DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.url);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev455392.app974442.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app974442.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.mivorio.dev455392.app974442.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
                break;
            // Cancelling needs a bound cache service. Without one nothing happens, yet the method
            // still returns true.
            case ITEM_CANCEL_DOWNLOAD_MENU:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs in the background against the activity's fields. It brings each playlist item's cache
     * record in line with the files on disk and with what the audio service is doing. It is
     * started when the cache service connects and cancelled in onStop. Each loop also stops early
     * once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio533909 activity;

        /**
         * Brings the cache states of the playlist items in line with the cached files
         * and the state of the audio service.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean needRedraw = false;
            // Nothing is checked until both a playlist and the cache service exist. The result is
            // then false, so no redraw follows.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheSyncEnabled = NetworkUtils.isCacheSyncEnabled();
                boolean allowQueuedDownloads = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is compared, so
                    // isCurrentItem is not tied to a track of this list.
                    AudioItem currentItem = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged cached keeps its flag only when cache sync is
                                // enabled and the named file exists. In every other case the flag
                                // is cleared.
                                if (cacheItem.cached) {
                                    boolean cachedFileOk = false;
                                    if (cacheSyncEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName)).exists())
                                            cachedFileOk = true;
                                    }
                                    if (!cachedFileOk) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needRedraw = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cachedFileOk = false;
                                    if (cacheSyncEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                        activity.audioCacheService.getItemPath(
                                                                cacheItem.fileName)).exists()) {
                                            cachedFileOk = true;
                                        }
                                    }
                                    if (cachedFileOk) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    needRedraw = true;
                                }
                                // status comes from the snapshot taken above, not from the updates
                                // just made. A record reset to NONE is therefore still judged by
                                // its old status below.
                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads are restarted only when auto-download is
                                // allowed, and only for cacheable items that are not live streams.
                                if (allowQueuedDownloads
                                        && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                   if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                       activity.audioCacheService.setItemStatus(uri,
                                               CacheItem.Status.STOPPED);
                                       needRedraw = true;
                                   }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it alone
                            // and asks for no redraw.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                } else {
                                    continue;
                                }
                                needRedraw = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run. No playback status
                    // is rewritten.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count && !isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isItemAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean cachedFileOk = false;
                                    if (cacheSyncEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.audioCacheService
                                                .getItemPath(cacheItem.fileName)).exists())
                                            cachedFileOk = true;
                                    }
                                    // An intact cached file needs no change and no redraw.
                                    if (cachedFileOk) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean cachedFileOk = false;
                                    if (cacheSyncEnabled && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(
                                                activity.audioCacheService.getItemPath(
                                                cacheItem.fileName)).exists()) {
                                            cachedFileOk = true;
                                        }
                                    }
                                    if (cachedFileOk) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needRedraw = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed flag is handed to onPostExecute on the main thread.
            return new Boolean(needRedraw);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only when some record changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRedraw = (Boolean) result;
            if (!isCancelled() && needRedraw && activity.list != null) {
                final RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stops the refresh progress shown on the refresh menu item.
     */
    private void stopRefreshProgress() {
        // Clearing the action view restores the plain refresh icon. The flag is cleared too, so a
        // later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. An empty playlist carrying
     * the saved shuffle and repeat modes is stored as the manager's current playlist first, and
     * the manager then fills it. SAVE_AFTER_EXPANDING makes the manager save the result itself.
     * The reply is PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533909_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio533909/playlist_974442_455392_533909";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio533909_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533909_track_files);
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533909_track_titles);
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533909_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533909_track_types);
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME", "Audio533909_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or marks it to be shown once the menu exists.
        updateRefreshMenu();
    }

    /**
     * Hands the playlist to the manager through its static current-playlist slot before the SAVE
     * Intent, so the manager writes this instance to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.action.SAVE", null, this,
                Audio533909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME",
                "Audio533909_playlist.json");
        Audio533909_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON list, passing maxAgeMilliseconds as
     * MAX_AGE_MILLISECS. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.action.LOAD", null, this,
                Audio533909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.FILENAME",
                "Audio533909_playlist.json");
        intent.putExtra("com.mivorio.dev455392.app974442.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Points prevPlaylist's current index at the track the service is playing, copies the player
     * state, and makes the service use prevPlaylist. When the service holds a different playlist
     * by isSamePlaylist, it returns without touching the service. When the service already holds
     * this very instance, the index search is skipped.
     */
    private void syncWithService(Playlist prevPlaylist) {
        if (audioService != null && prevPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(prevPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if prevPlaylist has the same track
                    // there. Otherwise the track is found by item, then by URL. For example, if
                    // the service says index 4 but a reload inserted a track at 0, the playing
                    // item is found at 5. A track that cannot be found leaves the index unchanged.
                    if (index == -1
                            || !AudioItem.sameTrack(
                            prevPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = prevPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try by URI
                                index = prevPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (prevPlaylist.isValidIndex(index)) {
                        prevPlaylist.setCurrentIndex(index);
                    }
                }
                prevPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(prevPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, and that the
     * index gives an item. It then rejects live streams, and rejects ringtones on devices without
     * a radio. If all checks pass, it starts SetRingtoneService with the item, the playlist's
     * audio folder and the type. Each failure shows its own toast instead.
     */
    private void setRingtone(int index, final int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasCellularRadio() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app974442.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app974442.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev455392.app974442.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RINGTONE_TYPE constants are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Shuffle on paints the icon with the default color; sequential uses the active color and
     * resets the drawable. The SHUFFLE case keeps whatever drawable is shown.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, and stores it as
     * PLAYLIST_MODE for getShuffleMode. The service's list is shuffled separately only when there
     * is no activity list or hasSameOrder reports a different order. The toast is skipped for null
     * or empty messages, as menu choices pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and ONE_TRACK uses the repeat-one icon. The
     * color is chosen by mode: active for OFF, default for the others.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, repaints the indicator, and stores
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repaints both indicators from the stored modes. It runs once the audio service connects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles the control bar. Previous and next go to the service when it plays this list.
     * Otherwise they only move this list's current index and redraw, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play Intent, so the button plays
                // this list even when the service held another one.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Without a playlist, track 0 is requested.
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev455392.app974442.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with its own toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    return;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));

            }
        }
    }

    /**
     * Reads the player type preference, binds the audio service (unless bound or a bind is under
     * way) and the cache service, registers the three local receivers, and refreshes the UI.
     * localBroadcastManager must already be set by onCreate.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind still waiting for onServiceConnected, so a quick stop and
        // start does not bind twice. onStop resets it only when the bind had completed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent =  new Intent("com.mivorio.dev455392.app974442.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app974442.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app974442.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app974442.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app974442.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app974442.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app974442.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app974442.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshUi();
    }

    /**
     * Result callback for a station status fetch, also called directly with empty info. The task
     * fields are cleared at once. The dialog swap is posted to the handler because the caller may
     * not be on the main thread.
     */
    void showTrackInfo(
            final AudioItem item,
            final LoadResult info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission codes 1 to 3.
     */
    private static final int CAN_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Records the text in statusText even when the view cannot be found, so it can be saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * False for a null URL, otherwise true unless it equals lastTrackUrl. A live stream whose URL
     * equals lastTrackUrl gets empty station info without a new fetch.
     */
    private boolean isNewTrackUrl(String url) {
        if (url == null) {
            return false;
        }
        return !url.equals(lastTrackUrl);
    }

    /**
     * Reuses one Toast, so quick mode toggles replace the shown text instead of queueing several
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Ringtone kinds passed to SetRingtoneService as RINGTONE_TYPE. getRingtoneTypeName accepts
     * only these three values.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Feature switches. The first four decide which context menu entries appear and whether their
     * actions run. shareOptionEnabled keeps or removes the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True only when a service is bound, a playlist exists and the service holds the same playlist
     * by isSamePlaylist. Many callers rely on it to know that audioService is non-null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Polls the service position once a second and updates the seek bar and the current time. It
     * posts itself again only while the service is playing, so a pause ends the loop. refreshUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It runs while playback
     * is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the next blink tick applies. It is flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * progressWhenReady ends up true only when there is no refresh menu item yet.
     * onCreateOptionsMenu calls this again once the item exists, and the flag is saved as
     * StartProgressWhenActionReady, so the state also survives recreation.
     */
    private void updateRefreshMenu() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Looks the label up lazily, so it still works after onStop has dropped other cached views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Re-reads the seek bar because onStop sets it to null.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this list, the bar is
     * enabled and its range, position, total time and listener are set, and polling starts if it
     * is playing. Otherwise everything goes to zero with the no_track title and a full list
     * redraw.
     */
    private void refreshUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrent = audioService != null && isPlayingCurrentPlaylist();
            if (playingCurrent) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown or
                    // the title is no_track, so stream or error text already shown is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String s = "0:00";
                    // A duration of -1 leaves the total at 0:00.
                    if (duration != -1) {
                        s = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(s);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is the one
                        // playing. The time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // list is set in onCreate and is read here without a check.
                final RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }//refreshUi

    /**
     * The pause button shows only while playing this list, and the play button shows in every
     * other case, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }//updatePlayPauseButtons

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking is stopped only when the time label has been looked up. The label is then forced
     * visible, so it cannot stay hidden mid-blink.
     */
    private void stopBlinking() {

        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, sync it with the service and redraw. LOADED also saves the list and refreshes
     * the controls. EXPANDED instead stops the refresh spinner. NOT_LOADED triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service's list with
                // the previous playlist. A service with no list counts as the same group and gets
                // the new one.
                boolean serviceIsInSameGroup = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio533909_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the old one in place and changes nothing.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back, so the saved file carries the restored
                    // modes and current index.
                    savePlaylist();
                    if (serviceIsInSameGroup) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsInSameGroup = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio533909_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceIsInSameGroup) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev455392.app974442.Audio533909.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.mivorio.dev455392.app974442.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws on a name it does not know. Of the errors,
                    // only an expansion failure changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Everything is ignored unless the service
     * is playing this playlist, so another list's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app974442.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                        "com.mivorio.dev455392.app974442.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev455392.app974442.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name, so the
                // service must always send one.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button at once, so a tap during buffering pauses
                    // instead of starting again.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }//switch
                // Every state change redraws the rows so their per-track play markers follow.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app974442.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.mivorio.dev455392.app974442.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev455392.app974442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev455392.app974442.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives after a stop is
                // blanked instead, unless the title still reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev455392.app974442.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev455392.app974442.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. A broadcast without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev455392.app974442.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }//AudioServiceReceiver

    /**
     * Taken from the service binder and kept after disconnects; onDestroy clears it. Code
     * throughout checks it for null before use.
     */
    private AudioService audioService;

    /**
     * Stores the service and refreshes the controls. It then makes activity and service share one
     * playlist. If the service already holds a non-empty list that isSamePlaylist with ours, that
     * instance is adopted. If it holds none, ours is given to it. A pending auto-play or refresh
     * then plays at once, without the stopped-or-paused check that refreshList makes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared. audioService stays set, so later calls still reach the old
            // reference.
            serviceBound = false;
        }
    };//serviceConnection

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Opens the cache's data file, merges this activity's own cache file into it, and then starts
     * a cache sync. The sync comes last so it sees the merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCachedFile("Audio533909_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio533909.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // Drops any pending refresh request tied to the old connection.
            pendingRefresh = null;
        }
    };//serviceConnection

    /**
     * Runs only for expandable lists. It refreshes ads and reads the manager's stored status. An
     * EXPANDED status starts a new expansion. A SAVED status reloads the file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus state = Audio533909_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                // A saved file older than a day is not loaded.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }//onRestart

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Before Android M no special access is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Asks the user to allow modifying the system settings.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app974442"));
                                startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio533909.this.pendingPermissionRequest = -1;
                                Audio533909.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio533909.this.pendingPermissionRequest = -1;
                        Audio533909.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener handles back presses and taps outside.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, the system request is made,
     * after a rationale dialog if the platform asks for one. The request code is the menu group
     * id, so onRequestPermissionsResult knows which sound type to set. With the permission, the
     * sound is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio533909.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio533909.this.pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio533909.this.pendingPermissionRequest = -1;
                                        Audio533909.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio533909.this.pendingPermissionRequest = -1;
                                Audio533909.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }

        } else {

            // Group ids map to ringtone types: 1 gives a ringtone, 2 a notification sound, 3 an
            // alarm sound.
            switch (pendingPermissionRequest) {
                case ITEM_RINGTONE_MENU: setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_RINGTONE); break;
                case ITEM_NOTIFICATION_MENU: setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION); break;
                case ITEM_ALARM_MENU: setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_ALARM); break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }//requestRingtonePermission

    /**
     * The request codes are the sound group ids set by requestRingtonePermission. Only a granted
     * first result sets the sound. The pending fields are cleared afterwards in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ITEM_RINGTONE_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case ITEM_NOTIFICATION_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case ITEM_ALARM_MENU:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }//onRequestPermissionsResult

    /**
     * Tints the control bar with the toolbar swatch when one is given (-1 means none). The icon
     * colors are then derived from themeColor, which also uses -1 for the theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets up the activity. It gets the broadcast manager that onStart needs, inflates the control
     * bar, wires the buttons and the list, restores saved state, and reads auto-play from the
     * Intent. It then starts or skips the playlist load, and finally applies volume, ads, rotation
     * and theme.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533909_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        {
            ImageButton button = findViewById(R.id.prev);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = findViewById(R.id.next);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        {
            ImageButton button = findViewById(R.id.indicator_shuffle);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = findViewById(R.id.indicator_repeat);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        // Most methods use list without a null check, so the layout must contain this recycler
        // view.
        list = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its size, so it can skip some
        // layout passes.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = AppLabels.getLabelResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a metadata fetch was cut off by recreation. onPrepareDialog
            // restarts it from pendingItem.
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
        final String EXTRA_FROM_NOTIFICATION = "fromNotification";
        Intent intent = getIntent();
        // After recreation the track was acted on already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            // The fromNotification flag is read but plays no part in what follows.
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        refreshPending = false;
        // While the manager is already loading or expanding, no new request is sent, and the
        // pending broadcast will deliver the list. Otherwise expandable lists are loaded from the
        // saved file, and fixed lists are built here at once and shown.
        if (!Audio533909_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533909_track_types,
                    R.array.Audio533909_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 when track info is shown or being fetched, and DAY_IN_MILLIS otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo
                        ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio533909/playlist_974442_455392_533909";
                expander = expander.loadTracks(this,
                        R.array.Audio533909_track_files,
                        R.array.Audio533909_track_titles,
                        R.array.Audio533909_track_descriptions,
                        R.array.Audio533909_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only on a fresh creation is the flag worked out again; after recreation the saved
            // value stands.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533909_track_types, R.array.Audio533909_track_files);
            }
            if (Audio533909_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.addAdView(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Keeps the share item pinned as an action when allowed. It keeps the refresh item only for
     * expandable lists, and shows its spinner now if one was requested before the menu existed. It
     * finishes through the base class's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem((R.id.share));
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            // Without a refresh action, the field is cleared so spinner calls find no item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.addAdView(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the item and service references before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                          ? R.id.shuffle_mode_off
                          : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Repeat choices act only when a playlist exists. Shuffle choices
     * leave handled false, so after changing the mode the item is still passed to super. Any item
     * not handled here gets super's answer.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.goto_current_track:
                // Scrolls to the service's track when it plays this list; the toast only when none plays.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position and player state are saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String songDescription = "";
                // A prepared service supplies the now-playing text, unless it reads no_track,
                // followed by the URL for web items. Otherwise the current playlist item is
                // described. If both give nothing, the app label is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        songDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (songDescription.length() > 0) {
                            songDescription += " ";
                        }
                        songDescription += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songDescription = describeItem(playlist.getCurrentItem());
                }
                if (songDescription.length() == 0) {
                    songDescription = getString(R.string.listening_to, AppLabels.getLabel(this, labelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songDescription);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs. The track info view is kept in trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. The progress
     * dialog's cancel stops the running fetch.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing further unless a fetch task exists.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including the re-show after recreation. For the info dialog it
     * fills each section from the trackInfo fields and hides heading, line and text together when
     * a field is empty. For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be visible and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll applies after layout has measured the
                            // description text.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = pendingItem;
                // Without an item there is nothing to fetch. The removal is posted rather than
                // done during preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    break;
                }
                // Live streams are fetched as station status, but only for a URL that
                // isNewTrackUrl accepts. A repeated URL shows the dialog with empty station info.
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.url)) {
                        this.pendingItem = item;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio533909StationStatusListener(this, item));
                        metadataTask = task;
                        task.execute(new String[] {item.url});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                    break;
                }
                this.pendingItem = item;
                // Shared result path for asset and cache fetches. A null result falls back to the
                // item's own fields, while the description comes from the item in both cases.
                BackgroundTask.Listener listener = new BackgroundTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final AudioItem metadata) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    AudioItem source = metadata != null ? metadata : item;
                                    trackInfoTitle = source.title;
                                    trackInfoAlbum = source.album;
                                    trackInfoArtist = source.artist;
                                    trackInfoYear = source.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset files are read through a file descriptor opened from the app's assets.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;
                    try {
                        String uri = item.url;
                        // A list still loading after recreation gives no folder yet.
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // Prefixes the playlist's audio folder when it is set. For example, folder
                        // "music" and URL "a.mp3" give "music/a.mp3", and an empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            // Show what is known about the item without the file's metadata
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    setTrackInfo(item, LoadResult.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Every item that is not an asset is read by the cache metadata task from its
                    // URL.
                    CacheMetadataTask task = new CacheMetadataTask(listener);
                    metadataTask = task;
                    task.execute(new String[] {item.url});
                }
                break;
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers. Cached views
     * are cleared and the spinner stopped. A service started through startService keeps running
     * after the unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio533909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Bind state is cleared only when the bind had completed; a bind still pending keeps
            // serviceBinding set.
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes the keys onCreate reads back. GettingTrackInfo is present only while a fetch is under
     * way, which is how onCreate tells the two cases apart. The info scroll is read from the live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

}//Audio533909
