/*
 * Runnable that shows the track info view from the audio item alone: it removes dialog 3, clears
 * the artist, album, year and shoutcast fields, loads artwork and opens dialog 2.
 */
package quavonix.arabic.ws;

final class Radio61824$17 implements Runnable {
	Radio61824$17(Radio61824 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.loadArtwork();
        radio.trackInfoShowing = true;
        radio.updateTrackInfoView();
        radio.showDialog(2);
	}

	final Radio61824 radio;
	final AudioItem item;
}
