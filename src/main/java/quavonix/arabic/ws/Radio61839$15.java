package quavonix.arabic.ws;

/**
 * An anonymous implementation of {@link StreamChecker.DownloadListener}, used by
 * {@link Radio61839}.
 */
final class Radio61839$15 implements StreamChecker.DownloadListener {
	final Radio61839 owner;
	final AudioItem item;

	Radio61839$15(Radio61839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Keep track of any bad URLs.
	 */
	@Override
	public final void onStatus(final String url, final int code) {
		// Only codes -1 and -3 record the URL. Every other code is ignored, and each match
		// overwrites the previous one.
		if (code == -1 || code == -3) {
			owner.lastBadUrl = url;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Pass the stream statistics for this item back to the activity.
	 */
	@Override
	public final void onStats(final StreamStats stats) {
		// Passes the stats together with the item they belong to.
		Radio61839.access$3100(owner, item, stats);
	}
}
