/*
 * Download listener for one audio item: it records URLs reporting status -1 or -3 as the owner's
 * last bad URL, and shows stream stats as track info.
 */
package quavonix.arabic.ws;

final class Radio61837$15 implements StreamInfoTask.DownloadListener {
	final Radio61837 owner;
	final AudioItem item;
	
	Radio61837$15(Radio61837 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDownloadStatus(String url, int httpStatusCode) {
		if(httpStatusCode == -1 || httpStatusCode == -3) {
			owner.lastBadUrl = url;			
		}
	}

	@Override
    public final void onStreamStats(StreamStats stats) {
    	owner.showTrackInfo(item, stats);
	}

}
