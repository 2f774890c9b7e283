/*
 * Schedules the next wake-up for the soonest stored alarms and keeps a status-bar notification for
 * them. The work is done once per start command: the clock format is worked out, then the alarm
 * list is handled. Past-due soonest alarms are deleted (quick alarms) or recomputed until the
 * soonest group lies ahead. Their ids are then sent to CheckForegroundService through a single
 * AlarmManager entry. With no alarms left, the notification and that entry are cancelled. The
 * service stops itself after each run.
 */
package lantatix.tools.coolalarm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class SystemAlarm extends IntentService{

	private Context context;
	private MyUtility myUtil;
	private DBHandler db;
	private boolean is24;
	private int flags;
	private Resources res;
	private ArrayList<Integer> oldAlarms;
	private boolean handleOldAlarms=false;
	
	public SystemAlarm() {
		// The name is used by the superclass to label its worker thread.
		super(SystemAlarm.class.getSimpleName()); // worker thread
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        myUtil = new MyUtility(context);
        res=context.getResources();
        db = new DBHandler(context);
        // A non-null value from detect1224() takes precedence over the stored sp_24 preference.
        if(myUtil.detect1224()!=null){
        	is24 = myUtil.detect1224();
        }else{
        	is24 = myUtil.loadSPBoolean("sp_24", false);
        }
        // Called here directly instead of through super.onStartCommand, so the intent is handled
        // before this method returns.
        onHandleIntent(intent);
        this.flags=flags;
        // NOT_STICKY: if the process is killed, the service is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	ArrayList<AlarmItem> soonestAlarms = db.getSoonestAlarms();
    	AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	NotificationManager nm=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	Intent newIntent = new Intent(this, CheckForegroundService.class);
		// The same request code ALARMPENDINGID is used here and below, so this intent matches the
		// one already registered and can cancel or replace it.
		PendingIntent pendingIntent = PendingIntent.getService(this,Constants.ALARMPENDINGID, newIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		
    	if(soonestAlarms==null || soonestAlarms.size()==0){
    		//no more alarms remaining. cancel system alarm
    		nm.cancel(Constants.WAKEUPCODE);
			am.cancel(pendingIntent);	
			stopSelf();
			return;
    	}

    	AlarmItem curr = soonestAlarms.get(0);
		Calendar now = Calendar.getInstance();
		// Seconds and milliseconds are cleared so an alarm in the current minute is not yet past.
		// For example, at 07:30:45 "now" becomes 07:30:00, so a 07:30 alarm is scheduled and a
		// 07:29 alarm is handled as past due.
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

    	// Every alarm in the soonest group is handled, then the lookup runs again. This repeats
    	// until the first soonest alarm is no longer before "now".
    	if(curr!=null && curr.getDate().before(now)){
    		//recompute for alarm
        	//update ALL alarms with same time as curr
    		for(int i=0; i<soonestAlarms.size();i++){
    			curr = soonestAlarms.get(i);
    			if(curr!=null && curr.isQuickAlarm()){
        			db.deleteAlarm(curr);
        		}else if(curr!=null){
        			db.recomputeAlarm(curr.getId());	
        		}
    		}
        	onHandleIntent(intent);
        	return;
        }
        
        
    	//set next alarm time
    	ArrayList<Integer> ids = new ArrayList<Integer>();
    	for(int i=0; i<soonestAlarms.size();i++)
    		ids.add(soonestAlarms.get(i).getId());
    	// Every alarm id in the soonest group rides on the one pending intent, so alarms sharing a
    	// time ring together.
    	newIntent.putIntegerArrayListExtra("alarmids", ids);

    	// UPDATE_CURRENT keeps the existing pending intent but replaces its extras with the new id
    	// list.
    	pendingIntent = PendingIntent.getService(this,Constants.ALARMPENDINGID, newIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
    	// RTC_WAKEUP wakes the device at the wall-clock time of the first soonest alarm.
    	am.set(AlarmManager.RTC_WAKEUP, curr.getAlarmTime(), pendingIntent);
    	
    	//set notification
    	if(myUtil.loadSPBoolean("sp_notification", true)){
    		Intent i = new Intent(context, SplashActivity.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	PendingIntent pIntent = PendingIntent.getActivity(context, Constants.WAKEUPCODE, i, PendingIntent.FLAG_CANCEL_CURRENT);
        	final Notification.Builder nb = new Notification.Builder(context).setSmallIcon(R.drawable.notification).setContentIntent(pIntent);
        	// The pattern follows the clock setting, for example "Mon, 07:30 Jan 05" or "Mon,
        	// 07:30AM Jan 05 ", followed by the tv_date2 string.
        	if(is24)
        		nb.setContentTitle(res.getString(R.string.alarmringing)+" "+curr.getTitle()).setContentText(new SimpleDateFormat("EEE, HH:mm MMM dd").format(curr.getDate().getTime())+getResources().getString(R.string.tv_date2));
        	else
        		nb.setContentTitle(res.getString(R.string.alarmringing)+" "+curr.getTitle()).setContentText(new SimpleDateFormat("EEE, hh:mma MMM dd ").format(curr.getDate().getTime())+getResources().getString(R.string.tv_date2));
        	final Notification noti = nb.build();
        	// Ongoing makes the notification non-dismissable by swipe. Alert-once keeps later
        	// updates under WAKEUPCODE from sounding again.
        	noti.flags |= Notification.FLAG_ONGOING_EVENT;
        	noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        	nm.notify(Constants.WAKEUPCODE,noti);	
    	}else{
    		// With notifications turned off, any earlier notification is removed so it does not
    		// show a stale alarm.
    		nm.cancel(Constants.WAKEUPCODE);	
    	}
    	
    	
    	//after creating alarms set stop self
    	stopSelf();
    }

}
