/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the radio as the context.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61827$18 implements Runnable {
    final Radio61827 radio;

    Radio61827$18(Radio61827 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
