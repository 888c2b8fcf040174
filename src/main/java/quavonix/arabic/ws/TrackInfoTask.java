package quavonix.arabic.ws;

import android.os.AsyncTask;

/**
 * A background fetch of track info for the track dialog. The screens hold the running task in one
 * field of this type so that they can {@code cancel(true)} it; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
