package com.mivorio.dev626263.app618122;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. Its type, from the *_track_types values, says where it plays from.
 */
public class AudioItem implements Parcelable {

    /**
     * ASSET: a file under the playlist's asset folder. REMOTE: a file at a URL, which can be
     * cached. STREAM: a live stream. PLAYLIST: an .m3u file whose entries become the tracks.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** A track from a URL: the URL is worth sharing with its title. */
    public boolean isShareableUrl() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
