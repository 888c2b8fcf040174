/*
 * Shows track info for one audio item using only its title and description, with artist, album,
 * year and Shoutcast fields cleared.
 */
package quavonix.arabic.ws;

final class Radio61834$17 implements Runnable {

    final Radio61834 activity;

    final AudioItem item;

    Radio61834$17(final Radio61834 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelLastTrackInfoTask();
        // Unlike the callback in Radio61834$16, the icy-info task is cancelled before the fields
        // are set rather than after.
        this.activity.cancelLastIcyInfoHandlerTask();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.broadcastTrackInfoAvailable();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
