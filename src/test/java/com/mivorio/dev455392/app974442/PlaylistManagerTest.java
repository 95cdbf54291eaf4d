/*
 * Runs one set of tests against each of the five playlist manager services, which the
 * parameterized runner passes in one class at a time. Each test builds a manager with Robolectric
 * and calls its onHandleIntent by reflection, using an intent whose action carries that manager's
 * own prefix. It then checks the local broadcasts caught by a single receiver, and the status and
 * current playlist read through the manager's static methods. A local HTTP server, shared through
 * static fields, answers EXPAND's fetch; feed sets its answer and hold sets whether it waits.
 * setUp resets these fields and the current playlist, and tearDown unregisters the receiver and
 * clears the playlist again.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The five playlist managers, each started by intent as the screens start them: LOAD, EXPAND
 * (the expandable entry of R.array.Audio533909_track_files is served here on 127.0.0.1:8765),
 * SAVE and CANCEL, checked by their local broadcasts and stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager uses this one prefix for its extra keys, while its actions and broadcasts use
     * the per-class prefix.
     */
    private static final String EXTRA = "com.mivorio.dev455392.app974442.PlaylistManager.extra.";
    /**
     * Two fetched tracks: a relative audio url, which expanding resolves against the feed's
     * address, and an absolute live stream url.
     */
    private static final String FEED = "{\"name\":\"Fetched\",\"author\":\"Tester\",\"tracks\":["
            + "{\"title\":\"One\",\"url\":\"one.wav\",\"type\":\"audio\",\"artist\":\"A\"},"
            + "{\"title\":\"Radio\",\"url\":\"http://127.0.0.1:8000/stream\",\"type\":\"live_stream\"}]}";

    /**
     * Static, so every parameterized instance shares one bound port; setUp starts it again
     * whenever it is null.
     */
    private static HttpServer server;
    /** The body served at the expandable entry's address; null answers 404. */
    private static volatile String feed;
    /** While set, the server holds its answer until these are counted down: [0] is its signal that a request came. */
    private static volatile CountDownLatch[] hold;

    /**
     * The "{0}" name labels each run with its manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][]{
                {Audio533512_PlaylistManager.class}, {Audio533522_PlaylistManager.class},
                {Audio533909_PlaylistManager.class}, {Audio533926_PlaylistManager.class},
                {Audio533958_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    /**
     * Broadcasts caught since the last assertBroadcast, which clears the list after checking it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application context;

    public PlaylistManagerTest(Class<? extends IntentService> managerClass) {
        this.managerClass = managerClass;
        // For example, Audio533512_PlaylistManager gives
        // "com.mivorio.dev455392.app974442.Audio533512.PlaylistManager.", which precedes "action."
        // and "broadcast." names.
        this.prefix = "com.mivorio.dev455392.app974442."
                + managerClass.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    /** Started from setUp: the runner's @BeforeClass also runs outside the sandbox. */
    private static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/Audio533909/playlist.json", exchange -> {
            // Read once into a local, so a test that resets hold mid-request does not change this
            // request halfway through.
            CountDownLatch[] latches = hold;
            if (latches != null) {
                // Tells the test that the fetch has arrived, then waits up to ten seconds for the
                // release before answering anyway.
                latches[0].countDown();
                try {
                    latches[1].await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt visible to the server thread instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
            String body = feed;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 404 with no body; a 200 declares the exact byte count of
            // the feed.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        if (server == null) {
            startServer();
        }
        // Static state outlives earlier tests that changed it, so each test begins with the
        // default feed and no hold.
        feed = FEED;
        hold = null;
        IntentFilter filter = new IntentFilter();
        // Only this manager's five broadcasts are caught, so another manager's broadcasts never
        // count.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter must hold every category an intent carries, so this also admits broadcasts that
        // add CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Clears the static current playlist so a playlist left by an earlier test cannot be
        // picked up.
        setSlot(null);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        setSlot(null);
    }

    @Test
    public void savesAndLoadsPlaylist() throws Exception {
        // Audio533522's arrays give the five-track list whose item 3 is a live stream, as the
        // checks after loading expect.
        Playlist playlist = new Playlist.PlaylistExpander(context)
                .loadTracks(context, R.array.Audio533522_track_files, R.array.Audio533522_track_titles,
                        R.array.Audio533522_track_descriptions, R.array.Audio533522_track_types).build();
        // A non-zero index proves that the current index survives the save.
        playlist.setCurrentIndex(2);
        setSlot(playlist);

        handle(intent("SAVE", "saved.json"));
        assertBroadcast("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());

        // With the slot empty, LOAD has to rebuild the playlist from the file.
        setSlot(null);
        handle(intent("LOAD", "saved.json"));
        // Read before assertBroadcast clears received: the loaded broadcast names the saved
        // playlist's id.
        assertEquals(playlist.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_LOADED", null);
        // A successful load leaves the stored status FRESH, replacing SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = slot();
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(5, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(3).type.isLiveStream());
    }

    @Test
    public void reportsNotFoundAndStale() throws Exception {
        // A file that does not exist is NOT_FOUND, which differs from a file that fails to parse.
        handle(intent("LOAD", "missing.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // A file that holds no playlist is a load error, and no load is left running; the screen
        // then expands.
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A single byte that no playlist parse accepts.
            out.write('x');
        }
        handle(intent("LOAD", "bad.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);

        // An empty playlist is enough to write a file whose timestamp can be edited.
        setSlot(new Playlist.PlaylistExpander(context).build());
        handle(intent("SAVE", "old.json"));
        // Two days old: over the default maximum age of one day.
        JSONObject json = new JSONObject(read("old.json"));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The SAVE broadcast is still the only one received; it is checked here, after the file
        // edit.
        assertBroadcast("PLAYLIST_SAVED", null);
        handle(intent("LOAD", "old.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // A maximum age of 0, as in createLoadIntent, takes a playlist of any age.
        handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertBroadcast("PLAYLIST_LOADED", null);
    }

    @Test
    public void expandsFetchedListAndSaves() throws Exception {
        // Empty list with Audio533909's path and id; expanding must fill it while keeping both.
        Playlist skeleton = skeleton();
        setSlot(skeleton);
        // A track of the fetched part was asked for before the list was expanded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A real AudioService, asked to play index 2 of the skeleton before that index exists.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.mivorio.dev455392.app974442.extra.PLAYLIST_ID", skeleton.id)
                .putExtra("com.mivorio.dev455392.app974442.extra.TRACK_INDEX", 2), 0, 1);

        handle(expandIntent());
        // Once the list is expanded, the service plays the fetched track that now sits at the
        // asked-for index 2.
        assertEquals("One", service.getCurrentItem().title);
        // SAVE_AFTER_EXPANDING adds a second broadcast, always after PLAYLIST_EXPANDED.
        assertEquals(2, received.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist expanded = slot();
        assertTrue(expanded.isSamePlaylist(skeleton));
        assertEquals(skeleton.audioFolder, expanded.audioFolder);
        // The resource list's own track stays at index 0, "One" resolves to index 2 against the
        // feed's folder, and the radio stream comes last.
        assertEquals(4, expanded.size());
        assertEquals("tone_c523.wav", expanded.getItem(0).url);
        assertEquals("http://127.0.0.1:8765/Audio533909/one.wav", expanded.getItem(2).url);
        assertTrue(expanded.getItem(3).type.isLiveStream());
        // The saved file holds the same four tracks as the slot.
        assertEquals(4, new JSONObject(read("expanded.json")).getJSONArray("tracks").length());
    }

    @Test
    public void expandFailureReportsOneError() throws Exception {
        // Null makes the server answer 404, so the fetch fails.
        feed = null;
        Playlist skeleton = skeleton();
        setSlot(skeleton);

        handle(expandIntent());
        // Exactly one broadcast, which is an ERROR with ERROR_EXPANDING, rather than both an error
        // and a save.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        // The failed expansion leaves the same skeleton object in place.
        assertSame(skeleton, slot());
        // Nothing is saved, even though SAVE_AFTER_EXPANDING is set.
        assertFalse(Arrays.asList(context.fileList()).contains("expanded.json"));
    }

    @Test
    public void cancelStopsManager() throws Exception {
        setSlot(skeleton());
        // Builds the manager with a CANCEL intent and delivers it through startCommand, as the
        // system would; the manager is then expected to have called stopSelf.
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(managerClass, intent("CANCEL", null)).create();
        controller.startCommand(0, 1);
        IntentService manager = controller.get();
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // Work still queued behind the cancel is reported as cancelled, once.
        invoke(manager, expandIntent());
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // A missing file reports CANCELLED_LOADING here instead of NOT_FOUND, so the cancel covers
        // more than one queued intent.
        invoke(manager, intent("LOAD", "missing.json"));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
    }

    @Test
    public void cancelDuringFetchEndsExpandAsCancelled() throws Exception {
        setSlot(skeleton());
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // The server marks requested on arrival and withholds its answer until answer is counted
        // down.
        hold = new CountDownLatch[]{requested, answer};
        // Both intents go through the manager's own queue, so EXPAND runs on its worker thread.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass).create();
        controller.withIntent(expandIntent()).startCommand(0, 1);
        // Waiting for the request guarantees that CANCEL arrives while EXPAND is mid-fetch.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 2);
        // The fetch is released only after the cancel has been delivered.
        answer.countDown();

        // The worker thread lives on and runs what is queued after the expansion.
        Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
        // IntentService keeps its worker looper in a private field, so it is read by reflection.
        looperField.setAccessible(true);
        CountDownLatch workerAlive = new CountDownLatch(1);
        // The looper runs messages in order, so this runnable runs only after EXPAND's handling
        // has returned.
        new Handler((Looper) looperField.get(controller.get())).post(workerAlive::countDown);
        assertTrue(workerAlive.await(10, TimeUnit.SECONDS));
        // LocalBroadcastManager delivers on the main looper, so that looper is idled before any
        // broadcast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one ERROR with CANCELLED_EXPANDING, even though the fetch itself succeeded.
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertFalse(Arrays.asList(context.fileList()).contains("expanded.json"));
    }

    private Playlist skeleton() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio533909/playlist_974442_455392_533909";
        expander.id = "com.mivorio.dev455392.app974442.Audio533909";
        return expander.build();
    }

    private Intent intent(String action, String fileName) {
        // The explicit component lets Robolectric build the manager class; FILENAME is null for
        // CANCEL.
        Intent intent = new Intent(prefix + "action." + action, null, context, managerClass);
        return intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expandIntent() {
        return intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio533909_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio533909_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio533909_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio533909_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts a manager as the screens do and runs the intent on it. */
    private void handle(Intent intent) throws Exception {
        // Only create() is run, never onStartCommand, so the intent is handled synchronously on
        // the test thread and not on the worker.
        invoke(Robolectric.buildService(managerClass, intent).create().get(), intent);
    }

    private void invoke(IntentService manager, Intent intent) throws Exception {
        // getDeclaredMethod does not find inherited methods, so each manager class must declare
        // onHandleIntent itself.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Delivers the local broadcasts queued during handling before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcast(String name, PlaylistStatus status) {
        // Exactly one broadcast since the last check; STATUS is compared as the enum's name
        // string.
        assertEquals(1, received.size());
        assertEquals(prefix + "broadcast." + name, received.get(0).getAction());
        if (status != null) {
            assertEquals(status.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        received.clear();
    }

    private PlaylistStatus status() throws Exception {
        // A static readStatus(ContextWrapper) that every manager must declare; the Application is
        // passed as that ContextWrapper.
        return (PlaylistStatus) staticMethod("readStatus", ContextWrapper.class).invoke(null, context);
    }

    private Playlist slot() throws Exception {
        // A null target works because these are static methods; the slot lives on the manager
        // class, not on an instance.
        return (Playlist) staticMethod("getCurrentPlaylist").invoke(null);
    }

    private void setSlot(Playlist playlist) throws Exception {
        staticMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Method staticMethod(String name, Class<?>... parameterTypes) throws Exception {
        Method method = managerClass.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private String read(String fileName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads from the app's private files directory, which is where openFileOutput and the
        // managers write.
        try (InputStream in = context.openFileInput(fileName)) {
            Playlist.copy(in, bytes);
        }
        return bytes.toString("UTF-8");
    }
}
