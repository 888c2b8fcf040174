package quavonix.arabic.ws;

/**
 * Shows the track info dialog for one item, using looked-up artist, album and year when available.
 */
final class Radio61813$16 implements TrackInfoCallback {
    final Radio61813 this$0;
    final AudioItem val$item;

    Radio61813$16(Radio61813 radio61813, AudioItem audioitem) {
        this$0 = radio61813;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        this$0.removeDialog(3);
        this$0.stopRefreshProgress();
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // Without info, these fields are blanked so values from an earlier item are not shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoViews();
        this$0.showDialog(2);
    }
}
