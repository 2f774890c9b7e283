/*
 * Tests which screen the splash opens. On the first run it opens the tutorial, whose last page
 * saves SP_HASRUNTUTORIAL and opens the main screen, so the next launch goes straight there. While
 * an alarm is ringing, it opens AlarmReceiver with the ids of alarms flagged for handling, and it
 * starts SystemAlarm.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;
import lantatix.tools.coolalarm.util.TutorialAdapter;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** Starts the splash as the launcher does, runs its task and the delay; returns what it opened. */
	private Intent launch() {
		// The task runs inline. Idling one simulated second covers the splash delay, so the next
		// screen has been started by the time this returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTutorialWhoseLastPageOpensMainForGood() {
		Intent tutorial = launch();
		assertEquals(MyTutorial.class.getName(), tutorial.getComponent().getClassName());

		MyTutorial t = Robolectric.buildActivity(MyTutorial.class, tutorial).setup().get();
		ViewPager pager = (ViewPager) t.findViewById(R.id.viewpager);
		TutorialAdapter adapter = (TutorialAdapter) pager.getAdapter();
		int last = adapter.getCount() - 1;
		// The test needs at least three pages.
		assertTrue(last >= 2);
		pager.setCurrentItem(last);
		// Idling lets the pager create the last page's fragment, so its view exists for the click
		// below.
		shadowOf(Looper.getMainLooper()).idle();

		adapter.getItem(last).getView().findViewById(R.id.tv_start).performClick();
		assertTrue(new MyUtility(t).loadSPBoolean(Constants.SP_HASRUNTUTORIAL, false));
		assertEquals(MainActivity.class.getName(),
				shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.isFinishing());

		assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void whileRingingOpensTheAlarmWithThePendingIdsAndReschedules() {
		DBHandler db = new DBHandler(RuntimeEnvironment.getApplication());
		AlarmItem pending = DBHandlerTest.alarm(-5, true);
		pending.setReqHandling(true);
		int id = db.addAlarm(pending);
		// Both alarms are active and overdue, but only the one with reqHandling set may appear in
		// the extra.
		db.addAlarm(DBHandlerTest.alarm(-5, true));
		new MyUtility(RuntimeEnvironment.getApplication()).savePrefs(Constants.SP_ISRINGING, true);

		Intent alarm = launch();
		assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
		assertEquals(Arrays.asList(id), alarm.getIntegerArrayListExtra(Constants.ALARMIDS));
		assertEquals(SystemAlarm.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService().getComponent().getClassName());
	}
}
