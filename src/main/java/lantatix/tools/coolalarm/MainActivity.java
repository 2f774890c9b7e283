/*
 * Lists every stored alarm and offers three menu actions: add an alarm, take a quick nap or open
 * the settings. onResume reloads the list from DBHandler. Each change made here, a toggle or a
 * quick nap, writes the database, asks SystemAlarm to reschedule through callService and reloads.
 * Tapping an alarm opens AddAlarmActivity with its id for editing; the first menu row opens it
 * without one.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

/**
 * Main screen: every stored alarm in time order, and the menu to add an alarm, take a quick nap or
 * open the settings.
 */
public class MainActivity extends Activity {
	// Set by CheckForegroundService when an alarm goes off; null until then.
	public static Boolean isForeground;

	private Context context;
	private MyUtility myUtil;
	private DBHandler db;
	private Resources res;
	private ListView lv_alarms, lv_menu;
	private ArrayList<AlarmItem> alarms;
	private AlarmAdapter adapter;

	public static void setForeground(boolean foreground) {
		isForeground = foreground;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		context = this;
		myUtil = new MyUtility(this);
		db = new DBHandler(this);
		res = getResources();

		// the adapter must be given this activity, its switch calls toggleActivated
		alarms = new ArrayList<AlarmItem>();
		// The alarms list object is handed to the adapter once. loadAlarms refills it in place
		// rather than replacing it, so the adapter keeps seeing the current rows.
		adapter = new AlarmAdapter(this, R.layout.alarmlayout, alarms);
		lv_alarms = (ListView) findViewById(R.id.lv_alarms);
		lv_alarms.setAdapter(adapter);
		lv_alarms.setOnItemClickListener(alarmClick);

		// The order of these rows must match the positions menuClick switches on: 0 add, 1 quick
		// nap, 2 settings.
		ArrayList<MenuItem> menu = new ArrayList<MenuItem>();
		menu.add(new MenuItem(res.getString(R.string.menuaddalarm)));
		menu.add(new MenuItem(res.getString(R.string.menuquicknap)));
		menu.add(new MenuItem(res.getString(R.string.menusettings)));
		lv_menu = (ListView) findViewById(R.id.lv_menu);
		lv_menu.setAdapter(new MenuItemAdapter(this, R.layout.menulayout, menu));
		lv_menu.setOnItemClickListener(menuClick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here shows the changes saved in AddAlarmActivity when the user comes back.
		loadAlarms();
	}

	@Override
	public void onLowMemory() {
		myUtil.clearMemory();
	}

	private void loadAlarms() {
		alarms.clear();
		alarms.addAll(db.getAllAlarms());
		adapter.sort();
		adapter.notifyDataSetChanged();
	}

	public void toggleActivated(int position) {
		// position indexes the list as loadAlarms last filled and sorted it.
		AlarmItem curr = alarms.get(position);
		curr.setActivated(!curr.isActivated());
		db.updateAlarm(curr);
		// Only a re-activated alarm is recomputed, so its old date moves to the next ring time
		// after now. A deactivated alarm keeps its row unchanged apart from the flag.
		if (curr.isActivated())
			db.recomputeAlarm(curr.getId());
		myUtil.callService();
		// The list is reloaded because recomputing changed the row's date and so possibly the sort
		// order.
		loadAlarms();
	}

	private final AdapterView.OnItemClickListener alarmClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i = new Intent(context, AddAlarmActivity.class);
			// Passing the id puts AddAlarmActivity in edit mode.
			i.putExtra(Constants.ALARMID, alarms.get(position).getId());
			startActivity(i);
		}
	};

	private final AdapterView.OnItemClickListener menuClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 0:
				// the time picker opens first on a new alarm
				Intent i = new Intent(context, AddAlarmActivity.class);
				i.putExtra(Constants.TPPOPUP, true);
				startActivity(i);
				break;
			case 1:
				showQuickNap();
				break;
			case 2:
				startActivity(new Intent(context, SettingsActivity.class));
				break;
			default:
				//do nothing
			}
		}
	};

	private void showQuickNap() {
		final Dialog d = new Dialog(context, res.getInteger(R.integer.myDialog));
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(true);
		d.setTitle(res.getString(R.string.quicknapdialogtitle));
		d.setContentView(R.layout.quicknapdialog);
		final EditText et_minutes = (EditText) d.findViewById(R.id.et_minutes);
		ImageView iv_yes = (ImageView) d.findViewById(R.id.iv_yes);
		ImageView iv_no = (ImageView) d.findViewById(R.id.iv_no);
		iv_yes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String minutes = et_minutes.getText().toString();
				// Empty or zero input adds nothing, and the dialog closes either way.
				if (minutes.length() > 0 && Integer.parseInt(minutes) > 0)
					addQuickAlarm(Integer.parseInt(minutes));
				d.dismiss();
			}
		});
		iv_no.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	private void addQuickAlarm(int minutes) {
		Calendar date = Calendar.getInstance();
		// Seconds are cleared before the minutes are added, so 10:17:42 plus 20 minutes rings at
		// 10:37:00.
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		date.add(Calendar.MINUTE, minutes);
		// volume as a new alarm's general tab starts it
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// A one-shot alarm (no days set), activated and flagged as quick. It is stored without
		// recomputeAlarm, so it keeps this exact ring date.
		AlarmItem quick = new AlarmItem(res.getString(R.string.menuquicknap), "", date,
				(Calendar) date.clone(), Constants.defaultsnooze, true, false, Constants.defaultvibrate,
				Constants.defaultsound, true, new boolean[7], Constants.defaultmusicpath,
				Constants.defaultscreenfirst, Constants.defaultscreensecond, Constants.defaultpicpath,
				Constants.defaultcurrentrotation, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				System.currentTimeMillis(), myUtil.assignColor(), false);
		// The colour index is advanced as when a new alarm is saved, so the next new alarm gets
		// the next colour.
		db.addAlarm(quick);
		myUtil.savePrefs(Constants.SP_COLORPICKER,
				myUtil.loadSPInt(Constants.SP_COLORPICKER, Constants.DEFAULT_COLORPICKER) + 1);
		myUtil.callService();
		loadAlarms();
	}
}
