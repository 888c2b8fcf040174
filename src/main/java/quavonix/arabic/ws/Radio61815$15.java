package quavonix.arabic.ws;

final class Radio61815$15 implements StreamInfoTask.DownloadListener
{
  final Radio61815 this$0;
  final AudioItem val$item;

  Radio61815$15(Radio61815 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onResult(StreamStats stats)
  {
    Radio61815.access$3100(this.this$0, this.val$item, stats);
  }

  @Override
  public final void onStatus(String url, int status)
  {
    // Only these two status codes record the URL; all others are ignored.
    if ((status == -3) || (status == -1))
      this.this$0.lastBadUrl = url;
  }
}
