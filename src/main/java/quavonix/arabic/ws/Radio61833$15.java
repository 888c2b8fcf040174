/*
 * Handles a stream-info download for one audio item: results show the stats for that item on the
 * owning screen.
 */
package quavonix.arabic.ws;

final class Radio61833$15 implements StreamInfoTask.DownloadListener {
	Radio61833$15(final Radio61833 radio, final quavonix.arabic.ws.AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio61833 radio;
	final AudioItem item;

	@Override
	public final void onError(final String url, final int resultCode) {
		// Only these two codes record the URL as the last bad one; other codes change nothing.
		if (resultCode == -3 || resultCode == -1) {
			radio.lastBadUrl = url;		
		}
	}
	
	@Override
	public final void onResult(final quavonix.arabic.ws.StreamStats stats) {
		radio.showTrackInfo(item, stats);
	}
}
