/*
 * Shows the settings screen. Stored preferences are read into boolean fields, and on/off label
 * clicks change those fields. resetColors then highlights the chosen label. Nothing is written
 * back until onBackPressed, so leaving by any other route drops the changes. The 24-hour row
 * appears, and sp_24 is read for display and saved, only when detect1224() returns null. The
 * delete-all entry opens a confirmation dialog that clears the database and asks for the alarm
 * service to run again.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lantatix.tools.coolalarm.util.MyUtility;

public class SettingsActivity extends Activity{
	private Context context;
	private DBHandler db;
	/**
	 * The plain title views toggle their setting, while the on and off views each force a fixed
	 * value.
	 */
	private TextView tv_back, tv_24, tv_24on, tv_24off, tv_cresendo, tv_cresendoon, tv_cresendooff,
	tv_notification, tv_notificationon,tv_notificationoff,tv_deleteall;
	/**
	 * In-memory copies of the preferences; these are the only state that onBackPressed saves.
	 */
	private boolean is24, isC, isCresendo, isWeatherUpdate, isNotification;
	private MyUtility myUtil;
	private RelativeLayout rl2;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		context = this;
		myUtil = new MyUtility(this);
		//get resources
		res = getResources();

		//get previous preferences
		is24 = myUtil.loadSPBoolean("sp_24", false);
		isC = myUtil.loadSPBoolean("sp_c", true);
		isCresendo = myUtil.loadSPBoolean("sp_cresendo", true);
		// Always false here, so the weather handling in onBackPressed never runs from this screen.
		isWeatherUpdate = false;
		isNotification = myUtil.loadSPBoolean("sp_notification", true);
		
		//setup ui
		rl2= (RelativeLayout)findViewById(R.id.rl2);
		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_24 = (TextView)findViewById(R.id.tv_24);
		tv_24on = (TextView)findViewById(R.id.tv_24on);
		tv_24off = (TextView)findViewById(R.id.tv_24off);
		tv_cresendo = (TextView)findViewById(R.id.tv_cresendo);
		tv_cresendoon = (TextView)findViewById(R.id.tv_cresendoon);
		tv_cresendooff = (TextView)findViewById(R.id.tv_cresendooff);
		tv_notification = (TextView)findViewById(R.id.tv_notification);
		tv_notificationon = (TextView)findViewById(R.id.tv_notificationon);
		tv_notificationoff = (TextView)findViewById(R.id.tv_notificationoff);
		tv_deleteall = (TextView)findViewById(R.id.tv_deleteall);
		
		//setup click listener
		tv_back.setOnClickListener(backClick);
		tv_24.setOnClickListener(onClick);
		tv_24on.setOnClickListener(onClick);
		tv_24off.setOnClickListener(onClick);
		tv_cresendo.setOnClickListener(onClick);
		tv_cresendoon.setOnClickListener(onClick);
		tv_cresendooff.setOnClickListener(onClick);
		tv_notification.setOnClickListener(onClick);
		tv_notificationon.setOnClickListener(onClick);
		tv_notificationoff.setOnClickListener(onClick);
		tv_deleteall.setOnClickListener(onClick);
		
		
		// The same null test is used in resetColors and onBackPressed, so the row's visibility,
		// its colouring and its saving stay in step.
		if(myUtil.detect1224()==null)
			rl2.setVisibility(View.VISIBLE);
		else
			rl2.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so the highlight matches the fields even after returning from
		// another screen.
		resetColors();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	/**
	 * The selected label gets the highlight colour and its partner gets light gray. For example,
	 * with isCresendo false, tv_cresendooff is highlighted. The 24-hour pair is skipped when its
	 * row is hidden.
	 */
	private void resetColors(){
		if(myUtil.detect1224()==null){
			if(is24){
				tv_24on.setTextColor(res.getColor(R.color.lightgray));
				tv_24off.setTextColor(res.getColor(R.color.samsungblue));
			}else{
				tv_24on.setTextColor(res.getColor(R.color.samsungblue));
				tv_24off.setTextColor(res.getColor(R.color.lightgray));
			}
		}
		
		if(isCresendo){
			tv_cresendoon.setTextColor(res.getColor(R.color.samsungblue));
			tv_cresendooff.setTextColor(res.getColor(R.color.lightgray));
		}else{
			tv_cresendooff.setTextColor(res.getColor(R.color.samsungblue));
			tv_cresendoon.setTextColor(res.getColor(R.color.lightgray));
		}
		
		if(isNotification){
			tv_notificationon.setTextColor(res.getColor(R.color.samsungblue));
			tv_notificationoff.setTextColor(res.getColor(R.color.lightgray));
		}else{
			tv_notificationoff.setTextColor(res.getColor(R.color.samsungblue));
			tv_notificationon.setTextColor(res.getColor(R.color.lightgray));
		}
	}

	@Override
	public void onLowMemory(){
		myUtil.clearMemory();
	}
	
	//button listeners
	private final View.OnClickListener onClick= new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int vid = v.getId();
			switch(vid){
			
			case R.id.tv_24:
				is24 = !is24;
				break;
			// The "on" view sets is24 to false and the "off" view sets it to true; resetColors
			// uses the same mapping, so the highlighted label always matches the field.
			case R.id.tv_24on:
				is24=false;
				break;
			case R.id.tv_24off:
				is24=true;
				break;
			case R.id.tv_cresendo:
				isCresendo = !isCresendo;
				break;
			case R.id.tv_cresendooff:
				isCresendo=false;
				break;
			case R.id.tv_cresendoon:
				isCresendo=true;
				break;
			case R.id.tv_notification:
				isNotification = !isNotification;
				break;
			case R.id.tv_notificationoff:
				isNotification=false;
				break;
			case R.id.tv_notificationon:
				isNotification=true;
				break;
			case R.id.tv_deleteall:
				// The dialog theme is read from an integer resource. Tapping outside or pressing
				// back cancels without deleting.
				final Dialog d2 = new Dialog(context,res.getInteger(R.integer.myDialog));
				d2.setCancelable(true);
				d2.setCanceledOnTouchOutside(true);
				d2.setTitle(res.getString(R.string.deletealldialogtitle));
				d2.setContentView(R.layout.deletealldialog);
				ImageView iv_yes = (ImageView)d2.findViewById(R.id.iv_yes);
				ImageView iv_no = (ImageView)d2.findViewById(R.id.iv_no);
				iv_yes.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// The database handler is created only the first time deletion is
						// confirmed, then reused.
						if (db == null) {
							db = new DBHandler(context);
						} 
						db.deleteAllAlarms();
						// After the table is emptied, the service is run again so it can cancel
						// the pending system alarm and the notification.
						myUtil.callService();	
						d2.dismiss();
						Toast.makeText(context, res.getString(R.string.settingsallalarmsdeleted), Toast.LENGTH_LONG).show();
					}
					
				});
				iv_no.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						d2.dismiss();
					}
				});
				d2.show();
				break;
			default:
				//do nothing
			}
			// Runs after every click, including deleteall and unknown ids, so the labels always
			// match the fields.
			resetColors();
		}

	};

	private final View.OnClickListener backClick = new View.OnClickListener(){

		@Override
		public void onClick(View arg0) {
			// Routed through onBackPressed so the back label and the hardware back key both save
			// the preferences.
			SettingsActivity.this.onBackPressed();
		}
	};

/**
 * Writes every preference, changed or not. sp_24 is written only when its row is shown, so a
 * format reported by detect1224() is never overwritten.
 */
@Override
	public void onBackPressed(){
		
		//save all preferences (any that are changed are re-saved)
		if(myUtil.detect1224()==null)
			myUtil.savePrefs("sp_24", is24);
		myUtil.savePrefs("sp_c", isC);
		myUtil.savePrefs("sp_cresendo", isCresendo);
		myUtil.savePrefs("sp_weathershow", isWeatherUpdate);
		myUtil.savePrefs("sp_notification", isNotification);
		
		if(isWeatherUpdate){
			Handler h= new Handler();
			h.post(new Runnable(){
				public void run(){
				}
			});
		}

		super.onBackPressed();
	}

}
