/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio61832 radio;
	
	TrackInfoErrorRunnable(Radio61832 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
