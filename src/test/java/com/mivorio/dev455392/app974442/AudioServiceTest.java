/*
 * Drives AudioService, SoundboardService and SetRingtoneService under Robolectric and checks what
 * they broadcast and report. setUp resets the local broadcast singleton, makes every shadow media
 * player source last 1000 ms with a preparation delay set per test, and records every broadcast of
 * interest into a list. Helpers build the sample playlist, send start intents straight to
 * onStartCommand, and then run the main looper so queued broadcasts arrive before the assertions.
 * Because the looper clock drives the shadow player, idling 1000 ms lets a track reach its end,
 * which the repeat test relies on.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService's start intents and bound API, SoundboardService and ringtones. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared prefix of the services' actions and extra keys.
     */
    private static final String P = "com.mivorio.dev455392.app974442.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order, so the helpers below scan it for the most recent match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Preparation time of every data source; -1 never completes. */
    private int preparationDelay = 0;

    @Before
    public void setUp() {
        // A library singleton that Robolectric keeps between tests: screens that earlier test classes
        // left started would still get this service's broadcasts and redraw, and each frame moves the
        // clock that ShadowMediaPlayer reads the position from.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The lambda reads preparationDelay on each call, so a change in a test affects every data
        // source opened after it; the 1000 ms duration is what makes the time label "0:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, preparationDelay));
        // Names an asset's descriptor without the reflection on FileDescriptor the default needs.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // SetRingtoneService adds CATEGORY_DEFAULT to its reply, and an intent only matches a
        // filter that holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Built from the same resources and asset folder as the Audio533522 screen; the id is the
     * screen's class name, the same value the load test passes as PLAYLIST_ID.
     */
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
        // Start id 1 is arbitrary; idle(0) then runs the main-looper tasks so local broadcasts
        // posted by the command are delivered.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        // Moving the looper clock also moves the shadow player's position and fires completion
        // once a track's 1000 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The STATE extra of the latest STATE_CHANGED broadcast, or null if none came.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    /**
     * The latest broadcast with this action, or null.
     */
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
    public void tappingATrackPlaysItAndTheControlsFollow() {
        AudioService service = UiScreensTest.bindRealServices(context);
        Audio533522 screen = Robolectric.buildActivity(Audio533522.class).setup().get();
        idle(0);
        // Clears what setup started, so the next getNextStartedService call returns only intents
        // from the clicks below.
        shadowOf(context).clearStartedServices();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at a fixed size so row views exist; without layout
        // findViewByPosition returns no view to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        list.getLayoutManager().findViewByPosition(1).performClick();
        forwardStartedService(service);
        assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The shadow duration is 1000 ms, which is 1 second and shows as "0:01".
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        forwardStartedService(service);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(service.isPaused());

        screen.findViewById(R.id.next).performClick();
        forwardStartedService(service);
        assertEquals("Tone A, high", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        forwardStartedService(service);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stop the position label returns to zero.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    /** Robolectric runs no service for startService: deliver the screen's last start intent. */
    private void forwardStartedService(AudioService service) {
        Intent started = shadowOf(context).getNextStartedService();
        // Guards that the click started the audio service and not some other component.
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        command(service, started);
    }

    @Test
    public void startIntentsAndBoundApiControlPlayback() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        // Index 1 of the sample playlist is the track titled "Tone E".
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
        // The seek is reported by broadcast as well as applied.
        assertEquals(400, last("broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));

        command(service, new Intent(service.getPauseAction()));
        assertEquals("Paused", lastState());
        assertFalse(shadowOf(service.player).isReallyPlaying());
        // Play on the paused track resumes it where it was.
        command(service, play(service, 1));
        assertEquals("Playing", lastState());
        // Resuming keeps the position reached by the earlier seek.
        assertEquals(400, service.getCurrentPosition());

        // Another app takes focus for a while: paused, then resumed when focus comes back.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Focus changes post their work, so the looper must run before the state broadcast is
        // seen.
        idle(0);
        assertEquals("Paused", lastState());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals("Playing", lastState());

        // Skip moves from index 1 to 2 and previous moves back, each sending TRACK_CHANGED.
        command(service, new Intent(service.getSkipAction()));
        assertEquals("Tone A, high", service.getCurrentItem().title);
        command(service, new Intent(service.getPreviousAction()));
        assertEquals("Tone E", service.getCurrentItem().title);
        assertNotNull(last("broadcast.TRACK_CHANGED"));

        command(service, new Intent(service.getStopAction()));
        assertEquals("Stopped", lastState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent load = Audio533522_PlaylistManager.createLoadIntent(context, "Audio533522_playlist.json");
        Intent play = play(service, 2).putExtra(P + "extra.PLAYLIST_ID", Audio533522.class.getName())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // The service has no playlist for this id, so it fires the load PendingIntent and stays
        // stopped until the playlist arrives.
        command(service, play);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Delivering the loaded playlist lets the waiting request play index 2.
        AudioService.onPlaylistLoaded(playlist());
        idle(0);
        assertEquals("Tone A, high", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAndShuffleChooseWhatPlaysNext() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        // The last track ends: OFF stops, ALL_TRACKS wraps to the first; ONE_TRACK plays a track again.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 4 is the last track; idling its full 1000 ms makes it end.
        command(service, play(service, 4));
        idle(1000);
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service, play(service, 2));
        idle(1000);
        // With ONE_TRACK the ended track, index 2, starts over instead of advancing.
        assertEquals("Tone A, high", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service, play(service, 4));
        idle(1000);
        // With ALL_TRACKS the end of the last track wraps to index 0.
        assertEquals("Tone A", service.getCurrentItem().title);

        // With shuffle, skipping follows the playlist's shuffled order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        for (int i = 0; i < 3; i++) {
            int current = playlist.getCurrentIndex();
            // The playlist is advanced by hand to learn the shuffled next index, then set back so
            // the service's skip starts from the same place and must land on that item.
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
        // The missing asset fails when its source is set, so the error comes without any
        // preparation.
        assertNotNull(last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A stream that fails while preparing is retried before the error is reported.
        broadcasts.clear();
        // A delay of -1 keeps preparation from finishing, so errors can be injected while the
        // player is still preparing.
        preparationDelay = -1;
        command(service, play(service, 3));
        // The first three errors are retried silently with the player back in Preparing; the
        // fourth is reported and stops playback.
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
        // The soundboard's foreground notification uses id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Tone A (playing)", shadowOf(notification).getContentText());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf((AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

        // Half a second in, a second play of the same index restarts it from 0 instead of
        // resuming.
        idle(500);
        command(service, play);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheDefaultRingtone() throws Exception {
        AudioItem item = playlist().getItem(0);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio533522/playlist_974442_455392_533522")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The intent service is created, and onHandleIntent is then called on the test thread so
        // the work finishes before the assertions.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Runs the looper so the local reply broadcast reaches the receiver.
        idle(0);

        assertNotNull(last("SetRingtoneService.RINGTONE_SET"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = context.getContentResolver().openInputStream(ringtone)) {
            int size = 0;
            // Counts the bytes of the stored copy through the default ringtone uri, proving the
            // whole asset was written there.
            while (copy.read() != -1) {
                size++;
            }
            assertEquals(8044, size);
        }
    }
}
