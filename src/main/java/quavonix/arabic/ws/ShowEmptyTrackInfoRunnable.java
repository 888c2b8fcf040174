/*
 * Shows the track info dialog for an item with only its own title and description: it closes
 * dialog 3, resets the track info state, blanks artist, album, year and shoutcast fields,
 * refreshes the views and opens dialog 2.
 */
package quavonix.arabic.ws;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Radio61831 radio;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Radio61831 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.clearTrackInfoState();

        radio.prepareTrackInfoDialog();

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
