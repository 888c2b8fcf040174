/*
 * Closes the track-info fetching dialog on the owner, then shows a long toast saying the track
 * info could not be obtained.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

    private final Radio61829 owner;

    ShowTrackInfoError(final Radio61829 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // dialog 3: fetching track info
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
