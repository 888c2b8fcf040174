package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61839$18 implements Runnable {
	final Radio61839 owner;

	Radio61839$18(Radio61839 owner) {
		this.owner = owner;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Tell the user that the track information could not be fetched.
	 */
	@Override
	public final void run() {
		// Only dialog 3 is removed; no track info dialog is opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
