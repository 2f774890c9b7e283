/*
 * Shows a splash screen on each resume, then routes the user on. It reads whether an alarm is
 * marked as ringing and fires a one-shot broadcast to CallReceiver. A background task asks
 * MyUtility to run the alarm service. After that task finishes, the next screen opens 500 ms
 * later: the alarm screen if ringing, the tutorial on a first run, otherwise the main screen. The
 * shared handler carries the delayed step, and onDestroy clears it so no screen opens after the
 * splash is gone.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class SplashActivity extends Activity {

	private Context context;
	private MyUtility myUtil;
	private RelativeLayout rl_parent;
	private Dialog popup1;
	private Location location;
	private String [] dummy;
	private boolean isRinging;
	private int isRingingId;
	/**
	 * Delay in milliseconds between the service call finishing and the next screen opening.
	 */
	private final long WAITTIME=500;
	private long startTime;
	/**
	 * Holds the delayed navigation runnable; it is cleared in onDestroy.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onLowMemory(){
		if(myUtil==null)
			myUtil = new MyUtility(context);
		
		myUtil.clearMemory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startTime=System.currentTimeMillis();
		setContentView(R.layout.activity_splash);

		// The application context is used so the context kept in fields and in the task does not
		// hold on to this activity.
		context = getApplicationContext();
		rl_parent = (RelativeLayout)findViewById(R.id.rl_parent);
		myUtil = new MyUtility(context);
	}

	@Override
	protected void onResume(){
		super.onResume();
		myResume();
	}
	
	private void myResume(){
		// Read again on every resume, so the routing follows the latest ringing state.
		isRinging = myUtil.loadSPBoolean("sp_isringing", false);
		this.setupCallListener();
		new todoTask().execute(dummy);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mHandler!=null)
			mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed(){
		finish();
	}
	
	private class todoTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			if(myUtil==null)
				myUtil = new MyUtility(context);
			
			myUtil.callService();
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {	
			//we want to start mainactivity or alarmreceiver if ringing...
			if(mHandler==null)
				mHandler = new Handler();
			
			// Navigation is posted only after callService returns, so the service has been asked
			// to run before the next screen opens.
			mHandler.postDelayed(nextIntentRunnable, WAITTIME);
		}

	}
	
	private boolean checkVersionResult = true;
	private final Runnable nextIntentRunnable = new Runnable(){

		@Override
		public void run() {
			
			if(checkVersionResult){
				// Both conditions must hold for the alarm screen; otherwise it falls through to
				// the tutorial or the main screen.
				if(isRinging && isRingingId!=Integer.MIN_VALUE){
					//start alarm receiver 
					Intent i = new Intent(getApplicationContext(), AlarmReceiver.class);

					DBHandler db = new DBHandler(context);
					ArrayList<Integer> ids = new ArrayList<Integer>();
					ArrayList<AlarmItem> alarms = db.getAllAlarms();
					for(int j=0;j<alarms.size();j++){
						// Collects alarms flagged for handling plus quick alarms already past due.
						// For example, a quick alarm set for one minute ago is included even if it
						// is not flagged.
						if(alarms.get(j).isReqHandling() || (alarms.get(j).isQuickAlarm() && alarms.get(j).getDate().before(Calendar.getInstance())))
							ids.add(alarms.get(j).getId()); 
					}
					i.putIntegerArrayListExtra("alarmids", ids);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}else{
					// A missing sp_hasRunTutorial key counts as false, so a fresh install sees the
					// tutorial first.
					if(!myUtil.loadSPBoolean("sp_hasRunTutorial", false)){
						Intent i = new Intent(getApplicationContext(), MyTutorial.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}else{
						Intent i = new Intent(getApplicationContext(), MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
				}
			}else{
				//quit and wait for confirm 
				popup1.show();
			}
		}
	};
	
	

	private void setupCallListener(){
		Intent pintent = new Intent(context, CallReceiver.class);
		// Request code CALLLISTENERCODE with FLAG_ONE_SHOT means the pending intent can be sent
		// once. Any failure to send is ignored, so the splash flow goes on without the listener.
		PendingIntent broadcast =PendingIntent.getBroadcast(context,Constants.CALLLISTENERCODE, pintent,PendingIntent.FLAG_ONE_SHOT) ;
		try{broadcast.send(Constants.CALLLISTENERCODE);}catch(Exception e){}
	}

}
