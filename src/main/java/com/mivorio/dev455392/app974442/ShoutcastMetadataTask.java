package com.mivorio.dev455392.app974442;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's station status from the SHOUTcast v1 page /7.html on the stream's server.
 * A page that cannot be read gives LoadResult.empty() after the listener's onError.
 */
final class ShoutcastMetadataTask extends BackgroundTask<String, LoadResult> {

    private final FetchListener listener;

    ShoutcastMetadataTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        String url = urls[0];
        int code;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // v1 servers give this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = -3;
                } else {
                    LoadResult result = parse(read(connection.getInputStream()));
                    if (result != null) {
                        return result;
                    }
                    code = -1;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -2;
        }
        listener.onError(url, code);
        return LoadResult.empty();
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onResult(result);
    }

    /**
     * Reads "<html><body>current,status,peak,max,unique,bitrate,songtitle</body></html>". The
     * song title is the rest of the line, commas included. Null when the page is not in that form.
     */
    static LoadResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new LoadResult(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Playlist.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
