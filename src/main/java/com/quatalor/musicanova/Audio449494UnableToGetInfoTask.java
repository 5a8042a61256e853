/*
 * Runnable for a failed lookup. It removes dialog 3 and shows a long toast, and leaves the
 * trackInfo fields untouched.
 */
package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449494UnableToGetInfoTask implements Runnable {
    final Audio449267 audio;

    Audio449494UnableToGetInfoTask(Audio449267 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
