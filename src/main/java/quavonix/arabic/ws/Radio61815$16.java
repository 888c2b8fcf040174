package quavonix.arabic.ws;

final class Radio61815$16 implements TrackInfoCallback
{
  final Radio61815 this$0;
  final AudioItem val$item;

  Radio61815$16(Radio61815 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
    // year, so values from an earlier item are not shown.
    this.this$0.removeDialog(3);
    Radio61815.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio61815.access$5000(this.this$0);
    // Set before showDialog so the shown dialog sees the flag.
    this.this$0.showingTrackInfo = true;
    Radio61815.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
