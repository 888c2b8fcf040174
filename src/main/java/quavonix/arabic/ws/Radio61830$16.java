/*
 * Track-info callback: it swaps dialog 3 for dialog 2, taking the item's title and description
 * and, when trackInfo is non-null, its artist, album and year.
 */
package quavonix.arabic.ws;

final class Radio61830$16 implements TrackInfoCallback {
    final Radio61830 radio;
    final AudioItem item;

        Radio61830$16(Radio61830 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes dialog 3, then fills the track fields that dialog 2 is built from when it
            // is shown.
            radio.removeDialog(3);
            radio.cancelBadTrackInfoTask();
            radio.trackInfoTitle = item.title;
            // With null info, artist, album and year are set to empty strings, so no values from
            // an earlier track stay behind.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateReportDialog();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            // prepareTrackInfoDialog runs after the fields are filled.
            radio.showDialog(2);
        }
    }
