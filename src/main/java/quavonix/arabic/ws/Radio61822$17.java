/*
 * Opens the same track info dialog 2 without lookup data: it removes dialog 3, resets the fields,
 * fills title and description from the track and sets artist, album, year and shoutcast to empty
 * strings.
 */
package quavonix.arabic.ws;

final class Radio61822$17 implements Runnable
{

	final Radio61822	radio;
	final AudioItem	currentTrack;

	Radio61822$17(Radio61822 radio61822, AudioItem audioitem)
	{
		this.radio = radio61822;
		this.currentTrack = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.dismissTrackInfoProgress();
		radio.resetTrackInfo();

		radio.trackInfoTitle = currentTrack.trackTitle;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentTrack.description;
		
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
