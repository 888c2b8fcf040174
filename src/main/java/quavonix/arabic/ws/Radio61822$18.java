/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61822$18 implements Runnable
{

	final Radio61822	radio;

	Radio61822$18(Radio61822 radio61822)
	{
		this.radio = radio61822;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
