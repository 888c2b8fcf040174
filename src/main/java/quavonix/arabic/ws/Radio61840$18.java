package quavonix.arabic.ws;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
final class Radio61840$18 implements Runnable {
    final Radio61840 radio;

    Radio61840$18(Radio61840 r61840) {
        this.radio = r61840;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
