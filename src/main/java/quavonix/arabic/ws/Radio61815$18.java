package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61815$18 implements Runnable
{
  final Radio61815 this$0;

  Radio61815$18(Radio61815 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed first so the toast is not hidden behind it.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
