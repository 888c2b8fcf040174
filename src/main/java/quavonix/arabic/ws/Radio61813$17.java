/*
 * Does the same as the TrackInfo callback but has no TrackInfo. It takes the title and description
 * from the item, blanks the other fields, then replaces dialog 3 with dialog 2.
 */
package quavonix.arabic.ws;

final class Radio61813$17 implements Runnable {
    final Radio61813 radio;
    final AudioItem item;

    Radio61813$17(Radio61813 radio61813, AudioItem audioitem) {
        this.radio = radio61813;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshProgress();
        radio.resetTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
