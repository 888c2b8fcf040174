/*
 * Receives stream-info download callbacks for one audio item, keeping the fetched HTML on the
 * radio and passing stream stats to it for display.
 */
package quavonix.arabic.ws;

final class Radio61838$15 implements StreamInfoTask.DownloadListener {
	final Radio61838 radio;
    final AudioItem item;

    Radio61838$15(Radio61838 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onHtmlReceived(String html, int drmScheme) {
        // Only drmScheme values -3 and -1 store the HTML; any other value leaves lastTrackInfoHtml
        // unchanged.
        switch (drmScheme) {
            case -3:
            case -1:
                radio.lastTrackInfoHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStreamStats(StreamStats stats) {
        radio.showTrackInfo(item, stats);
    }
}
