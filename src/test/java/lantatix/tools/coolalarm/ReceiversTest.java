/*
 * Robolectric tests of the parts driven by broadcasts and system callbacks: boot, a time zone
 * change, the phone's call state and the headset plug. Alarms are stored with DBHandlerTest.alarm.
 * Broadcasts go through the application, and the main looper is idled so that the receivers have
 * run before the assertions. CallReceiver.suppressed and HeadsetReceiver.state are static, and
 * tearDown resets them and the default zone so that they do not carry over into later tests in the
 * same JVM.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHandler db = new DBHandler(app);
	/**
	 * The zone is captured at construction, before any test calls TimeZone.setDefault, so that
	 * tearDown can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		CallReceiver.suppressed = false;
		HeadsetReceiver.state = 0;
	}

	private int store(int minutes, boolean activated, boolean quick) {
		AlarmItem a = DBHandlerTest.alarm(minutes, activated);
		a.setQuickAlarm(quick);
		return db.addAlarm(a);
	}

	/**
	 * sendBroadcast only queues the delivery. Idling the main looper runs the receivers, so their
	 * effects are visible on return.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next recorded service start and requires it to be SystemAlarm, so each call uses
	 * up one start.
	 */
	private void assertRescheduled() {
		assertEquals(SystemAlarm.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootDeletesOverdueQuickAlarmsAndReportsOverdueOnes() {
		// Four cases: an overdue quick alarm (deleted), an overdue active one (reported), an
		// overdue inactive one (kept but not reported) and a future one (kept). That leaves 3
		// rows, with only late listed under "expired".
		int quick = store(-10, true, true);
		int late = store(-10, true, false);
		store(-10, false, false);
		store(10, true, false);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(db.getAlarm(quick));
		assertEquals(3, db.getAllAlarms().size());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmReceiver2.class.getName(), opened.getComponent().getClassName());
		assertEquals(Arrays.asList(late), opened.getIntegerArrayListExtra("expired"));
		assertRescheduled();
	}

	@Test
	public void zoneChangeKeepsClockTimesRestartsQuickAlarmsAndSchedulesTheSoonest() {
		// Both repeating alarms are set to 07:30 in Kolkata. After the switch to Los Angeles, the
		// test expects them still at 07:30 local time and not shifted by the zone offset.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// swim has only its third day flag set, which the assertion below expects to mean
		// Wednesday.
		AlarmItem swim = DBHandlerTest.alarm(0, true, false, false, true), work = DBHandlerTest.alarm(0, true);
		for (AlarmItem a : List.of(swim, work)) {
			a.getOriginalDate().set(Calendar.HOUR_OF_DAY, 7);
			a.getOriginalDate().set(Calendar.MINUTE, 30);
		}
		int s = db.addAlarm(swim), w = db.addAlarm(work);
		// Recomputed after editing the original date, so the stored alarm times derive from 07:30.
		db.recomputeAlarm(s);
		db.recomputeAlarm(w);
		AlarmItem q = DBHandlerTest.alarm(20, true);
		q.setQuickAlarm(true);
		// Created 600000 ms (10 minutes) ago and firing in 20, so length is 30 minutes. After the
		// change, the creation time must be reset to about now and the same 30 minutes kept,
		// within one second.
		q.setCreationTime(q.getCreationTime() - 600000);
		long length = q.getAlarmTime() - q.getCreationTime();
		int quick = db.addAlarm(q);
		// An inactive overdue alarm must keep its time and stay off.
		int off = store(-60, false, false);
		long offTime = db.getAlarm(off).getAlarmTime();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		long before = System.currentTimeMillis();
		send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));

		Calendar r = db.getAlarm(s).getDate();
		assertEquals(Calendar.WEDNESDAY, r.get(Calendar.DAY_OF_WEEK));
		assertEquals(db.getAlarm(s).getAlarmTime(), r.getTimeInMillis());
		// With one weekday set, the next ring falls within seven days. The alarm with no day set
		// must ring within one day.
		assertTrue(r.getTimeInMillis() > before && r.getTimeInMillis() <= before + 7 * 86400000L);
		for (int id : List.of(s, w)) {
			assertEquals(7, db.getAlarm(id).getDate().get(Calendar.HOUR_OF_DAY));
			assertEquals(30, db.getAlarm(id).getDate().get(Calendar.MINUTE));
		}
		assertTrue(db.getAlarm(w).getAlarmTime() > before && db.getAlarm(w).getAlarmTime() <= before + 86400000L);
		AlarmItem n = db.getAlarm(quick);
		assertTrue(n.getCreationTime() >= before);
		assertEquals(length, n.getAlarmTime() - n.getCreationTime(), 1000);
		assertEquals(n.getAlarmTime(), n.getDate().getTimeInMillis());
		assertEquals(n.getOriginalDate(), n.getDate()); // its row reads "Remaining", not snoozing
		assertEquals(offTime, db.getAlarm(off).getAlarmTime());
		assertFalse(db.getAlarm(off).isActivated());

		// Runs SystemAlarm with the start the zone change recorded. Only a single wake-up may
		// exist, set for the soonest of the three active alarms.
		Robolectric.buildService(SystemAlarm.class, ScheduleAndRingTest.started(SystemAlarm.class)).create()
				.startCommand(0, 1);
		List<ScheduledAlarm> wakeUps = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(1, wakeUps.size());
		long soonest = Math.min(n.getAlarmTime(), Math.min(db.getAlarm(s).getAlarmTime(), db.getAlarm(w).getAlarmTime()));
		assertEquals(soonest, wakeUps.get(0).triggerAtTime);
	}

	@Test
	public void callMakesTheRingingAlarmOneBeepAndOneBuzz() {
		// Makes AsyncTask work run inline on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		for (int open = 0; open < 2; open++) { // each start of the app sends the broadcast
			Robolectric.setupActivity(SplashActivity.class);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int listening = 0;
		// The shadow's getListenersForFlags is reached by reflection. A count of 1 after two
		// launches shows the listener is not registered twice.
		for (Object l : (Iterable<?>) ReflectionHelpers.callInstanceMethod(shadowOf(tm), "getListenersForFlags",
				ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE)))
			listening++;
		assertEquals(1, listening);
		int[] states = { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE,
				TelephonyManager.CALL_STATE_OFFHOOK };
		// suppressed must be true for ringing and off-hook and false for idle. The loop ends on
		// off-hook, so it stays true for the playback below.
		for (int state : states) {
			shadowOf(tm).setCallState(state);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(state != TelephonyManager.CALL_STATE_IDLE, CallReceiver.suppressed);
		}

		// Registers a 1000 ms length for the beep resource so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
				+ R.raw.beeponce), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// While a call is active, the ringing alarm is expected to play beeponce once without
		// looping at half volume and to vibrate once for 200 ms.
		Intent play = new Intent(app, MediaRenderer.class).putExtra("alarmid", store(0, true, false));
		Robolectric.buildService(MediaRenderer.class, play).create().startCommand(0, 1);
		assertEquals(1, players.size());
		MediaPlayer mp = players.get(0);
		assertEquals(R.raw.beeponce, shadowOf(mp).getSourceResId());
		assertTrue(mp.isPlaying());
		assertFalse(mp.isLooping());
		assertEquals(0.5f, shadowOf(mp).getLeftVolume(), 0);
		ShadowVibrator v = shadowOf(app.getSystemService(Vibrator.class));
		assertTrue(v.isVibrating());
		assertEquals(200, v.getMilliseconds());
	}

	@Test
	public void headsetStateFollowsThePlug() {
		// The activity is created before the broadcasts, so the headset receiver that updates
		// HeadsetReceiver.state is in place while the alarm screen exists.
		Robolectric.buildActivity(AlarmReceiver.class).create();
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertEquals(1, HeadsetReceiver.state);
		send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertEquals(0, HeadsetReceiver.state);
	}
}
