/*
 * Listens for a stream-stats download for one audio item and hands the result to the radio
 * together with that item. Error codes -1 and -3 store the failing URL in the radio's
 * lastFailedUrl; every other code is ignored.
 */
package quavonix.arabic.ws;

import quavonix.arabic.ws.StreamStatsDownloader.DownloadListener;

final class Radio61819$15 implements DownloadListener {

    final Radio61819 radio;
    final AudioItem item;

    Radio61819$15(Radio61819 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            default:
                return;
            case -1:
            case -3:
                this.radio.lastFailedUrl = url;
        }
    }

    @Override
    public final void onResult(StreamStats stats) {
        Radio61819.access$3100(this.radio, item, stats);
    }
}
