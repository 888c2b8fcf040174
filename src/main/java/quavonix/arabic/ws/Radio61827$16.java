package quavonix.arabic.ws;

final class Radio61827$16 implements TrackInfoCallback {
    final Radio61827 radio;
    final AudioItem item;

    Radio61827$16(Radio61827 sdialog1cs, AudioItem sitem) {
        super();
        this.radio = sdialog1cs;
        this.item = sitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown with the fields below.
     */
    @Override
    public final void onTrackInfo(TrackInfo strack) {
        this.radio.removeDialog(3);
        Radio61827.access$5300(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (strack != null) {
            this.radio.trackInfoArtist = strack.artist;
            this.radio.trackInfoAlbum = strack.album;
            this.radio.trackInfoYear = strack.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always blank here, whether or not track info arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio61827.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio61827.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
