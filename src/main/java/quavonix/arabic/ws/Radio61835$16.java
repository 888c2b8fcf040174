package quavonix.arabic.ws;

final class Radio61835$16 implements TrackInfoCallback
{
    final Radio61835 this$0;
    final AudioItem val$item;

    Radio61835$16(Radio61835 radio61835, AudioItem audioitem)
    {
        this$0 = radio61835;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, after the track fields are filled.
        this$0.removeDialog(3);
        Radio61835.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, the fields are cleared so that values from a previously shown
            // item do not appear.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This field is cleared whether or not track info arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio61835.access$5000(this$0);
        // The flag is set before showDialog(2).
        this$0.showingTrackInfo = true;
        Radio61835.access$5500(this$0);
        this$0.showDialog(2);
    }
}
