/*
 * Handles a track-info lookup for one audio item: it removes dialog 3, fills the radio's
 * track-info fields and shows dialog 2. Title and description come from the item, and artist,
 * album and year come from the result, or become empty when it is null. The shoutcast field is
 * always cleared.
 */
package quavonix.arabic.ws;

final class Radio61819$16 implements TrackInfoCallback {

    final Radio61819 radio;
    final AudioItem item;

    Radio61819$16(Radio61819 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio61819.access$5300(this.radio);

        this.radio.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio61819.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio61819.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
