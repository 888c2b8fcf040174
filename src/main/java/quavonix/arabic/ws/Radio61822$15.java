/*
 * Listener tied to one Radio61822 screen and track: it keeps received HTML on the screen for
 * status -3 or -1, and forwards stream stats with that track to trackInfoSoundMetadata.
 */
package quavonix.arabic.ws;

final class Radio61822$15 implements StatsDownloader.DownloadListener
{

	final Radio61822	radio;
	final AudioItem	currentTrack;

	Radio61822$15(Radio61822 radio61822, AudioItem audioitem)
	{
		this.radio = radio61822;
		this.currentTrack = audioitem;
	}

	@Override
	public final void onHtmlReceived(String html, int status)
	{
		if (status == -3
			|| status == -1)
		{
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStatsReceived(StreamStats stats)
	{
		radio.trackInfoSoundMetadata(currentTrack, stats);
	}
}
