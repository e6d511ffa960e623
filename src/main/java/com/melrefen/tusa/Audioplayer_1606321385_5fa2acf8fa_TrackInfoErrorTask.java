/*
 * Run on the UI thread, it removes the given activity's dialog 3 and then shows
 * unable_to_get_track_info in a long Toast.
 */
package com.melrefen.tusa;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports the error.
 */
final class Audioplayer_1606321385_5fa2acf8fa_TrackInfoErrorTask
  implements Runnable
{
  final Audioplayer_1606321385_6b67793ccf outer;

  Audioplayer_1606321385_5fa2acf8fa_TrackInfoErrorTask(Audioplayer_1606321385_6b67793ccf activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    // removeDialog also discards the built dialog, so the next showDialog(3) creates it again.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
