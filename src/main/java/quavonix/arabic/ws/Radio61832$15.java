/*
 * Listens for a track-info download for one item: it stores the returned page on the radio for two
 * specific error codes and passes any stream statistics to radio.showTrackInfo.
 */
package quavonix.arabic.ws;

final class TrackInfoDownloadListener implements DownloadListener {

	final AudioItem item;
	final Radio61832 radio;

	TrackInfoDownloadListener(Radio61832 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}

	@Override
	public final void onResponse(String html, int errorCode) {
		// Only these error codes keep the returned page.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}

	@Override
	public final void onStreamStats(StreamStats streamStats) {
		radio.showTrackInfo(item, streamStats);
	}

}
