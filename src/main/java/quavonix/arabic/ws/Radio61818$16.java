/*
 * Fills the radio's track info fields from a lookup result for one audio item, then removes dialog
 * 3 and shows dialog 2.
 */
package quavonix.arabic.ws;

/**
 * Callback for when track info becomes available.
 */
final class Radio61818$16 implements TrackInfoCallback {
  final Radio61818 radio;
  final AudioItem item;
  Radio61818$16(Radio61818 radio_, AudioItem item_) {
    radio = radio_; item = item_;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio61818.access$5300(radio);
    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so
    // values from an earlier track are not shown.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      // no detailed track information available
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio61818.access$5000(radio);
    radio.showingTrackInfo = true;
    Radio61818.access$5500(radio);
    radio.showDialog(2);
  }
}
