package quavonix.arabic.ws;

/**
 * Fills the Radio61836 track fields from the AudioItem and the TrackInfo result, using empty
 * strings for artist, album and year when the result is null, then marks track info as showing and
 * replaces dialog 3 with dialog 2.
 */
final class Radio61836$16 implements TrackInfoCallback {

	final Radio61836 radio;
	final AudioItem item;

	Radio61836$16(final Radio61836 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio61836.access$5300(radio);
		radio.trackTitle = item.title;
		if (trackinfo != null) {
			radio.trackArtist = trackinfo.artist;
			radio.trackAlbum = trackinfo.album;
			radio.trackYear = trackinfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio61836.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio61836.access$5500(radio);
		radio.showDialog(2);
	}
}
