/*
 * Callback contract for a change in a cache item's state, keyed by the item's file name.
 */
package com.quatalor.musicanova;

/** Told when the cache state of an item changes. */
public interface StatusListener
{
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
