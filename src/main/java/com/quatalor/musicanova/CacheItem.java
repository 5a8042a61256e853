/*
 * Holds the changing download and playback status of one cached track, keyed by a uri fixed at
 * construction. The other fields are set by whatever tracks the download.
 */
package com.quatalor.musicanova;

/**
 * The cache entry of one track, keyed by its uri: where its file is and what is happening to it.
 * A flagged entry has its downloaded file on disk.
 */
public class CacheItem
{
    public enum CacheState
    {
        /**
         * Download steps and playback states share this one enum, so a single field reports both.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    /** The uri the entry is kept under. */
    public final String fileName;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean flagged;
    public int progress;

    public CacheItem(String fileName)
    {
        this.fileName = fileName;
    }

    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
