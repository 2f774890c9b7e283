package lantatix.tools.coolalarm;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lantatix.tools.coolalarm.util.MyUtility;

/**
 * One row per alarm. The list is kept as the same object passed to super, so sort() reorders the
 * list the adapter shows. The cast means the list must be an ArrayList, or construction throws
 * ClassCastException.
 */
public class AlarmAdapter extends ArrayAdapter<AlarmItem> {
	private Context context;
	private Resources res;
	private ArrayList<AlarmItem> alarms;
	private TextView tv_title, tv_time, tv_repeat, tv_timeleft;
	private RelativeLayout rl_parent;
	private ImageView iv_activated;
	private MyUtility myUtil;
	private boolean is24;

//	PREPARE ONCLICK LISTENER FOR ALARM ACTIVATION
	private final View.OnClickListener iv_activatedClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the row position set below, and only rows that are not snoozed get it.
			// The context must be a MainActivity for this cast to succeed.
			int position = (Integer) v.getTag();
			((MainActivity) context).toggleActivated(position);
		}
	};
	
	public AlarmAdapter(Context context, int textViewResourceId, List<AlarmItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		res = context.getResources();
		this.alarms = (ArrayList) objects;
		myUtil = new MyUtility(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call, so visibility and alpha changes made below never
		// carry over from another alarm's row.
		View rowView = inflater.inflate(R.layout.alarmlayout, parent, false);
		
		//this is to identify whether the device is a 12 hour or 24 hour. If detection returns null,
		//the saved preference is used.
        if(myUtil.detect1224()!=null){
        	is24 = myUtil.detect1224();
        }else{
        	is24 = myUtil.loadSPBoolean("sp_24", false);
        }
        
        // load the parent
 		rl_parent = (RelativeLayout) rowView.findViewById(R.id.rl_parent);
 		rl_parent.setBackgroundColor(alarms.get(position).getBackgroundColor());
		
		//load the title
		tv_title = (TextView) rowView.findViewById(R.id.tv_title);
		if (alarms != null && alarms.get(position).getTitle() != null) {
			
			if(alarms.get(position).isActivated() == false){
				tv_title.setTextColor(res.getColor(R.color.inactivealarmwordings));
			}else{
				tv_title.setTextColor(res.getColor(android.R.color.white));
			}
			
			tv_title.setText(alarms.get(position).getTitle());
		}

		//load the time
		tv_time = (TextView) rowView.findViewById(R.id.tv_time);
		if (alarms != null && alarms.get(position).getDate() != null) {

			SimpleDateFormat sdf;
			
			if (is24) {
				sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			} else {
				// A 12-hour pattern with no space before the marker, e.g. "07:05PM".
				sdf = new SimpleDateFormat("hh:mma", Locale.getDefault());
			}

			if(alarms.get(position).isActivated() == false){
				tv_time.setTextColor(res.getColor(R.color.inactivealarmwordings));
			}else{
				tv_time.setTextColor(res.getColor(android.R.color.white));
			}
			
			tv_time.setText(sdf.format(alarms.get(position).getDate().getTime()));
		}
		
		//load the time remaining or snoozing
		tv_timeleft = (TextView) rowView.findViewById(R.id.tv_timeleft);
		if(alarms.get(position).isActivated()) {
		tv_timeleft.setVisibility(View.VISIBLE);
		if(alarms.get(position).isActivated() == false){
			tv_timeleft.setTextColor(res.getColor(R.color.inactivealarmwordings));
		}else{
			tv_timeleft.setTextColor(res.getColor(android.R.color.white));
		}
		tv_timeleft.setText(showtime(alarms.get(position)));
		} else {
			tv_timeleft.setVisibility(View.INVISIBLE);
		}
		
		//load the alarm day
		tv_repeat = (TextView) rowView.findViewById(R.id.tv_repeat);
		if (alarms != null && alarms.get(position).getAlarmDay() != null) {
			if(alarms.get(position).isActivated() == false){
				tv_repeat.setTextColor(res.getColor(R.color.inactivealarmwordings));
			}else{
				tv_repeat.setTextColor(res.getColor(android.R.color.white));
			}
			tv_repeat.setText(tv_repeatHelper(alarms.get(position)
					.getAlarmDay()));
		}
		
		//load the image for switch on and switch off modes
		iv_activated = (ImageView) rowView.findViewById(R.id.iv_activated);
        // An alarm counts as snoozed when its date differs from its original date. Calendar.equals
        // compares the instant and calendar settings such as time zone.
        if(alarms.get(position).getDate().equals(alarms.get(position).getOriginalDate())){ //show image only if not snoozed 
    		iv_activated.setTag(position); // use to identify the ImageView in the list
    		if(alarms!=null){
    			
    			int onImage, offImage;
    			
    			if(alarms.get(position).isQuickAlarm()){
                	onImage = R.drawable.alarm_on;
                	offImage = R.drawable.alarm_off;
                }else{
                	onImage = R.drawable.alarm_on;
                	offImage = R.drawable.alarm_off;
                }
    			
                // if the alarm is on, display the on image, otherwise display the off image.
            	iv_activated.setImageResource((alarms.get(position).isActivated() == false) ? offImage : onImage);
            	
                // if the alarm is on, display it with full alpha, otherwise display it with reduced alpha
            	iv_activated.setAlpha( (alarms.get(position).isActivated() == true ) ? 255 : 100);
            	
            	if(alarms.get(position).isQuickAlarm()) { //remove the switch on/off button if its quick alarm
            	 iv_activated.setVisibility(View.GONE);
            	}
            	
            	// we set click listener on ImageView and pass the ImageView
        		iv_activated.setOnClickListener(iv_activatedClick); 
                
            }
        } else { //if the alarm is snoozed, hide the switch on/off button
        	iv_activated.setVisibility(View.GONE);
            // Only the text is set here. The visibility chosen above still applies, so an inactive
            // snoozed alarm keeps this text hidden.
            tv_timeleft.setText(showtime(alarms.get(position)));
        }

        //ensure when animation is taking place, the row is not displayed.
        if(myUtil.loadSPBoolean("ANIMATING", false)) {
        	// While the saved ANIMATING flag is true, every row is drawn invisible but still takes
        	// up its space.
        	rowView.setVisibility(View.INVISIBLE);
        } else {
        	rowView.setVisibility(View.VISIBLE);
        }
		
		return rowView;
	}

	//getting the repeat label
	private String tv_repeatHelper(boolean[] array) {
		// Index 0 is Monday through index 6 for Sunday. Returns null when the array is null or not
		// 7 long. A custom set ends with a trailing space, e.g. Monday and Wednesday give "Mon Wed
		// " using the day string resources.
		String string = null;

		if (array != null && array.length == 7) {
			if (array[0] == true && array[1] == true && array[2] == true
					&& array[3] == true && array[4] == true && array[5] == true
					&& array[6] == true) {
				string = res.getString(R.string.everyday);
				return string;
			} else if (array[0] == true && array[1] == true
					&& array[2] == true && array[3] == true && array[4] == true
					&& array[5] == false && array[6] == false) {
				string = res.getString(R.string.weekday);
				return string;
			} else if (array[0] == false && array[1] == false
					&& array[2] == false && array[3] == false
					&& array[4] == false && array[5] == true
					&& array[6] == true) {
				string = res.getString(R.string.weekend);
				return string;
			} else if (array[0] == false && array[1] == false
					&& array[2] == false && array[3] == false
					&& array[4] == false && array[5] == false
					&& array[6] == false) {
				string = res.getString(R.string.norepeat);
				return string;
			} else {
				string = "";
			}

			if (array[0]) {
				string += res.getString(R.string.monday);
				string += " ";
			}
			if (array[1]) {
				string += res.getString(R.string.tuesday);
				string += " ";
			}
			if (array[2]) {
				string += res.getString(R.string.wednesday);
				string += " ";
			}
			if (array[3]) {
				string += res.getString(R.string.thursday);
				string += " ";
			}
			if (array[4]) {
				string += res.getString(R.string.friday);
				string += " ";
			}
			if (array[5]) {
				string += res.getString(R.string.saturday);
				string += " ";
			}
			if (array[6]) {
				string += res.getString(R.string.sunday);
				string += " ";
			}
		}

		return string;
	}

	//calculating the time remaining/snoozing
	private String showtime(AlarmItem curr) {
		
		StringBuffer sb = new StringBuffer();
		
		//determine if left for remaining or snoozing.
		if (curr.getOriginalDate().equals(curr.getDate())) {
			sb.append(res.getString(R.string.alarmadapterremaining)+" ");
		} else {
			sb.append(res.getString(R.string.alarmadaptersnoozing)+" ");
		}
		
		Calendar c = Calendar.getInstance();
		
		long difference = curr.getDate().getTimeInMillis() - c.getTimeInMillis();
		// 31449600000 ms is 364 days of 86400000 ms.
		if (difference > 31449600000l) { // more than 364 days from now, show more than a year
			if (!curr.getOriginalDate().equals(curr.getDate())) { // snoozing: show the label without the prefix
				return res.getString(R.string.alarmadaptermorethanayear);
			} else { //work out for remaining
				sb.append(res.getString(R.string.alarmadaptermorethanayear));
			}
		} else if (difference > 604800000l) { // more than a week
			// Integer division runs before rounding, so counts are truncated: 13 days 23 hours
			// shows as 1 week. Exactly 604800000 ms falls through to the day branch and shows 7
			// days.
			sb.append((int) Math.round((double) (difference / 604800000l))+ " "+res.getString(R.string.alarmadapterweek));
		} else if (difference > 86400000) { // more than a day
			sb.append((int) Math.round((double) (difference / 86400000)) + " "+res.getString(R.string.alarmadapterday));
		} else if (difference > 3600000) { // more than an hour
			// Whole hours plus leftover minutes, e.g. 5400000 ms shows 1 hour 30 minutes.
			sb.append((int) Math.round((double) (difference / 3600000)) + " "+ res.getString(R.string.alarmadapterhour)+" "+(int) (difference % 3600000 / 60000) +" "+res.getString(R.string.alarmadapterminute));
		} else if (difference > 60000) { // more than a minute
			sb.append((int) Math.round((double) (difference / 60000)) + " "+res.getString(R.string.alarmadapterminute));
		} else {
			// Also reached for exactly one minute, zero, or a negative difference when the date is
			// already past.
			sb.append(res.getString(R.string.alarmadapterlessthanaminute));
		}
		
		return sb.toString();
	}

	// sort by time
	public void sort() {
		// Orders by date ascending, and equal dates by lastModified ascending. Dates at the same
		// instant whose Calendar settings differ skip the tie-break and compare as 0.
		Comparator<AlarmItem> comp = new Comparator<AlarmItem>() {

			@Override
			public int compare(AlarmItem result1, AlarmItem result2) {

				if (result1.getDate().equals(result2.getDate())) {
					
					//if the alarms have the exact same time, they are sorted according to last modification
					if(result1.getLastModified() < result2.getLastModified()) {
						return -1; //result1 < result2
					} else if(result1.getLastModified() == result2.getLastModified()) {
						return 0;
					} else {
						return 1; //result1 > result2
					}
				}
				
				return (result1.getDate().compareTo(result2.getDate()));
			}
		};
		// Sorts the shared list in place. Collections.sort is stable, so items comparing as 0 keep
		// their current order.
		Collections.sort(alarms, comp);
	}
}
