/*
 * Reads the tags of a track from an asset descriptor. doInBackground gives readTags a TagSource
 * that points the MediaMetadataRetriever at the asset's byte range, given by the start offset and
 * length within the file the descriptor opens. The finally block closes the descriptor whether
 * reading succeeds or not.
 */
package com.zenroZo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the APK's assets, from the descriptor it is given, and
 * closes that descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read.
        final AssetFileDescriptor afd = afds[0];
        try {
            return readTags(new TagSource() {
                @Override
                public void setDataSource(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            });

        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // A failed close is only printed, so the result of readTags is still returned.
                e.printStackTrace();
            }
        }
    }
}
