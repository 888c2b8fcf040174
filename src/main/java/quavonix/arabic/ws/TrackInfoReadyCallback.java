/*
 * Fills the owner's track-info fields from the track and the looked-up TrackInfo, then swaps the
 * fetching dialog for the info dialog.
 */
package quavonix.arabic.ws;

/**
 * Показать полученную информацию о треке.
 */

final class TrackInfoReadyCallback implements TrackInfoCallback {

    private final Radio61829 owner;
    private final AudioItem item;

    TrackInfoReadyCallback(final Radio61829 owner,
                                  final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        // dialog 3: fetching track info, dialog 2: track info
        owner.removeDialog(3);
        owner.release();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year, so the title
        // and description are always shown.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, since this path does not fill it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        // Here acquire comes after the fields are updated and just before the dialog is shown.
        owner.acquire();
        owner.showDialog(2);
    }
}
