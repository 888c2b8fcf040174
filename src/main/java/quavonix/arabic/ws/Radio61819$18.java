/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61819$18 implements Runnable {

    final Radio61819 radio;

    Radio61819$18(Radio61819 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
