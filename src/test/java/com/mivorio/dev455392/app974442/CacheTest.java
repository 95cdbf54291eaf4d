/*
 * Tests the audio cache service and the file downloader service against a local HTTP server that
 * each test starts and stops. The server has three paths: a complete track, a slow track held
 * half-sent until a latch is released, and an HTML page. Robolectric runs nothing on its own here,
 * so the tests idle the main looper and replay recorded service starts by hand, polling a
 * condition until it holds or ten seconds pass. A local receiver collects every downloader
 * broadcast in arrival order, so tests can check the sequence and its extras. Before each test,
 * the registry entry for the cache file is reset to null.
 */
package com.mivorio.dev455392.app974442;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService called as the screens call it once bound, and FileDownloader started by
 * intent. Tracks come from an HTTP server on 127.0.0.1:8000, where Audio533522's playlist names
 * its downloadable track (/track.mp3). Robolectric only records started
 * services, so runStartedServices hands each recorded intent to one instance per service class,
 * as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * setUp fills this with (byte) i, so values wrap every 256 bytes; for example, index 300 holds
     * 44. Tests compare downloaded files with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private String base;
    /**
     * Holds back the second half of /slow.mp3. Tests count it down only after their cancel has
     * been delivered, so the download cannot finish first.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    /**
     * One instance per service class name, reused across starts, so a service sees successive
     * start commands on the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Started intents that runStartedServices does not run, such as play intents for AudioService
     * or AudioCacheService's own intents.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Never cleared within a test, so the size thresholds in the downloader tests count every
     * broadcast of that test, including earlier ones.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Pre-incremented before each onStartCommand, so the first start gets 1 and every later start
     * gets a larger id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // A backlog of 0 lets the system choose the default queue length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 3000 becomes the Content-Length the client sees.
            ex.sendResponseHeaders(200, AUDIO.length);
            ex.getResponseBody().write(AUDIO);
            ex.close();
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 6000 bytes but sends only 3000 first. The flush pushes that half to the
            // client, so the download is visibly in progress while the handler waits.
            ex.sendResponseHeaders(200, AUDIO.length * 2);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO);
            out.flush();
            try {
                // Returns after ten seconds even if no test releases it, so the handler thread
                // cannot hang forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The rest is sent anyway.
            }
            out.write(AUDIO);
            ex.close();
        });
        server.createContext("/page.html", ex -> {
            byte[] body = "<html></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // Without an executor, every handler runs on the server's single dispatcher thread, and a
        // blocked /slow.mp3 would stall all other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Without this reset, a map left registered by an earlier test would carry its items into
        // this one.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches actions exactly, so each of the five downloader actions is
        // listed.
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev455392.app974442.FileDownloader.broadcast." + a);
        }
        // A broadcast matches only if every one of its categories is in the filter. Adding DEFAULT
        // lets broadcasts that carry it through, and those with no categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any slow handler still waiting, so the server stops at once with no delay
        // instead of leaving a thread parked for ten seconds.
        release.countDown();
        server.stop(0);
    }

    /**
     * Drains Robolectric's queue of started services. Cache-side classes and FileDownloader are
     * run on their per-class instance, and everything else goes to otherStarts. A service started
     * while this runs is picked up in the same loop.
     */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // AudioCacheService itself is only bound here; Robolectric lists bind intents too.
            if (!name.startsWith(AudioCacheService.class.getPackage().getName() + ".AudioCache")
                    && !name.equals(FileDownloader.class.getName()) || name.equals(AudioCacheService.class.getName())) {
                otherStarts.add(intent);
                continue;
            }
            Service service = services.get(name);
            if (service == null) {
                // asSubclass throws ClassCastException for a name that is not a Service. The
                // instance is created once and then kept in services.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Each round idles the main looper, delivering posted work and local broadcasts, then runs new
     * service starts, then checks the condition. A condition that is already true still costs one
     * round. After ten seconds fail throws an AssertionError, which ends the loop.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // Gives the server and background download threads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    /** Creates the service and selects the cache file as the screens do once bound. */
    private AudioCacheService bindCache() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selecting the file and merging the screen's old file may queue service starts. Those are
        // run next, and the looper is idled, so loading has begun before the caller uses the
        // service.
        service.selectFile("audio_cache.dat");
        service.mergeCachedFile("Audio533909_cache.dat");
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void downloadAndPlayPlaysOnceDownloadedOrAtOnceWhenCached() throws Exception {
        AudioCacheService service = bindCache();
        String url = base + "/track.mp3";
        Intent play = new Intent("com.mivorio.dev455392.app974442.audio.action.PLAY", null, app, AudioService.class);
        PendingIntent playIntent = PendingIntent.getService(app, IdGenerator.nextId(), play, 0);

        // The item is QUEUED as soon as the call returns, before any byte is fetched.
        assertTrue(service.startDownload(url, false, true, playIntent));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        waitFor(() -> service.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // The play PendingIntent shows up as a started AudioService, which runStartedServices
        // records instead of running. Its action proves playback was requested only after the file
        // was cached.
        assertEquals("com.mivorio.dev455392.app974442.audio.action.PLAY", otherStarts.get(0).getAction());

        // Asked again, the cached track is not fetched again but played at once.
        otherStarts.clear();
        // The cached item is played directly. Exactly one new start is recorded, and the status
        // becomes READY rather than DOWNLOADED.
        assertTrue(service.startDownload(url, false, true, playIntent));
        runStartedServices();
        assertEquals(1, otherStarts.size());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        AudioCacheService service = bindCache();
        String url = base + "/slow.mp3";
        service.download(url);
        // Reaching DOWNLOADING relies on the first flushed half of /slow.mp3. The server then
        // blocks until release.
        waitFor(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING);

        // The cancel reaches the downloader only through runStartedServices. The latch is released
        // afterwards, so the transfer cannot complete before the cancel lands.
        service.cancelDownload(url);
        runStartedServices();
        release.countDown();
        waitFor(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isItemCached(url));
        // Cancelling must also delete the partly written file.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Opens the row's context menu, as a long press does, and picks the entry of the group. */
    private static void pick(Audio533522 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, position);
        // Selects the first entry whose group matches and stops there. If no entry has the group,
        // the test fails.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu entry of group " + group);
    }

    @Test
    public void fromTheScreenATrackIsDownloadedPlayedFromItsFileAndDeleted() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records every data source the media player is given and reports each one as 1000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        AudioService audio = Robolectric.setupService(AudioService.class);
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        Intent[] binds = {new Intent("com.mivorio.dev455392.app974442.audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)};
        Service[] services = {audio, cache};
        for (int i = 0; i < binds.length; i++) {
            // Binding with an equal intent now connects the screen to these same instances, so the
            // test can inspect them directly.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binds[i], binds[i].getComponent(),
                    services[i].onBind(binds[i]));
        }
        Audio533522 screen = Robolectric.buildActivity(Audio533522.class).setup().get();
        // Idling delivers the service connections. The starts they trigger are then run.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        // The last row is the playlist's downloadable track, served here at the address it names.
        AudioListAdapter rows = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int row = rows.getItemCount() - 1;
        String url = rows.getItem(row).url;

        ContextMenuBuilder offered = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(offered, row);
        // Group 11 is offered for the row before anything is downloaded. Group 12, picked next,
        // starts the download, as the assertions after it show.
        assertTrue(offered.findGroupIndex(11) >= 0);
        pick(screen, row, 12);
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        // The cache service is in the foreground while the download runs. It stops after the file
        // is cached.
        assertFalse(shadowOf(cache).isForegroundStopped());
        waitFor(() -> cache.isItemCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
        File file = new File(cache.getItemPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        otherStarts.clear();
        pick(screen, row, 14);
        runStartedServices();
        // AudioService is not run by runStartedServices, so the recorded play intent is handed to
        // it by hand.
        audio.onStartCommand(otherStarts.get(0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The last source given to the player is the cached file's path, not the URL, and the
        // service reports that it is not streaming.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(audio.isStreaming());

        pick(screen, row, 19);
        waitFor(() -> !cache.isItemCached(url));
        assertFalse(file.exists());
        // Deleting removes the file but keeps the item, which returns to READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void theCacheMapSurvivesARestartAndTakesInTheScreensOldFile() throws Exception {
        String url = base + "/track.mp3";
        String old = base + "/old.mp3";
        // Writes a map under the screen's old file name: one item with a path and its flag set.
        // bindCache then merges it.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setItemPath(old, "/music/old.mp3");
        legacy.setItemFlag(old, true);
        legacy.save(app.getFileStreamPath("Audio533909_cache.dat"));

        AudioCacheService first = bindCache();
        // The merge is complete once the old item is cached and the legacy file has been deleted.
        waitFor(() -> first.isItemCached(old) && !app.getFileStreamPath("Audio533909_cache.dat").exists());
        first.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        first.setItemProgress(url, 42);
        // onDestroy's work may start services. These are run, and the test waits until the map
        // file is written.
        first.onDestroy();
        runStartedServices();
        waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: the registry is empty, so the map comes back through the loader.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService second = bindCache();
        waitFor(() -> second.isItemAvailable(url));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem(url).status);
        assertEquals(42, second.getItem(url).progress);
        assertEquals("/music/old.mp3", second.getItemPath(old));
        // The merged file is marked as gone and not loaded again.
        second.mergeCachedFile("Audio533909_cache.dat");
        // No service start follows the second merge, so nothing is loaded again.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void whatIsRecordedBeforeTheFirstFileIsSelectedIsKept() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The status is recorded before any file is selected. The test checks that it is not
        // replaced by the loaded map.
        service.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        service.selectFile("audio_cache.dat");
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    /**
     * The target may be a directory or a file path. Given a directory, the downloader names the
     * file after the URL's last segment, so /track.mp3 lands in dir/track.mp3.
     */
    private Intent downloaderIntent(String url, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        return intent;
    }

    /**
     * Throws if nothing has arrived yet, so callers wait for a broadcast count first.
     */
    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void fileDownloaderDownloadsAndReportsByBroadcast() throws Exception {
        File dir = new File(app.getCacheDir(), "downloads");
        dir.mkdirs();
        app.startService(downloaderIntent(base + "/track.mp3", dir));
        // Three broadcasts are expected for one 3000-byte download: DOWNLOADING, one PROGRESS and
        // DOWNLOADED.
        waitFor(() -> broadcasts.size() >= 3);

        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, broadcasts.get(0).getAction());
        assertEquals(FileDownloader.BROADCAST_PROGRESS, broadcasts.get(1).getAction());
        // The total comes from the server's declared Content-Length.
        assertEquals(AUDIO.length, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        Intent done = broadcasts.get(2);
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, done.getAction());
        assertEquals(base + "/track.mp3", done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        File file = new File(done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(new File(dir, "track.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileDownloaderReportsErrorsAndLeavesNoFile() throws Exception {
        File missing = new File(app.getCacheDir(), "missing.mp3");
        // The server has no context for /missing.mp3, so the JDK server answers 404, and the error
        // message carries that code.
        app.startService(downloaderIntent(base + "/missing.mp3", missing));
        waitFor(() -> broadcasts.size() >= 2);
        assertEquals(FileDownloader.BROADCAST_ERROR, lastBroadcast().getAction());
        assertTrue(lastBroadcast().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(missing.exists());

        // A page where audio is expected is refused.
        File page = new File(app.getCacheDir(), "page.mp3");
        Intent intent = downloaderIntent(base + "/page.html", page);
        ArrayList<String> html = new ArrayList<>();
        html.add("text/html");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, html);
        app.startService(intent);
        // The threshold is cumulative. The earlier failure already produced two broadcasts, so
        // this request adds at least two more.
        waitFor(() -> broadcasts.size() >= 4);
        assertEquals(FileDownloader.BROADCAST_ERROR, lastBroadcast().getAction());
        assertFalse(page.exists());

        // Without a target there is nothing to do.
        app.startService(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/track.mp3"));
        // A start with a source but no target yields an error, bringing the count to five.
        waitFor(() -> broadcasts.size() >= 5);
        assertEquals(FileDownloader.BROADCAST_ERROR, lastBroadcast().getAction());
    }

    @Test
    public void fileDownloaderStopsTheRunningDownloadOnACancelWithNoExtras() throws Exception {
        File file = new File(app.getCacheDir(), "slow.mp3");
        app.startService(downloaderIntent(base + "/slow.mp3", file));
        // The first broadcast shows the slow download has started. Only then is the cancel sent.
        waitFor(() -> !broadcasts.isEmpty());
        // A cancel with no source URL targets whatever download is currently running.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runStartedServices();
        release.countDown();
        waitFor(() -> FileDownloader.BROADCAST_CANCELLED.equals(lastBroadcast().getAction()));
        assertFalse(file.exists());
    }

    @Test
    public void fileDownloaderSkipsACancelledQueuedRequest() throws Exception {
        File first = new File(app.getCacheDir(), "first.mp3");
        File second = new File(app.getCacheDir(), "second.mp3");
        // All three starts are queued before runStartedServices delivers them in order to one
        // FileDownloader instance. The second request is cancelled while it is still waiting
        // behind the slow one.
        app.startService(downloaderIntent(base + "/slow.mp3", first));
        app.startService(downloaderIntent(base + "/track.mp3", second));
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/track.mp3"));
        runStartedServices();
        release.countDown();
        waitFor(() -> broadcasts.size() >= 4);
        // A final idle delivers any broadcast posted after the count was reached.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> actions = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Progress broadcasts are left out, so the check does not depend on how many were
            // sent. What remains is one entry for the first request's start, its completion, and
            // the queued request's cancellation.
            if (!FileDownloader.BROADCAST_PROGRESS.equals(b.getAction())) actions.add(b.getAction());
        }
        assertEquals(3, actions.size());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, actions.get(1));
        assertEquals(FileDownloader.BROADCAST_CANCELLED, actions.get(2));
        assertTrue(first.exists());
        assertFalse(second.exists());
    }
}
