/*
 * Robolectric tests of the main screen. Each test writes alarms straight into the database through
 * DBHandler and then builds MainActivity. It then reads the alarm list, clicks a row's switch, a
 * row itself or the three-entry menu, and checks three things: what the database holds, which
 * activity or service was started, and what the list now shows. The helpers at and store build
 * alarms a whole number of minutes from now, and list and row fetch views by id.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit makes a new instance for every test, so each test gets its own handler on the
	 * application Robolectric set up for it.
	 */
	private final DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());

	/**
	 * Seconds and milliseconds are zeroed before the minutes are added, so two calls within the
	 * same minute give equal times. For example, at 10:15:42.300, at(15) gives 10:30:00.000.
	 */
	private static Calendar at(int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.MINUTE, minutes);
		return c;
	}

	/**
	 * The second date is a clone, so the two Calendars start equal but are separate objects. The
	 * other constructor arguments are fixed, and the returned value is the id from addAlarm.
	 */
	private int store(String title, int minutes) {
		Calendar c = at(minutes);
		return db.addAlarm(new AlarmItem(title, "", c, (Calendar) c.clone(), 0, true, false, true, true,
				false, new boolean[7], null, 0, 0, null, 0, 10, 0, 0xFF6AC2D6, false));
	}

	private static ListView list(MainActivity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/**
	 * Builds a new row from the adapter with no view to reuse, so it reflects the adapter's
	 * current data. The switch test clicks views inside these rows, so it relies on getView wiring
	 * their listeners.
	 */
	private static View row(MainActivity a, int position) {
		ListView lv = list(a, R.id.lv_alarms);
		return lv.getAdapter().getView(position, null, lv);
	}

	@Test
	public void listShowsStoredAlarmsInTimeOrder() {
		// The later alarm is stored first, so the order checked below comes from the alarm times
		// and not from the insertion order.
		store("Later", 120);
		store("Sooner", 60);
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		assertEquals(2, list(a, R.id.lv_alarms).getCount());
		assertEquals("Sooner", ((TextView) row(a, 0).findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Later", ((TextView) row(a, 1).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void switchTurnsAlarmOffAndOnAgain() {
		// The alarm lies a day in the past. Turning it off and on again is expected to move its
		// date into the future, as checked further down.
		int id = store("Past", -24 * 60);
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		row(a, 0).findViewById(R.id.iv_activated).performClick();
		assertFalse(db.getAlarm(id).isActivated());
		assertFalse(((AlarmItem) list(a, R.id.lv_alarms).getItemAtPosition(0)).isActivated());
		// Turning an alarm off is expected to reschedule by starting the SystemAlarm service.
		assertEquals(SystemAlarm.class.getName(),
				shadowOf(a).getNextStartedService().getComponent().getClassName());

		row(a, 0).findViewById(R.id.iv_activated).performClick();
		AlarmItem on = db.getAlarm(id);
		assertTrue(on.isActivated());
		assertTrue(on.getDate().after(Calendar.getInstance()));
		assertTrue(((AlarmItem) list(a, R.id.lv_alarms).getItemAtPosition(0)).isActivated());
	}

	@Test
	public void rowOpensEditScreenWithItsId() {
		store("Other", 90);
		int id = store("First", 30);
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		ListView lv = list(a, R.id.lv_alarms);
		// "First" was stored second but sorts to row 0, so the extra must carry that row's
		// database id and not the first inserted one.
		lv.performItemClick(row(a, 0), 0, lv.getItemIdAtPosition(0));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(AddAlarmActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("alarmid", -1));
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		ListView menu = list(a, R.id.lv_menu);
		assertEquals(3, menu.getCount());
		// The listeners are only given positions, with a null view: 0 opens the add screen, 1
		// opens the nap dialog and 2 opens the settings.
		menu.performItemClick(null, 0, 0);
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(AddAlarmActivity.class.getName(), add.getComponent().getClassName());
		assertTrue(add.getBooleanExtra("tppopup", false));
		assertFalse(add.hasExtra("alarmid"));
		menu.performItemClick(null, 1, 1);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		menu.performItemClick(null, 2, 2);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Opens the dialog through menu entry 1, types the minutes and confirms. The dialog must close
	 * whatever was typed.
	 */
	private static void nap(MainActivity a, String minutes) {
		list(a, R.id.lv_menu).performItemClick(null, 1, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_minutes)).setText(minutes);
		d.findViewById(R.id.iv_yes).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void quickNapStoresOneQuickAlarmMinutesAhead() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// from and to are taken on either side of the nap, so the stored date must fall between
		// them.
		Calendar from = at(15);
		nap(a, "15");
		Calendar to = at(15);
		ArrayList<AlarmItem> all = db.getAllAlarms();
		assertEquals(1, all.size());
		AlarmItem q = all.get(0);
		assertTrue(q.isQuickAlarm() && q.isActivated() && !q.isRepeated());
		assertFalse(q.getDate().before(from) || q.getDate().after(to));
		// For a fresh nap, the date and the original date are equal.
		assertEquals(q.getDate().getTimeInMillis(), q.getOriginalDate().getTimeInMillis());
		assertEquals(1, list(a, R.id.lv_alarms).getCount());

		// Empty input adds no second alarm, though nap still checks that the dialog closed.
		nap(a, "");
		assertEquals(1, db.getAllAlarms().size());
	}
}
