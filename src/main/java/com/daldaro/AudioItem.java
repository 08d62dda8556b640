/*
 * Holds a track's display fields and its source, and travels between components as a Parcelable.
 * equals compares every field. same compares only the URIs, trimmed, without one trailing slash,
 * and ignoring case. hashCode uses the uri alone, which fits equals.
 */
package com.daldaro;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist. uri is an asset name relative to the playlist's folder for ASSET
 * tracks, otherwise the URL of a file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String title;
    String description;
    String uri;
    String album;
    String artist;
    String year;
    /**
     * The constructor always overwrites this default.
     */
    Type type = Type.ASSET;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        // Every string is null. Being ASSET, the item is never cacheable.
        return new AudioItem(null, null, null, Type.ASSET);
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A bundled track's asset name: its uri inside the playlist's folder.
     */
    String getAssetPath(String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
        // leaves the uri as it is.
        return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
    }

    /**
     * Network tracks can be downloaded into the audio cache; live streams are refused by callers.
     */
    boolean isCacheable() {
        // Assets are ruled out first. Any other track qualifies only with an http or https URL.
        return !isAsset() && URLUtil.isNetworkUrl(uri);
    }

    /**
     * Sharing follows the caching rule exactly.
     */
    boolean isUrlShareable() {
        return isCacheable();
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://a/b/ " and "http://a/b" compare equal.
     */
    static String normalizeUri(String uri) {
        String result = uri.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * True when both are null, or both have URIs that are equal once normalized, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        // Two null items are the same, and exactly one null is not.
        if (a == null || b == null) return a == b;
        // Null URIs are compared by reference, so two items without a URI count as the same.
        if (a.uri == null || b.uri == null) return a.uri == b.uri;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashing only the uri stays consistent with equals, which also requires equal URIs.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel: uri, title, description, type name, album,
        // artist, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written. The type is restored by its name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
