/*
 * Connects a download to the owner: the statuses -3 and -1 record the resource name as the owner's
 * lastFailedUrl, other statuses are ignored, and loaded stream stats are passed with the track to
 * owner.showTrackInfo.
 */
package quavonix.arabic.ws;

import quavonix.arabic.ws.Downloader.DownloadListener;

final class TrackInfoDownloadListener implements DownloadListener {

	final Radio61823 owner;
	final AudioItem track;

	TrackInfoDownloadListener(Radio61823 radio61823, AudioItem track2) {
		owner = radio61823;
		track = track2;
	}

	@Override
	public final void onStatusChanged(String resourceName, int status) {
		switch (status) {
		case -3:
		case -1:
			owner.lastFailedUrl = resourceName;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onStatsLoaded(StreamStats stats) {
		owner.showTrackInfo(track, stats);
	}
}
