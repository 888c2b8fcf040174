/*
 * Fills the owner's track info fields for one item once its lookup completes, leaving artist,
 * album and year blank when no TrackInfo arrives, then replaces dialog 3 with dialog 2.
 */
package quavonix.arabic.ws;

final class Radio61837$16 implements TrackInfoCallback {
	final Radio61837 owner;
	final AudioItem item;
	
	Radio61837$16(Radio61837 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// This is cleared whether or not info arrived, and the description always comes from the
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoView();
		owner.showingTrackInfo = true;
		owner.populateTrackInfoView();
		owner.showDialog(2);
	}
}
