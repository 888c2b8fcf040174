package quavonix.arabic.ws;

/**
 * Fills the track-info fields of Radio61813 for one AudioItem and replaces dialog 3 with dialog 2.
 * The title and description come from the item; artist, album and year come from the callback's
 * TrackInfo.
 */
final class Radio61813$16 implements TrackInfoCallback {
    final Radio61813 radio;
    final AudioItem item;

    Radio61813$16(Radio61813 radio61813, AudioItem audioitem) {
        this.radio = radio61813;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.stopRefreshProgress();
        radio.resetTrackInfoViews();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier item are not
        // kept.
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs only after all the fields have been assigned, so the views read a complete set.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
