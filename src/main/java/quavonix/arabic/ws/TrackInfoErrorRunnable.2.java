/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

  final Radio61828 radio;

  TrackInfoErrorRunnable(Radio61828 radio) {
    this.radio = radio;
  }
  @Override
  public void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
