package quavonix.arabic.ws;

final class ReadyRunnable implements Runnable {
	final Audio535612 activity;
	final AudioItem item;

	ReadyRunnable(Audio535612 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as TrackInfoCallback535612 without metadata. Only title and description are
		// filled; the other fields are cleared to empty strings.
		activity.removeDialog(3);
		Audio535612.resetTrackDialog(activity);
		Audio535612.hideLoadingState(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.description;
		Audio535612.updateTrackInfoViews(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
