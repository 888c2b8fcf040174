/*
 * Fills the Radio61815 track-info fields for one AudioItem once a TrackInfoCallback answer
 * arrives, then swaps dialogs. It removes dialog 3 first and shows dialog 2 last, after
 * showingTrackInfo is set.
 */
package quavonix.arabic.ws;

final class Radio61815$16 implements TrackInfoCallback
{
  final Radio61815 radio;
  final AudioItem item;

  Radio61815$16(Radio61815 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio61815.access$5300(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Title and description always come from the item. A null trackInfo leaves artist, album and
    // year as empty strings, and the shoutcast field is always cleared.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio61815.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio61815.access$5500(this.radio);
    this.radio.showDialog(2);
  }
}
