/*
 * Callback that fills the radio's track info fields from a lookup result, then removes dialog 3
 * and shows dialog 2. Title and description always come from the audio item; artist, album and
 * year become empty strings when the result is null, and the shoutcast field is always cleared.
 */
package quavonix.arabic.ws;

final class Radio61824$16 implements TrackInfoCallback {
	Radio61824$16(Radio61824 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		radio.hideTrackInfo();
        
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
        
        radio.loadArtwork();
        radio.trackInfoShowing = true;
        radio.updateTrackInfoView();
        radio.showDialog(2);
	}

	final Radio61824 radio;
	final AudioItem item;
}
