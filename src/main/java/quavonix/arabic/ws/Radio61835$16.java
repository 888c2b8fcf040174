/*
 * Callback for a track-info lookup on one AudioItem. It removes dialog 3, fills the Radio61835
 * track-info fields, then shows dialog 2. Title and description always come from the item; artist,
 * album and year come from the TrackInfo result.
 */
package quavonix.arabic.ws;

final class Radio61835$16 implements TrackInfoCallback
{
    final Radio61835 radio;
    final AudioItem item;

    Radio61835$16(Radio61835 radio61835, AudioItem audioitem)
    {
        this.radio = radio61835;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio61835.access$5300(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result stores blank strings rather than null, so values left from a previous
            // track are cleared.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio61835.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio61835.access$5500(radio);
        radio.showDialog(2);
    }
}
