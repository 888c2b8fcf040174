/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61837$18 implements Runnable {
	final Radio61837 owner;
	
	Radio61837$18(Radio61837 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
