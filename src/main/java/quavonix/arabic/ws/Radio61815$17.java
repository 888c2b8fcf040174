/*
 * Shows the track-info dialog for one AudioItem without any track data. After removing dialog 3,
 * it keeps the item's title and description, clears artist, album, year and shoutcast, then shows
 * dialog 2. Here access$5500 runs before the fields are set.
 */
package quavonix.arabic.ws;

final class Radio61815$17 implements Runnable
{
  final Radio61815 radio;
  final AudioItem item;

  Radio61815$17(Radio61815 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio61815.access$5300(this.radio);
    Radio61815.access$5500(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio61815.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
