package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService's start intents and bound API, SoundboardService and ringtones. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev455392.app974442.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Preparation time of every data source; -1 never completes. */
    private int preparationDelay = 0;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, preparationDelay));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio533522/playlist_974442_455392_533522";
        expander.id = Audio533522.class.getName();
        return expander.loadTracks(context, R.array.Audio533522_track_files, R.array.Audio533522_track_titles,
                R.array.Audio533522_track_descriptions, R.array.Audio533522_track_types).build();
    }

    private static Intent play(AudioService service, int index) {
        return new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index);
    }

    private static void command(AudioService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void startIntentsAndBoundApiControlPlayback() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        command(service, play(service, 1));
        assertEquals("Playing", lastState());
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(shadowOf(service.player).isReallyPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

        service.seekTo(400);
        idle(0);
        assertEquals(400, last("broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));

        command(service, new Intent(service.getPauseAction()));
        assertEquals("Paused", lastState());
        assertFalse(shadowOf(service.player).isReallyPlaying());
        // Play on the paused track resumes it where it was.
        command(service, play(service, 1));
        assertEquals("Playing", lastState());
        assertEquals(400, service.getCurrentPosition());

        command(service, new Intent(service.getSkipAction()));
        assertEquals("Tone A, high", service.getCurrentItem().title);
        command(service, new Intent(service.getPreviousAction()));
        assertEquals("Tone E", service.getCurrentItem().title);
        assertNotNull(last("broadcast.TRACK_CHANGED"));

        command(service, new Intent(service.getStopAction()));
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getCurrentPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void repeatAndShuffleChooseWhatPlaysNext() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        // The last asset ends: OFF stops, ONE_TRACK plays it again, ALL_TRACKS wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service, play(service, 2));
        idle(1000);
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service, play(service, 2));
        idle(1000);
        assertEquals("Tone A, high", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, play(service, 3));
        idle(1000);
        assertEquals("Tone A", service.getCurrentItem().title);

        // With shuffle, skipping follows the playlist's shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        for (int i = 0; i < 3; i++) {
            int current = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.MANUAL);
            int expected = playlist.getCurrentIndex();
            playlist.setCurrentIndex(current);
            command(service, new Intent(service.getSkipAction()));
            assertEquals(playlist.getItem(expected), service.getCurrentItem());
        }
    }

    @Test
    public void unplayableTracksBroadcastError() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        // A missing asset fails at once.
        playlist.getItem(0).url = "missing.wav";
        command(service, play(service, 0));
        assertEquals("Stopped", lastState());
        assertNotNull(last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A stream that fails while preparing is retried before the error is reported.
        broadcasts.clear();
        preparationDelay = -1;
        command(service, play(service, 3));
        for (int i = 0; i < 3; i++) {
            shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            idle(0);
            assertNull(last("broadcast.ERROR"));
            assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        }
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle(0);
        assertEquals("Unable to play Local radio", last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void soundboardStartPlaysAndRestartsItsSound() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist());
        Intent play = new Intent(P + "soundboard.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0);

        command(service, play);
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Tone A (playing)", shadowOf(notification).getContentText());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf((AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

        idle(500);
        command(service, play);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheDefaultRingtone() {
        AudioItem item = playlist().getItem(0);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio533522/playlist_974442_455392_533522")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle(0);

        assertNotNull(last("SetRingtoneService.RINGTONE_SET"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
    }
}
