/*
 * fetch checks the response before any file is touched, then streams the body in 64 KiB reads,
 * asking the listener whether to stop after every step bytes. The listener gets setTotalBytes
 * once, before any onProgress call, and the connection is disconnected on every exit path.
 */
package com.mivorio.dev455392.app974442;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL to a file over HTTP. The body goes to a ".part" file beside the target, which
 * takes the target's name only once it is complete.
 */
public final class HttpDownloader {

    interface DownloadListener2 {
        void setTotalBytes(long total);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long bytes);

        /**
         * The number of bytes between two progress reports.
         */
        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /**
     * Throws an IOException for a failed request, a response other than 2xx or a content type in
     * unacceptableMimeTypes. A cancelled download returns normally and leaves no file.
     */
    static void fetch(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      DownloadListener2 listener) throws IOException {
        URLConnection connection;
        try {
            connection = new URL(url).openConnection();
        } catch (IllegalArgumentException e) {
            // Wraps an IllegalArgumentException from building or opening the URL, so fetch only
            // throws IOException for a bad address.
            throw new IOException("Invalid URL " + url, e);
        }
        // A file: or other non-HTTP URL opens another kind of connection, which has no status code
        // to check.
        if (!(connection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setInstanceFollowRedirects(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
            }
            String type = conn.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                int semicolon = type.indexOf(';');
                // Parameters are dropped and the case is folded, so "Text/HTML; charset=utf-8" is
                // matched as "text/html"; the collection must hold lower-case types.
                type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + url);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(conn.getContentLengthLong(), 0));
            int step = listener.getBufferSize();
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            File part = new File(target.getPath() + ".part");
            boolean cancelled = false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[65536];
                long bytes = 0;
                long reported = 0;
                int n;
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // A report waits until at least step bytes have arrived since the last one:
                    // with step 100000 and full 65536-byte reads, onProgress sees 131072 and then
                    // 262144.
                    if (bytes - reported >= step) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                // Reports the tail that fell short of a full step, so the final count is reported
                // once; an empty body gives no onProgress call.
                if (!cancelled && reported != bytes) {
                    cancelled = listener.onProgress(bytes);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                return;
            }
            // The old target is deleted first because renameTo may fail onto an existing file;
            // either failure removes the partial copy and throws.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                part.delete();
                throw new IOException("Unable to write " + target.getAbsolutePath());
            }
        } finally {
            conn.disconnect();
        }
    }
}
