/*
 * Single-method receiver for a finished tag look-up, including a failed one.
 */
package com.quatalor.musicanova;

/** Told the tags of a track when they are read, or null when they could not be. */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
