/*
 * Shows dialog 2 using only the item's own title and description, with artist, album, year and
 * shoutcast blanked, after closing dialog 3 and clearing any pending lookup.
 */
package quavonix.arabic.ws;

final class TrackInfoFallbackRunnable implements Runnable {

    final Radio61828 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio61828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.clearPendingTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
