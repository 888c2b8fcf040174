package quavonix.arabic.ws;

/**
 * Track-info callback that closes dialog 3 and copies the item's title and description, plus the
 * artist, album and year from trackInfo, into the radio's trackInfo fields. It then sets
 * showingTrackInfo and opens dialog 2.
 */
final class Radio61840$16 implements TrackInfoCallback {
    final Radio61840 radio;
    final AudioItem item;

    Radio61840$16(Radio61840 r61840, AudioItem audioItem) {
        this.radio = r61840;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio61840.access$5300(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo still leads to the dialog, with artist, album and year blanked instead
        // of keeping an earlier track's values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio61840.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio61840.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
