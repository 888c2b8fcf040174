package quavonix.arabic.ws;

final class Radio61830$15 implements StreamInfoTask.DownloadListener {
    final Radio61830 radio;
    final AudioItem item;

        Radio61830$15(Radio61830 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onError(String html, int statusCode) {
            // Only status codes -3 and -1 keep the url, so it is not fetched again. Every other
            // bad response is ignored.
            if ((-3 == statusCode) || (-1 == statusCode)) {
                radio.lastBadHtml = html;
            }
        }

        @Override
        public final void onResult(StreamStats stats) {
            radio.showTrackInfo(item, stats);
        }
    }
