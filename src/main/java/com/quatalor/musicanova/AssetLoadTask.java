/*
 * Opens the first asset descriptor as a MediaMetadataRetriever source and reads its tags with
 * MetadataLoadTask.read. onPostExecute then passes the result to the callback.
 */
package com.quatalor.musicanova;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track that the app holds as an asset. */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetLoadTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor afd = assets[0]) {
            // The offset and length limit reading to the asset's own bytes inside the package file
            // the descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataLoadTask.read(retriever);
        } catch (IOException | RuntimeException e) {
            // Any failure gives null, and that null still reaches the callback.
            return null;
        } finally {
            try {
                // The retriever is released on every path, including the early returns.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
