package quavonix.arabic.ws;

/**
 * Fills the track info fields and shows dialog 2 once track info arrives.
 */
final class Radio61819$16 implements TrackInfoCallback {

    final Radio61819 this$0;
    final AudioItem val$item;

    Radio61819$16(Radio61819 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Radio61819.access$5300(this.this$0);

        // The title always comes from the item, whatever trackInfo holds.
        this.this$0.trackInfoTitle = this.val$item.title;

        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null result clears these fields to empty strings so none is left null.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio61819.access$5000(this.this$0);
        // The flag is set before access$5500 and showDialog(2) run.
        this.this$0.showingTrackInfo = true;
        Radio61819.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
