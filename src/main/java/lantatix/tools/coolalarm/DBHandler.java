/*
 * Stores alarms in one SQLite table and maps rows and AlarmItem objects both ways. toValues writes
 * every field except the id, and query reads every column back. Each public method opens the
 * database, does its work and closes it again, so no connection is held between calls.
 * recomputeAlarm reads one alarm, moves its date to the next ring time and writes it back through
 * updateAlarm. getSoonestAlarms relies on the date text comparing in time order.
 */
package lantatix.tools.coolalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import lantatix.tools.coolalarm.util.MyUtility;

/**
 * The alarm store: one row per AlarmItem, every field kept. date and originalDate are stored as
 * local date-time text, which sorts in time order and keeps the alarm's clock time when the time
 * zone changes; the other times as milliseconds, and the alarm days as seven 0/1 characters,
 * Monday first.
 */
public class DBHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "coolalarm.db";
	private static final String TABLE_ALARMS = "alarms";

	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_NOTES = "notes";
	private static final String KEY_DATE = "date";
	private static final String KEY_ORIGINALDATE = "originaldate";
	private static final String KEY_SNOOZETIME = "snoozetime";
	private static final String KEY_ACTIVATED = "activated";
	private static final String KEY_REPEATED = "repeated";
	private static final String KEY_VIBRATE = "vibrate";
	private static final String KEY_SOUND = "sound";
	private static final String KEY_QUICKALARM = "quickalarm";
	private static final String KEY_ALARMDAY = "alarmday";
	private static final String KEY_MUSICPATH = "musicpath";
	private static final String KEY_MUSICLASTTYPE = "musiclasttype";
	private static final String KEY_MUSICLASTPOSITION = "musiclastposition";
	private static final String KEY_PICPATH = "picpath";
	private static final String KEY_PICROTATION = "picrotation";
	private static final String KEY_VOLUME = "volume";
	private static final String KEY_CREATIONTIME = "creationtime";
	private static final String KEY_ALARMTIME = "alarmtime";
	private static final String KEY_LASTMODIFIED = "lastmodified";
	private static final String KEY_BACKGROUNDCOLOR = "backgroundcolor";
	private static final String KEY_REQHANDLING = "reqhandling";
	/**
	 * Fixed-width, zero-padded fields make text order equal time order. Locale.US keeps the digits
	 * and separators the same whatever the phone's language.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	public DBHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Booleans are stored as INTEGER 0 or 1. AUTOINCREMENT keeps SQLite from reusing a deleted
		// row's id, so an id given out names only that alarm.
		db.execSQL("CREATE TABLE " + TABLE_ALARMS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_TITLE + " TEXT, " + KEY_NOTES + " TEXT, " + KEY_DATE + " TEXT, "
				+ KEY_ORIGINALDATE + " TEXT, " + KEY_SNOOZETIME + " INTEGER, " + KEY_ACTIVATED + " INTEGER, "
				+ KEY_REPEATED + " INTEGER, " + KEY_VIBRATE + " INTEGER, " + KEY_SOUND + " INTEGER, "
				+ KEY_QUICKALARM + " INTEGER, " + KEY_ALARMDAY + " TEXT, " + KEY_MUSICPATH + " TEXT, "
				+ KEY_MUSICLASTTYPE + " INTEGER, " + KEY_MUSICLASTPOSITION + " INTEGER, " + KEY_PICPATH + " TEXT, "
				+ KEY_PICROTATION + " INTEGER, " + KEY_VOLUME + " INTEGER, " + KEY_CREATIONTIME + " INTEGER, "
				+ KEY_ALARMTIME + " INTEGER, " + KEY_LASTMODIFIED + " INTEGER, " + KEY_BACKGROUNDCOLOR + " INTEGER, "
				+ KEY_REQHANDLING + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and builds it anew, so every stored alarm is lost on
		// upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMS);
		onCreate(db);
	}

	/**
	 * Stores a new alarm and returns its id.
	 */
	public int addAlarm(AlarmItem alarm) {
		SQLiteDatabase db = getWritableDatabase();
		// insert gives the new row id, or -1 when the row could not be written. toValues carries
		// no id, so SQLite assigns one.
		int id = (int) db.insert(TABLE_ALARMS, null, toValues(alarm));
		db.close();
		return id;
	}

	public void updateAlarm(AlarmItem alarm) {
		SQLiteDatabase db = getWritableDatabase();
		// The row is found by the alarm's id; when no row matches, nothing changes.
		db.update(TABLE_ALARMS, toValues(alarm), KEY_ID + " = ?", new String[] { String.valueOf(alarm.getId()) });
		db.close();
	}

	public void deleteAlarm(AlarmItem alarm) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ALARMS, KEY_ID + " = ?", new String[] { String.valueOf(alarm.getId()) });
		db.close();
	}

	public void deleteAllAlarms() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_ALARMS, null, null);
		db.close();
	}

	/**
	 * The alarm with this id, or null when there is none.
	 */
	public AlarmItem getAlarm(int id) {
		ArrayList<AlarmItem> alarms = query(KEY_ID + " = ?", new String[] { String.valueOf(id) });
		// An id matches at most one row, so the first entry is the alarm.
		return alarms.size() > 0 ? alarms.get(0) : null;
	}

	public ArrayList<AlarmItem> getAllAlarms() {
		return query(null, null);
	}

	/**
	 * The activated alarms that share the earliest date; empty when none is activated.
	 */
	public ArrayList<AlarmItem> getSoonestAlarms() {
		// The inner MIN runs over activated rows only. The outer test repeats the activated check,
		// so an inactive alarm with the same date text is left out. When nothing is activated, MIN
		// yields NULL and no row matches. The two "1" arguments fill the two placeholders.
		return query(KEY_ACTIVATED + " = ? AND " + KEY_DATE + " = (SELECT MIN(" + KEY_DATE + ") FROM " + TABLE_ALARMS
				+ " WHERE " + KEY_ACTIVATED + " = ?)", new String[] { "1", "1" });
	}

	/**
	 * Moves the alarm to its next ring time after now, from the hour and minute of its original
	 * date: a one-shot alarm rings today if that is still ahead, else tomorrow; a repeating one on
	 * its next selected day, a week on when only today is selected and its time has passed.
	 */
	public void recomputeAlarm(int id) {
		AlarmItem alarm = getAlarm(id);
		if (alarm == null)
			return;
		Calendar now = Calendar.getInstance();
		// next starts as today at the original hour and minute, with seconds and milliseconds
		// cleared.
		Calendar next = Calendar.getInstance();
		next.set(Calendar.HOUR_OF_DAY, alarm.getOriginalDate().get(Calendar.HOUR_OF_DAY));
		next.set(Calendar.MINUTE, alarm.getOriginalDate().get(Calendar.MINUTE));
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		boolean[] days = alarm.getAlarmDay();
		boolean isRepeating = false;
		for (int i = 0; i < days.length; i++)
			isRepeating |= days[i];
		if (isRepeating) {
			// Example: Wednesday, DAY_OF_WEEK 4, gives index 2.
			int today = MyUtility.todayHelper(next.get(Calendar.DAY_OF_WEEK));
			// Example, for an alarm at 07:30 set for Monday and Friday, on a Wednesday: days[2] is
			// false, token 1 finds Thursday unset and token 2 finds Friday, so next is Friday
			// 07:30. With only Monday set and the time Monday 08:00, tokens 1 to 6 miss and token
			// 7 lands on the next Monday. The loop ends because at least one day is set.
			if (!days[today] || !next.after(now)) {
				int token = 1;
				while (!days[(today + token) % 7])
					token++;
				// Adding to DAY_OF_MONTH rolls over month and year ends.
				next.add(Calendar.DAY_OF_MONTH, token);
			}
		} else if (!next.after(now)) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		alarm.setDate(next);
		// The original date is overwritten with the new ring time too, so a later recompute takes
		// its hour and minute from here. The clone keeps date and originalDate as separate
		// objects.
		alarm.setOriginalDate((Calendar) next.clone());
		alarm.setAlarmTime(next.getTimeInMillis());
		// updateAlarm opens and closes its own connection, as getAlarm above did.
		updateAlarm(alarm);
	}

	private ArrayList<AlarmItem> query(String selection, String[] selectionArgs) {
		ArrayList<AlarmItem> alarms = new ArrayList<AlarmItem>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_ALARMS, null, selection, selectionArgs, null, null, KEY_ID);
		while (c.moveToNext()) {
			// The day text must hold seven characters, as toValues writes it, with index 0 for
			// Monday.
			String dayString = c.getString(c.getColumnIndex(KEY_ALARMDAY));
			boolean[] alarmDay = new boolean[7];
			for (int i = 0; i < 7; i++)
				alarmDay[i] = dayString.charAt(i) == '1';
			AlarmItem alarm = new AlarmItem(c.getInt(c.getColumnIndex(KEY_ID)),
					c.getString(c.getColumnIndex(KEY_TITLE)), c.getString(c.getColumnIndex(KEY_NOTES)),
					toCalendar(c.getString(c.getColumnIndex(KEY_DATE))),
					toCalendar(c.getString(c.getColumnIndex(KEY_ORIGINALDATE))),
					c.getLong(c.getColumnIndex(KEY_SNOOZETIME)), c.getInt(c.getColumnIndex(KEY_ACTIVATED)) == 1,
					c.getInt(c.getColumnIndex(KEY_REPEATED)) == 1, c.getInt(c.getColumnIndex(KEY_VIBRATE)) == 1,
					c.getInt(c.getColumnIndex(KEY_SOUND)) == 1, c.getInt(c.getColumnIndex(KEY_QUICKALARM)) == 1,
					alarmDay, c.getString(c.getColumnIndex(KEY_MUSICPATH)),
					c.getInt(c.getColumnIndex(KEY_MUSICLASTTYPE)), c.getInt(c.getColumnIndex(KEY_MUSICLASTPOSITION)),
					c.getString(c.getColumnIndex(KEY_PICPATH)), c.getInt(c.getColumnIndex(KEY_PICROTATION)),
					c.getInt(c.getColumnIndex(KEY_VOLUME)), c.getLong(c.getColumnIndex(KEY_LASTMODIFIED)),
					c.getInt(c.getColumnIndex(KEY_BACKGROUNDCOLOR)), c.getInt(c.getColumnIndex(KEY_REQHANDLING)) == 1);
			// Creation time and ring time are not arguments of this constructor, so they are set
			// afterwards.
			alarm.setCreationTime(c.getLong(c.getColumnIndex(KEY_CREATIONTIME)));
			alarm.setAlarmTime(c.getLong(c.getColumnIndex(KEY_ALARMTIME)));
			alarms.add(alarm);
		}
		c.close();
		db.close();
		return alarms;
	}

	/**
	 * date and originalDate are read the same way, in the phone's current zone, so they are equal
	 * exactly when their stored texts are.
	 */
	private static Calendar toCalendar(String text) {
		Calendar c = Calendar.getInstance();
		// Locale.US and the same pattern as toText mean that text written by toText parses back to
		// the same local time.
		c.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text, new ParsePosition(0)));
		return c;
	}

	private static String toText(Calendar c) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(c.getTime());
	}

	private static ContentValues toValues(AlarmItem alarm) {
		ContentValues values = new ContentValues();
		// '1' marks a set day, Monday first; Monday and Friday give "1000100".
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < 7; i++)
			days.append(alarm.getAlarmDay()[i] ? '1' : '0');
		values.put(KEY_TITLE, alarm.getTitle());
		values.put(KEY_NOTES, alarm.getNotes());
		values.put(KEY_DATE, toText(alarm.getDate()));
		values.put(KEY_ORIGINALDATE, toText(alarm.getOriginalDate()));
		values.put(KEY_SNOOZETIME, alarm.getSnoozeTime());
		values.put(KEY_ACTIVATED, alarm.isActivated() ? 1 : 0);
		values.put(KEY_REPEATED, alarm.isRepeated() ? 1 : 0);
		values.put(KEY_VIBRATE, alarm.isVibrate() ? 1 : 0);
		values.put(KEY_SOUND, alarm.isSound() ? 1 : 0);
		values.put(KEY_QUICKALARM, alarm.isQuickAlarm() ? 1 : 0);
		values.put(KEY_ALARMDAY, days.toString());
		values.put(KEY_MUSICPATH, alarm.getMusicPath());
		values.put(KEY_MUSICLASTTYPE, alarm.getMusicLastType());
		values.put(KEY_MUSICLASTPOSITION, alarm.getMusicLastPosition());
		values.put(KEY_PICPATH, alarm.getPicPath());
		values.put(KEY_PICROTATION, alarm.getPicRotation());
		values.put(KEY_VOLUME, alarm.getVolume());
		values.put(KEY_CREATIONTIME, alarm.getCreationTime());
		values.put(KEY_ALARMTIME, alarm.getAlarmTime());
		values.put(KEY_LASTMODIFIED, alarm.getLastModified());
		values.put(KEY_BACKGROUNDCOLOR, alarm.getBackgroundColor());
		values.put(KEY_REQHANDLING, alarm.isReqHandling() ? 1 : 0);
		return values;
	}
}
