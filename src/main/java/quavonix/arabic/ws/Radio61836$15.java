package quavonix.arabic.ws;

final class Radio61836$15 implements StreamInfoTask.DownloadListener {
	final Radio61836 radio;
	final AudioItem item;

	Radio61836$15(final Radio61836 radio, AudioItem item1) {
		this.radio = radio;
		item = item1;
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the URL; all other codes are ignored.
		if (i != -3 && i != -1) {
			return;
		} else {
			radio.lastHtmlUrl = s;
			return;
		}
	}

	@Override
	public final void onResult(StreamStats streamstats) {
		Radio61836.access$3100(radio, item, streamstats);
	}
}
