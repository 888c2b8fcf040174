/*
 * Runnable that shows track info for one AudioItem without lookup results: it closes dialog 3,
 * takes the title and description from the item, clears artist, album, year and shoutcast, and
 * opens dialog 2.
 */
package quavonix.arabic.ws;

final class Radio61827$17 implements Runnable {
    final Radio61827 radio;
    final AudioItem item;

    Radio61827$17(Radio61827 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio61827.access$5300(this.radio);
        // Here access$5500 runs before the fields are filled, whereas in the TrackInfoCallback
        // path it runs after access$5000.
        Radio61827.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio61827.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
