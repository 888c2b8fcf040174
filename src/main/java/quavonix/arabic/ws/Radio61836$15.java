/*
 * Receives StreamInfoTask results for one AudioItem and passes them to Radio61836.access$3100;
 * only error codes -3 and -1 record the url in lastHtmlUrl, and other codes are ignored.
 */
package quavonix.arabic.ws;

final class Radio61836$15 implements StreamInfoTask.DownloadListener {
	final Radio61836 radio;
	final AudioItem item;

	Radio61836$15(final Radio61836 radio, AudioItem item1) {
		this.radio = radio;
		item = item1;
	}

	@Override
	public final void onError(String url, int code) {
		if (code != -3 && code != -1) {
			return;
		} else {
			radio.lastHtmlUrl = url;
			return;
		}
	}

	@Override
	public final void onResult(StreamStats streamstats) {
		Radio61836.access$3100(radio, item, streamstats);
	}
}
