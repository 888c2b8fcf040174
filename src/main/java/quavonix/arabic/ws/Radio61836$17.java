package quavonix.arabic.ws;

/**
 * Shows track details without a TrackInfo result: title and description come from the AudioItem,
 * the other fields are cleared, and access$5500 runs before the fields are set.
 */
final class Radio61836$17
        implements Runnable {

    final Radio61836 radio;
    final AudioItem item;

    Radio61836$17(final Radio61836 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio61836.access$5300(radio);
        Radio61836.access$5500(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio61836.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
