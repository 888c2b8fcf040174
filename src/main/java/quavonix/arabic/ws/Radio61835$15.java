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
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 store the message in lastBadHuRimed. Any other code is ignored.
        switch (i)
        {
            case -3: 
            case -1: 
                radio.lastBadHuRimed = s;
                break;
        }
    }

    @Override
    public final void onStatsReceived(StreamStats streamstats)
    {
        // The stats are passed to the outer activity together with the item they belong to.
        Radio61835.access$3100(radio, item, streamstats);
    }
}
