/*
 * Holds one playlist track in public mutable fields and passes it between components as a
 * Parcelable. Source decides how playback opens the uri and which tracks the cache may keep.
 * equalTracks and isSameTrack compare tracks by source and uri only, ignoring titles and tags.
 */
package com.mivorio.dev886230.app1022159;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (opened under the playlist folder), a file
 * path, or an http address; source tells which, from the track type given in the resources.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. A live stream is an http address that never ends, a playlist is
     * an m3u or pls list that expanding replaces with its tracks.
     */
    public enum Source {
        ASSET, FILE, HTTP, LIVE_STREAM, PLAYLIST;

        /**
         * Only LIVE_STREAM counts as live; HTTP is a track that ends.
         */
        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track type of the resource arrays: "asset", "file", "http", "stream" or
         * "playlist". Any other type is taken from the uri: an http address, else an asset.
         */
        static Source fromType(String type, String uri) {
            // Comparing with the literal first means a null type falls through to the uri test
            // instead of throwing.
            if ("asset".equals(type)) {
                return ASSET;
            } else if ("file".equals(type)) {
                return FILE;
            } else if ("http".equals(type)) {
                return HTTP;
            } else if ("stream".equals(type)) {
                return LIVE_STREAM;
            } else if ("playlist".equals(type)) {
                return PLAYLIST;
            }
            return (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) ? HTTP : ASSET;
        }
    }

    /**
     * Every caller of empty() gets this one instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Both null counts as equal, so a playlist without a current track matches a service that
     * plays nothing.
     */
    static boolean equalTracks(AudioItem first, AudioItem second) {
        return (first == null) ? (second == null) : first.isSameTrack(second);
    }

    boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even another item whose uri is null.
        return (other != null) && (source == other.source) && (uri != null) && uri.equals(other.uri);
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A track played from the network; its address is worth sharing.
     */
    boolean isStream() {
        return source == Source.HTTP || source == Source.LIVE_STREAM;
    }

    /**
     * Only a downloadable http file can be kept in the cache.
     */
    boolean isCacheable() {
        return source == Source.HTTP;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields go out in a fixed order that createFromParcel reads back. writeString accepts
        // null, so unset tags come back as null. source is written by name and must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is passed as null and filled after the tags, keeping the read order equal to
            // the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
