/*
 * Listens to a StreamInfoTask for one item: response codes -3 and -1 keep the raw response text in
 * lastBadHtml, every other code is ignored, and stats are handed to showTrackInfo along with the
 * item.
 */
package quavonix.arabic.ws;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio61831 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio61831 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResponse(String result, int responseCode) {
        switch (responseCode) {
            default:
                break;
            case -3:
            case -1:
                radio.lastBadHtml = result;
                break;
        }
    }

    @Override
    public final void onStats(StreamStats result) {
        radio.showTrackInfo(item, result);
    }
}
