/*
 * Listener for a StreamInfoTask download, tied to one Radio61835 and one AudioItem. On success it
 * passes the item and its StreamStats to Radio61835.access$3100. Errors only ever touch
 * lastBadHtml.
 */
package quavonix.arabic.ws;

final class Radio61835$15 implements StreamInfoTask.DownloadListener
{
    final Radio61835 radio;
    final AudioItem item;

    Radio61835$15(Radio61835 radio61835, AudioItem audioitem)
    {
        this.radio = radio61835;
        this.item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Codes -3 and -1 store the message in lastBadHtml. Any other code is ignored.
        switch (code)
        {
            case -3: 
            case -1: 
                // Each later -3 or -1 error overwrites the HTML stored by an earlier one.
                radio.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onStatsReceived(StreamStats streamstats)
    {
        Radio61835.access$3100(radio, item, streamstats);
    }
}
