/*
 * Receives track info for one audio item and shows it in dialog 2, filling the owner's track-info
 * fields from the info, or with empty strings when none came back.
 */
package quavonix.arabic.ws;

final class Radio61833$16 implements TrackInfoCallback {
	Radio61833$16(final Radio61833 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio61833 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Closes dialog 3 before dialog 2 is shown, so they do not stack, and forgets the request.
		radio.removeDialog(3);
		radio.dismissTrackInfoAlert();
		radio.trackInfoTitle = item.title;
		if (info != null) {										
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}										
		// The shoutcast field is always cleared, and the description comes from the item, not from
		// the info.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateSongDetails();
		radio.showingTrackInfo = true;
		radio.clearTrackInfoAlert();
		radio.showDialog(2);
	}
}
