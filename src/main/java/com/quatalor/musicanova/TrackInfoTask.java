package com.quatalor.musicanova;

import android.os.AsyncTask;

/** A running look-up of track info, kept by the screens so that they can cancel it. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
