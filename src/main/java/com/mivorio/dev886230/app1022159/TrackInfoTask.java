/*
 * Runs doInBackground on the AsyncTask worker thread, where MediaMetadataRetriever reads the
 * descriptor's byte range. The result then goes to whichever of the two receivers the constructor
 * set. Both the retriever and the descriptor are released when the read ends, so the descriptor
 * cannot be used again after execute.
 */
package com.mivorio.dev886230.app1022159;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an asset track's tags, as label and value pairs ("Title:", "Artist:", "Album:", "Year:")
 * for an HtmlStatusListener and as a TrackInfo for a DialogCallback; null when the file cannot be
 * read.
 */
class TrackInfoTask extends ProgressTaskHolder<AssetFileDescriptor, List<String[]>> {
    /**
     * Exactly one of callback and listener is set, depending on the constructor used;
     * onPostExecute checks callback first.
     */
    private final DialogCallback callback;
    private final HtmlStatusListener listener;

    TrackInfoTask(DialogCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    TrackInfoTask(HtmlStatusListener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected List<String[]> doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are passed because an asset descriptor can cover only
            // part of its underlying file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist == null) {
                // The album artist stands in, so the pairs carry at most one "Artist:" entry and
                // never an "Album Artist:" label.
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            List<String[]> pairs = new ArrayList<>();
            addPair(pairs, "Title:", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            addPair(pairs, "Artist:", artist);
            addPair(pairs, "Album:", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            addPair(pairs, "Year:", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // A readable file without tags gives an empty list, not null.
            return pairs;
        } catch (RuntimeException e) {
            // setDataSource throws when the file is no media file it can read.
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // Nothing is left to do with a file that does not close.
            }
        }
    }

    private static void addPair(List<String[]> pairs, String label, String value) {
        if (value != null) {
            pairs.add(new String[]{label, value});
        }
    }

    @Override
    protected void onPostExecute(List<String[]> pairs) {
        if (callback != null) {
            // TrackInfo.of turns a null result into a null TrackInfo.
            callback.onResult(TrackInfo.of(pairs));
        } else {
            // The listener's second argument is always null here.
            listener.onHtmlResult(pairs, null);
        }
    }
}
