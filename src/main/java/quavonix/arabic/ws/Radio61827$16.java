/*
 * Callback run when track info arrives for one AudioItem: it closes dialog 3, fills the radio's
 * track info fields from the item and from trackInfo, and opens dialog 2. A null trackInfo leaves
 * artist, album and year empty rather than failing, and the shoutcast field is always cleared.
 */
package quavonix.arabic.ws;

final class Radio61827$16 implements TrackInfoCallback {
    final Radio61827 radio;
    final AudioItem item;

    Radio61827$16(Radio61827 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio61827.access$5300(this.radio);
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
        Radio61827.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio61827.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
