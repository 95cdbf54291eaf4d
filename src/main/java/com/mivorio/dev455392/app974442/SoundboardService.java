/*
 * A soundboard audio service built on AudioService that turns start-intent actions into playback
 * calls and manages audio focus. onStartCommand maps each action string to play, pause, skip,
 * stop, rewind, URL playback or the conditional pause and play variants. The noisy-output receiver
 * is registered in onCreate and removed in onDestroy, and it feeds a pause intent back through the
 * same dispatcher. Audio focus is requested and abandoned with an AudioFocusRequest on Android O
 * and later and by stream type before that, with focusState recording whether focus is held. The
 * pause, stop, skip, rewind, error and progress hooks all do nothing here.
 */
package com.mivorio.dev455392.app974442;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    final int getForegroundId() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    final void play(Intent serviceIntent)
    {
        // Pressing play while a track is already playing rewinds it to zero, but only when the
        // player reports it can seek; otherwise super.play runs without the rewind.
        if (playbackState == PlayerState.Playing && player != null && player.hasCapability(PlaybackCapabilities.Capability.SEEK_TO))
        {
            // Restart current track
            player.seekTo(0);
        }

        super.play(serviceIntent);
    }


    /**
     * Built once by buildFocusRequest and then reused, so that abandoning focus on Android O and
     * later passes the same request object that was granted.
     */
    protected AudioFocusRequest focusRequest = null;


    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev455392.app974442.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev455392.app974442.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev455392.app974442.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev455392.app974442.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev455392.app974442.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackPaused()
    {
        // Don't do anything
    }

    @Override
    protected final void onPlaybackStopped()
    {
        // Don't do anything
    }

    @Override
    protected final void onPlaybackSkipped()
    {
        // Don't do anything
    }

    @Override
    protected final void onPlaybackRewound()
    {
        // Don't do anything
    }

    @Override
    protected final void onError(String msg)
    {
        // Don't do anything
    }

    @Override
    protected final void onProgress(String msg, long playbackTime)
    {
        // Don't do anything
    }


    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        if (focusRequest == null)
        {
            // Asks for transient focus that allows ducking. Because setWillPauseWhenDucked is
            // true, the system sends focusHelper a duck event instead of lowering the volume
            // itself. Delayed gain lets a request be granted later through the same listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void requestAudioFocus()
    {
        // AudioFocusRequest exists only from Android O, so older versions request focus by stream
        // type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // focusState becomes Focused only when the helper reports success, so a refused
            // request leaves it unchanged and the next call tries again.
            if (this.focusState != FocusState.Focused && this.focusHelper != null)
            {
                if (this.focusHelper.requestFocus(buildFocusRequest())) {
                    this.focusState = FocusState.Focused;
                }
            }
        }
        else
        {
            if (this.focusState != FocusState.Focused && this.focusHelper != null)
            {
                if (this.focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    this.focusState = FocusState.Focused;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Focus is released only while it is held. On success the state becomes Blocked; if
            // abandoning fails, the state stays Focused so a later call can retry.
            if (this.focusState == FocusState.Focused && this.focusHelper != null)
            {
                if (this.focusHelper.abandonFocus(buildFocusRequest())) {
                    this.focusState = FocusState.Blocked;
                }
            }
        }
        else
        {
            if (this.focusState == FocusState.Focused && this.focusHelper != null)
            {
                if (this.focusHelper.abandonFocus()) {
                    this.focusState = FocusState.Blocked;
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            // Registered and unregistered on the application context, so the two calls match. Any
            // exception from either call is swallowed, so a failed registration cannot stop the
            // service from starting or stopping.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        }
        catch (Exception e)
        {
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // When output becomes noisy (for example, headphones are unplugged), a pause
                // intent is built and handed straight to onStartCommand instead of being sent with
                // startService. It therefore runs synchronously, and only its action decides what
                // happens.
                Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev455392.app974442.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // Mark as playing
        setPlaybackState(PlayerState.Playing);

        updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        showNotification();
    }

    @Override
    public int onStartCommand(Intent serviceIntent, int flags, int startId)
    {
        // A null intent skips dispatch entirely and falls through to the return.
        if (serviceIntent != null)
        {
            String action = serviceIntent.getAction();

            // The constant is compared on the left, so a null action matches no branch, and any
            // unrecognised action is ignored.
            if (getPlayAction().equals(action))
            {
                play(serviceIntent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getSkipAction().equals(action))
            {
                skip();
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev455392.app974442.soundboard.action.URL".equals(action))
            {
                playUrl(serviceIntent);
            }
            else if ("com.mivorio.dev455392.app974442.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev455392.app974442.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(serviceIntent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed until a new start intent arrives.
        return Service.START_NOT_STICKY;
    }
}
