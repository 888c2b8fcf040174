/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61824$18 implements Runnable {
	Radio61824$18(Radio61824 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

	final Radio61824 radio;
}
