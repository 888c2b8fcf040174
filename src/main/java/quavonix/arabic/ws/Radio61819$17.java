package quavonix.arabic.ws;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are cleared.
 */
final class Radio61819$17 implements Runnable {

    final Radio61819 this$0;
    final AudioItem val$item;

    Radio61819$17(Radio61819 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio61819.access$5300(this.this$0);
        // Here access$5500 runs before the fields and the flag are set, unlike in Radio61819$16.
        Radio61819.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio61819.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
