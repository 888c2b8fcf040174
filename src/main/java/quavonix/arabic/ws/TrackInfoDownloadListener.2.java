/*
 * Handles stream-stats download callbacks for one item of a Radio61828 activity: loaded stats go
 * to showTrackInfo, and the raw HTML of two specific negative status codes is stored on the
 * activity.
 */
package quavonix.arabic.ws;

final class TrackInfoDownloadListener implements StreamStatsDownloader.DownloadListener {

    final Radio61828 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio61828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResponse(String html, int statusCode) {
        // Only responses with status -3 or -1 are kept.
        if (statusCode == -3 || statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public void onStatsLoaded(StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }
}
