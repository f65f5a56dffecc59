package net.ixrevio.quranmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1599481776_d09ed9e399$19
  implements Runnable
{
  final Audioplayer_1599481776_d09ed9e399 outer;

  Audioplayer_1599481776_d09ed9e399$19(Audioplayer_1599481776_d09ed9e399 paramOuter)
  {
    this.outer = paramOuter;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
