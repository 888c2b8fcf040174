/*
 * Fills the activity's track-info fields when a track-info lookup for one audio item completes,
 * then broadcasts that the info is available and shows dialog 2.
 */
package quavonix.arabic.ws;

final class Radio61834$16 implements TrackInfoCallback {

    final Radio61834 activity;

    final AudioItem item;

    Radio61834$16(final Radio61834 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelLastTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blanked; title and
        // description always come from the item, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.broadcastTrackInfoAvailable();
        this.activity.showingTrackInfo = true;
        this.activity.cancelLastIcyInfoHandlerTask();
        this.activity.showDialog(2);
    }
}
