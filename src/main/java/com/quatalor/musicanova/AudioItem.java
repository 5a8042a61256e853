/*
 * Holds one playlist track: its title, description, uri and type are fixed, and its tags can
 * change. From the uri and type it decides whether the track is an asset, remote or cacheable. It
 * travels between components as a Parcelable, and the seven strings written by writeToParcel must
 * be read back by CREATOR in the same order.
 */
package com.quatalor.musicanova;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset (a name relative to the playlist's folder), a file URL, a
 * stream or a live stream.
 */
public class AudioItem implements Parcelable
{
    /** The kinds of entries the track-type arrays name: "file", "stream", "live_stream", "podcast". */
    public enum Type
    {
        FILE, STREAM, LIVE_STREAM, PODCAST;

        public boolean isStream()
        {
            // PODCAST and FILE are not streams, so a podcast at an http uri counts as cacheable
            // while a STREAM or LIVE_STREAM at the same uri does not.
            return this == STREAM || this == LIVE_STREAM;
        }

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        static Type parse(String trackType)
        {
            // Null or empty gives FILE. Otherwise the text is trimmed and upper-cased with
            // Locale.US so the result does not depend on the device language: " live_stream"
            // becomes LIVE_STREAM. A name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            return TextUtils.isEmpty(trackType) ? FILE : valueOf(trackType.trim().toUpperCase(Locale.US));
        }
    }

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    /** Tags of the track, empty when unknown. */
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String title, String description, String uri, Type type)
    {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", Type.FILE);
    }

    public boolean isRemote()
    {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** An asset is named without a scheme and found in the app's assets. */
    public boolean isAsset()
    {
        return type == Type.FILE && !uri.contains(":");
    }

    /** Only a track fetched over the network can be downloaded to the cache. */
    public boolean isCacheable()
    {
        return isRemote() && !type.isStream();
    }

    /** Two items are the same track when both exist and have the same uri and title. */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Titles are compared with TextUtils.equals so two null titles match, but the uri of a is
        // dereferenced and must not be null.
        return a != null && b != null && a.uri.equals(b.uri) && TextUtils.equals(a.title, b.title);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The type is stored by its constant name, which createFromParcel turns back with valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
