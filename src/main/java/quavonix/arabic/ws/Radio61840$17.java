package quavonix.arabic.ws;

/**
 * Runnable that closes dialog 3 and fills the radio's trackInfo fields with only the item's title
 * and description, then opens dialog 2.
 */
final class Radio61840$17 implements Runnable {
    final Radio61840 radio;
    final AudioItem item;

    Radio61840$17(Radio61840 r61840, AudioItem audioItem) {
        this.radio = r61840;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio61840.access$5300(this.radio);
        Radio61840.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Blanking the other fields clears any artist, album, year or Shoutcast text left over
        // from an earlier track.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio61840.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
