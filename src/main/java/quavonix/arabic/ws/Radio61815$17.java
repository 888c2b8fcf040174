package quavonix.arabic.ws;

final class Radio61815$17 implements Runnable
{
  final Radio61815 this$0;
  final AudioItem val$item;

  Radio61815$17(Radio61815 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Same result as a null reply in the track-info callback: artist, album and year are always
    // empty; title and description come from the item.
    this.this$0.removeDialog(3);
    Radio61815.access$5300(this.this$0);
    Radio61815.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio61815.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
