/*
 * Runs queued download requests one at a time on the IntentService worker thread, writing each URL
 * to a file and reporting DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local
 * broadcasts that carry the request's own extras. Cancel intents are read on the main thread in
 * onStartCommand: a cancel matching the running download raises the volatile cancelled flags that
 * the ProgressTracker reports, and any other cancel is stored in cancelledUris and checked when
 * that URL's request comes up in onHandleIntent. Timestamps on requests and cancels decide whether
 * a cancel is newer than the request it meets.
 */
package com.mivorio.dev455392.app974442;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    public final static String ACTION_CANCEL = "com.mivorio.dev455392.app974442.FileDownloader.action.CANCEL";
    public final static String EXTRA_FROM_URI = "com.mivorio.dev455392.app974442.extra.FROM_URI";
    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app974442.extra.TIMESTAMP";
    public final static String EXTRA_TO_PATH = "com.mivorio.dev455392.app974442.extra.TO_PATH";
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app974442.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app974442.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev455392.app974442.extra.OVERWRITE";
    public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app974442.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app974442.extra.TOTAL_BYTES";
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app974442.extra.ERROR_MESSAGE";

    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app974442.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_PROGRESS = "com.mivorio.dev455392.app974442.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev455392.app974442.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app974442.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev455392.app974442.FileDownloader.broadcast.ERROR";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile; reset at the start of each request.
     */
    private volatile  boolean cancelled;
    /**
     * URL and timestamp of the request last taken up by onHandleIntent, compared against incoming
     * cancels; they keep those values after that request ends.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Cancel times of queued requests, by URL.
     */
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();
    LocalBroadcastManager broadcastManager;
    /**
     * Tracker of the latest download, replaced per request so that a cancel arriving on the main
     * thread can flag it.
     */
    ProgressTracker progressTracker;

    /**
     * Passed to HttpDownloader.fetch as its listener: it turns each progress count into a PROGRESS
     * broadcast and returns whether the download has been cancelled.
     */
    private final class ProgressTracker implements HttpDownloader.DownloadListener2 {

        private Intent intent;
        private String url;
        private long totalBytes;

        /**
         * Set from the main thread; once true, progress broadcasts stop and onProgress returns
         * true.
         */
        volatile boolean cancelled;

        ProgressTracker(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }
        @Override
        public final void setTotalBytes(long total) {
            // Kept both for the PROGRESS broadcasts and for sizing the buffer.
            totalBytes = total;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                broadcastProgress(url, bytes, totalBytes, intent);
            }
            // The service's flag also counts: a cancel may come before this tracker is set.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final int getBufferSize() {
            // At least 2097152 bytes, or 5% of the total when that is larger: a 100,000,000-byte
            // file gives 5,000,000, a 10,000,000-byte one gives 2097152, and before setTotalBytes
            // runs totalBytes is 0, which also gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or the fetch throws
     * IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File out = null;
        File file;
        if (fromUri != null && toPath != null) {
            boolean success = false;
            file = new File(toPath);

            // A directory target gets a file name guessed from the URL by URLUtil, and the file is
            // placed inside that directory.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                file = new File(file, filename);
            }
            // With overwrite false an existing file counts as done: nothing is fetched and
            // onHandleIntent still broadcasts DOWNLOADED for it.
            if (overwrite || !file.exists()) {
                String filename = file.getAbsolutePath();
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // many acquires ran; a failed acquire is only logged and the download goes
                        // on.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The caller's extras are copied first and FROM_URI and TO_PATH set after, so
                    // TO_PATH holds the resolved absolute file path rather than a directory the
                    // caller may have passed.
                    if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Assigned before fetch so a cancel arriving mid-download can flag it; the
                    // tracker gets its own copy of the request intent for its progress broadcasts.
                    progressTracker = new ProgressTracker(fromUri, new Intent(intent));
                    HttpDownloader.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressTracker);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Failure is reported here, and the null return keeps onHandleIntent from
                    // sending DOWNLOADED.
                    broadcastError(fromUri, e.getMessage(), intent);
                    success = false;
                }
                finally {
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                }
                if (success) out = file;
            } else {
                out = file;
            }
        }
        return out;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any request is handled, since every broadcast helper sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the running download's next progress report return true.
        cancelled = true;
        if (progressTracker != null) progressTracker.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Cleared per request so a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // remove consumes the stored cancel, so it affects at most this one request, even when the
        // timestamp test below fails.
        Long cancelTime = sourceUri != null ? cancelledUris.remove(sourceUri) : null;
        // Example: a cancel stored with time 150 skips a request stamped 100, while a request
        // stamped 200 goes ahead; a zero on either side always skips.
        if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri != null && toPath != null) {
            File out = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked before the result, so a cancelled download reports
            // CANCELLED rather than DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (out != null) {
                String absFilePath = out.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, sourceUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, absFilePath);
                broadcastManager.sendBroadcast(broadcastIntent);

            }
        } else {
            // A missing URL or target path is reported as ERROR and nothing is fetched.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                // A cancel without FROM_URI stops whatever download is running; an empty URL stops
                // nothing and is not stored.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: with the running request stamped 100, a cancel stamped 90 fails this
                // test and is stored in cancelledUris instead, where a later request for the same
                // URL meets it.
                boolean timestampValid = cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp;
                // A zero timestamp on either side matches any download
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampValid)) {
                    // The running download stops at its next progress report; onHandleIntent then
                    // broadcasts CANCELLED.
                    cancelled = true;
                    if (progressTracker != null) progressTracker.cancelled = true;
                } else if (fromUri.length() > 0) {
                    // A queued request for this URL is skipped when its turn comes.
                    cancelledUris.put(fromUri, cancelTime);
                }
            }
        }
        // Every intent, a cancel included, is queued, so the service stops once the queue is
        // done; onHandleIntent skips the cancels.
        return super.onStartCommand(intent, flags, startId);
    }
}
