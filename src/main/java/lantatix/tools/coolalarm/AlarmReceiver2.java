/*
 * Shows a full-screen alarm page over the lock screen, with a clock, optional weather and one note
 * box per alarm. On the first resume it builds the alarm list, either from the "expired" ids in
 * the intent or from every alarm flagged for handling. While doing so it deletes quick alarms from
 * the database and clears the handling flag on the rest. While resumed, one handler redraws the
 * clock at each minute boundary. A second handler runs weatherTask, which re-reads the stored
 * weather, reschedules itself and rebuilds the note boxes. The close button and the back key
 * choose where to go next from the preview flag, the intent extras and MainActivity's foreground
 * flag.
 */
package lantatix.tools.coolalarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

@SuppressWarnings("deprecation")
public class AlarmReceiver2 extends Activity {
	private TextView tv_alarm, tv_temperature, tv_date, tv_dayofweek, tv_time, tv_notes;
	private ImageView iv_weather, iv_close;
	private RelativeLayout rl_content, rl_alarm;
	private ScrollView sv;
	/**
	 * True shows temperatures in Celsius; it is re-read from sp_c on each resume with a default of
	 * true.
	 */
	private boolean isC;
	
	private boolean is24;
	private Context context;
	private MyUtility myUtil;
	private DBHandler db;
	private Bundle extras;
	private Resources res;
	private AdView adView;
	private boolean isPreview;
	private boolean isTaskRoot;
	/**
	 * Set in onPause and cleared in onResume; weatherTask reads it to skip the weather view
	 * updates while the screen is not in front.
	 */
	private boolean onPause = false;
	private String[] dummy;
	private Handler timeHandler, weatherHandler;
	private boolean isWeatherShow = false;
	/**
	 * Null until the first onResume with extras fills it; that null check limits the database pass
	 * to one run, and drawNotes treats null as no alarms.
	 */
	private ArrayList<AlarmItem> multipleAlarms;
	/**
	 * Holds the alarm for the first expired id, and stays null if that id is not found in the
	 * database.
	 */
	private AlarmItem curr;
	private Bundle storage;
	
	//weather runnable - runs the weather task
	private final Runnable weatherRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread through weatherHandler; onPostExecute then refreshes the
			// weather views and may post this runnable again.
			new weatherTask().execute(dummy);
		}
	};
	
	//time runnable - update every minute
	private final Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			displayTime();
			Calendar c = Calendar.getInstance();
			c.set(Calendar.SECOND, 0);
			c.add(Calendar.MINUTE, 1);
			// Targets the start of the next minute without clearing milliseconds: at 10:15:42.300
			// the target is 10:16:00.300, so the delay is about 18 s and every later tick lands at
			// the same millisecond offset.
			timeHandler.postDelayed(timeRunnable, c.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
		}
	};
	
	//weather task to check every 15mins
	private class weatherTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// The background step only makes sure myUtil exists; the stored weather is read later
			// in onPostExecute on the main thread.
			if (myUtil == null) {
				myUtil = new MyUtility(context);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (myUtil == null) {
				myUtil = new MyUtility(context);
			}
		
			if (!onPause) {
				//weather display setting off - hide the weather views
				if (!myUtil.loadSPBoolean("sp_weathershow", false)) {
					tv_temperature.setVisibility(View.INVISIBLE);
					iv_weather.setVisibility(View.INVISIBLE);
				} else {
					// Float.MIN_VALUE is the "nothing stored" default, so any stored value other
					// than it counts as a temperature.
					float temperatureValue = myUtil.loadSPFloat("sp_temperature", Float.MIN_VALUE);
					String weatherValue = myUtil.loadSPString("sp_weather", null);
					
					if (temperatureValue != Float.MIN_VALUE) {
						DecimalFormat df = new DecimalFormat("0.0");
						
						// Stored values are Celsius: 20.0 shows as "20.0ºC", or becomes 9*20/5+32
						// = 68.0 and shows as "68.0ºF".
						if (isC) {
							//display C
							tv_temperature.setText(df.format(temperatureValue) + "ºC");
						} else {
							//convert C to F
							temperatureValue = (9 * temperatureValue/5 + 32);
							
							//display F
							tv_temperature.setText(df.format(temperatureValue) + "ºF");						
						}
					} else {
						//no show
						tv_temperature.setVisibility(View.INVISIBLE);
					}
					
					if (weatherValue != null) {
						//empty drawable = actual weather icon
						iv_weather.setImageResource(R.drawable.weather_empty);
					} else {
						//no weather - hide the icon
						iv_weather.setVisibility(View.INVISIBLE);
					}
					
					//re-call weather after 15 mins
					if (weatherHandler != null) {
						// Every 15 minutes. The refresh is rescheduled only from this
						// branch and only while not paused, so the chain stops once paused or when
						// the handler is set to null.
						weatherHandler.postDelayed(weatherRunnable, Constants.AUTOWEATHERUPDATEAR2INTERVAL);
					}
				}
			}
			
			//update the views
			rl_alarm.removeAllViews();
			// Runs even while paused; the old boxes are removed first because drawNotes only adds
			// views and would otherwise stack a second set.
			drawNotes();
		}
	}
	
	//close button - leave this screen
	private final View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			int action = event.getAction();
			
			switch (action) {
			//down
			case MotionEvent.ACTION_DOWN: 
				// Returning true on ACTION_DOWN is what makes this view receive the matching
				// ACTION_UP.
				v.setBackgroundResource(R.drawable.iv_navigation_background);
				return true;
		
			//up
			case MotionEvent.ACTION_UP:
				v.setBackgroundColor(res.getColor(R.color.samsungblue));
				
				//from manager, return to manager, else return to last activity
				if (isPreview) {
					finish();				
				} else if (extras != null && extras.containsKey("expired")) {
					// Alarms opened from the expired list go back through the splash screen.
					Intent splash = new Intent(context, SplashActivity.class);
					startActivity(splash);
					finish();
				} else {
					// CheckForegroundService passes its foreground check to
					// MainActivity.setForeground before launching the alarm screen. If the app was
					// in front, the user returns to MainActivity; otherwise this screen closes and
					// the task moves to the background.
					if (MainActivity.isForeground != null && MainActivity.isForeground) {
						Log.e("LANTATIX", "isForeground is true");
						Intent mainIntent = new Intent(context, MainActivity.class);
						startActivity(mainIntent);
						finish();
					} else {
						Log.e("LANTATIX", "isForeground is null or false");
						Log.e("LANTATIX", String.valueOf(isTaskRoot()));
						finish();
						moveTaskToBack(true);
					}
				}
				return true;
			default:
				break;
			}
			// Other touch actions are left unconsumed.
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_receiver2);
		// Kept in a field because the inner task and listeners build helpers and intents from it.
		context = this;
		//show over the lockscreen and turn the screen on
		Window win = getWindow();
		win.addFlags(
				LayoutParams.FLAG_DISMISS_KEYGUARD
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON);
		
		res = this.getResources();
		db = new DBHandler(context);
		myUtil = new MyUtility(context);
		
		// May be null when the intent has no extras; onResume then builds no alarm list and
		// drawNotes draws no notes.
		extras = getIntent().getExtras();
		
		rl_content = (RelativeLayout) findViewById(R.id.rl_content);
		rl_alarm = (RelativeLayout) findViewById(R.id.rl_alarm);
		tv_dayofweek = (TextView) findViewById(R.id.tv_dayofweek);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		tv_date = (TextView) findViewById(R.id.tv_date);
		iv_weather = (ImageView) findViewById(R.id.iv_weather);
		iv_close = (ImageView) findViewById(R.id.iv_close);
		sv = (ScrollView) findViewById(R.id.sv);
		adView = (AdView) findViewById(R.id.adView);
		
		// Clears the stored ringing state once this screen is up, with Integer.MIN_VALUE as the
		// ringing id.
		myUtil.savePrefs("sp_isringing", false);
		myUtil.savePrefs("sp_ringingid", Integer.MIN_VALUE);
	}
	
	@Override
	public void onLowMemory() {
		if (myUtil == null) {
			myUtil = new MyUtility(context);
		}
		
		myUtil.clearMemory();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the menu empty.
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Cleared first so that a weatherTask finishing after this resume updates the views again.
		onPause = false;
		
		if (db == null) {
			db = new DBHandler(context);
		}

		// Read on the first resume only: it clears the flags that it reads, so a later resume would
		// find no alarms.
		if (extras != null && multipleAlarms == null) {
			//combine multiples into one list
			if (extras.containsKey("expired")) {
				ArrayList<Integer> expired = extras.getIntegerArrayList("expired");
				
				multipleAlarms = new ArrayList<AlarmItem>();
				// Ids not found in the database are skipped, so the list can be shorter than the
				// id list.
				for (int i = 0; i < expired.size(); i++) {
					AlarmItem toAdd = db.getAlarm(expired.get(i));
					
					if (toAdd != null) {
						multipleAlarms.add(toAdd);					
						
						if (i == 0) {
							curr = toAdd;
						}
					}				
				}
				
				// Quick alarms are deleted from the database but stay in this list; drawNotes
				// later adds them as hidden boxes.
				for (int i = 0; i < multipleAlarms.size(); i++) {
					//delete quick alarms, deactivate the rest
					if (multipleAlarms.get(i).isQuickAlarm()) {
						db.deleteAlarm(multipleAlarms.get(i));
					}else {
						//deactivate current alarm - if it's repeated and already past, recompute its next date
						multipleAlarms.get(i).setReqHandling(false);
						db.updateAlarm(multipleAlarms.get(i));
					
						if (multipleAlarms.get(i).isRepeated()) {
							Calendar today = Calendar.getInstance();
							// A repeated alarm whose date is already past is moved to its next
							// date by recomputeAlarm. The fresh copy replaces the old one at the
							// same index, so the loop index stays valid.
							if (multipleAlarms.get(i).getDate().before(today)) {
								int id = multipleAlarms.get(i).getId();
								db.recomputeAlarm(id);
								
								//get alarm again & update the action of multiplealarms - remove old, add new
								multipleAlarms.remove(i);
								multipleAlarms.add(i,db.getAlarm(id));
							}
						}
					}
				}
			} else {
				//combine scheduled
				ArrayList<AlarmItem> alarms = db.getAllAlarms();
								
				// Unlike the expired branch, this branch deletes quick alarms and leaves them out
				// of the list.
				multipleAlarms = new ArrayList<AlarmItem>();
				for (int i = 0; i < alarms.size(); i++) {
					if (alarms.get(i).isReqHandling()) {
						//delete quick alarms, deactivate the rest
						if (alarms.get(i).isQuickAlarm()) {
							db.deleteAlarm(alarms.get(i));
						}else {
							alarms.get(i).setReqHandling(false);
							multipleAlarms.add(alarms.get(i));
							db.updateAlarm(alarms.get(i));
						}
					}
				}
				
			}
		}
		
		//close button
		iv_close.setOnTouchListener(buttonOnTouch);
		
		//auto detect 24/12 hr
		if (myUtil.detect1224() != null) {
			// When detect1224 reports the system 12/24-hour setting, it wins over the sp_24
			// preference.
			is24 = myUtil.detect1224();			
		} else {
			is24 = myUtil.loadSPBoolean("sp_24", false);
		}
		
		//C or F
		isC = myUtil.loadSPBoolean("sp_c", true);
		
		//display weather or not
		isWeatherShow = myUtil.loadSPBoolean("sp_weathershow", false);

		//only read if weather is enabled
		float temperatureValue;
		String weatherValue; 
		if (isWeatherShow) {
			//retrieve stored
			temperatureValue = myUtil.loadSPFloat("sp_temperature", Float.MIN_VALUE);
			weatherValue = myUtil.loadSPString("sp_weather", null);
			
			//call for update every 15mins
			if (weatherHandler == null) {
				weatherHandler = new Handler();
				weatherHandler.postDelayed(weatherRunnable, Constants.AUTOWEATHERUPDATEAR2INTERVAL);
			}
		} else {
			// Nulling the handler also stops weatherTask from rescheduling, because it only posts
			// through a non-null handler.
			if (weatherHandler != null) {
				weatherHandler.removeCallbacks(weatherRunnable);
				weatherHandler = null;
			}
			
			temperatureValue = Float.MIN_VALUE;
			weatherValue = null;
		}
		
		if (isWeatherShow) {
			// Both values must be stored; otherwise the temperature is hidden and the
			// unknown-weather icon is shown.
			if (weatherValue != null && temperatureValue != Float.MIN_VALUE) {
				tv_temperature.setVisibility(View.VISIBLE);
				iv_weather.setVisibility(View.VISIBLE);
				DecimalFormat df = new DecimalFormat("0.0");

				//display in C
				if (this.isC) {
					tv_temperature.setText(df.format(temperatureValue) + "ºC");
					
				} else {
					//convert to F & display
					temperatureValue = (9 * temperatureValue/5 + 32);
					tv_temperature.setText(df.format(temperatureValue) + "ºF");
				}
				
				//empty drawable = actual weather icon
				iv_weather.setImageResource(R.drawable.weather_empty);
			} else {
				tv_temperature.setVisibility(View.INVISIBLE);
				iv_weather.setImageResource(R.drawable.weather_unknown);
			}
		} else {
			tv_temperature.setVisibility(View.INVISIBLE);
			iv_weather.setVisibility(View.INVISIBLE);
		}
		
		//display time
		displayTime();
		//set time handler - every minute
		if (timeHandler == null) {
			// onPause removes the callbacks and nulls the handler, so each resume starts a fresh
			// chain with an immediate tick.
			timeHandler = new Handler();
			timeHandler.post(timeRunnable);
		}
		
		// Draws only into an empty container, so coming back to this screen does not add a second
		// set; weatherTask clears and redraws on its own.
		if (rl_alarm.getChildCount() == 0) {
			drawNotes();
		}
	}
	
	@Override
	public void onBackPressed() {
		if (isPreview) {
			finish();
		} else if (extras != null && extras.containsKey("expired")) {
			finish();
		} else {
			Toast.makeText(context, res.getString(R.string.backdisabled), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		onPause = true;
		
		//stop handlers
		if (timeHandler != null) {
			// Only the minute tick is dropped here; the weather chain keeps running and stops
			// itself through the onPause flag.
			timeHandler.removeCallbacksAndMessages(null);
		}
		timeHandler = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending weather refresh would otherwise outlive the screen.
		if (weatherHandler != null) {
			weatherHandler.removeCallbacks(weatherRunnable);
		}
	}

	//draw view as notes, depending on the multiple alarms id
	private void drawNotes() {
		// Random id used only as the BELOW anchor that places the first alarm box under the
		// weather box.
		int WEATHERBOXID = new Random().nextInt();

		RelativeLayout weatherBox = null;
		// Arrays are sized to the alarm list, or zero when the list is null.
		int alarmCount = multipleAlarms != null ? multipleAlarms.size() : 0;
		RelativeLayout[] boxes = new RelativeLayout[alarmCount];
		TextView[] titles = new TextView[alarmCount];
		TextView[] notes = new TextView[alarmCount];
		
		// The weather box is built only when weather display is on and a weather description is
		// stored.
		if (myUtil.loadSPBoolean("sp_weathershow", false) && myUtil.loadSPString("sp_weatherString", null) != null) {
				
			weatherBox = new RelativeLayout(this);
			weatherBox.setPadding(
					(int)res.getDimension(R.dimen.normalgap),
					(int)res.getDimension(R.dimen.normalgap),
					(int)res.getDimension(R.dimen.normalgap),
					(int)res.getDimension(R.dimen.normalgap));
			weatherBox.setId(WEATHERBOXID);
			weatherBox.setBackgroundColor(res.getColor(R.color.transparentwhite));
			weatherBox.setGravity(Gravity.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams weatherParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			weatherParams.bottomMargin = (int)res.getDimension(R.dimen.normalgap);
			weatherBox.setLayoutParams(weatherParams);
			
			TextView weatherTitle = new TextView(this);
			// Ids 10 and 11 only need to be unique inside their own box, where the BELOW rule for
			// the second text view resolves them; every box reuses them.
			weatherTitle.setId(10);
			RelativeLayout.LayoutParams weatherTitle_params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			weatherTitle_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			weatherTitle.setLayoutParams(weatherTitle_params);
			weatherTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			weatherTitle.setTextColor(res.getColor(R.color.darkgray));
			weatherTitle.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			weatherTitle.setText("Weather today: "  + myUtil.loadSPString("sp_weatherString")); 
			
			TextView weatherNotes = new TextView(this);		
			weatherNotes.setId(11);
			RelativeLayout.LayoutParams weatherNotes_params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			weatherNotes_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			weatherNotes_params.addRule(RelativeLayout.BELOW, weatherTitle.getId());
			weatherNotes.setLayoutParams(weatherNotes_params);
			weatherNotes.setGravity(Gravity.CENTER_HORIZONTAL);
			weatherNotes.setTextColor(res.getColor(R.color.darkgray));
			weatherNotes.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			if(myUtil.loadSPString("sp_weatherCode", null) != null){
				weatherNotes.setText(myUtil.loadSPString("sp_weatherCode"));
			}else{
				weatherNotes.setText("");
			}
		
			weatherBox.addView(weatherTitle);
			weatherBox.addView(weatherNotes);
		}
						
		// With no alarms nothing is added to rl_alarm, not even a weather box that was built.
		if (multipleAlarms != null && multipleAlarms.size() > 0) {
			for(int i = 0; i < multipleAlarms.size(); i++) {
				boxes[i] = new RelativeLayout(this);
				boxes[i].setPadding(
						(int)res.getDimension(R.dimen.normalgap),
						(int)res.getDimension(R.dimen.normalgap),
						(int)res.getDimension(R.dimen.normalgap),
						(int)res.getDimension(R.dimen.normalgap));
				
				//set box id
				boxes[i].setId(multipleAlarms.get(i).getId());
				
				//set transparency
				boxes[i].setBackgroundColor(multipleAlarms.get(i).getBackgroundColor() - Integer.MIN_VALUE);
				
				//center
				boxes[i].setGravity(Gravity.CENTER_HORIZONTAL);
				
				//note box design
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				
				//set margins
				params.bottomMargin = (int)res.getDimension(R.dimen.smallgap);
				params.topMargin = (int)res.getDimension(R.dimen.smallgap);
			
				//anchor below the weather box or the previous note
				if (i == 0) {
					// The first box anchors below the weather box's random id when a weather
					// string is stored; with no rule it sits at the top of rl_alarm.
					if (myUtil.loadSPString("sp_weatherString", null) != null) {						
						params.addRule(RelativeLayout.BELOW, WEATHERBOXID);
					}
				} else {
					params.addRule(RelativeLayout.BELOW, multipleAlarms.get(i - 1).getId());
				}
				boxes[i].setLayoutParams(params);
				
				titles[i] = new TextView(this);
				titles[i].setId(10);
				RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				title_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				titles[i].setLayoutParams(title_params);
				titles[i].setGravity(Gravity.CENTER_HORIZONTAL);
				titles[i].setTextColor(res.getColor(R.color.darkgray));
				titles[i].setTextAppearance(this, R.style.mystyle_normal);
				titles[i].setTypeface(null, Typeface.BOLD);
				// A null or empty title or note falls back to a string resource.
				if (multipleAlarms.get(i).getTitle() == null || multipleAlarms.get(i).getTitle().length() == 0) {
					titles[i].setText(res.getString(R.string.notitle));						
				} else {
					titles[i].setText(multipleAlarms.get(i).getTitle());													
				}
				
				notes[i] = new TextView(this);
				notes[i].setId(11);
				RelativeLayout.LayoutParams notes_params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				notes_params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				notes_params.addRule(RelativeLayout.BELOW, titles[i].getId());
				notes[i].setLayoutParams(notes_params);
				notes[i].setGravity(Gravity.CENTER_HORIZONTAL);
				notes[i].setTextColor(res.getColor(R.color.darkgray));
				notes[i].setTextAppearance(this, R.style.mystyle_normal);
				if (multipleAlarms.get(i).getNotes() == null || multipleAlarms.get(i).getNotes().length() <= 0) {
					notes[i].setText(res.getString(R.string.nonotes));						
				} else {
					notes[i].setText(multipleAlarms.get(i).getNotes());					
				}
				
				boxes[i].addView(titles[i]);
				boxes[i].addView(notes[i]);

			}
			
			if (weatherBox != null) {
				// The weather box is added first so it comes before the alarm boxes in child
				// order.
				rl_alarm.addView(weatherBox);
			}
			
			for(int i = 0; i < boxes.length; i++) {
				//hide quick alarms
				rl_alarm.addView(boxes[i]);
				// Quick alarms are still added but set GONE, so they take up no space.
				if (multipleAlarms.get(i).isQuickAlarm()) {
					boxes[i].setVisibility(View.GONE);
				}				
			}
		}
		
	}
	
	//display day of week, date and time on the matching textviews
	@SuppressLint("SimpleDateFormat")
	private void displayTime() {
        Date date = new Date();
        
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        String dayOfWeek = sdf.format(date);
        tv_dayofweek.setText(dayOfWeek);
        
        // "MMMM dd" gives the full month name and a two-digit day; the tv_date2 string is appended
        // and a newline put in front.
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM dd", Locale.getDefault());
        String month_date = sdf1.format(date);
        month_date = month_date + getResources().getString(R.string.tv_date2);
        tv_date.setText("\n" + month_date);
        
        SimpleDateFormat sdf2;
        //is 24 hour on?
        if (is24) {
        	// 19:05 shows as "19:05" here, or as "07:05PM" in 12-hour mode, with the AM/PM marker
        	// following the default locale.
        	sdf2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
        	sdf2 = new SimpleDateFormat("hh:mma", Locale.getDefault());
        }
        String time = sdf2.format(date);
        tv_time.setText(time);
	}
}
