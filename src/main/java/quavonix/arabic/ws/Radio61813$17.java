package quavonix.arabic.ws;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio61813$17 implements Runnable {
    final Radio61813 this$0;
    final AudioItem val$item;

    Radio61813$17(Radio61813 radio61813, AudioItem audioitem) {
        this$0 = radio61813;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshProgress();
        this$0.resetTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        // Lookup fields are blanked so values from an earlier item are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
