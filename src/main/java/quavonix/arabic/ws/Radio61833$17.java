package quavonix.arabic.ws;

final class Radio61833$17 implements Runnable {
	Radio61833$17(final Radio61833 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio61833 radio;
	final AudioItem item;

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's own title and description, and every other field
		// blank.
		radio.removeDialog(3);
		radio.dismissTrackInfoAlert();
		radio.clearTrackInfoAlert();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";										
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset is reset before dialog 2 is shown, so it opens at the top.
		radio.updateSongDetails();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
