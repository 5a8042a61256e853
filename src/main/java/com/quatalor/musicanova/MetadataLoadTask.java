/*
 * Reads the title, artist, album and year tags with MediaMetadataRetriever. It uses the cached
 * copy when AudioCacheMap gives an existing file for the uri, and otherwise the uri itself.
 * onPostExecute passes the resulting TrackInfo, or null on failure, to the callback.
 */
package com.quatalor.musicanova;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

/** Reads the tags of a track from its downloaded copy, a file or its URL. */
public class MetadataLoadTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public MetadataLoadTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            File cached = new File(AudioCacheMap.EMPTY.createPath(uris[0]));
            if (cached.exists())
                retriever.setDataSource(cached.getPath());
            else
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release may throw as well; that failure is swallowed so the value already
                // returned above is kept.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so the TrackInfo built in read never receives
        // null.
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
