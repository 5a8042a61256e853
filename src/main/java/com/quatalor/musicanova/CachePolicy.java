/*
 * Answers from the external storage state whether cached files can be read, written or downloaded.
 * Reading also works on read-only media, while writing and downloading need storage mounted
 * read-write.
 */
package com.quatalor.musicanova;

import android.os.Environment;

/** Whether tracks may be cached: the cache lives on shared storage, which may be missing. */
public final class CachePolicy
{
    private CachePolicy()
    {
    }

    /** Cached files can be read. */
    public static boolean isStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Files can be added to and deleted from the cache. */
    public static boolean isAllowed()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed()
    {
        // Downloading follows the same rule as adding files to the cache.
        return isAllowed();
    }
}
