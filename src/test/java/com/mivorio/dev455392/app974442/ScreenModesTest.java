/*
 * Drives the Audio533522 screen with a real AudioService, which setUp binds before every test. It
 * checks the menu modes and their indicators, the go-to-current-track item, and the state that
 * lasts across recreate. Taps and launches start the service by intent; Robolectric runs no
 * started service, so tap and deliverStarts pass those intents to onStartCommand and idle the main
 * looper. The LocalBroadcastManager singleton is dropped before and after each test. Each test
 * must set controller, because tearDown pauses, stops and destroys it.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A playlist screen's menu modes, "go to current track" and the state kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenModesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio533522> controller;

    @Before
    public void setUp() {
        forgetReceivers();
        // Every track prepares with duration 1000 and no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // Maps an asset's file descriptor to a data source named by its offset, so the MediaInfo
        // provider also answers for assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = UiScreensTest.bindRealServices(app);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        forgetReceivers();
    }

    /** A library singleton outlives the test; receivers left in it would get later broadcasts. */
    private static void forgetReceivers() {
        // Setting the static field to null makes the next getInstance create a new manager with no
        // receivers in it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audio533522 open() {
        controller = Robolectric.buildActivity(Audio533522.class).setup();
        idle();
        return controller.get();
    }

    /** Lays the list out height pixels tall and returns its layout manager. */
    private static LinearLayoutManager layout(Audio533522 screen, int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return (LinearLayoutManager) list.getLayoutManager();
    }

    /** Taps the row and delivers the screen's start intent to the service, as Android would. */
    private void tap(Audio533522 screen, int position) {
        // Clears earlier starts so that the next started service is the one this tap started.
        shadowOf(app).clearStartedServices();
        layout(screen, 800).findViewByPosition(position).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        service.onStartCommand(started, 0, 1);
        idle();
    }

    @Test
    public void menuModesReachTheServiceAndIndicatorsWhichToast() {
        Audio533522 screen = open();
        tap(screen, 1);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView play = screen.findViewById(R.id.play);
        // The shuffle indicator is tinted like the play button only while shuffle is on.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu checks its items; the indicators, tapped, say the new mode in a toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Tapping the shuffle indicator flips it back to SEQUENTIAL; tapping repeat moves from
        // ONE_TRACK to ALL_TRACKS.
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        Audio533522 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // While nothing is playing, the item shows a toast instead of scrolling.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tap(screen, 2);
        // Measured from a full-height layout, this is the height of a single row.
        int row = layout(screen, 800).findViewByPosition(0).getHeight();
        // A list one row tall shows the first row until the menu goes to the playing one.
        assertEquals(0, layout(screen, row).findFirstVisibleItemPosition());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(2, layout(screen, row).findFirstVisibleItemPosition());
    }

    /** Delivers the play intents the screen started to the service, as Android would. */
    private void deliverStarts() {
        Intent started;
        // Drains every queued start and skips those addressed to other services, such as the
        // playlist manager.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
        idle();
    }

    @Test
    public void theTrackAskedForAtLaunchPlaysOnceNotAgainAfterRecreation() {
        // The AutoPlayTrack extra of 1 makes the screen start track 1, which is "Tone E".
        controller = Robolectric.buildActivity(Audio533522.class,
                new Intent(app, Audio533522.class).putExtra("AutoPlayTrack", 1)).setup();
        idle();
        deliverStarts();
        assertEquals("Tone E", service.getCurrentItem().title);

        tap(controller.get(), 2);
        String playing = service.getCurrentItem().title;
        // Recreation keeps the launch intent, yet the track tapped afterwards stays current, so
        // auto-play does not start again.
        controller.recreate();
        idle();
        deliverStarts();
        assertEquals(playing, service.getCurrentItem().title);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void trackInfoDialogSurvivesRecreation() {
        Audio533522 screen = open();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the context menu for row 2, whose item opens that track's info dialog.
        screen.onCreateItemContextMenu(menu, 2);
        screen.onContextItemSelected(menu.getItem(menu.findGroupIndex(6)));
        idle();
        Dialog before = ShadowDialog.getLatestDialog();
        String title = ((TextView) before.findViewById(R.id.title_text)).getText().toString();

        controller.recreate();
        idle();
        // Android shows a managed dialog again after recreation; Robolectric's showDialog does not.
        controller.get().showDialog(2);
        Dialog after = ShadowDialog.getLatestDialog();
        // A new dialog instance that still shows the same title as the first one.
        assertNotSame(before, after);
        assertEquals(title, ((TextView) after.findViewById(R.id.title_text)).getText().toString());
    }
}
