package lantatix.tools.coolalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import lantatix.tools.coolalarm.util.MyUtility;

/**
 * Each broadcast registers a new call-state listener with the telephony service, in place of the
 * one registered before it.
 */
public class CallReceiver extends BroadcastReceiver {
	private static MyPhoneStateListener mMPSL;
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Log.e("LANTATIX", "triggered");
		
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (mMPSL != null)
			telephony.listen(mMPSL, PhoneStateListener.LISTEN_NONE);
		mMPSL = new MyPhoneStateListener(context);
		telephony.listen(mMPSL, PhoneStateListener.LISTEN_CALL_STATE);		
	}
	
	//listen to phone call state
	private class MyPhoneStateListener extends PhoneStateListener {
		private Context context;
		private DBHandler db;
		private MyUtility myUtil;
		
		public MyPhoneStateListener(Context context) {
			super();
			
			this.context = context;
			db = new DBHandler(context);
			myUtil = new MyUtility(context);
		}
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {			
			super.onCallStateChanged(state, incomingNumber);
			
			// Ringing and off-hook both count as a call in progress; idle clears the flag.
			if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				//call is being received
				//OFF HOOK - call answered
				suppressed = true;
			} else {
				suppressed = false;
			}
		}
	}
	
	/**
	 * Static, so other components read the current call state without holding a receiver instance.
	 */
	public static boolean suppressed = false;
}
