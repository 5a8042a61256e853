/*
 * Runnable for a failed track info lookup. It changes no trackInfo field, leaves showingTrackInfo
 * as it was, and does not open dialog 2.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449495UnableToGetInfoTask implements Runnable {
    final Audio449267 activity;

    Audio449495UnableToGetInfoTask(final Audio449267 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
