/*
 * Download listener bound to one Radio61827 and one AudioItem: it keeps the error HTML in
 * lastBadHtml for codes -3 and -1, and passes stream stats along with the item to access$3100.
 */
package quavonix.arabic.ws;

final class Radio61827$15 implements StreamInfoTask.DownloadListener {
    final Radio61827 radio;
    final AudioItem item;

    Radio61827$15(Radio61827 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDownloadError(java.lang.String html, int code) {
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        Radio61827.access$3100(this.radio, this.item, stats);
    }
}
