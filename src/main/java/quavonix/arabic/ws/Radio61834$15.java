/*
 * Listens for a stream-stats download made for one audio item: on success it hands the stats and
 * item to the activity's showTrackInfo, and some failures record the failed URL in the activity's
 * lastBadUrl.
 */
package quavonix.arabic.ws;

final class Radio61834$15 implements StreamStatsDownloader.DownloadListener {

    final Radio61834 activity;

    final AudioItem item;

    Radio61834$15(final Radio61834 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadFailed(final String failedUrl, final int downloadErrorReason) {
        // only these two error reasons mark the URL as bad
        if (downloadErrorReason != -3 && downloadErrorReason != -1) {
            return;
        }
        this.activity.lastBadUrl = failedUrl;
    }

    @Override
    public final void onDownloaded(final StreamStats stats) {
        this.activity.showTrackInfo(this.item, stats);
    }
}
