package quavonix.arabic.ws;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class Radio61836$18 implements Runnable {
	final Radio61836 radio;

	Radio61836$18(final Radio61836 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
