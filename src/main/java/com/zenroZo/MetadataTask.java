/*
 * Subclasses read in doInBackground and return a TrackMetadata; onPostExecute, on the main thread,
 * passes it to the callback given at construction, or drops it when that is null. readTags is the
 * shared tag reader. A TagSource points a MediaMetadataRetriever at the track, then the text tags
 * are joined, the bitrate is converted, and the retriever is released on every path.
 */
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

    /** Points a retriever at the track whose tags a task reads. */
    interface TagSource {
        void setDataSource(MediaMetadataRetriever retriever);
    }

    /**
     * Reads title, artist, album and year of the track that source names. The tags found become
     * the song title, one per line, and the bitrate is kept; with no tag at all, or a track that
     * cannot be found, read or decoded, the result is {@link TrackMetadata#empty()}.
     */
    static TrackMetadata readTags(TagSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any RuntimeException from here on, such as the retriever rejecting the source, lands
            // in the catch below and gives the empty metadata.
            source.setDataSource(retriever);
            StringBuilder tags = new StringBuilder();
            int[] keys = {
                    MediaMetadataRetriever.METADATA_KEY_TITLE,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM,
                    MediaMetadataRetriever.METADATA_KEY_YEAR };
            for (int key : keys) {
                String tag = retriever.extractMetadata(key);
                // Blank tags are skipped, so title "Song", no artist and album "Album" give
                // "Song", a line break, then "Album", with no empty line between them.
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
                    // The retriever reports bits per second, and dividing by 1000 gives kbps:
                    // "128000" becomes 128.
                    metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
                } catch (NumberFormatException e) {
                    // no bitrate shown
                }
            }
            return metadata;

        } catch (RuntimeException e) {
            // not found, not readable, or not audio
            e.printStackTrace();
            return TrackMetadata.empty();

        } finally {
            try {
                // Runs on every path, including the early empty returns, so the retriever is
                // always released.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
