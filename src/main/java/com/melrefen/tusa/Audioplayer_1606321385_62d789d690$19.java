package com.melrefen.tusa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audioplayer_1606321385_62d789d690$19
        implements Runnable {
    final Audioplayer_1606321385_6b67793ccf this$0;

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1606321385_62d789d690$19(Audioplayer_1606321385_6b67793ccf this$0) {
        this.this$0 = this$0;
    }
}
