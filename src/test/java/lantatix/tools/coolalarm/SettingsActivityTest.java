/*
 * Tests of the settings screen. Toggles are held in the activity until back is pressed, and then
 * they are saved. The 24-hour row hides when the system sets a time format. Delete-all asks
 * through a dialog, then empties the database, starts SystemAlarm and shows a toast.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lantatix.tools.coolalarm.util.MyUtility;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final MyUtility myUtil = new MyUtility(app);

	private static void click(SettingsActivity s, int... ids) {
		for (int id : ids)
			s.findViewById(id).performClick();
	}

	@Test
	public void choicesAreSavedOnBack() {
		SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals(View.VISIBLE, s.findViewById(R.id.rl2).getVisibility());
		click(s, R.id.tv_24off, R.id.tv_cresendooff, R.id.tv_notificationoff);
		// Clicking a toggle writes nothing yet, so sp_24 still reads its default.
		assertFalse(myUtil.loadSPBoolean("sp_24", false));
		click(s, R.id.tv_back);
		// After tv_24off and back, the test expects sp_24 to read true.
		assertTrue(myUtil.loadSPBoolean("sp_24", false));
		assertFalse(myUtil.loadSPBoolean("sp_cresendo", true));
		assertFalse(myUtil.loadSPBoolean("sp_notification", true));
		assertTrue(s.isFinishing());
	}

	@Test
	public void systemTimeFormatHidesThe24HourRowAndLeavesItsPreference() {
		// With the system format set to "24", the row is gone, and clicking its hidden view and
		// going back leaves sp_24 at its default of false.
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals(View.GONE, s.findViewById(R.id.rl2).getVisibility());
		click(s, R.id.tv_24off, R.id.tv_back);
		assertFalse(myUtil.loadSPBoolean("sp_24", false));
	}

	@Test
	public void deleteAllAsksThenEmptiesStoreReschedulesAndTells() {
		DBHandler db = new DBHandler(app);
		db.addAlarm(DBHandlerTest.alarm(30, true));
		SettingsActivity s = Robolectric.setupActivity(SettingsActivity.class);
		click(s, R.id.tv_deleteall);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Opening the dialog alone deletes nothing.
		assertEquals(1, db.getAllAlarms().size());
		d.findViewById(R.id.iv_yes).performClick();
		assertEquals(0, db.getAllAlarms().size());
		assertFalse(d.isShowing());
		assertEquals(SystemAlarm.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.settingsallalarmsdeleted), ShadowToast.getTextOfLatestToast());
	}
}
