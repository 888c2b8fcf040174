/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Radio61823 owner;

	TrackInfoFailedRunnable(Radio61823 radio61823) {
		owner = radio61823;
	}

	@Override
	final public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
