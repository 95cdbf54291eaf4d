/*
 * Checks what the track-info dialog shows on both audio screens: a file's tags, a cached copy's
 * tags, a live station's status page and the fallbacks when none can be read. Before each test a
 * loopback HTTP server starts; it serves the page field at /7.html and counts requests in fetches.
 * screens() binds the services and builds the two screens. trackInfo() picks the menu item and
 * idles the main looper, because task results are posted there even though the work itself runs
 * inline. close() must come between two openings on the same screen so that the second opening
 * gets a fresh dialog.
 */
package com.mivorio.dev455392.app974442;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info from each audio screen: a file's tags, a station's /7.html status, the fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Listens on a port the system picks, on loopback only; it is stopped after each test.
     */
    private HttpServer server;
    /**
     * Counts every request to /7.html, including those that get a 404.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /** What the station serves at /7.html; null gives a 404. */
    private volatile String page;

    @Before
    public void setUp() throws IOException {
        // The tasks' work runs inline; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and a backlog of 0 selects the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A response length of -1 means no body is sent, so a null page gives a bare 404. An
            // empty page gives a bare 200.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stationUrl() {
        // Only /7.html has a handler, so /stream is never served. The tests expect the status page
        // to be fetched from the same host and port as this URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static List<Activity> screens() {
        // The binders are registered before any screen is built, so the bindService calls during
        // setup() find them.
        UiScreensTest.bindRealServices(RuntimeEnvironment.getApplication());
        List<Activity> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity(Audio533522.class).setup().get());
        Audio533909 other = Robolectric.buildActivity(Audio533909.class).setup().get();
        // This screen would normally get its list from its playlist manager, so the list is set
        // here instead, before the looper is idled.
        giveList(other);
        screens.add(other);
        // Runs the work that setup posted to the main looper before the tests touch either screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screens;
    }

    /**
     * Its list is expandable and comes from its playlist manager; here it is built from the
     * arrays as the screen builds a list that is not.
     */
    private static void giveList(Audio533909 screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.path = "Audio533909/playlist_974442_455392_533909";
        ReflectionHelpers.setField(screen, "playlist", expander.loadTracks(screen,
                R.array.Audio533909_track_files, R.array.Audio533909_track_titles,
                R.array.Audio533909_track_descriptions, R.array.Audio533909_track_types).build());
    }

    private static AudioItem item(Activity screen, int position) {
        Playlist playlist = ReflectionHelpers.getField(screen,
                screen instanceof Audio533522 ? "mPlaylist" : "playlist");
        return playlist.getItem(position);
    }

    /** Picks "Track info" in the row's context menu, as a long press does, and returns the dialog. */
    private static Dialog trackInfo(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.ItemMenuListener) screen).onCreateItemContextMenu(menu, position);
        String title = screen.getString(R.string.audio_context_menu_track_info);
        // Matching on the localized title works on both screens whatever the item's id, group or
        // position. If nothing matches, no item is selected and the check below fails.
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // Delivers the background task's result, which is posted to the main looper, so the dialog
        // holds its final content before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title_text view marks the track-info layout, so this check rejects any other dialog
        // that was shown last.
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        return dialog;
    }

    /** Closes the dialog; Robolectric prepares a managed dialog only when it creates it. */
    @SuppressWarnings("deprecation")
    private static void close(Activity screen) {
        // Removing, rather than dismissing, discards the managed dialog, so the next trackInfo
        // call on this screen builds it again for the new position.
        screen.removeDialog(2);
    }

    /** A section's text, or null when the dialog hides it. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden and give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tagAssets() {
        // Every asset descriptor reads as the same tagged file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Ada");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void assetTrackShowsItsTags() {
        tagAssets();
        // Row 0 on each screen is expected to be an asset. Its tags fill the artist, album and
        // year sections, while the description still comes from the playlist item.
        for (Activity screen : screens()) {
            Dialog dialog = trackInfo(screen, 0);
            assertEquals("Ada", text(dialog, R.id.artist_text));
            assertEquals("Tones", text(dialog, R.id.album_text));
            assertEquals("1999", text(dialog, R.id.year_text));
            assertEquals(item(screen, 0).description, text(dialog, R.id.description_text));
        }
    }

    @Test
    public void cachedTrackShowsTheTagsOfItsCopy() {
        // Nothing on the server handles /track.wav, so the artist can only come from the cached
        // path registered below.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
        ShadowMediaMetadataRetriever.addMetadata("/cache/track.wav", METADATA_KEY_ARTIST, "Bea");
        for (Activity screen : screens()) {
            // The map the screens selected in the cache service, holding a downloaded copy.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            cache.setItemPath(url, "/cache/track.wav");
            // With the entry flagged and given a path, the dialog is expected to read tags from
            // /cache/track.wav instead of from the URL.
            cache.setItemFlag(url, true);
            item(screen, 1).url = url;
            assertEquals("Bea", text(trackInfo(screen, 1), R.id.artist_text));
            close(screen);
        }
    }

    @Test
    public void liveStreamShowsTheStationStatus() {
        // The body holds comma-separated fields: current listeners, status, peak, max, unique
        // listeners, bitrate and then the title. Here that is 3 current, status 1, 2 unique and
        // bitrate 128, and the title "Song, live" keeps its own comma.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,9,32,2,128,Song, live</body></html>";
        for (Activity screen : screens()) {
            // Row 3 on the first screen and row 0 on the second are turned into live streams. The
            // bad-page test below uses the same rows.
            int position = screen instanceof Audio533522 ? 3 : 0;
            item(screen, position).type = AudioItem.Type.LIVE_STREAM;
            item(screen, position).url = stationUrl();
            Dialog dialog = trackInfo(screen, position);
            // The title section may hold text before the stream title, so only the ending is
            // checked.
            assertTrue(text(dialog, R.id.title_text).endsWith("Song, live"));
            String status = text(dialog, R.id.shoutcast_text);
            assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
            // The listeners line is formatted from the current count (3) and the unique count (2)
            // of the page.
            assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
            assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        }
    }

    @Test
    public void badStationPageShowsTheItemAloneAndIsNotFetchedAgain() {
        // No comma-separated fields follow a body tag, so parsing fails. The dialog then falls
        // back to the item's own title and hides the status section.
        page = "<html><body>no status here</body></html>";
        for (Activity screen : screens()) {
            // Both screens use the same server, so the count restarts for each screen.
            fetches.set(0);
            int position = screen instanceof Audio533522 ? 3 : 0;
            AudioItem station = item(screen, position);
            station.type = AudioItem.Type.LIVE_STREAM;
            station.url = stationUrl();
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(screen, position);
                assertEquals(station.title, text(dialog, R.id.title_text));
                assertNull(text(dialog, R.id.shoutcast_text));
                close(screen);
            }
            // One request for two openings: the second dialog reuses the earlier failed outcome
            // instead of fetching the page again.
            assertEquals(1, fetches.get());
        }
    }

    @Test
    public void missingAssetShowsTheFallbackWithoutTheLastTags() {
        tagAssets();
        for (Activity screen : screens()) {
            // Opening row 1 first shows a tagged asset, so the checks below prove those tags do
            // not carry over to row 0.
            trackInfo(screen, 1);
            close(screen);
            AudioItem missing = item(screen, 0);
            // No asset has this name, so its tags cannot be read. The dialog must show the item's
            // own title and description and hide the artist and year sections.
            missing.url = "missing.wav";
            Dialog dialog = trackInfo(screen, 0);
            assertEquals(missing.title, text(dialog, R.id.title_text));
            assertEquals(missing.description, text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.artist_text));
            assertNull(text(dialog, R.id.year_text));
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void recreationDuringAnAssetFetchWhileTheListLoadsShowsTheItem() {
        // The fetch is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        UiScreensTest.bindRealServices(RuntimeEnvironment.getApplication());
        ActivityController<Audio533909> controller = Robolectric.buildActivity(Audio533909.class).setup();
        giveList(controller.get());
        AudioItem asset = item(controller.get(), 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        controller.get().onCreateItemContextMenu(menu, 0);
        // Selecting the group-6 item on row 0 starts the fetch, which the dropped executor leaves
        // pending.
        controller.get().onContextItemSelected(menu.getItem(menu.findGroupIndex(6)));

        // Destroys the screen and builds a new one from its saved state, which includes its
        // managed dialogs.
        controller.recreate();
        // Android prepares the restored progress dialog again, before the manager sends the list.
        controller.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Although the fetch never finished and the recreated screen has not been given a list,
        // the dialog is expected to show the title of the item picked before recreation.
        assertEquals(asset.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void statusPageParseRules() {
        // The BODY tag matches in any case and the body content is trimmed. The first six fields
        // are integers, and everything after the sixth comma becomes the title, commas included.
        LoadResult result = ShoutcastMetadataTask.parse(
                "<html><BODY> 5,1,15,100,4,64,Artist - Title, part 2 </BODY></html>");
        assertEquals(5, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(15, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Artist - Title, part 2", result.getStreamTitle());
        // Six zeros and an empty seventh field give an empty title rather than null.
        assertEquals("", ShoutcastMetadataTask.parse("<body>0,0,0,0,0,0,</body>").getStreamTitle());
        // Null results: here only six fields; next a non-numeric field ("x"); last no body tag at
        // all.
        assertNull(ShoutcastMetadataTask.parse("<html><body>1,1,1,1,1,128</body></html>"));
        assertNull(ShoutcastMetadataTask.parse("<html><body>1,x,1,1,1,128,t</body></html>"));
        assertNull(ShoutcastMetadataTask.parse("1,1,1,1,1,128,t"));
    }

    @Test
    public void stationErrorsReportTheirCodeThenAnEmptyResult() throws IOException {
        // Nothing listens on this port, so the connection is refused.
        String closed = "http://127.0.0.1:" + closedPort() + "/stream";
        // Each case pairs a page, a URL and the expected error code: a 404 gives -3, a page
        // without status gives -1, and a refused connection gives -2.
        String[][] cases = {{null, stationUrl(), "-3"}, {"<html>busy</html>", stationUrl(), "-1"},
                {"", closed, "-2"}};
        for (String[] c : cases) {
            page = c[0];
            List<Object> heard = new ArrayList<>();
            new ShoutcastMetadataTask(new BackgroundTask.FetchListener() {
                @Override
                public void onResult(LoadResult result) {
                    heard.add(result);
                }

                @Override
                public void onError(String url, int code) {
                    heard.add(url + " " + code);
                }
            }).execute(c[1]);
            shadowOf(Looper.getMainLooper()).idle();
            // The error arrives first as "url code". The second callback must be the very same
            // LoadResult.empty() instance.
            assertEquals(c[1] + " " + c[2], heard.get(0));
            assertSame(LoadResult.empty(), heard.get(1));
        }
    }

    private static int closedPort() throws IOException {
        // Port 0 asks for a free port, and try-with-resources closes the socket before the port is
        // returned.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
