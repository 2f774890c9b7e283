/*
 * Receives a broadcast and tests its extras for a quicknapminutes key; the block for that key is
 * empty, so nothing changes.
 */
package lantatix.tools.coolalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotifyWeather extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		if (extras != null) {
			if (extras.containsKey("quicknapminutes")) {

			}
		}
	}
}
