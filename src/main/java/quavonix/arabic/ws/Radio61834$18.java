/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61834$18 implements Runnable {

    final Radio61834 activity;

    Radio61834$18(final Radio61834 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
