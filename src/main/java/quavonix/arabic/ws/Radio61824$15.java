/*
 * Download listener bound to one radio and audio item: it stores the response body on the radio
 * for status codes -3 or -1 and shows received stats as track info.
 */
package quavonix.arabic.ws;

final class Radio61824$15 implements StreamStatsDownloader.DownloadListener {
	Radio61824$15(Radio61824 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(String body, int status) {
		if (status == -3 || status == -1) {
			radio.lastBadHtml = body;
		}
	}

	@Override
	public final void onStats(StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}

	final Radio61824 radio;
	final AudioItem item;
}
