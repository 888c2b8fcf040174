/*
 * Fallback that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast.
 */
package quavonix.arabic.ws;

final class Radio61830$17 implements Runnable {
    final Radio61830 radio;
    final AudioItem item;

        Radio61830$17(Radio61830 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.cancelBadTrackInfoTask();
            // Unlike the track-info callback, this prepares the dialog before the fields are set.
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateReportDialog();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }
