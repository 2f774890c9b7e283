/*
 * Tests the path from stored alarms to a wake-up and on to ringing. schedule() goes through
 * MyUtility.callService and the SystemAlarm service. The wake-up's PendingIntent targets
 * CheckForegroundService, which opens AlarmReceiver, and AlarmReceiver starts MediaRenderer to
 * play and vibrate. The fields hold system services whose shadows record scheduled alarms,
 * notifications and stream volume. players collects every ShadowMediaPlayer that is created, and
 * the tests read the latest one.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import lantatix.tools.coolalarm.util.MyUtility;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAndRingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHandler db = new DBHandler(app);
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** DBHandlerTest's alarm with its original date equal to its date, as the app stores one. */
	static AlarmItem alarm(int minutesFromNow, boolean activated, boolean... days) {
		AlarmItem a = DBHandlerTest.alarm(minutesFromNow, activated, days);
		// The Calendar is cloned so that the two dates are separate objects and changing one
		// leaves the other alone.
		a.setOriginalDate((Calendar) a.getDate().clone());
		return a;
	}

	/** The next recorded start of a service of this class (earlier ones of other classes skipped). */
	static Intent started(Class<?> c) {
		Intent i;
		// A matching start must have been recorded. Every start before it, of any class, is used
		// up by the search.
		do
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!i.getComponent().getClassName().equals(c.getName()));
		return i;
	}

	/** Reschedules the way the app does: MyUtility.callService, then the service it asked for. */
	private void schedule() {
		// callService only records a service start. The next line runs SystemAlarm with that
		// recorded intent.
		new MyUtility(app).callService();
		Robolectric.buildService(SystemAlarm.class, started(SystemAlarm.class)).create().startCommand(0, 1);
	}

	private ServiceController<MediaRenderer> play(Intent media) {
		// Every data source gets a 1000 ms length, so whichever sound the service picks can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
		return Robolectric.buildService(MediaRenderer.class, media).create().startCommand(0, 1);
	}

	@Test
	public void scheduleWakesForTheSoonestAlarmsAndCancelsWhenNoneIsOn() {
		// Cases: an overdue quick alarm (deleted), an overdue active one (moved to the future), an
		// inactive one (ignored), two at 20 minutes (sharing one wake-up) and one at 30 (not yet
		// scheduled).
		AlarmItem quick = alarm(-5, true);
		quick.setQuickAlarm(true);
		int q = db.addAlarm(quick);
		int past = db.addAlarm(alarm(-60, true));
		db.addAlarm(alarm(10, false));
		int a = db.addAlarm(alarm(20, true)), b = db.addAlarm(alarm(20, true));
		db.addAlarm(alarm(30, true));
		schedule();

		assertNull(db.getAlarm(q));
		assertTrue(db.getAlarm(past).getAlarmTime() > System.currentTimeMillis());
		List<ScheduledAlarm> wakeUps = shadowOf(am).getScheduledAlarms();
		assertEquals(1, wakeUps.size());
		assertEquals(db.getAlarm(a).getAlarmTime(), wakeUps.get(0).triggerAtTime);
		Intent fire = shadowOf(wakeUps.get(0).operation).getSavedIntent();
		assertEquals(CheckForegroundService.class.getName(), fire.getComponent().getClassName());
		// Both alarms due at the same soonest time travel in one wake-up, in id order.
		assertEquals(Arrays.asList(a, b), fire.getIntegerArrayListExtra("alarmids"));
		// An ongoing notification with id 1 is expected while any alarm is on, and none once all
		// are off.
		assertTrue((shadowOf(nm).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);

		for (AlarmItem x : db.getAllAlarms()) {
			x.setActivated(false);
			db.updateAlarm(x);
		}
		schedule();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void wakeUpOpensTheAlarmScreenThatPlaysCrescendoAndVibratesUntilTurnedOff() {
		int id = db.addAlarm(alarm(1, true));
		schedule();
		Intent fire = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// onHandleIntent is called directly so that it runs synchronously here, and the idle that
		// follows runs the work it posted.
		Robolectric.buildService(CheckForegroundService.class, fire).create().get().onHandleIntent(fire);
		shadowOf(Looper.getMainLooper()).idle();
		Intent ring = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());

		AlarmReceiver ar = Robolectric.buildActivity(AlarmReceiver.class, ring).setup().get();
		assertEquals("t1", ((TextView) ar.findViewById(R.id.tv_top)).getText().toString());
		// While the alarm screen is up, notification 12 and the sp_isringing flag are expected to
		// be set.
		assertNotNull(shadowOf(nm).getNotification(12));
		assertTrue(new MyUtility(app).loadSPBoolean("sp_isringing", false));
		Intent media = started(MediaRenderer.class);
		assertEquals(id, media.getIntExtra("alarmid", 0));

		ServiceController<MediaRenderer> mr = play(media);
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("/m.mp3"), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		// With crescendo on, the music stream starts at volume 1 and must reach 7 after ten
		// simulated seconds on the main looper.
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());

		// Turning the alarm off starts MediaRenderer again. Delivering that intent as start 2 to
		// the same service instance must stop both the player and the vibrator.
		ar.findViewById(R.id.rl_turnoffalarm).performClick();
		mr.withIntent(started(MediaRenderer.class)).startCommand(0, 2);
		assertFalse(player.isReallyPlaying());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void twoWakeUpsHandledBeforeEitherTaskEndsEachOpenTheirOwnAlarm() {
		int first = db.addAlarm(alarm(0, true)), second = db.addAlarm(alarm(1, true));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		CheckForegroundService service = Robolectric.buildService(CheckForegroundService.class).create().get();
		// Both wake-ups are handled before the looper runs anything, so each started activity must
		// still carry only its own id.
		for (int id : new int[] { first, second })
			service.onHandleIntent(new Intent(app, CheckForegroundService.class)
					.putIntegerArrayListExtra("alarmids", new ArrayList<>(List.of(id))));
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { second, first }) // the latest start comes first
			assertEquals(List.of(id), shadowOf(app).getNextStartedActivity().getIntegerArrayListExtra("alarmids"));
	}

	@Test
	public void alarmWithoutSoundPathPlaysTheDefaultToneAtItsVolumeWithoutCrescendoOrVibration() {
		// With no sound path, no vibration and crescendo off, the default raw tone must play at
		// volume 7 straight away, with no ramp and no vibration.
		AlarmItem a = alarm(1, true);
		a.setMusicPath(null);
		a.setVibrate(false);
		new MyUtility(app).savePrefs("sp_cresendo", false);
		play(new Intent(app, MediaRenderer.class).putExtra("alarmid", db.addAlarm(a)));
		assertEquals(R.raw.simple_alarm_default, players.get(players.size() - 1).getSourceResId());
		assertTrue(players.get(players.size() - 1).isReallyPlaying());
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}
}
