package com.zenroZo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's metadata off the main thread and hand it to a
 * {@link Callback}. A cancelled task calls nobody.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /**
     * Told the result of a task: never null, {@link TrackMetadata#empty()} when nothing could be
     * read.
     */
    public interface Callback {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Callback callback;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (null != callback) {
            callback.onMetadataLoaded(metadata);
        }
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. The tags
     * found become the song title, one per line, and the bitrate is kept; with no tag at all the
     * result is {@link TrackMetadata#empty()}.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        StringBuilder tags = new StringBuilder();
        int[] keys = {
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int key : keys) {
            String tag = retriever.extractMetadata(key);
            if ((null != tag) && (tag.trim().length() > 0)) {
                if (tags.length() > 0) {
                    tags.append(System.getProperty("line.separator"));
                }
                tags.append(tag.trim());
            }
        }
        if (tags.length() == 0) {
            return TrackMetadata.empty();
        }

        TrackMetadata metadata = new TrackMetadata(tags.toString());
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (null != bitrate) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // no bitrate shown
            }
        }
        return metadata;
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
