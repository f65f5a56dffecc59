/*
 * Public-field record of one track, parcelled field by field so it can be carried in intents and
 * bundles. A track's identity is its uri and type together, and the comparison helpers rely on
 * that. TrackType maps resource words to types and tells which types play over the network.
 */
package net.ixrevio.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (under the playlist's audioFolder), a file
 * path, or an http(s) URL of a file, a live stream or a podcast feed, as its type says.
 */
public class AudioItem implements Parcelable {

    /** The words of the *_track_types arrays, upper-cased. */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromWord(String word) {
            // Trimmed and upper-cased with Locale.US, so the result doesn't depend on the device
            // locale: " stream " gives STREAM, and an unknown word throws
            // IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The feed's pubDate text, as DateParser reads it. */
    public String date;
    /** Seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Matches no track: its uri is null. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == null ? b == null : a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        // A null uri never matches, not even the same object, and the same uri with a different
        // type doesn't match either.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /** Played over the network: a remote file or a live stream. */
    public boolean isStreamable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // type must be set before parcelling; its name is turned back into a type through valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so uri, title and description are read in the
            // order they were written; type is filled in below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
