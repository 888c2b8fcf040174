/*
 * Removes dialog 3 from a Radio61815 and shows a long Toast with the
 * R.string.unable_to_get_track_info text.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61815$18 implements Runnable
{
  final Radio61815 radio;

  Radio61815$18(Radio61815 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
