package quavonix.arabic.ws;

/**
 * An anonymous implementation of {@link TrackInfoCallback}, used for displaying
 * track information.
 */
final class Radio61839$16 implements TrackInfoCallback {
	final Radio61839 owner;
	final AudioItem item;

	Radio61839$16(Radio61839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Display the fetched track information in a dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Radio61839.access$5300(owner);

		owner.trackInfoTitle = item.title;
		// With no info, the artist, album and year are blanked so that values from a previous
		// track are not shown.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, even when info was fetched.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio61839.access$5000(owner);
	
		owner.showingTrackInfo = true;
		Radio61839.access$5500(owner);
		owner.showDialog(2);
	}
}
