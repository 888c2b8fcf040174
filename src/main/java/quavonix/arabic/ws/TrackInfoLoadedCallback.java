/*
 * Fills the owner's track-info fields when track info arrives, then marks the info as showing,
 * dismisses any open track-info dialog and shows dialog 2.
 */
package quavonix.arabic.ws;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio61823 owner;
	final AudioItem track;

	TrackInfoLoadedCallback(Radio61823 radio61823, AudioItem track2) {
		owner = radio61823;
		track = track2;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoValues();
		owner.trackInfoTitle = track.title;

		// A null info still shows the dialog, with the title and description from the track and
		// empty artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;

		owner.setTrackInfo();
		owner.trackInfoShowing = true;
		owner.dismissTrackInfoDialog();
		owner.showDialog(2);
	}
}
