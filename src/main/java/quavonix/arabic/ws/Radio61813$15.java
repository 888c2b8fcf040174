package quavonix.arabic.ws;

/**
 * Receives stream stats for one item and shows them as its track info.
 */
final class Radio61813$15 implements StreamInfoTask.DownloadListener {
    final Radio61813 this$0;
    final AudioItem val$item;

    Radio61813$15(Radio61813 radio61813, AudioItem audioitem) {
        this$0 = radio61813;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only these error codes carry the response body
        if (i != -3 && i != -1) {
            return;
        }
        // Overwrites the previous body. Other error codes leave it unchanged.
        this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(StreamStats streamstats) {
        this$0.showTrackInfo(val$item, streamstats);
    }
}
