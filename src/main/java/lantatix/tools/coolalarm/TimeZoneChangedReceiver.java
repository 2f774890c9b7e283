/*
 * Re-anchors activated alarms after a time zone change. For each quick alarm, the span from
 * creation to alarm time is carried over and counted from the present moment. Other activated
 * alarms are recomputed by the database. Finally, the alarm service is called so the system alarm
 * and notification match the new times.
 */
package lantatix.tools.coolalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.MyUtility;

public class TimeZoneChangedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		DBHandler db = new DBHandler(context);
		MyUtility myUtil = new MyUtility(context);
        ArrayList<AlarmItem> alarms = db.getAllAlarms();
        int i;
        AlarmItem curr;

        for(i=0; i<alarms.size();i++){
        	curr= alarms.get(i);
        	if(!curr.isActivated())
        		continue;
        	if(curr.isQuickAlarm()){
        		// This is the full span set at creation, not the time left. For example, a quick
        		// alarm created at 10:00 for 10:30 gives 30 minutes, so it is moved to now plus 30
        		// minutes.
        		long timeRemaining = curr.getAlarmTime()-curr.getCreationTime();
        		Calendar newCalendar = Calendar.getInstance();
        		Calendar now = Calendar.getInstance();
        		// The cast to int limits the span that can be added to about 24.8 days of
        		// milliseconds.
        		newCalendar.add(Calendar.MILLISECOND,(int)timeRemaining);
        		newCalendar.set(Calendar.MILLISECOND, 0); // as a stored date is read back
        		// Creation time is reset to now, so a later run measures the same span from the
        		// new starting point.
        		curr.setCreationTime(now.getTimeInMillis());
        		curr.setDate(newCalendar);
        		curr.setOriginalDate((Calendar) newCalendar.clone());
        		curr.setAlarmTime(newCalendar.getTimeInMillis());
        		db.updateAlarm(curr);
        	}else{
            	db.recomputeAlarm(curr.getId());
        	}
        }
       
        myUtil.callService();
	}
	
}
