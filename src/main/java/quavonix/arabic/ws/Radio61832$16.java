/*
 * Fills the radio's track-info fields for one item when track info arrives, with empty strings for
 * artist, album and year when the info is null. It then removes dialog 3, refreshes the view, sets
 * showingTrackInfo and shows dialog 2.
 */
package quavonix.arabic.ws;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio61832 radio;
	
	TrackInfoLoadedCallback(Radio61832 radio, AudioItem item) {
		this.radio = radio;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.resetTrackInfo();

		// The title and description always come from the item and never from trackInfo.
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoView();

		radio.showingTrackInfo = true;
		
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}

}
