/*
 * Holds static settings readers only; the private constructor blocks instantiation.
 */
package com.quatalor.musicanova;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        // Falls back to STREAM when player_type is unset; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
