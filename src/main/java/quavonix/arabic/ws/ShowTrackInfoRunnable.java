/*
 * Fills the owner's track-info fields from the track alone, with artist, album, year and shoutcast
 * text blanked, then marks the info as showing and opens the owner's dialog 2 after removing
 * dialog 3.
 */
package quavonix.arabic.ws;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio61823 owner;
	final AudioItem track;

	ShowTrackInfoRunnable(Radio61823 radio61823, AudioItem track2) {
		owner = radio61823;
		track = track2;
	}

	@Override
	final public void run() {
		owner.removeDialog(3);

		owner.clearTrackInfoValues();
		owner.dismissTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.setTrackInfo();

		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
