/*
 * Wraps one private preferences file and a few system services for the rest of the app. Preference
 * reads and writes go through sp. assignColor reads the colour index from sp too, so saving
 * SP_COLORPICKER changes the next assignColor result. The bitmap helpers are static and work in
 * two passes: they read only the size first, then decode at the power-of-two sample that
 * sampleSize picks.
 */
package lantatix.tools.coolalarm.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Pair;

import lantatix.tools.coolalarm.SystemAlarm;

/**
 * Preferences, scheduling, 12/24 hour detection, audio routing and picture helpers shared by the
 * screens, services and receivers.
 */
public class MyUtility {
	/**
	 * Background colours for new alarms, Constants.MAXCOLOR of them, picked in turn by the index
	 * saved under Constants.SP_COLORPICKER.
	 */
	private static final int[] COLORS = { 0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A, 0xFFC62828,
			0xFFEF6C00, 0xFF00838F, 0xFF4E342E };

	private Context context;
	private SharedPreferences sp;

	public MyUtility(Context context) {
		this.context = context;
		// One preferences file, named by Constants.PACKAGENAME and private to this app, is shared
		// by every MyUtility instance.
		sp = context.getSharedPreferences(Constants.PACKAGENAME, Context.MODE_PRIVATE);
	}

	public boolean loadSPBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public int loadSPInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public long loadSPLong(String key, long def) {
		return sp.getLong(key, def);
	}

	public float loadSPFloat(String key, float def) {
		return sp.getFloat(key, def);
	}

	public String loadSPString(String key, String def) {
		return sp.getString(key, def);
	}

	public String loadSPString(String key) {
		return sp.getString(key, null);
	}

	public void savePrefs(String key, boolean value) {
		// commit writes synchronously, so the value is stored by the time savePrefs returns.
		sp.edit().putBoolean(key, value).commit();
	}

	public void savePrefs(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public void savePrefs(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	/**
	 * Starts SystemAlarm, which schedules the wake-up for the soonest alarms.
	 */
	public void callService() {
		context.startService(new Intent(context, SystemAlarm.class));
	}

	/**
	 * The system's 12/24 hour setting: true for 24, false for 12, null when the system has none.
	 */
	public Boolean detect1224() {
		String value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
		if (value == null)
			return null;
		// Only "24" gives true; "12" or any other text gives false.
		return "24".equals(value);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Routes audio through the hidden AudioSystem.setForceUse; when it cannot be reached the
	 * routing stays as it was.
	 */
	public void forceSpeaker(int usage, int config) {
		try {
			// The reflected method is static, hence the null target. Any failure, from a missing
			// class to a refused call, is swallowed.
			Class.forName("android.media.AudioSystem").getMethod("setForceUse", int.class, int.class)
					.invoke(null, usage, config);
		} catch (Exception e) {
		}
	}

	/**
	 * The colour for a new alarm; it stays the same until a new alarm is saved and the index moves
	 * on.
	 */
	public int assignColor() {
		// The callers shown only add one to the index, and the modulo wraps it back to the first
		// colour once it passes the last.
		return COLORS[loadSPInt(Constants.SP_COLORPICKER, Constants.DEFAULT_COLORPICKER) % Constants.MAXCOLOR];
	}

	public void clearMemory() {
		System.gc();
	}

	/**
	 * Calendar.DAY_OF_WEEK to the Monday-first index of alarmDay: Monday 0 to Sunday 6.
	 */
	public static int todayHelper(int dayOfWeek) {
		// Example: SUNDAY (1) gives 6, MONDAY (2) gives 0 and SATURDAY (7) gives 5.
		return (dayOfWeek + 5) % 7;
	}

	public static Pair<Integer, Integer> getDimensionsFromFile(Resources res, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the header and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return Pair.create(options.outWidth, options.outHeight);
	}

	public static Pair<Integer, Integer> getDimensionsFromResource(Resources res, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);
		return Pair.create(options.outWidth, options.outHeight);
	}

	/**
	 * Decodes at the largest power-of-two sample that still covers width x height; null when the
	 * file is no picture.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The first pass filled outWidth and outHeight; the second pass decodes the pixels at the
		// chosen sample.
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int id, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);
		options.inSampleSize = sampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, id, options);
	}

	private static int sampleSize(BitmapFactory.Options options, int width, int height) {
		int sample = 1;
		// A target of 0 or less is raised to 1, so the loop below always stops once the halved
		// size drops under the target.
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		// Example: a 4000x3000 picture with a 500x375 target. Samples 2, 4 and 8 still leave at
		// least 500x375, while 16 would give 250 wide, so 8 is used and the decode is 500x375.
		// Sizes that are not positive leave the sample at 1.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
			sample *= 2;
		return sample;
	}
}
