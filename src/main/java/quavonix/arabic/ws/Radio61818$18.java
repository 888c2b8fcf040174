package quavonix.arabic.ws;

import android.widget.Toast;

/**
 * Reports that the track information could not be retrieved.
 */
final class Radio61818$18 implements Runnable {
  final Radio61818 radio;
  Radio61818$18(Radio61818 radio_) {
    radio = radio_;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the failure is reported with a long toast.
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
