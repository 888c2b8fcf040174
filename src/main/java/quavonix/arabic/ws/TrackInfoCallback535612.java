/*
 * Copies the item and the read tags into the activity's info fields, fills the views from them,
 * marks the info ready and shows the dialog. The steps run in this order so that the views are
 * filled before trackInfoReady is set and the dialog shown.
 */
package quavonix.arabic.ws;

final class TrackInfoCallback535612 implements TrackInfoCallback {
	final Audio535612 activity;
	final AudioItem item;

	TrackInfoCallback535612(Audio535612 audio, AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
		// genre as empty strings, never null.
		activity.removeDialog(3);
		Audio535612.resetTrackDialog(activity);
		// The title always comes from the item, not from the tags.
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		// Always cleared, whatever trackInfo holds.
		activity.infoComment = "";
		activity.infoPath = item.description;
		Audio535612.updateTrackInfoViews(activity);
		// Set only after the views are filled, and before dialog 2 is shown.
		activity.trackInfoReady = true;
		Audio535612.hideLoadingState(activity);
		activity.showDialog(2);
	}

}
