/*
 * Passes a finished stream-info download for one track back to the owner, and keeps the returned
 * HTML for some error codes.
 */
package quavonix.arabic.ws;

/**
 * Receives the results of a StreamInfoTask download for a track.
 */

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    private final Radio61829 owner;
    private final AudioItem item;

    TrackInfoDownloadListener(final Radio61829 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String html, final int id) {
        switch (id) {
        // Only codes -3 and -1 store the HTML on the owner; other codes are ignored.
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onDownloaded(final StreamStats stats) {
        // Hands the stats to the owner together with the track this listener was created for.
        owner.onStreamInfoDownloaded(item, stats);
    }
}
