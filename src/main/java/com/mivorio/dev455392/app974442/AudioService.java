/*
 * Plays tracks on a Player, a MediaPlayer that knows whether it may seek, moving through
 * Preparing, Playing, Paused and Stopped. Start intents via onStartCommand and calls from bound
 * screens end in playItem, which releases the old player, chooses an asset, cached file or URL as
 * source and prepares asynchronously; setPlaybackState then starts the prepared player. Each state
 * change is copied into the playlist and sent as a local broadcast, and showNotification keeps the
 * service in the foreground only while Playing. A play for a playlist not yet held is parked in
 * the static waitingService until that playlist arrives.
 */
package com.mivorio.dev455392.app974442;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist (assets of the playlist's audio folder, cached files or URLs)
 * on a MediaPlayer, for the bound audio screens and for start intents. It reports its state by
 * local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Copied into Playlist.playerState and broadcast by name in the STATE extra, so renaming a
     * constant changes what listeners receive.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Whether this service currently holds audio focus; requestAudioFocus and abandonAudioFocus
     * check it so focus is not requested or abandoned twice.
     */
    enum FocusState {
        Focused, Blocked
    }

    interface PlaybackCapabilities {
        enum Capability {
            SEEK_TO
        }

        boolean hasCapability(Capability capability);
    }

    /** The media player, which can seek unless it plays a live stream. */
    static class Player extends MediaPlayer implements PlaybackCapabilities {
        /**
         * Set from the item's type in playItem before preparing; true makes rewind and seekTo do
         * nothing.
         */
        boolean liveStream;

        @Override
        public boolean hasCapability(Capability capability) {
            return capability == Capability.SEEK_TO && !liveStream;
        }
    }

    private static final String PREFIX = "com.mivorio.dev455392.app974442.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String CHANNEL_ID = "audio";
    /** A stream that fails is prepared again this many times before the error is reported. */
    private static final int MAX_RETRIES = 3;

    /** The service that waits for a playlist to be loaded before it starts playing. */
    private static AudioService waitingService;

    /** Failed attempts on the current track; the screens reset it with every handover. */
    public int retryCount = 0;

    /**
     * Null while stopped; a new Player is built for every track and every retry, so references to
     * an older one go stale.
     */
    Player player;
    PlayerState playbackState = PlayerState.Stopped;
    FocusState focusState = FocusState.Blocked;
    AudioFocusHelper focusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set only by the prepared callback in playItem and cleared by releasePlayer before the player
     * is dropped, so a true value also means player is not null.
     */
    private boolean prepared;
    /**
     * Set in setDataSource only for a web url that is not cached; onError retries only while it is
     * true.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private String notificationText = "";
    private boolean notificationShown;
    /**
     * With pendingPlaylistId and pendingTrackIndex this describes a start waiting for a playlist;
     * stop, a pause while stopped and setAutoStart(false) cancel it.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Two ids so the foreground notification and the plain one can be swapped in showNotification
     * without one replacing the other.
     */
    int getForegroundId() {
        return 3;
    }

    int getNotificationId() {
        return 4;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper();
        // Notification channels exist from Android O on; low importance shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            getNotificationManager().createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static slot only if it still points at this service, so a destroyed service
        // is never asked to start a pending track.
        if (waitingService == this) {
            waitingService = null;
        }
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        getNotificationManager().cancel(getNotificationId());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent serviceIntent, int flags, int startId) {
        if (serviceIntent != null) {
            String action = serviceIntent.getAction();
            if (getPlayAction().equals(action)) {
                play(serviceIntent);
            } else if (getPauseAction().equals(action)) {
                pause(serviceIntent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((ACTION_PREFIX + "URL").equals(action)) {
                playUrl(serviceIntent);
            } else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(serviceIntent);
            }
        }
        // Not sticky: after killing the process the system does not recreate the service unless
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    // Commands

    /**
     * Plays TRACK_INDEX of the playlist (the current track without it). The track that is
     * already playing goes on, a paused one resumes. A PLAYLIST_ID the service does not hold
     * sends PLAYLIST_LOAD_INTENT, and the track starts once that playlist is loaded.
     */
    void play(Intent serviceIntent) {
        // -1 when the intent names no track, which selects the current track below.
        int index = serviceIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = serviceIntent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A named playlist that is not the one held (or none held yet) cannot be played now: the
        // request is stored, this service becomes the waiting one, and the caller's load intent is
        // fired.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoStart = true;
            waitingService = this;
            String title = serviceIntent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = serviceIntent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent is reported as an error, but autoStart and the
                    // pending request stay set.
                    onError(e.getMessage());
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Without a track the current one plays, or else the first in play order.
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        // Taken before setCurrentIndex, so an index with no track leaves the playlist's position
        // unchanged.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Same url while not stopped: Paused resumes, while Playing or Preparing just continue; a
        // different url or the Stopped state starts the track afresh.
        if (playbackState != PlayerState.Stopped && item.isSameTrack(currentItem)) {
            if (playbackState == PlayerState.Paused) {
                resume();
            }
            return;
        }
        playItem(item);
    }

    /**
     * Plays the intent's data URI as a standalone AUDIO item; the playlist's index is untouched,
     * so unless the url equals the playlist's current track, onCompletion stops instead of
     * advancing.
     */
    void playUrl(Intent serviceIntent) {
        if (serviceIntent.getData() != null) {
            String url = serviceIntent.getData().toString();
            playItem(new AudioItem(url, serviceIntent.getStringExtra(EXTRA_TITLE), null, AudioItem.Type.AUDIO));
        }
    }

    /** A pause while stopped leaves nothing to pause; unless ignored it drops a pending start. */
    void pause(boolean ignoreIfStopped) {
        if (playbackState == PlayerState.Stopped) {
            if (!ignoreIfStopped) {
                autoStart = false;
            }
            return;
        }
        if (playbackState == PlayerState.Paused) {
            return;
        }
        // While still preparing nothing is playing yet; onPrepared then sees Paused and does not
        // start the track.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        setPlaybackState(PlayerState.Paused);
        onPlaybackPaused();
    }

    void pauseIfPlaying() {
        if (playbackState == PlayerState.Playing) {
            // Passes true, though in the Playing state the flag is never read.
            pause(true);
        }
    }

    void playIfPaused(Intent serviceIntent) {
        // Only from Paused, so this can neither start playback from Stopped nor restart a track
        // that is preparing.
        if (playbackState == PlayerState.Paused) {
            play(serviceIntent);
        }
    }

    /**
     * The player is released and currentItem cleared before the Stopped broadcast, so listeners
     * see no track; stopSelf ends the started service, which stays alive while screens are bound.
     */
    void stop() {
        autoStart = false;
        releasePlayer();
        currentItem = null;
        abandonAudioFocus();
        stopForeground(true);
        notificationShown = false;
        setPlaybackState(PlayerState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    /** Moves to the next track in play order; at the end without repeat the track goes on. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            // playItem runs first so currentItem, and the title the hook reads, is already the new
            // track.
            playItem(playlist.getCurrentItem());
            onPlaybackSkipped();
        }
    }

    void previous() {
        // Playlist.previous decides whether there is an earlier track; false leaves playback as it
        // is.
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
            onPlaybackSkipped();
        }
    }

    /** Restarts the current track from its beginning. */
    void rewind() {
        // The prepared check comes first, which also guarantees player is not null.
        if (prepared && player.hasCapability(PlaybackCapabilities.Capability.SEEK_TO)) {
            player.seekTo(0);
            onPlaybackRewound();
        }
    }

    /**
     * Position in milliseconds; ignored before preparation and for live streams, and the new
     * position is broadcast at once, before the player has finished seeking.
     */
    public void seekTo(int position) {
        if (prepared && player.hasCapability(PlaybackCapabilities.Capability.SEEK_TO)) {
            player.seekTo(position);
            onProgress(nowPlayingText, position);
        }
    }

    private void resume() {
        // If the track is still preparing, setPlaybackState cannot start it; onPrepared later
        // finds Playing and starts it then.
        requestAudioFocus();
        setPlaybackState(PlayerState.Playing);
        notificationText = getPlayingText();
        showNotification();
    }

    private String getPlayingText() {
        return getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    // Playback

    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        // A retry of the same url keeps retryCount and sends no TRACK_CHANGED; a different url
        // resets the count to 0.
        if (!item.isSameTrack(currentItem)) {
            retryCount = 0;
            currentItem = item;
            sendBroadcast("broadcast.TRACK_CHANGED");
        }
        // The old player is released before a new one is built, so only one player holds audio at
        // a time.
        releasePlayer();
        player = new Player();
        player.liveStream = item.type.isLiveStream();
        // Marked prepared here, since a subclass's onPrepared need not call this one.
        player.setOnPreparedListener(mediaPlayer -> {
            prepared = true;
            onPrepared(mediaPlayer);
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        requestAudioFocus();
        setNowPlayingText(getTrackTitle());
        updateNotificationText(getTrackTitle());
        try {
            setDataSource(item);
            // The state turns Preparing only after the source is set, so a source that fails to
            // open goes straight to failTrack.
            setPlaybackState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Falls back to the url when the exception carries no message.
            failTrack(e.getMessage() != null ? e.getMessage() : item.url);
        }
    }

    /** An asset is opened from the playlist's audio folder, a cached web track from its file. */
    private void setDataSource(AudioItem item) throws IOException {
        // Reset first so an asset or cached file never counts as streaming, even after a streamed
        // track.
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.audioFolder : null;
            // Example: folder "music" and url "a.mp3" open asset "music/a.mp3"; with no playlist
            // or an empty folder, "a.mp3" is opened from the asset root.
            String fileName = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            AssetFileDescriptor afd = getAssets().openFd(fileName);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The finally closes the descriptor whether or not setDataSource throws.
                afd.close();
            }
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // Without a cache map, or with the url not cached, the url itself becomes the source.
        if (cacheMap != null && cacheMap.isItemCached(item.url)) {
            player.setDataSource(cacheMap.getItemPath(item.url));
        } else {
            // Only uncached http or https urls count as streaming; a url with another scheme plays
            // directly but gets no retries.
            streaming = item.isWebUrl();
            player.setDataSource(item.url);
        }
    }

    private void releasePlayer() {
        // Cleared before the player is dropped, so prepared never holds while player is null.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (playbackState == PlayerState.Paused) {
            // Paused while preparing: the prepared track waits for a resume.
            return;
        }
        // prepared is already true here, so setPlaybackState calls start.
        setPlaybackState(PlayerState.Playing);
        notificationText = getPlayingText();
        showNotification();
    }

    /**
     * The ended track is followed by the next in play order, as the repeat mode allows. A URL
     * played apart from the playlist just stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Advances only while the ended item is still the playlist's current track; a standalone
        // url, or a playlist that has moved on, stops the service instead.
        if (playlist != null && currentItem.isSameTrack(playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only uncached web tracks are retried, each time through playItem with a fresh player;
        // with MAX_RETRIES at 3, the fourth error in a row reports the failure.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            playItem(currentItem);
        } else {
            failTrack(getString(R.string.audio_error_playing, getTrackTitle()));
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void failTrack(String message) {
        // Stops first, so the error broadcast arrives after the Stopped state.
        stop();
        onError(message);
    }

    // State

    /** Starts the prepared player when the state becomes Playing, and broadcasts the state. */
    void setPlaybackState(PlayerState state) {
        playbackState = state;
        // Every route to Playing (prepared, resume, focus regained) starts the player here; the
        // isPlaying test avoids a second start on an already running player.
        if (state == PlayerState.Playing && prepared && !player.isPlaying()) {
            player.start();
        }
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        // This class always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes an empty string, so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String action) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Hooks, which SoundboardService silences

    protected void onPlaybackPaused() {
        notificationText = getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")";
        showNotification();
    }

    protected void onPlaybackStopped() {
        // Only the plain notification is cancelled here; stop has already ended the foreground
        // one.
        getNotificationManager().cancel(getNotificationId());
    }

    protected void onPlaybackSkipped() {
        updateNotificationText(getTrackTitle());
    }

    protected void onPlaybackRewound() {
        onProgress(nowPlayingText, 0);
    }

    protected void onError(String msg) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", msg);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    protected void onProgress(String msg, long playbackTime) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // The position goes out in milliseconds as an int extra.
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) playbackTime);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Playlist

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes over a playlist (a fresh copy of the playing one too) without interrupting playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a start that waits for a playlist to be loaded. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report no repeat and sequential play.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by the playlist managers on their worker threads when a playlist is loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist);
    }

    /** Called by the playlist managers with the playlist that was expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist);
    }

    private static void postPlaylist(final Playlist loaded) {
        // Posting to the main looper moves the call off the managers' worker threads, so service
        // fields are touched only on the main thread; waitingService is read when the runnable
        // runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waitingService;
                if (service != null) {
                    service.startPendingTrack(loaded);
                }
            }
        });
    }

    private void startPendingTrack(Playlist loaded) {
        // Any other playlist, or one whose getItem returns null at the pending index, leaves the
        // start waiting.
        if (autoStart && loaded != null && loaded.id.equals(pendingPlaylistId)
                && loaded.getItem(pendingTrackIndex) != null) {
            // Cleared first, so a later callback for the same playlist, such as an expansion, does
            // not start the track again.
            autoStart = false;
            waitingService = null;
            setPlaylist(loaded);
            retryCount = 0;
            loaded.setCurrentIndex(pendingTrackIndex);
            playItem(loaded.getCurrentItem());
        }
    }

    // State for the screens

    public PlayerState getPlayerState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playbackState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlayerState.Stopped;
    }

    /** True while the current track comes over the network rather than from an asset or file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once the current track is prepared, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** In milliseconds, or -1 when unknown. */
    public int getCurrentPosition() {
        // prepared guarantees a non-null player that can report its position.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the url when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    // Audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusHelper)
                .build();
    }

    void requestAudioFocus() {
        // Asks only when focus is not already held; a refused request leaves Blocked, and the
        // caller plays on regardless.
        if (focusState != FocusState.Focused && focusHelper != null) {
            // Android O and newer take an AudioFocusRequest; older versions use the stream-type
            // call with this helper as listener.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.requestFocus(buildFocusRequest())
                    : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusHelper != null) {
            boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.abandonFocus(buildFocusRequest())
                    : focusHelper.abandonFocus();
            if (abandoned) {
                focusState = FocusState.Blocked;
            }
        }
    }

    /** Asks the AudioManager for focus, and pauses while another app holds it. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        /**
         * Set when focus is lost while Playing, except on a lasting loss, and read on the next
         * gain.
         */
        private boolean resumeOnGain;

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // A gain while Playing or Stopped changes only the focus state.
                if (resumeOnGain && playbackState == PlayerState.Paused) {
                    resume();
                }
                resumeOnGain = false;
            } else {
                // A transient loss resumes on the next gain; a lasting loss only pauses.
                focusState = FocusState.Blocked;
                // Example: AUDIOFOCUS_LOSS_TRANSIENT while Playing sets it true, so the next gain
                // resumes; AUDIOFOCUS_LOSS, or any loss while paused, sets it false.
                resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && playbackState == PlayerState.Playing;
                pauseIfPlaying();
            }
        }
    }

    // Notification

    void updateNotificationText(String text) {
        notificationText = text;
        // Without a shown notification only the text is stored, for the next showNotification.
        if (notificationShown) {
            showNotification();
        }
    }

    /** While playing the notification keeps the service in the foreground; otherwise it can be dismissed. */
    void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOnlyAlertOnce(true);
        // The playlist id is used as the class name of the activity the notification opens, with
        // fromNotification set to true.
        if (playlist != null && playlist.id.length() > 0) {
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT lets a pending intent with request code 0 take the latest extras
            // instead of keeping older ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        notificationShown = true;
        // While Playing the plain notification is removed and the service posts the same content
        // as its foreground notification; otherwise the foreground ends and the content is posted
        // as a notification that can be dismissed.
        if (playbackState == PlayerState.Playing) {
            getNotificationManager().cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        } else {
            stopForeground(true);
            getNotificationManager().notify(getNotificationId(), notification);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
