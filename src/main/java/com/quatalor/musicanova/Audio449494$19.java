package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449494$19 implements Runnable {
    final Audio449267 audio;

    Audio449494$19(Audio449267 __this) {
        audio = __this;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
