/*
 * Relays the two stream info download callbacks for one audio item to the radio that created this
 * listener.
 */
package quavonix.arabic.ws;

/**
 * Listener for stream info results.
 */
final class Radio61818$15 implements StreamInfoTask.DownloadListener {
  final Radio61818 radio;
  final AudioItem item;
  Radio61818$15(Radio61818 radio_, AudioItem item_) {
    radio = radio_; item = item_;
  }

  @Override
  public final void a(String html, int exception) {
    // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
    if (exception == -3 ||
            exception == -1) {
      radio.lastBadHtml = html;
    }
  }

  @Override
  public final void a(StreamStats results) {
    Radio61818.access$3100(radio, item, results);
  }
}
