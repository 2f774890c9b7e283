/*
 * Runs when its broadcast arrives. It scans every stored alarm, deletes activated quick alarms
 * whose date has passed, and collects the ids of other activated alarms that have passed. If any
 * ids were collected, it opens AlarmReceiver2 with them. It always starts SystemAlarm afterwards
 * so the next system alarm is scheduled.
 */
package lantatix.tools.coolalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.MyUtility;

public class RestartReceiver extends BroadcastReceiver {
	/**
	 * Kept so that the inner task, which has no context of its own, can build a MyUtility from it.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		//first check for old alarms and launch the alarm activity if any expired
		DBHandler db = new DBHandler(context);
        ArrayList<AlarmItem> alarms = db.getAllAlarms();
        int i;
        AlarmItem curr;
        ArrayList<Integer> expired = new ArrayList<Integer>();
        for(i=0; i<alarms.size();i++){
        	curr= alarms.get(i);
        	// Deactivated alarms are never treated as expired, even when their date is in the
        	// past.
        	if(!curr.isActivated())
        		continue;
        	
        	Calendar now = Calendar.getInstance();
        	if(curr.getDate().before(now)){
        		// Past-due quick alarms are dropped without ringing; only other alarms are passed
        		// on to the activity.
        		if(curr.isQuickAlarm())
        			db.deleteAlarm(curr);
        		else
        			expired.add(curr.getId());
        	}
        }
        if(expired!=null && expired.size()>0){
        	//launch alarms activity.
        	Log.e("LANTATIX","Expired alarms found");
        	
        	String [] dummy = new String[1];
        	// Builds a MyUtility on a background thread; the task's parameter array is unused.
        	new todoTask().execute(dummy);
        	
        	Intent screenB = new Intent(context, AlarmReceiver2.class);
        	// NEW_TASK is needed because the activity is started from a receiver's context, not
        	// from an activity.
        	screenB.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        	//pass all expired alarm ids
        	screenB.putIntegerArrayListExtra("expired", expired);
        	context.startActivity(screenB);
        }
        
        //start system alarm
		Log.e("LANTATIX","Service Starting");
		// Reached whether or not expired alarms were found, so the scheduler re-evaluates the
		// alarm list on every broadcast.
		Intent service = new Intent(context,SystemAlarm.class);
		service.setFlags(Intent.FLAG_FROM_BACKGROUND);
		context.startService(service);
	}

	private class todoTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			new MyUtility(context);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

		}

	}

}
