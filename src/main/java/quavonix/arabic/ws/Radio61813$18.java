/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61813$18 implements Runnable {
    final Radio61813 radio;

    Radio61813$18(Radio61813 radio61813) {
        this.radio = radio61813;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
