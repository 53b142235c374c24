/*
 * Holds one playlist track and passes it between components as a Parcelable. The nested TrackType
 * turns a name from a resource array into a kind of source, falling back to FILE. The item's
 * checks for downloadable, asset, shareable and live tracks all follow from that kind. Two items
 * count as the same track when their url and type match; AudioService uses this to decide whether
 * PLAY resumes the current track or loads a new one. The fields artist, album and year are set
 * after construction and are parcelled like the rest.
 */
package com.zenroZo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its address and the kind of source it comes from.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track, named by the screens' *_track_types arrays. */
    public enum TrackType {
        /** A file shipped in the app's assets, under the playlist's folder. */
        ASSET("asset"),
        /** An audio file at a URL. */
        FILE("file"),
        /** A live stream at a URL. */
        STREAM("stream"),
        /** The URL of a remote .m3u or .pls list, replaced by its entries when expanded. */
        PLAYLIST("playlist");

        private final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        /** The type named by a *_track_types entry; an unknown name counts as a file. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // The name is trimmed and compared without regard to case, and a null becomes
                // empty, which matches no type: " Stream " gives STREAM, while null or "video"
                // gives FILE.
                if (type.typeName.equalsIgnoreCase(null == name ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    AudioItem(String title, String description, String url, TrackType source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** A placeholder item with no address; it matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** True when both are the same track (same address and type); either may be null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if ((null == a) || (null == b)) {
            // Two nulls are the same track; a null and an item never are.
            return a == b;
        }
        return a.matches(b);
    }

    /** True when other has this item's address and type; an empty item matches nothing. */
    public boolean matches(AudioItem other) {
        // An item with a null or empty url matches nothing, not even itself, so empty() never
        // counts as the playing track.
        if ((null == other) || (null == url) || "".equals(url)) {
            return false;
        }
        // Titles and texts are ignored: the same URL under another title is the same track, but
        // the same URL as FILE and as STREAM is not.
        return url.equals(other.url) && (source == other.source);
    }

    /** True for an audio file at a URL, which can be saved in the cache. */
    public boolean isDownloadable() {
        return source == TrackType.FILE;
    }

    /** True for a file shipped in the assets under Playlist.folder. */
    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True when url is an address others can open, so it goes into the share text. */
    public boolean shouldShareUri() {
        return (source == TrackType.FILE) || (source == TrackType.STREAM);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written as its constant name (FILE), not its typeName (file), so that
        // valueOf can read it back; a null source makes name() throw here.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields must be read in the order writeToParcel wrote them: title, description and
            // url, then artist, album and year, with the type last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf accepts only an exact constant name; any other string throws
            // IllegalArgumentException.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
