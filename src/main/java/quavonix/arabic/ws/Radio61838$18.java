/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61838$18 implements Runnable {
	final Radio61838 radio;

    Radio61838$18(Radio61838 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
