package quavonix.arabic.ws;

final class Radio61835$17 implements Runnable
{
    final Radio61835 this$0;
    final AudioItem val$item;

    Radio61835$17(Radio61835 radio61835, AudioItem audioitem)
    {
        this$0 = radio61835;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This matches the track-info callback without the lookup result. Here access$5500 runs
        // before the fields are set, not after.
        this$0.removeDialog(3);
        Radio61835.access$5300(this$0);
        Radio61835.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Without a lookup, only the item's own title and description are shown. The other fields
        // are cleared.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio61835.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
