/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61835$18 implements Runnable
{
    final Radio61835 radio;

    Radio61835$18(Radio61835 radio61835)
    {
        this.radio = radio61835;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
