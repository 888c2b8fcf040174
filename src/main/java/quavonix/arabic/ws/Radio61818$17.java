/*
 * Shows dialog 2 for one audio item using only its title and description, with every other track
 * info field cleared to an empty string.
 */
package quavonix.arabic.ws;

/**
 * Shows the track info dialog without detailed track information.
 */
final class Radio61818$17 implements Runnable {
  final Radio61818 radio;
  final AudioItem item;
  Radio61818$17(Radio61818 radio_, AudioItem item_) {
    radio = radio_; item = item_;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio61818.access$5300(radio);
    // Here access$5500 runs before the fields are set, whereas the track info callback runs it
    // after access$5000.
    Radio61818.access$5500(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio61818.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
