package quavonix.arabic.ws;

/**
 * Holds the activity and the item whose stream is being probed.
 */
final class Radio61827$15 implements StreamInfoTask.DownloadListener {
    final Radio61827 radio;
    final AudioItem item;

    Radio61827$15(Radio61827 sdialog1cs, AudioItem sitem) {
        super();
        this.radio = sdialog1cs;
        this.item = sitem;
    }

    @Override
    public final void onDownloadError(java.lang.String shtml, int serror) {
        // The HTML is kept only for error codes -3 and -1. Other codes are ignored.
        if (serror == -3 || serror == -1) {
            this.radio.lastBadHtml = shtml;
        }
    }

    @Override
    public final void onStreamStats(StreamStats sconnInfo) {
        Radio61827.access$3100(this.radio, this.item, sconnInfo);
    }
}
