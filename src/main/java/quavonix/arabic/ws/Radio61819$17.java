/*
 * Shows track info for one item when no lookup result is used. It removes dialog 3, takes title
 * and description from the item, empties artist, album, year and shoutcast, and then shows dialog
 * 2.
 */
package quavonix.arabic.ws;

final class Radio61819$17 implements Runnable {

    final Radio61819 radio;
    final AudioItem item;

    Radio61819$17(Radio61819 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio61819.access$5300(this.radio);
        Radio61819.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio61819.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
