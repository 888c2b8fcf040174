/*
 * Receives a TrackInfo result and shows it in dialog 2 after closing dialog 3; title and
 * description come from the item, while artist, album and year come from the result, or are
 * blanked when it is null.
 */
package quavonix.arabic.ws;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Radio61831 radio;
    final AudioItem item;

    TrackInfoCallbackImpl(Radio61831 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);

        radio.clearTrackInfoState();

        radio.trackInfoTitle = item.title;

        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();

        radio.showingTrackInfo = true;

        // Here prepareTrackInfoDialog runs after the fields are set, whereas
        // ShowEmptyTrackInfoRunnable calls it before setting them.
        radio.prepareTrackInfoDialog();

        radio.showDialog(2);
    }
}
