/*
 * Download listener tied to one Radio61840 and one AudioItem: it stores the resolved URI on the
 * radio for two result codes and passes the final stream stats, together with the item, to
 * Radio61840.access$3100.
 */
package quavonix.arabic.ws;

final class Radio61840$15 implements Downloader.DownloadListener {
    final Radio61840 radio;
    final AudioItem item;

    Radio61840$15(Radio61840 r61840, AudioItem audioItem) {
        this.radio = r61840;
        this.item = audioItem;
    }

    @Override
    public final void onUriResolved(String uri, int resolveResult) {
        // Codes -3 and -1 both fall through to the same assignment; any other code leaves lastUri
        // unchanged.
        switch(resolveResult) {
        case -3:
        case -1:
            this.radio.lastUri = uri;
        default:
            break;
        }
    }

    @Override
    public final void onResult(StreamStats stats) {
        Radio61840.access$3100(this.radio, this.item, stats);
    }
}
