package lantatix.tools.coolalarm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lantatix.tools.coolalarm.util.MyUtility;

public class CheckForegroundService extends IntentService {
	public CheckForegroundService() {
		super("lantatix.tools.coolalarm");
	}
	
	Intent received;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		received = intent;
		
		String[] dummy = new String[1];
		new todoTask().execute(dummy);
	}

	private class todoTask extends AsyncTask<String, Void, String> {
		// The intent this task was started for, kept before a later intent replaces the field.
		private final Intent received = CheckForegroundService.this.received;

		@Override
		protected String doInBackground(String... params) {
			MyUtility myUtil = new MyUtility(getApplicationContext());
			
			//check whether weather is enabled first
			if (myUtil.loadSPBoolean("sp_weathershow", false)) {
				myUtil.isNetworkAvailable();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			//decide which alarm to display
			Bundle extra = received.getExtras();
			DBHandler db = new DBHandler(getApplicationContext());
			MyUtility myUtil = new MyUtility(getApplicationContext());
			
			// Intents without an "alarmids" key start nothing.
			if (extra != null && extra.containsKey("alarmids")) {
				ArrayList<Integer> ids = extra.getIntegerArrayList("alarmids");
				ArrayList<AlarmItem> multipleAlarms = new ArrayList<AlarmItem>();
				
				if (ids != null && ids.size() > 0) {
					//combine triggered
					for (int i = 0; i < ids.size(); i++) {
						multipleAlarms.add(db.getAlarm(ids.get(i)));
					}
				} else {
				
					//combine scheduled
					ArrayList<AlarmItem> alarms = db.getAllAlarms();
					
					for (int i = 0, size = alarms.size(); i < size; i++) {
						AlarmItem singleAlarm = alarms.get(i);
						
						//activated
						if (singleAlarm.isActivated()) {
			
							//first alarm - today/now
							if (singleAlarm.getDate().equals(Calendar.getInstance()) 
									|| singleAlarm.getDate().before(Calendar.getInstance())) {
								multipleAlarms.add(singleAlarm);
							}
						}
					}
				}
				
				//ensure doesnt loop forever
				if (multipleAlarms != null && multipleAlarms.size() > 0 
						&& myUtil.loadSPLong("LASTALARMTIME", Integer.MIN_VALUE) != multipleAlarms.get(0).getAlarmTime()) {
					
					// Saving the first alarm's time makes a later intent for the same time do
					// nothing instead of opening the screen again.
					myUtil.savePrefs("LASTALARMTIME", multipleAlarms.get(0).getAlarmTime());
					Intent ar = new Intent(getApplicationContext(), AlarmReceiver.class);
					ar.putExtras(extra);
					ar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					//indicate that alarm can be returned to foreground activity
					MainActivity.setForeground(isRunningInForeground());
					myUtil.savePrefs("FROMUSER", false);
					
					startActivity(ar);
				}
			}
		}
	}
	
	//check whether we're on foreground
	protected boolean isRunningInForeground() {
		boolean isForeground = false;
		ActivityManager am = (ActivityManager)getSystemService( ACTIVITY_SERVICE );
		// Looks only at the most recent task and compares its top activity's package with this
		// app's package.
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		if(!taskInfo.isEmpty()){
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if(componentInfo.getPackageName().equalsIgnoreCase(getPackageName())) {
				isForeground = true;
		    }
		}
		return isForeground;
	}
}
