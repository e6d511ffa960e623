package com.melrefen.tusa;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports the error.
 */
final class Audioplayer_1606321385_5fa2acf8fa$19
  implements Runnable
{
  final Audioplayer_1606321385_6b67793ccf this$0;

  Audioplayer_1606321385_5fa2acf8fa$19(Audioplayer_1606321385_6b67793ccf activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
