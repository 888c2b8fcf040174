/*
 * Fills the radio's track-info fields from a lookup result for one item and shows the track-info
 * dialog.
 */
package quavonix.arabic.ws;

final class Radio61838$16 implements TrackInfoCallback {
	final Radio61838 radio;
    final AudioItem item;

    Radio61838$16(Radio61838 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are reset, and dialog 2 is shown only after they
        // are filled.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast="";
        radio.trackInfoDescription = this.item.description;
        radio.setCurrentFxHeaderAndText();
        radio.showingTrackInfo = true;
        radio.updateTitle();
        radio.showDialog(2);
    }
}
