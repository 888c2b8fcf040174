/*
 * Shows the track-info dialog for one item using only its title and description, with every
 * looked-up field left blank.
 */
package quavonix.arabic.ws;

final class Radio61838$17 implements Runnable {
	final Radio61838 radio;
    final AudioItem item;

    Radio61838$17(Radio61838 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Follows the same order as the TrackInfoCallback version: dialog 3 is removed first, and
        // dialog 2 is shown last.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.setCurrentFxHeaderAndText();
        radio.showingTrackInfo = true;
        radio.updateTitle();
        radio.showDialog(2);
    }
}
