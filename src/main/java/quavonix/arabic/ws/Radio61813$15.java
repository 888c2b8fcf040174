/*
 * Handles the stream-info download for one AudioItem on one Radio61813. On a result it passes the
 * item and stats to showTrackInfo. On an error it keeps the response body in lastBadHtml, but only
 * for codes -3 and -1.
 */
package quavonix.arabic.ws;

final class Radio61813$15 implements StreamInfoTask.DownloadListener {
    final Radio61813 radio;
    final AudioItem item;

    Radio61813$15(Radio61813 radio61813, AudioItem audioitem) {
        this.radio = radio61813;
        this.item = audioitem;
    }

    @Override
    public final void onError(String html, int code) {
        // Only these error codes carry the response body
        if (code != -3 && code != -1) {
            // For any other code, lastBadHtml keeps its previous value.
            return;
        }
        radio.lastBadHtml = html;
    }

    @Override
    public final void onResult(StreamStats streamstats) {
        radio.showTrackInfo(item, streamstats);
    }
}
