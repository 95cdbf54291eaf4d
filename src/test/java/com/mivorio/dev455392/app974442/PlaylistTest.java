/*
 * Tests Playlist, its PlaylistExpander and PlaylistLoader, and AudioItem directly, without any
 * screen or service. Two further tests also run the Audio533909 screen with its manager and a real
 * AudioService against a local HTTP server. Robolectric runs no started services, so runManager
 * and runAudioService take each intent the screen started from the shadow application. They
 * deliver it by hand and then idle the main looper so broadcasts reach the screen. The feed field
 * sets what the serveFeed server answers; it is read anew on every request, so a test can change
 * it between fetches.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** A playlist's rules: play order and modes, keeping a list, expanding one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Uses each file name as url, title and description, so size 3 gives track0.wav, track1.wav
     * and track2.wav, all of type "audio".
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "audio";
        }
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = playlist(3);
        // Called on a fresh playlist, next lands on index 0.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // When the last track ends with repeat OFF, next returns false and the index stays where
        // it is.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index when a track ends, yet previous still steps back.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps 2 to 0 going forward and 0 to 2 going back.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF there is nothing before the first track, so previous returns false.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnce() {
        Playlist p = playlist(8);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertTrue(p.hasSameOrder(p));
        // An unshuffled list of the same size has a different order than the shuffled one.
        assertFalse(p.hasSameOrder(playlist(8)));
        Set<Integer> played = new HashSet<>();
        // Runs until next reports the end; Set.add returns false on a repeat, which would fail the
        // check.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }

    /**
     * Every field is set away from its default, so a field that the save drops shows up in the
     * comparison.
     */
    @Test
    public void savedPlaylistLoadsUnchanged() throws Exception {
        Playlist p = playlist(3);
        p.description = "d";
        p.author = "au";
        p.link = "http://127.0.0.1/l";
        p.imageUrl = "http://127.0.0.1/i.png";
        p.categories = "c";
        p.artist = "ar";
        p.album = "al";
        p.genre = "g";
        p.audioFolder = "folder";
        p.updateMode = Playlist.UpdateMode.MANUAL;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling first means the saved order differs from the file order and must be kept.
        p.shuffle();
        p.playerState = AudioService.PlayerState.Paused;
        p.setCurrentIndex(1);
        p.currentPosition = 1234;
        AudioItem item = p.getItem(2);
        item.album = "album";
        item.artist = "artist";
        item.year = "1999";
        item.type = AudioItem.Type.LIVE_STREAM;

        long before = System.currentTimeMillis();
        // The saving loader wraps p; the loading loader starts empty and must take everything from
        // the file.
        new Playlist.PlaylistLoader(p).save(context, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        Playlist q = loader.getPlaylist(context);

        // The saved timestamp is the time of the save, bounded by the clock readings taken before
        // and after it.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(p.id, q.id);
        assertEquals(p.name, q.name);
        // Eight text fields are joined into one string and compared in a single assertion.
        assertEquals(
                p.description + p.author + p.link + p.imageUrl + p.categories + p.artist + p.album + p.genre,
                q.description + q.author + q.link + q.imageUrl + q.categories + q.artist + q.album + q.genre);
        assertEquals(p.audioFolder, q.audioFolder);
        assertEquals(p.updateMode, q.updateMode);
        assertEquals(p.repeatMode, q.repeatMode);
        assertEquals(p.shuffleMode, q.shuffleMode);
        assertTrue(q.hasSameOrder(p));
        assertEquals(p.playerState, q.playerState);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(1234, q.currentPosition);
        assertEquals(3, q.size());
        AudioItem copy = q.getItem(2);
        // The first three values are all track2.wav because playlist() reuses each file name as
        // title and description.
        assertEquals("track2.wav|track2.wav|track2.wav|album|artist|1999|LIVE_STREAM",
                copy.url + "|" + copy.title + "|" + copy.description + "|" + copy.album + "|"
                        + copy.artist + "|" + copy.year + "|" + copy.type);
    }

    @Test
    public void unreadableFileFailsTheLoad() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        // A parse failure is reported through hasFailed rather than by throwing an exception.
        assertTrue(loader.hasFailed());
    }

    @Test
    public void expandFailsOnBadListOrCancel() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body opens a tracks array and never closes it, so parsing fails.
            byte[] body = "{\"tracks\": [".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String[] list = {"http://127.0.0.1:" + server.getAddress().getPort() + "/list.json"};
            String[] types = {"playlist"};
            // An entry of type "playlist" is fetched while expanding; when the fetch cannot be
            // parsed, build returns null.
            assertNull(new Playlist.PlaylistExpander("a", null).expand(list, list, list, types).build());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("b", null);
            // Cancelling before expand also makes build return null.
            cancelled.cancel();
            assertNull(cancelled.expand(list, list, list, types).build());
        } finally {
            server.stop(0);
        }
    }

    /** What the server started by serveFeed answers at Audio533909's expandable entry. */
    private volatile String feed;

    private HttpServer serveFeed() throws Exception {
        // The fixed port matches the expandable entry's address in Audio533909's resources; each
        // caller stops the server in a finally block.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/Audio533909/playlist.json", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void fetchedListReachesItsScreen() throws Exception {
        feed = "{\"tracks\": [{\"title\": \"Fetched\", \"url\": \"fetched.wav\"}]}";
        HttpServer server = serveFeed();
        try {
            UiScreensTest.bindRealServices(context);
            Audio533909 screen = Robolectric.buildActivity(Audio533909.class).setup().get();
            // The screen asks its manager to load the saved list; none is saved, so it expands.
            runManager("action.LOAD");
            runManager("action.EXPAND");
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Three rows, with the single fetched track at index 2.
            assertEquals(3, list.getAdapter().getItemCount());
            Playlist shown = Audio533909_PlaylistManager.getCurrentPlaylist();
            assertEquals("http://127.0.0.1:8765/Audio533909/fetched.wav", shown.getItem(2).url);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshKeepsThePlayingTrackCurrentAtItsNewRow() throws Exception {
        String one = "{\"title\": \"Fetched One\", \"url\": \"one.wav\"}";
        String two = "{\"title\": \"Fetched Two\", \"url\": \"two.wav\"}";
        feed = "{\"tracks\": [" + one + ", " + two + "]}";
        HttpServer server = serveFeed();
        try {
            // Duration 1000 and no preparation delay, so tracks prepare at once when idled.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
            AudioService service = UiScreensTest.bindRealServices(context);
            Audio533909 screen = Robolectric.buildActivity(Audio533909.class).setup().get();
            runManager("action.LOAD");
            runManager("action.EXPAND");
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Measuring and laying out creates the row views that findViewByPosition needs.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            // Row 2 is "Fetched One", the first fetched track.
            list.getLayoutManager().findViewByPosition(2).performClick();
            runAudioService(service);
            assertEquals("Fetched One", service.getCurrentItem().title);

            // The refreshed list puts a new track in front of the playing one.
            feed = "{\"tracks\": [{\"title\": \"New\", \"url\": \"new.wav\"}, " + one + ", " + two + "]}";
            // The refresh item starts a fresh EXPAND, which runManager then delivers.
            shadowOf(screen).clickMenuItem(R.id.refresh);
            runManager("action.EXPAND");
            // "Fetched One" has moved from index 2 to 3, and the current index has moved with it.
            assertEquals(3, service.getPlaylist().getCurrentIndex());

            screen.findViewById(R.id.next).performClick();
            runAudioService(service);
            // Next continues from the moved track, reaching "Fetched Two" at index 4.
            assertEquals("Fetched Two", service.getCurrentItem().title);
        } finally {
            server.stop(0);
        }
    }

    /** The next intent the screen started for the service, past those started for others. */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            // A matching start must be queued: getNextStartedService returns null once the queue
            // is empty.
            intent = shadowOf(context).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Robolectric runs no service for startService: delivers the screen's next start to the AudioService. */
    private void runAudioService(AudioService service) {
        service.onStartCommand(nextStarted(AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next playlist manager intent the screen started, as the system would. */
    private void runManager(String action) {
        Intent intent = nextStarted(Audio533909_PlaylistManager.class);
        // Checking the action suffix confirms that the screen started LOAD and EXPAND in that
        // order.
        assertTrue(intent.getAction().endsWith(action));
        // Handled synchronously on the test thread, since only create() runs and never
        // onStartCommand.
        Robolectric.buildService(Audio533909_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyTheFetchedListIsExpandable() {
        // Audio533522's tracks contain no expandable entry, while Audio533909's list holds the one
        // that is fetched.
        assertFalse(Playlist.isExpandable(context, R.array.Audio533522_track_types, R.array.Audio533522_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio533909_track_types, R.array.Audio533909_track_files));
    }

    @Test
    public void itemKindsDecideCachingAndSurviveParcel() {
        // A bare file name counts as an asset, an http url as a web file, and a live stream as its
        // own type.
        AudioItem asset = new AudioItem("tone.wav", "t", null, AudioItem.Type.AUDIO);
        AudioItem web = new AudioItem("http://127.0.0.1/a.mp3", "w", null, AudioItem.Type.AUDIO);
        AudioItem stream = new AudioItem("http://127.0.0.1:8000/stream", "s", null, AudioItem.Type.LIVE_STREAM);
        assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.isWebUrl());
        assertTrue(web.isCacheable() && !web.isAsset());
        // A live stream is not cacheable even though its url is a web url.
        assertFalse(stream.isCacheable());
        assertFalse(asset.isSameTrack(AudioItem.empty()));

        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start before reading back what was written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(stream) && copy.type.isLiveStream());
        assertEquals("s", copy.title);
    }
}
