package quavonix.arabic.ws;

import android.widget.Toast;

final class Radio61813$18 implements Runnable {
    final Radio61813 this$0;

    Radio61813$18(Radio61813 radio61813) {
        this$0 = radio61813;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
