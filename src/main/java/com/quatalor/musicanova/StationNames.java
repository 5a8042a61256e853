/*
 * Finds the name that shared tracks are credited to: getDefault gives the resource id of the app's
 * label, and getName turns a resource id into text.
 */
package com.quatalor.musicanova;

import android.content.Context;

/** The name shared tracks are credited to when nothing is playing: the app's label. */
public final class StationNames
{
    private StationNames()
    {
    }

    /** The string resource of the default name. */
    public static int getDefault(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameRes)
    {
        return context.getString(nameRes);
    }
}
