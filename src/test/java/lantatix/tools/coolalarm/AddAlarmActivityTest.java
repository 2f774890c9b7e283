/*
 * Drives the add/edit alarm screen end to end under Robolectric, against the real DBHandler and a
 * content provider registered under the media authority that keeps audio and image rows in a
 * memory database. setUp gives each test its application, database handler and provider, and open
 * builds the screen through its full lifecycle. The tap and idle helpers let posted work run
 * before assertions. Tests then read the outcome back from the stored alarms, the started
 * activities and services, and the colour counter in MyUtility.
 */
package lantatix.tools.coolalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddAlarmActivityTest {
	/** MediaStore stand-in: external audio and images in a memory database, queried with the app's own selections. */
	public static class Media extends ContentProvider {
		SQLiteDatabase db;

		@Override public boolean onCreate() {
			// create(null) opens an in-memory SQLite database, so rows last only as long as this
			// provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE audio (_data TEXT, title TEXT, duration INTEGER, is_ringtone INTEGER,"
					+ " is_alarm INTEGER, is_music INTEGER, date_added INTEGER, mime_type TEXT)");
			db.execSQL("CREATE TABLE images (_data TEXT)");
			return true;
		}

		/**
		 * Maps a content Uri to a table by its path prefix: for example,
		 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI has the path /external/audio/media, which
		 * maps to audio. Any other path gives null.
		 */
		private String table(Uri u) {
			return u.getPath().startsWith("/external/audio/media") ? "audio"
					: u.getPath().startsWith("/external/images/media") ? "images" : null;
		}

		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// An unknown Uri returns a null cursor instead of reaching SQLite with a null table.
			// Projection, selection, arguments and sort order pass through unchanged, and grouping
			// is not used.
			return table(u) == null ? null : db.query(table(u), p, s, a, null, null, o);
		}

		/**
		 * The returned Uri ends in the new row id, and the editing test hands it back as the
		 * gallery's picked picture.
		 */
		@Override public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert(table(u), null, v)); }

		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return db.update(table(u), v, s, a); }

		@Override public int delete(Uri u, String s, String[] a) { return db.delete(table(u), s, a); }

		@Override public String getType(Uri u) { return null; }
	}

	private Application app;
	private DBHandler db;
	private ActivityController<AddAlarmActivity> screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new DBHandler(app);
		// Registers Media under the media authority, so resolver calls on MediaStore's external
		// Uris land in it.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	private AddAlarmActivity open(Intent i) {
		// setClass makes the caller's intent target AddAlarmActivity, and setup drives create,
		// start and resume. The controller is kept so tests can pause, stop, restart or recreate
		// this same screen.
		screen = Robolectric.buildActivity(AddAlarmActivity.class, i.setClass(app, AddAlarmActivity.class)).setup();
		idle();
		return screen.get();
	}

	private static void idle() {
		// Runs the main-looper tasks due within the next second, so delayed posts from clicks and
		// lifecycle calls settle before assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private AlarmItem only() {
		ArrayList<AlarmItem> all = db.getAllAlarms();
		// Fails unless exactly one alarm is stored, so a save that wrote twice or not at all is
		// caught.
		assertEquals(1, all.size());
		return all.get(0);
	}

	@Test
	public void addingThroughTheScreenStoresTheAlarmWithItsNextRingTimeAndSchedules() {
		// A ringtone row gives the music list a first entry to choose, and its path is what the
		// saved alarm must carry.
		ContentValues bell = new ContentValues();
		bell.put("_data", "/sdcard/Ringtones/bell.ogg");
		bell.put("title", "Bell");
		bell.put("is_ringtone", 1);
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bell);
		// Reads the colour a new alarm would get now; the save must use it and only then move the
		// counter on.
		int colour = new MyUtility(app).assignColor();

		AddAlarmActivity a = open(new Intent().putExtra(Constants.TPPOPUP, true));
		Dialog picker = ShadowDialog.getLatestDialog(); // the menu's tppopup opens the picker first
		assertTrue(picker.isShowing());
		TimePicker tp = (TimePicker) picker.findViewById(R.id.tp_content);
		tp.setCurrentHour(6);
		tp.setCurrentMinute(45);
		// Confirming the picker puts 06:45 on the screen.
		picker.findViewById(R.id.iv_yes).performClick();
		((EditText) a.findViewById(R.id.et_title)).setText("Gym");
		// Marks Monday and picks the fourth snooze choice, which is stored below as 30 × 60 × 1000
		// = 1,800,000 ms.
		tap(a, R.id.iv_repeatmonday);
		tap(a, R.id.iv_snooze4);
		screen.pause().resume(); // a pause keeps the chosen snooze
		tap(a, R.id.iv_music);
		ListView lv = (ListView) a.findViewById(R.id.lv_music);
		// Clicking row 0 and then its select view makes the bell the chosen sound.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		lv.getChildAt(0).findViewById(R.id.tv_select).performClick();
		tap(a, R.id.iv_general); // the title typed before the visits is still there
		tap(a, R.id.tv_save);

		AlarmItem saved = only();
		assertEquals("Gym", saved.getTitle());
		// Index 0 of the day array is Monday here, matching the tapped iv_repeatmonday; index 1
		// stays off.
		assertTrue(saved.isRepeated() && saved.getAlarmDay()[0] && !saved.getAlarmDay()[1]);
		assertEquals(30 * 60 * 1000L, saved.getSnoozeTime());
		assertEquals("/sdcard/Ringtones/bell.ogg", saved.getMusicPath());
		assertTrue(saved.isActivated() && saved.isSound());
		Calendar ring = saved.getDate();
		long now = Calendar.getInstance().getTimeInMillis();
		// With only Monday set, the next ring is a Monday at 06:45, strictly after now and at most
		// seven days ahead, and alarmTime mirrors the stored date.
		assertEquals(Calendar.MONDAY, ring.get(Calendar.DAY_OF_WEEK));
		assertEquals(6, ring.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, ring.get(Calendar.MINUTE));
		assertEquals(ring.getTimeInMillis(), saved.getAlarmTime());
		assertTrue(saved.getAlarmTime() > now && saved.getAlarmTime() <= now + 7 * 86400000L);
		assertEquals(colour, saved.getBackgroundColor());
		assertTrue(colour != new MyUtility(app).assignColor()); // the next new alarm gets the next colour
		// Saving starts the SystemAlarm service and finishes the screen.
		assertEquals(SystemAlarm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aChosenVolumeOutlivesTurningThePhone() {
		AddAlarmActivity a = open(new Intent());
		SeekBar bar = (SeekBar) a.findViewById(R.id.sb_volume);
		int volume = (int) (0.8 * bar.getMax()); // where a new view's bar starts, so restoring it changes nothing
		bar.setProgress(volume);
		// Recreating the activity, as turning the phone does, must carry the bar's progress
		// through to the saved volume.
		screen.recreate();
		idle();
		tap(screen.get(), R.id.tv_save);
		assertEquals(volume, only().getVolume());
	}

	@Test
	public void editingChangesTheStoredAlarmKeepsItsIdColourAndUntouchedTabsAndStoresThePickedPicture() throws Exception {
		Calendar time = Calendar.getInstance();
		// An existing alarm with colour 0xFF112233 and music /old.ogg, whose untouched fields the
		// edit must keep.
		int id = db.addAlarm(new AlarmItem("Old", "notes", time, time, 0, true, false, true, true, false,
				new boolean[7], "/old.ogg", 0, 0, null, 0, 10, 0, 0xFF112233, false));
		// An 8×4 JPEG tagged with EXIF rotate-90, so the saved picRotation must come out as 90
		// from the file's tag.
		File jpeg = new File(app.getFilesDir(), "beach.jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		ContentValues row = new ContentValues();
		row.put("_data", jpeg.getPath());
		// The returned content Uri is what the gallery hands back, and the saved picPath must be
		// the file path behind it.
		Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// Taken before the edit so the last assertion can show that saving an edit left the
		// counter where it was.
		int nextColour = new MyUtility(app).assignColor();

		AddAlarmActivity a = open(new Intent().putExtra(Constants.ALARMID, id));
		assertEquals("Old", ((EditText) a.findViewById(R.id.et_title)).getText().toString());
		((EditText) a.findViewById(R.id.et_title)).setText("New");
		((EditText) a.findViewById(R.id.et_notes)).setText("towel");
		tap(a, R.id.iv_photo);
		tap(a, R.id.tv_pickphoto);
		// Picking a photo starts an ACTION_PICK activity for a result, and its intent is reused to
		// deliver that result.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		screen.pause().stop(); // the gallery covers the screen; the tabs reload when it comes back
		// The result carries the JPEG's provider Uri as its data.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		screen.restart().resume();
		idle();
		tap(a, R.id.tv_save);
		screen.pause().stop().destroy(); // closes cleanly with the music tab never opened

		AlarmItem saved = only();
		assertEquals(id, saved.getId());
		assertEquals("New", saved.getTitle());
		assertEquals("towel", saved.getNotes()); // typed before the gallery visit
		assertEquals(0xFF112233, saved.getBackgroundColor());
		assertEquals("/old.ogg", saved.getMusicPath()); // the music tab was never opened
		assertEquals(jpeg.getPath(), saved.getPicPath());
		assertEquals(90, saved.getPicRotation());
		assertTrue(saved.getAlarmTime() > Calendar.getInstance().getTimeInMillis());
		assertEquals(nextColour, new MyUtility(app).assignColor()); // an edit takes no new colour
	}

	@Test
	public void previewOpensAlarmReceiverWithThePackedStorageAndStoresNothing() {
		AddAlarmActivity a = open(new Intent());
		((EditText) a.findViewById(R.id.et_title)).setText("Nap");
		// Preview hands the screen's fields to AlarmReceiver as extras instead of saving. The
		// colour extra must equal what assignColor still returns afterwards.
		tap(a, R.id.tv_preview);

		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(AlarmReceiver.class.getName(), preview.getComponent().getClassName());
		assertTrue(preview.getBooleanExtra(Constants.ISPREVIEW, false));
		assertEquals("Nap", preview.getStringExtra(Constants.TITLE));
		assertTrue(preview.hasExtra(Constants.TIME));
		assertEquals(new MyUtility(app).assignColor(), preview.getIntExtra(Constants.PREVIEWBACKGROUNDCOLOR, 0));
		// Building the receiver from that intent must show the previewed title at the top.
		AlarmReceiver ringing = Robolectric.buildActivity(AlarmReceiver.class, preview).setup().get();
		idle();
		assertEquals("Nap", ((TextView) ringing.findViewById(R.id.tv_top)).getText().toString());
		assertTrue(db.getAllAlarms().isEmpty());
		assertFalse(a.isFinishing());

		// a stored alarm previewed at once, its music and photo tabs never opened
		Calendar time = Calendar.getInstance();
		int id = db.addAlarm(new AlarmItem("Old", "notes", time, time, 0, true, false, true, true, false,
				new boolean[7], "/old.ogg", 1, 2, "/old.jpg", 90, 10, 0, 0xFF112233, false));
		// open replaces screen, so screen.get() below refers to this second activity, which is
		// previewed without visiting any tab.
		tap(open(new Intent().putExtra(Constants.ALARMID, id)), R.id.tv_preview);
		preview = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals("/old.ogg", preview.getStringExtra(Constants.MUSICPATH));
		// Music type 1, screen second 2, the picture and its rotation all come straight from the
		// stored alarm, even though the tabs were never built.
		assertEquals(2, preview.getIntExtra(Constants.SCREENSECOND, 0));
		assertEquals("/old.jpg", preview.getStringExtra(Constants.PICPATH));
		assertEquals(90, preview.getIntExtra(Constants.PICROTATION, 0));
		// Cleared first, so the next started service is the one the preview receiver starts, and
		// it must carry the stored music path under PREVIEWMUSICPATH.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(AlarmReceiver.class, preview).setup();
		assertEquals("/old.ogg", shadowOf(app).getNextStartedService().getStringExtra("PREVIEWMUSICPATH"));
	}

	@Test
	public void aRecordingIsListedAndCanBeRenamedAndDeleted() throws Exception {
		AddAlarmActivity a = open(new Intent());
		tap(a, R.id.iv_music);
		// tv_navigation3 switches the music list to recordings, which is empty at first.
		tap(a, R.id.tv_navigation3);
		ListView lv = (ListView) a.findViewById(R.id.lv_music);
		assertEquals(0, lv.getAdapter().getCount());
		View mic = a.findViewById(R.id.iv_record);
		long t = SystemClock.uptimeMillis();
		// A hold that ends in ACTION_CANCEL must leave no dialog open and nothing listed.
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0, 0, 0)); // the hold is taken away
		idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, lv.getAdapter().getCount());
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(1100); // shorter recordings are dropped
		// Released after more than a second, the recording is kept and listed as an .amr file.
		mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(((Music) lv.getAdapter().getItem(0)).getMusicName().endsWith(".amr"));
		new File(((Music) lv.getAdapter().getItem(0)).getMusicPath()).createNewFile(); // as the phone's recorder writes it

		// A long press opens a choice dialog whose item 0 renames and whose item 1 deletes.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // rename
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.rmdet)).setText("wake");
		// Renaming to wake keeps the .amr extension, giving wake.amr.
		rename.findViewById(R.id.rmdyes).performClick();
		idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("wake.amr", ((Music) lv.getAdapter().getItem(0)).getMusicName());

		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
		idle();
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void editingAnAlarmWhoseSoundIsARecordingOpensTheRecordingsToRenameOrDelete() {
		// A path in the app's recordings folder, listed in the audio table so that the recordings
		// list can find it.
		String mine = "/sdcard/media/audio/lantatix/coolalarm/mine.amr";
		ContentValues row = new ContentValues();
		row.put("_data", mine);
		row.put("title", "mine.amr");
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		Calendar time = Calendar.getInstance();
		// Music type 2 is stored with it; opening the music tab must land on a list that holds
		// this one recording.
		int id = db.addAlarm(new AlarmItem("Old", "notes", time, time, 0, true, false, true, true, false,
				new boolean[7], mine, 2, 0, null, 0, 10, 0, 0xFF112233, false));
		AddAlarmActivity a = open(new Intent().putExtra(Constants.ALARMID, id));
		tap(a, R.id.iv_music);
		ListView lv = (ListView) a.findViewById(R.id.lv_music);
		assertEquals(1, lv.getAdapter().getCount());
		// A true return shows the long press is handled, so rename and delete are offered for the
		// alarm's own recording.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0));
	}
}
