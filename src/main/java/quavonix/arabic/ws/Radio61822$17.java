package quavonix.arabic.ws;

/**
 * Shows the captured track's title and description with artist, album and year left blank.
 */
final class Radio61822$17 implements Runnable
{

	final Radio61822	this$0;
	final AudioItem	val$currentTrack;

	Radio61822$17(Radio61822 radio61822, AudioItem audioitem)
	{
		this$0 = radio61822;
		val$currentTrack = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.dismissTrackInfoProgress();
		// Runs before the fields are set, so they are not wiped by the reset.
		this$0.resetTrackInfo();

		this$0.trackInfoTitle = val$currentTrack.trackTitle;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrack.description;
		
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		
		this$0.showDialog(2);
	}
}
