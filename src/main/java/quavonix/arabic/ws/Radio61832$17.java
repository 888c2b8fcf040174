/*
 * Shows track info for an item without any lookup: only the title and description are filled and
 * the other fields are blank. Unlike TrackInfoLoadedCallback, it calls prepareTrackInfo before it
 * sets the fields.
 */
package quavonix.arabic.ws;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio61832 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio61832 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.prepareTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoView();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
