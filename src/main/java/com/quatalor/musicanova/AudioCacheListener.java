package com.quatalor.musicanova;

/** The type of the service that keeps the cache of downloaded tracks. */
public interface AudioCacheListener
{
}
