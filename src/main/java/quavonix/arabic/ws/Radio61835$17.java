/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem using only its title and
 * description. The artist, album, year and shoutcast fields are blanked.
 */
package quavonix.arabic.ws;

final class Radio61835$17 implements Runnable
{
    final Radio61835 radio;
    final AudioItem item;

    Radio61835$17(Radio61835 radio61835, AudioItem audioitem)
    {
        this.radio = radio61835;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio61835.access$5300(radio);
        // Unlike in Radio61835$16, access$5500 runs here before the track-info fields are set.
        Radio61835.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio61835.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
