/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and stream
 * fields empty, then swaps dialog 3 for dialog 2.
 */
package quavonix.arabic.ws;

final class Radio61839$17 implements Runnable {
	final Radio61839 owner;
	final AudioItem item;

	Radio61839$17(Radio61839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Display the item's own title and description in the track info dialog.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio61839.access$5300(owner);
		Radio61839.access$5500(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio61839.access$5000(owner);
	
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
