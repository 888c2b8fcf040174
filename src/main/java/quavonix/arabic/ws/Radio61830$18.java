/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61830$18 implements Runnable {
    final Radio61830 radio;

        Radio61830$18(Radio61830 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
