/*
 * Runs the add or edit screen for one alarm. onCreate looks up the edited alarm. On a first start
 * it adds the navigation and general tab; on re-creation it takes the storage bundle back instead.
 * onNavigationChanged switches tabs in a single transaction. The storage bundle is the only state
 * this activity and its tabs pass between them. packStorage has every added tab write into it and
 * then fills the sound and picture gaps, and it must run before save or preview reads the bundle.
 * Save builds an AlarmItem, stores it, moves it to its next ring time and has SystemAlarm
 * reschedule.
 */
package lantatix.tools.coolalarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.Calendar;

import lantatix.tools.coolalarm.NavigationFragment.NavigationChoice;
import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

/**
 * Add or edit alarm screen. It edits the alarm named by the "alarmid" extra, else it adds one.
 * The extras are handed to the tab fragments as their arguments. A tab fragment is added the
 * first time its tab is chosen and is then shown or hidden, so its edits survive visits to the
 * other tabs. Every added tab packs its values into one storage bundle, which save turns into
 * the stored alarm and preview hands to AlarmReceiver.
 */
public class AddAlarmActivity extends FragmentActivity implements
		NavigationFragment.OnNavigationChangedListener
{
	private Context context;
	private MyUtility myUtil;
	private DBHandler db;
	private Bundle extras;
	private Bundle storage;
	private AlarmItem curr; // the edited alarm, null for a new one

	private TextView tv_save, tv_preview;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_alarm);
		context = this;
		myUtil = new MyUtility(context);
		db = new DBHandler(context);
		extras = getIntent().getExtras();
		// getAlarm gives null when no row has that id, so the screen then behaves and saves as a
		// new alarm.
		if (extras != null && extras.containsKey(Constants.ALARMID))
			curr = db.getAlarm(extras.getInt(Constants.ALARMID));

		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_preview = (TextView) findViewById(R.id.tv_preview);
		adView = (AdView) findViewById(R.id.adView);
		tv_save.setOnClickListener(saveClick);
		tv_preview.setOnClickListener(previewClick);

		// Fragments are added only on a first start. On re-creation the fragment manager has
		// already restored them, and adding again would stack a second set under the same tags.
		if (savedInstanceState == null)
		{
			storage = new Bundle();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fl_navigation, new NavigationFragment())
					.add(R.id.fl_content, newTab(NavigationChoice.GENERAL), NavigationChoice.GENERAL.name())
					.commit();
		} else
		{
			// the fragment manager brings the tabs back by their tags
			storage = savedInstanceState.getBundle(Constants.SAVEINSTANCETAG);
		}
	}

	@Override
	protected void onPause()
	{
		// The tabs reload the stored alarm when they resume, so the edits are packed first.
		packStorage();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saving the bundle itself keeps across re-creation whatever the tabs have packed into it
		// so far.
		outState.putBundle(Constants.SAVEINSTANCETAG, storage);
	}

	@Override
	public void onNavigationChanged(NavigationChoice choice)
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Every choice is visited. The chosen tab is added under its name as tag on its first
		// visit and shown on later ones. Every other existing tab is hidden, never removed, so its
		// view and edits stay. Example: going from GENERAL to MUSIC for the first time hides
		// GENERAL, adds MUSIC and skips PHOTO, which has no fragment yet.
		for (NavigationChoice tab : NavigationChoice.values())
		{
			Fragment f = fm.findFragmentByTag(tab.name());
			if (f == null && tab == choice)
				ft.add(R.id.fl_content, newTab(tab), tab.name());
			else if (f != null && tab == choice)
				ft.show(f);
			else if (f != null)
				ft.hide(f);
		}
		ft.commit();
	}

	private Fragment newTab(NavigationChoice choice)
	{
		Fragment f;
		// Any choice other than MUSIC and PHOTO, GENERAL included, gets the general tab.
		switch (choice)
		{
			case MUSIC:
				f = new AddAlarmMusicFragment();
				break;
			case PHOTO:
				f = new AddAlarmPhotoFragment();
				break;
			default:
				f = new AddAlarmGeneralFragment();
				break;
		}
		// Every tab gets the same extras bundle, which may be null; that is how each tab learns
		// whether it is in edit mode.
		f.setArguments(extras);
		return f;
	}

	public Bundle getStorage()
	{
		// The tabs write into this very bundle object in their own packStorage, so it must stay
		// the same object while they are added.
		return storage;
	}

	public void disableAd()
	{
		adView.setVisibility(View.GONE);
	}

	public void enableAd()
	{
		adView.setVisibility(View.VISIBLE);
	}

	/**
	 * Every added tab writes its values into storage. Where a tab never opened wrote nothing, the
	 * edited alarm's sound and picture stand in (a new alarm's are those of an empty AlarmItem),
	 * so that save and preview both get them.
	 */
	private void packStorage()
	{
		FragmentManager fm = getSupportFragmentManager();
		AddAlarmGeneralFragment general = (AddAlarmGeneralFragment) fm
				.findFragmentByTag(NavigationChoice.GENERAL.name());
		AddAlarmMusicFragment music = (AddAlarmMusicFragment) fm
				.findFragmentByTag(NavigationChoice.MUSIC.name());
		AddAlarmPhotoFragment photo = (AddAlarmPhotoFragment) fm
				.findFragmentByTag(NavigationChoice.PHOTO.name());
		if (general != null)
			general.packStorage();
		if (music != null)
			music.packStorage();
		if (photo != null)
			photo.packStorage();
		// storage lives as long as the screen, so these defaults are written only the first time a
		// key is missing. A tab added later then overwrites them with its own values on the next
		// pack.
		AlarmItem base = curr != null ? curr : new AlarmItem();
		if (!storage.containsKey(Constants.MUSICPATH))
		{
			storage.putString(Constants.MUSICPATH, base.getMusicPath());
			storage.putInt(Constants.SCREENFIRST, base.getMusicLastType());
			storage.putInt(Constants.SCREENSECOND, base.getMusicLastPosition());
		}
		if (!storage.containsKey(Constants.PICPATH))
		{
			storage.putString(Constants.PICPATH, base.getPicPath());
			storage.putInt(Constants.PICROTATION, base.getPicRotation());
		}
	}

	private int backgroundColor()
	{
		// A new alarm's colour comes from the colour index, which saving a new alarm advances only
		// afterwards, so preview and save on one screen use the same colour.
		return curr != null ? curr.getBackgroundColor() : myUtil.assignColor();
	}

	private final View.OnClickListener saveClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			packStorage();
			Calendar date = Calendar.getInstance();
			// TIME holds the ring time in milliseconds as a tab packed it. A clone of it becomes
			// the original date, so the two Calendars never share state.
			date.setTimeInMillis(storage.getLong(Constants.TIME));
			boolean[] alarmday = { storage.getBoolean(Constants.REPEAT1),
					storage.getBoolean(Constants.REPEAT2), storage.getBoolean(Constants.REPEAT3),
					storage.getBoolean(Constants.REPEAT4), storage.getBoolean(Constants.REPEAT5),
					storage.getBoolean(Constants.REPEAT6), storage.getBoolean(Constants.REPEAT7) };
			// The alarm repeats when any of the seven days is set. For example, only REPEAT3 true
			// gives true, and all false gives a one-shot alarm.
			boolean isRepeated = false;
			for (int i = 0; i < alarmday.length; i++)
				isRepeated |= alarmday[i];
			// Sound is on exactly when the packed volume is above 0.
			int volume = storage.getInt(Constants.VOLUME);
			// The quick-alarm and handling flags are not edited on this screen. They come from the
			// edited alarm, or from an empty AlarmItem for a new one.
			AlarmItem base = curr != null ? curr : new AlarmItem();
			AlarmItem item = new AlarmItem(storage.getString(Constants.TITLE),
					storage.getString(Constants.NOTES), date, (Calendar) date.clone(),
					storage.getLong(Constants.SNOOZE), storage.getBoolean(Constants.ACTIVATED),
					isRepeated, storage.getBoolean(Constants.VIBRATE), volume > 0,
					base.isQuickAlarm(), alarmday,
					storage.getString(Constants.MUSICPATH), storage.getInt(Constants.SCREENFIRST),
					storage.getInt(Constants.SCREENSECOND), storage.getString(Constants.PICPATH),
					storage.getInt(Constants.PICROTATION), volume,
					Calendar.getInstance().getTimeInMillis(), backgroundColor(),
					base.isReqHandling());
			if (curr == null)
			{
				// The insert's row id is set on the item so that recomputeAlarm below can find the
				// row.
				item.setId(db.addAlarm(item));
				// the next new alarm gets the next colour
				myUtil.savePrefs(Constants.SP_COLORPICKER, myUtil.loadSPInt(
						Constants.SP_COLORPICKER, Constants.DEFAULT_COLORPICKER) + 1);
			} else
			{
				// An edit keeps only its row id and creation time from the stored alarm; every
				// other field is replaced by the screen's values.
				item.setId(curr.getId());
				item.setCreationTime(curr.getCreationTime());
				db.updateAlarm(item);
			}
			// This must follow the write, because recomputeAlarm reads the row back and rewrites
			// its dates and ring time from the chosen hour and minute. callService then lets
			// SystemAlarm schedule the soonest alarms with the new date.
			db.recomputeAlarm(item.getId());
			myUtil.callService();
			finish();
		}
	};

	private final View.OnClickListener previewClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			packStorage();
			// Preview stores nothing. It starts AlarmReceiver with every packed value as extras,
			// plus the preview flag and the colour the alarm would get.
			Intent i = new Intent(context, AlarmReceiver.class);
			i.putExtras(storage);
			i.putExtra(Constants.ISPREVIEW, true);
			i.putExtra(Constants.PREVIEWBACKGROUNDCOLOR, backgroundColor());
			startActivity(i);
		}
	};
}
