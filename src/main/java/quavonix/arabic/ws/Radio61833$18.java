/*
 * Removes dialog 3 and tells the user in a long toast that track info could not be fetched.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61833$18 implements Runnable {
	Radio61833$18(final Radio61833 radio) {
		this.radio = radio;
	}

	final Radio61833 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();											
	}
}
