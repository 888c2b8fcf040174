/*
 * Fills the Radio61822 track info fields for one track and opens dialog 2, after removing dialog
 * 3, dismissing progress and resetting fields; title and description come from the track, the rest
 * from the lookup result.
 */
package quavonix.arabic.ws;

final class Radio61822$16 implements TrackInfoCallback
{

	final Radio61822	radio;
	final AudioItem	currentTrack;

	Radio61822$16(Radio61822 radio61822, AudioItem audioitem)
	{
		this.radio = radio61822;
		this.currentTrack = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.dismissTrackInfoProgress();
		radio.resetTrackInfo();

		radio.trackInfoTitle = currentTrack.trackTitle;

		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = currentTrack.description;

		// Views are refreshed and the flag set before dialog 2 is shown, so it opens with the new
		// values.
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
