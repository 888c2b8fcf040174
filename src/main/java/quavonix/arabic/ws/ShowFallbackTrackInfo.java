package quavonix.arabic.ws;

/**
 * Показать информацию о треке без данных о исполнителе, альбоме и годе.
 */

final class ShowFallbackTrackInfo implements Runnable {

    private final Radio61829 owner;
    private final AudioItem item;

    ShowFallbackTrackInfo(final Radio61829 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: fetching track info, dialog 2: track info
        owner.removeDialog(3);
        // Unlike TrackInfoReadyCallback, acquire follows release at once, before any field is set.
        owner.release();
        owner.acquire();
        owner.trackInfoTitle = item.title;
        // Only title and description come from the item. Everything else is blanked so earlier
        // values do not show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
