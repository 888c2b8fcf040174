/*
 * Shows an item's track info with only its title and description, blanking the artist, album, year
 * and Shoutcast fields, after replacing dialog 3 with the populated dialog 2.
 */
package quavonix.arabic.ws;

final class Radio61837$17 implements Runnable {
	final Radio61837 owner;
	final AudioItem item;
	
	Radio61837$17(Radio61837 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoView();
		owner.showingTrackInfo = true;
		owner.populateTrackInfoView();
		owner.showDialog(2);
	}
}
