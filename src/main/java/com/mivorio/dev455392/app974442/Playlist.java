package com.mivorio.dev455392.app974442;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play order, current track and modes. A playlist is built by a
 * PlaylistExpander from the screen's resource arrays, and kept between runs by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Why the player moves on: a user's step, or the end of the track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** Whether an expandable playlist is fetched again by itself or only on request. */
    public enum UpdateMode {
        AUTOMATIC,
        MANUAL
    }

    public String id = "";
    public String name;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public String categories;
    public String artist;
    public String album;
    public String genre;
    public String audioFolder = "";
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public int currentPosition;

    private final List<AudioItem> items;
    /** The shuffled play order, item indexes; null until shuffle() is first called. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when the screen's track types name a list that has to be fetched. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Nothing is shared between playlists that would need setting up. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The key of a track in the audio cache: its address. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, possibly another copy of it: a loaded or expanded copy keeps the id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other == this || (other != null && Arrays.equals(order, other.order));
    }

    /** Makes a new random play order. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Makes the next track in play order current. At the end of the list it wraps with ALL_TRACKS
     * and otherwise stays, returning false. A track that ended is repeated with ONE_TRACK.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes the previous track in play order current; wraps to the end with ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();
        if (playOrder != null && isValidIndex(index)) {
            for (int i = 0; i < playOrder.length; i++) {
                if (playOrder[i] == index) {
                    return i;
                }
            }
        }
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        int[] playOrder = playOrder();
        return playOrder != null ? playOrder[position] : position;
    }

    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Keeps a playlist in a private file of the app as JSON, with the time it was saved. The
     * main thread may set state to CANCELLED while a load or save runs on a worker thread.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the loaded playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True when the file was read but did not hold a playlist. */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Throws FileNotFoundException when no playlist was saved under this name. */
        public void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                copy(in, bytes);
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(State.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            byte[] bytes;
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", System.currentTimeMillis());
                bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled()) {
                throw new InterruptedIOException("Saving " + fileName + " was cancelled");
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
            finish(State.DONE);
        }

        private void finish(State result) {
            if (!isCancelled()) {
                state = result;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id).put("name", p.name).put("description", p.description)
                    .put("author", p.author).put("link", p.link).put("imageUrl", p.imageUrl)
                    .put("categories", p.categories).put("artist", p.artist).put("album", p.album)
                    .put("genre", p.genre).put("audioFolder", p.audioFolder)
                    .put("updateMode", p.updateMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("playerState", p.playerState.name())
                    .put("currentIndex", p.currentIndex).put("currentPosition", p.currentPosition);
            if (p.order != null) {
                JSONArray order = new JSONArray();
                for (int index : p.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("type", item.type.name()).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year));
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                items.add(readTrack(tracks.getJSONObject(i)));
            }
            Playlist p = new Playlist(items);
            p.id = json.getString("id");
            p.name = optString(json, "name");
            p.description = optString(json, "description");
            p.author = optString(json, "author");
            p.link = optString(json, "link");
            p.imageUrl = optString(json, "imageUrl");
            p.categories = optString(json, "categories");
            p.artist = optString(json, "artist");
            p.album = optString(json, "album");
            p.genre = optString(json, "genre");
            p.audioFolder = optString(json, "audioFolder");
            p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            p.currentIndex = json.getInt("currentIndex");
            p.currentPosition = json.getInt("currentPosition");
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            return p;
        }
    }

    static AudioItem readTrack(JSONObject track) {
        AudioItem item = new AudioItem(optString(track, "url"), optString(track, "title"),
                optString(track, "description"), AudioItem.Type.parse(optString(track, "type")));
        item.album = optString(track, "album");
        item.artist = optString(track, "artist");
        item.year = optString(track, "year");
        return item;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Builds a playlist from a screen's four index-aligned arrays of files, titles, descriptions
     * and track types. An entry of the PLAYLIST type is fetched over HTTP and replaced by the
     * tracks it lists (JSON: name, author, description, imageUrl, link, categories and "tracks"
     * with title, description, url, type, album, artist and year). build() gives null when a
     * fetch failed or was cancelled.
     */
    public static class PlaylistExpander {

        public String id;
        public String name;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public String categories;
        public String artist;
        public String album;
        public String genre;
        /** The asset folder of the tracks; it becomes the playlist's audioFolder. */
        public String path = "";
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int currentIndex = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /** Adds the tracks of a list that needs no fetching, straight from the resource arrays. */
        public PlaylistExpander loadTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    if (type.isExpandable()) {
                        fetch(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.State.DONE;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.State.FAILED;
                }
            } catch (RuntimeException e) {
                // cancel() disconnects a running fetch from another thread; the connection may then throw this.
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        private void fetch(String address) throws IOException, JSONException {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + address);
                }
                try (InputStream in = conn.getInputStream()) {
                    copy(in, bytes);
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
            if (isCancelled()) {
                return;
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The list's own details fill those the playlist does not have yet.
            name = name != null ? name : optString(json, "name");
            author = author != null ? author : optString(json, "author");
            description = description != null ? description : optString(json, "description");
            imageUrl = imageUrl != null ? imageUrl : optString(json, "imageUrl");
            link = link != null ? link : optString(json, "link");
            categories = categories != null ? categories : optString(json, "categories");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = readTrack(track);
                // A track may be named relative to the list's own address.
                item.url = new URL(url, track.getString("url")).toString();
                items.add(item);
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED || isCancelled()) {
                return null;
            }
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.description = description;
            p.author = author;
            p.link = link;
            p.imageUrl = imageUrl;
            p.categories = categories;
            p.artist = artist;
            p.album = album;
            p.genre = genre;
            p.audioFolder = path;
            p.updateMode = updateMode;
            p.repeatMode = repeatMode;
            p.shuffleMode = shuffleMode;
            p.currentIndex = currentIndex;
            p.currentPosition = currentPosition;
            return p;
        }
    }
}
