package quavonix.arabic.ws;

/**
 * Fills the track info fields for the captured track, then swaps dialog 3 for dialog 2.
 */
final class Radio61822$16 implements TrackInfoCallback
{

	final Radio61822	this$0;
	final AudioItem	val$currentTrack;

	Radio61822$16(Radio61822 radio61822, AudioItem audioitem)
	{
		this$0 = radio61822;
		val$currentTrack = audioitem;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.dismissTrackInfoProgress();

		this$0.trackInfoTitle = val$currentTrack.trackTitle;

		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrack.description;

		// Runs after every field is assigned so the views show the new values.
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfo();
		
		this$0.showDialog(2);
	}
}
