/*
 * Checks DBHandler storage, next-ring computation and soonest-alarm lookup against a real
 * database. setUp shifts the default time zone so that local time is about noon, keeping alarms an
 * hour before or after now on today's date; tearDown restores the zone. alarm builds a fully
 * populated AlarmItem, and recomputed stores it, calls recomputeAlarm and returns the new ring
 * date after checking the fields that must agree with it.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lantatix.tools.coolalarm.util.MyUtility;

@RunWith(RobolectricTestRunner.class)
public class DBHandlerTest {
	private final TimeZone zone = TimeZone.getDefault();
	private DBHandler db;

	@Before
	public void setUp() {
		// A zone in which it is about noon now, so that an hour before or after stays today.
		long dayMillis = System.currentTimeMillis() % 86400000L;
		// The offset is 12 h minus the UTC time of day. For example, at 03:00 UTC dayMillis is
		// 10,800,000, giving an offset of +9 h and a local time of 12:00; offsets range over about
		// ±12 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - dayMillis), "noon"));
		db = new DBHandler(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * days fills the first weekday slots in order, and passing any days at all makes the alarm
	 * repeating. Seconds are zeroed so the stored minute is exact, and every field gets a distinct
	 * value so that a swapped column shows.
	 */
	static AlarmItem alarm(int minutesFromNow, boolean activated, boolean... days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutesFromNow);
		c.set(Calendar.SECOND, 0);
		boolean[] alarmDay = new boolean[7];
		for (int i = 0; i < days.length; i++)
			alarmDay[i] = days[i];
		return new AlarmItem("t" + minutesFromNow, "n", c, (Calendar) c.clone(), 300000, activated, days.length > 0,
				true, true, false, alarmDay, "/m.mp3", 1, 2, "/p.jpg", 90, 7, 5L, 0xFF123456, false);
	}

	/**
	 * Besides the ring date, recomputeAlarm must reset the original date to it, keep alarmTime
	 * equal to it and keep the hour and minute.
	 */
	private Calendar recomputed(AlarmItem a) {
		int id = db.addAlarm(a);
		db.recomputeAlarm(id);
		AlarmItem r = db.getAlarm(id);
		assertEquals(r.getDate(), r.getOriginalDate());
		assertEquals(r.getDate().getTimeInMillis(), r.getAlarmTime());
		assertEquals(a.getDate().get(Calendar.HOUR_OF_DAY), r.getDate().get(Calendar.HOUR_OF_DAY));
		assertEquals(a.getDate().get(Calendar.MINUTE), r.getDate().get(Calendar.MINUTE));
		return r.getDate();
	}

	/**
	 * Rounds the gap to whole days: an alarm moved from an hour ago to tomorrow is 23 h away, 0.96
	 * days, which rounds to 1.
	 */
	private static int daysFromToday(Calendar c) {
		Calendar today = Calendar.getInstance();
		return (int) Math.round((c.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
	}

	@Test
	public void storedAlarmKeepsEveryField() {
		AlarmItem a = alarm(30, true, false, true, false, false, false, false, true);
		a.setQuickAlarm(true);
		a.setReqHandling(true);
		// The date moves five minutes past the original date, so the two stored dates must differ.
		a.getDate().add(Calendar.MINUTE, 5);
		a.setAlarmTime(a.getDate().getTimeInMillis());
		int id = db.addAlarm(a);
		AlarmItem r = db.getAlarm(id);
		assertEquals(id, r.getId());
		assertEquals("t30", r.getTitle());
		assertEquals("n", r.getNotes());
		assertEquals(a.getDate().getTimeInMillis(), r.getDate().getTimeInMillis());
		assertEquals(a.getOriginalDate().getTimeInMillis(), r.getOriginalDate().getTimeInMillis());
		assertFalse(r.getDate().equals(r.getOriginalDate()));
		assertEquals(300000, r.getSnoozeTime());
		assertTrue(r.isActivated() && r.isRepeated() && r.isVibrate() && r.isSound() && r.isQuickAlarm());
		assertArrayEquals(a.getAlarmDay(), r.getAlarmDay());
		assertEquals("/m.mp3", r.getMusicPath());
		assertEquals(1, r.getMusicLastType());
		assertEquals(2, r.getMusicLastPosition());
		assertEquals("/p.jpg", r.getPicPath());
		assertEquals(90, r.getPicRotation());
		assertEquals(7, r.getVolume());
		assertEquals(a.getCreationTime(), r.getCreationTime());
		assertEquals(a.getAlarmTime(), r.getAlarmTime());
		assertEquals(5L, r.getLastModified());
		assertEquals(0xFF123456, r.getBackgroundColor());
		assertTrue(r.isReqHandling());
		// An id with no row gives null.
		assertNull(db.getAlarm(id + 1));
	}

	@Test
	public void recomputeOneShot() {
		// An alarm an hour ago rolls to tomorrow; one an hour ahead stays today.
		assertEquals(1, daysFromToday(recomputed(alarm(-60, true))));
		assertEquals(0, daysFromToday(recomputed(alarm(60, true))));
	}

	@Test
	public void recomputeRepeating() {
		int today = MyUtility.todayHelper(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		boolean[] days = new boolean[7];
		// Only the weekday three after today's index is set, wrapping past the end of the week, so
		// the next ring is three days out. With only today's index set, an alarm an hour ago gives
		// seven days.
		days[(today + 3) % 7] = true;
		assertEquals(3, daysFromToday(recomputed(alarm(-60, true, days))));
		days = new boolean[7];
		days[today] = true;
		assertEquals(7, daysFromToday(recomputed(alarm(-60, true, days))));
	}

	@Test
	public void soonestAlarmsAreTheActivatedOnesAtTheEarliestTime() {
		// An empty database gives an empty list. The disabled alarm at 10 minutes is skipped, the
		// two activated alarms sharing the earliest minute both come back in id order, and the
		// later one is left out.
		assertEquals(0, db.getSoonestAlarms().size());
		db.addAlarm(alarm(10, false));
		int a = db.addAlarm(alarm(20, true));
		int b = db.addAlarm(alarm(20, true));
		db.addAlarm(alarm(30, true));
		ArrayList<AlarmItem> soonest = db.getSoonestAlarms();
		assertEquals(2, soonest.size());
		assertEquals(a, soonest.get(0).getId());
		assertEquals(b, soonest.get(1).getId());
	}
}
