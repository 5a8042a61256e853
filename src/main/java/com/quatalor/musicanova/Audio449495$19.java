package com.quatalor.musicanova;

import android.widget.Toast;

final class Audio449495$19 implements Runnable {
    final Audio449267 this$0;

    Audio449495$19(final Audio449267 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
