/*
 * Removes the activity's dialog with id 3 and shows a long toast reporting that track info is
 * unavailable.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio535612 activity;

	TrackInfoErrorRunnable(Audio535612 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
