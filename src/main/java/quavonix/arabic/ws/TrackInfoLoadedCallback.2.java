/*
 * Fills the track info fields when a lookup returns: title and description come from the item,
 * while artist, album and year come from the result, then dialog 3 is replaced by dialog 2.
 */
package quavonix.arabic.ws;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio61828 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio61828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        onTrackInfoLoaded(info);
    }

    public void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearPendingTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks the three fields, so values from an earlier track are never carried
        // over.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
