/*
 * Exercises the ringing screen AlarmReceiver and its follow-up summary AlarmReceiver2 under
 * Robolectric. Alarms are built by ScheduleAndRingTest.alarm and stored through the real
 * DBHandler. ring stores the alarms, opens the screen with their ids in the alarmids extra and
 * clears started services, so each test sees only what its own touches start. Checks cover the
 * visible labels, the stored times and flags after snooze and turn-off, and which activity or
 * service comes next.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.*;
import static lantatix.tools.coolalarm.ScheduleAndRingTest.alarm;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHandler db = new DBHandler(app);

	/**
	 * Returns ids in argument order, which is the order the screen receives them.
	 */
	private ArrayList<Integer> store(AlarmItem... alarms) {
		ArrayList<Integer> ids = new ArrayList<>();
		for (AlarmItem a : alarms)
			ids.add(db.addAlarm(a));
		return ids;
	}

	/** Stores the alarms and opens the alarm screen with their ids, as CheckForegroundService does. */
	private ActivityController<AlarmReceiver> ring(AlarmItem... alarms) {
		Intent i = new Intent(app, AlarmReceiver.class).putIntegerArrayListExtra("alarmids", store(alarms));
		ActivityController<AlarmReceiver> c = Robolectric.buildActivity(AlarmReceiver.class, i).setup();
		// Services started while the screen opens are dropped here, so later started-service
		// checks see only the effects of the test's own actions.
		shadowOf(app).clearStartedServices();
		return c;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** A finger down and up, as on the screen. */
	private static void touch(View v) {
		// Sent through dispatchTouchEvent so that touch listeners run, which performClick would
		// skip.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String snoozeLabel(AlarmItem a) {
		// Builds the expected label from the alarm's stored date in 12-hour form, for example
		// 07:05AM.
		return "Snoozing until " + new SimpleDateFormat("hh:mma").format(a.getDate().getTime());
	}

	@Test
	public void tappingTheBackgroundSnoozesForTheAlarmsSnoozeTimeEachTimeItRings() {
		// pills repeats on all seven days with a 15-minute snooze, and nap is a quick alarm. With
		// three alarms ringing, the top shows the first and counts the other two.
		AlarmItem pills = alarm(0, true, true, true, true, true, true, true, true), nap = alarm(0, true);
		pills.setSnoozeTime(15 * 60000);
		nap.setQuickAlarm(true);
		ActivityController<AlarmReceiver> c = ring(alarm(0, true), pills, nap);
		AlarmReceiver ar = c.get();
		assertEquals("and 2 more alarm(s)", text(ar.findViewById(R.id.tv_topmultiple)));
		assertEquals(View.VISIBLE, ar.findViewById(R.id.tv_top4).getVisibility());
		// Tapping the background snoozes every ringing alarm at once, each by its own snooze time.
		ar.findViewById(R.id.iv_background).performClick();

		List<AlarmItem> all = db.getAllAlarms();
		AlarmItem a = all.get(0);
		long inFive = System.currentTimeMillis() + 5 * 60000;
		// The first alarm's new time must fall in the minute ending at now plus five minutes.
		assertTrue(a.getAlarmTime() <= inFive && a.getAlarmTime() > inFive - 60000);
		assertEquals(a.getAlarmTime(), a.getDate().getTimeInMillis());
		assertTrue(a.isActivated());
		assertEquals(View.VISIBLE, ar.findViewById(R.id.tv_top3).getVisibility());
		assertEquals(snoozeLabel(a), text(ar.findViewById(R.id.tv_top3)));
		// pills lies 15 minutes out against the first alarm's 5, a gap of 10 × 60000 ms.
		long pillsSnooze = all.get(1).getAlarmTime();
		assertEquals(10 * 60000, pillsSnooze - a.getAlarmTime()); // its own 15 minutes
		c.pause().resume(); // the screen goes off and on while snoozed
		// Pausing and resuming must not move the snoozed time, clear its activation or set
		// reqHandling.
		AlarmItem kept = db.getAlarm(a.getId());
		assertEquals(a.getAlarmTime(), kept.getAlarmTime());
		assertTrue(kept.isActivated() && !kept.isReqHandling());

		// the first alarm and the nap ring again in the same screen (singleTop) with their own ids
		ArrayList<Integer> again = new ArrayList<>(List.of(a.getId(), all.get(2).getId()));
		// newIntent with only these two ids reuses the same activity, which hides the snooze label
		// and offers snooze again.
		c.pause().newIntent(new Intent(app, AlarmReceiver.class).putIntegerArrayListExtra("alarmids", again)).resume();
		assertEquals(View.INVISIBLE, ar.findViewById(R.id.tv_top3).getVisibility());
		assertEquals(View.VISIBLE, ar.findViewById(R.id.tv_top4).getVisibility());
		// pills was not in the new intent, so its snooze time and activation stay as they were.
		AlarmItem p = db.getAlarm(all.get(1).getId());
		assertEquals(pillsSnooze, p.getAlarmTime()); // still rings at its own snooze time
		assertTrue(p.isActivated() && !p.isReqHandling());

		// a longer snooze then shows its own time
		for (int id : again) {
			AlarmItem x = db.getAlarm(id);
			x.setSnoozeTime(15 * 60000);
			db.updateAlarm(x);
		}
		ar.findViewById(R.id.iv_background).performClick();
		assertEquals(snoozeLabel(db.getAlarm(a.getId())), text(ar.findViewById(R.id.tv_top3)));
	}

	@Test
	public void alarmWithoutSnoozeTimeOffersNoSnooze() {
		AlarmItem a = alarm(0, true);
		a.setSnoozeTime(0);
		AlarmReceiver ar = ring(a).get();
		// A zero snooze time leaves the background without a click listener and hides the snooze
		// hint tv_top4.
		assertFalse(ar.findViewById(R.id.iv_background).hasOnClickListeners());
		assertEquals(View.INVISIBLE, ar.findViewById(R.id.tv_top4).getVisibility());
	}

	@Test
	public void withNoPendingAlarmTheScreenLeavesForTheMainScreen() {
		// Set to true first; a later read with default true must give false, which proves the
		// screen wrote false.
		new MyUtility(app).savePrefs("sp_isringing", true);
		// With no alarms, the ids extra is an empty list.
		AlarmReceiver ar = ring().get();
		assertEquals(MainActivity.class.getName(), shadowOf(ar).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ar.isFinishing());
		assertFalse(new MyUtility(app).loadSPBoolean("sp_isringing", true));
	}

	@Test
	public void turnOffStopsSoundSwitchesOffOneShotMovesRepeatingOnDeletesQuickAndOpensSummary() {
		AlarmItem quick = alarm(0, true);
		quick.setQuickAlarm(true);
		AlarmReceiver ar = ring(alarm(0, true),
				alarm(0, true, true, true, true, true, true, true, true), quick).get();
		// Back is refused with a toast, and the screen stays open.
		ar.onBackPressed();
		assertEquals(app.getString(R.string.backdisabled), ShadowToast.getTextOfLatestToast());
		assertFalse(ar.isFinishing());

		// Turning off must send MediaRenderer a stopService request.
		touch(ar.findViewById(R.id.rl_turnoffalarm));
		assertTrue(ScheduleAndRingTest.started(MediaRenderer.class).getBooleanExtra("stopService", false));
		// Of the three alarms, the quick one is deleted and the one-shot stays but is switched
		// off. The everyday one stays on, with its next ring more than 23 hours ahead because it
		// was due now.
		List<AlarmItem> left = db.getAllAlarms();
		assertEquals(2, left.size());
		assertFalse(left.get(0).isActivated());
		assertTrue(left.get(1).isActivated());
		assertTrue(left.get(1).getAlarmTime() > System.currentTimeMillis() + 23 * 3600000L);
		// Then the summary AlarmReceiver2 opens and this screen finishes.
		assertEquals(AlarmReceiver2.class.getName(), shadowOf(ar).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ar.isFinishing());
	}

	@Test
	public void summaryShowsDayDateTimeAndABoxPerAlarmThenCloses() {
		AlarmItem full = alarm(0, false), empty = alarm(0, false);
		empty.setTitle("");
		empty.setNotes(null);
		full.setReqHandling(true);
		empty.setReqHandling(true);
		ArrayList<Integer> ids = store(full, empty);
		Intent i = new Intent(app, AlarmReceiver2.class).putIntegerArrayListExtra("alarmids", ids);
		AlarmReceiver2 ar2 = Robolectric.buildActivity(AlarmReceiver2.class, i).setup().get();

		assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(ar2.findViewById(R.id.tv_dayofweek)));
		assertEquals("\n" + new SimpleDateFormat("MMMM dd").format(new Date()), text(ar2.findViewById(R.id.tv_date)));
		// The time shows two-digit hour and minute with AM or PM, for example 07:05AM.
		assertTrue(text(ar2.findViewById(R.id.tv_time)).matches("\\d\\d:\\d\\d[AP]M"));
		// Each alarm's box uses the alarm id as its view id, with child view 10 holding the title
		// and child view 11 the notes.
		View box = ar2.findViewById(ids.get(0)), emptyBox = ar2.findViewById(ids.get(1));
		assertEquals("t0", text(box.findViewById(10)));
		assertEquals("n", text(box.findViewById(11)));
		// An empty title and null notes show placeholder texts.
		assertEquals("No title", text(emptyBox.findViewById(10)));
		assertEquals("No notes", text(emptyBox.findViewById(11)));

		touch(ar2.findViewById(R.id.iv_close));
		assertTrue(ar2.isFinishing());
	}

	@Test
	public void summaryKeepsItsBoxesAcrossAPauseAndRefreshesTheWeatherEveryQuarterHour() {
		new MyUtility(app).savePrefs("sp_weathershow", true);
		app.getSharedPreferences(Constants.PACKAGENAME, 0).edit().putFloat("sp_temperature", 20f)
				.putString("sp_weather", "01d").commit();
		AlarmItem a = alarm(0, false);
		a.setReqHandling(true);
		ArrayList<Integer> ids = store(a);
		// AsyncTasks run inline on the caller, so each weather refresh finishes within its idle
		// step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<AlarmReceiver2> c = Robolectric.buildActivity(AlarmReceiver2.class,
				new Intent(app, AlarmReceiver2.class).putIntegerArrayListExtra("alarmids", ids)).setup();
		c.pause().resume(); // the display goes off and on
		// Each pass advances 15 minutes and expects the temperature stored at that moment: 20.0 on
		// the first pass, then 25.0 after the value changes at the end of the first pass.
		for (String shown : new String[] { "20.0ºC", "25.0ºC" }) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			assertEquals(View.VISIBLE, c.get().findViewById(R.id.tv_temperature).getVisibility());
			assertEquals(shown, text(c.get().findViewById(R.id.tv_temperature)));
			assertEquals("t0", text(c.get().findViewById(ids.get(0)).findViewById(10)));
			app.getSharedPreferences(Constants.PACKAGENAME, 0).edit().putFloat("sp_temperature", 25f).commit();
		}
	}
}
