/*
 * Needs the activity's UI thread because it changes dialogs and shows a Toast. The message is the
 * unable_to_get_track_info resource.
 */
package com.melrefen.tusa;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1606321385_62d789d690_TrackInfoErrorTask
        implements Runnable {
    final Audioplayer_1606321385_6b67793ccf outer;

    @Override
    public final void run() {
        // Removing dialog 3 when it was never created does nothing.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1606321385_62d789d690_TrackInfoErrorTask(Audioplayer_1606321385_6b67793ccf outer) {
        this.outer = outer;
    }
}
