/*
 * Describes one track as an immutable value made through Builder, whose text fields default to ""
 * and whose type defaults to ASSET. It is written to and read back from JSON and parcels, each
 * keeping every field and storing the type by its enum name. fromJson requires url and type, and
 * missing optional text fields become "". isSame compares tracks loosely by type and normalized
 * URL, while equals compares every field exactly.
 */
package com.cydevia.lagukangenband;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * An all-default item shared by empty(); every field is final, so one instance serves every
     * caller.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    /** Where a track comes from. */
    public enum Type {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a web server, which can be downloaded into the cache. */
        REMOTE_FILE,
        /** A live stream. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String url = "";
        public String title = "";
        public String description = "";
        public String artist = "";
        public String album = "";
        public String year = "";
        public Type type = Type.ASSET;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        this.url = builder.url;
        this.title = builder.title;
        this.description = builder.description;
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
        this.type = builder.type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, not a stream. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE && hasWebUrl();
    }

    public boolean hasWebUrl() {
        String lower = url != null ? url.toLowerCase() : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The asset path of a bundled track: its file under the playlist's folder, when there is one. */
    String assetPath(String folder) {
        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3" alone.
        return folder != null && !"".equals(folder) ? folder + "/" + url : url;
    }

    /** Trims the URL and drops a trailing slash; null gives "". */
    public static String normalizeUrl(String url) {
        String normalized = url != null ? url.trim() : "";
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /** The same track: the same type at the same normalized URL, ignoring case. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Identity comes first, so two nulls are the same track while one null never is; titles
        // and other text are ignored and URL case does not matter.
        return a == b || a != null && b != null && a.type == b.type
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Every field must match and URL case counts here, so two items that isSame accepts can
        // still be unequal.
        return type == item.type && Equality.areEqual(url, item.url) && Equality.areEqual(title, item.title)
                && Equality.areEqual(description, item.description) && Equality.areEqual(artist, item.artist)
                && Equality.areEqual(album, item.album) && Equality.areEqual(year, item.year);
    }

    @Override
    public int hashCode() {
        // Built only from url and type, which equals also compares, so equal items always get
        // equal hashes.
        return (url != null ? url.hashCode() : 0) * 31 + type.hashCode();
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("url", url).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", type.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        Builder builder = new Builder();
        builder.url = json.getString("url");
        // optString gives "" for a missing field, so only url and type are required.
        builder.title = json.optString("title");
        builder.description = json.optString("description");
        builder.artist = json.optString("artist");
        builder.album = json.optString("album");
        builder.year = json.optString("year");
        // An unknown type name makes valueOf throw IllegalArgumentException rather than
        // JSONException.
        builder.type = Type.valueOf(json.getString("type"));
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel, field for field.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.url = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // The type is read back by its enum name, exactly as writeToParcel stored it.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
