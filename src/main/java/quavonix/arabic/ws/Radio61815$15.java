/*
 * Receives a StreamInfoTask download result for one AudioItem and passes the stats, with that
 * item, to Radio61815.access$3100; a status of -3 or -1 stores the URL as the activity's
 * lastBadUrl.
 */
package quavonix.arabic.ws;

final class Radio61815$15 implements StreamInfoTask.DownloadListener
{
  final Radio61815 radio;
  final AudioItem item;

  Radio61815$15(Radio61815 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamStats stats)
  {
    Radio61815.access$3100(this.radio, this.item, stats);
  }

  @Override
  public final void onStatus(String url, int status)
  {
    if ((status == -3) || (status == -1))
      this.radio.lastBadUrl = url;
  }
}
