/*
 * Keeps the "state" extra of each headset broadcast in a static field that other code can read; a
 * broadcast without extras resets it to 0.
 */
package lantatix.tools.coolalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetReceiver extends BroadcastReceiver{
	private Context context;
	public static int state = 0;
	
	public HeadsetReceiver(Context context){
		this.context = context;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		try{
			state = intent.getExtras().getInt("state");
		}catch(Exception e){
			state = 0;
		}
	}
}
