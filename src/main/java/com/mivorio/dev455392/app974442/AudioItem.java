package com.mivorio.dev455392.app974442;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The url is either a file name in the playlist's asset folder or a web
 * address; the type tells a plain track from a live stream and from a list that is fetched and
 * expanded.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry, written in lower case in the R.array.*_track_types arrays. */
    public enum Type {
        AUDIO,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** Reads a type string; an empty or unknown one is a plain track. */
        public static Type parse(String text) {
            if (text != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(text.trim())) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    public String title;
    public String description;
    public String url;
    public String album;
    public String artist;
    public String year;
    public Type type = Type.AUDIO;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no address, the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True for a file in the playlist's asset folder, that is a url without a scheme. */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains(":");
    }

    public boolean isWebUrl() {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A web track can be downloaded for offline play; a live stream has no end to download. */
    public boolean isCacheable() {
        return isWebUrl() && !type.isLiveStream();
    }

    public boolean isSameTrack(AudioItem other) {
        return sameTrack(this, other);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && a.url.equals(b.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
