/*
 * Tests of MyUtility helpers: the Monday-first weekday index, detection of the system's 12/24-hour
 * setting, color choice by stored index, the SystemAlarm start, and sampled bitmap decoding. Each
 * test builds its own MyUtility on the application.
 */
package lantatix.tools.coolalarm.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import lantatix.tools.coolalarm.SystemAlarm;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyUtilityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final MyUtility myUtil = new MyUtility(app);

	@Test
	public void todayHelperIsMondayFirst() {
		assertEquals(0, MyUtility.todayHelper(Calendar.MONDAY));
		assertEquals(6, MyUtility.todayHelper(Calendar.SUNDAY));
	}

	@Test
	public void detect1224FollowsTheSystemSetting() {
		// The result is a Boolean, and it is null while the system setting is unset.
		assertNull(myUtil.detect1224());
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		assertTrue(myUtil.detect1224());
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertFalse(myUtil.detect1224());
	}

	@Test
	public void assignColorMovesOnOnlyWithTheIndexAndWraps() {
		// The color depends only on SP_COLORPICKER. Calling assignColor twice with no index saved
		// gives the same color, and an index of MAXCOLOR wraps back to that same color.
		int first = myUtil.assignColor();
		assertEquals(first, myUtil.assignColor());
		myUtil.savePrefs(Constants.SP_COLORPICKER, 1);
		assertNotEquals(first, myUtil.assignColor());
		myUtil.savePrefs(Constants.SP_COLORPICKER, Constants.MAXCOLOR);
		assertEquals(first, myUtil.assignColor());
	}

	@Test
	public void callServiceStartsSystemAlarm() {
		myUtil.callService();
		assertEquals(SystemAlarm.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void sampledDecode() throws Exception {
		File picture = new File(app.getCacheDir(), "p.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A 400x200 picture asked for at 100x50 must come back at exactly 100x50, while the
		// dimensions read from the file still give the full width of 400.
		Bitmap b = MyUtility.decodeSampledBitmapFromFile(picture.getPath(), 100, 50);
		assertEquals(100, b.getWidth());
		assertEquals(50, b.getHeight());
		assertEquals(400, (int) MyUtility.getDimensionsFromFile(app.getResources(), picture.getPath()).first);
		File text = new File(app.getCacheDir(), "t.txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no picture".getBytes());
		}
		// A file that is not a picture gives null.
		assertNull(MyUtility.decodeSampledBitmapFromFile(text.getPath(), 100, 50));
	}
}
