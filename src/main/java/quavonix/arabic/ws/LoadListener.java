package quavonix.arabic.ws;

final class LoadListener implements StreamInfoTask.DownloadListener {
	final Audio535612 activity;
	final AudioItem item;

	LoadListener(Audio535612 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onError(String link, int status) {
		// Error codes -3 and -1 both record the link as streamLink. Any other code is ignored.
		switch (status) {
		case -3:
			activity.streamLink = link;
			break;
		case -1:
			activity.streamLink = link;
			break;
		}
	}

	@Override
	public final void onResult(quavonix.arabic.ws.StreamStats result) {
		Audio535612.handleDownloadResult(activity, item, result);
	}

}
