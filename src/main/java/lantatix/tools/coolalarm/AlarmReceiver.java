/*
 * Runs the alarm screen for fired alarms and for previews of unsaved alarm settings.
 * fillMultipleAlarmsAndCurr picks the alarms from the intent extras, the database or a preview
 * bundle, and sets curr to the one whose title is shown. onResume then starts the MediaRenderer
 * service, marks real alarms in the database and shows the clock, the count of other pending
 * alarms and the snooze hint. Two tap handlers end the ringing. disarmClick resets every pending
 * alarm and moves on. snoozeClick reschedules pending alarms by their snooze time and keeps the
 * screen open in a snoozing state.
 */
package lantatix.tools.coolalarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class AlarmReceiver extends Activity {

	private AudioManager am;
	private Handler cresendoHandler;
	/**
	 * Scaled and rotated picture built by getBackgroundRunnable and shown in iv_background;
	 * recycled in onDestroy.
	 */
	private Bitmap background;
	/**
	 * snoozing becomes true after a snooze tap and hides the snooze hint. isPreview is set only
	 * from the "ispreview" extra.
	 */
	private boolean onPause, fromUser, snoozing = false, isPreview = false,
			isCresendo;
	private Intent mediaService;
	/**
	 * Alarm whose title and colours are shown: the first of multipleAlarms, or an unsaved item
	 * built from preview extras.
	 */
	private AlarmItem curr;
	private Vibrator vibrator;
	private MyUtility myUtil;
	private Bundle extras;
	private ImageView iv_background;
	private LinearLayout rl_alarmreceiverparent;
	private Resources res;
	private TextView tv_top, tv_top2, tv_top3, tv_top4, tv_topmultiple,
			tv_turnoffalarm;
	private DBHandler db;
	private Context context;
	private AdView adView;
	/**
	 * multipleAlarms holds the alarms that fired this time. toHandle is rebuilt from the database
	 * each time as the alarms flagged with reqHandling.
	 */
	private ArrayList<AlarmItem> multipleAlarms, toHandle;
	private NotificationManager nm;
	private RelativeLayout rl_turnoffalarm;
	private ScrollView sv;
	private Bundle storage;
	private MediaPlayer mp;
	/**
	 * netHeight is the display height minus the disarm bar. originalVolume is the music stream
	 * volume read in onCreate and handed back when the media service is stopped.
	 */
	private int width, height, netHeight, alarmId, count, originalVolume;
	/**
	 * Time of the last onResume, used by onPause to tell a pause within one second of resuming.
	 */
	private long resumetimer;
	private HeadsetReceiver receiver;
	private float volumeHelper;
	private boolean is24;
	/**
	 * Partial wake lock taken in onResume and released in onPause, onDestroy and both tap
	 * handlers.
	 */
	private PowerManager.WakeLock wl;
	private PowerManager pm;

	/**
	 * The extras, the snooze state and its label are replaced, and curr and multipleAlarms are
	 * cleared, so onResume loads the alarms that the new intent names.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.e("LANTATIX", "oni start at ar");
		extras = intent.getExtras();
		snoozing = false;
		curr = null;
		multipleAlarms = null;
		// snoozing was just reset, so the snooze-time label now follows fromUser alone.
		tv_top3.setVisibility(fromUser ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Builds the views and touch handlers, reads the 12/24-hour and crescendo settings, and lets
	 * the window show over the lock screen. It also registers the headset receiver that onDestroy
	 * unregisters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("LANTATIX", "oc start at ar");
		// Volume keys then adjust the music stream, the same stream whose volume is saved just
		// below.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		this.pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());

		originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Extras already stored are kept. Otherwise the launch intent's extras are used.
		if (extras == null)
			extras = getIntent().getExtras();

		setContentView(R.layout.activity_alarm_receiver);
		context = this;
		rl_alarmreceiverparent = (LinearLayout) findViewById(R.id.rl_alarmreceiverparent);
		sv = (ScrollView) findViewById(R.id.hsv);
		rl_turnoffalarm = (RelativeLayout) findViewById(R.id.rl_turnoffalarm);
		adView = (AdView) findViewById(R.id.adView);
		res = getResources();
		myUtil = new MyUtility(context);
		db = new DBHandler(context);
		// detect1224 can return null, in which case the stored "sp_24" preference decides,
		// defaulting to 12-hour.
		if (myUtil.detect1224() != null)
			is24 = myUtil.detect1224();
		else
			is24 = myUtil.loadSPBoolean("sp_24", false);

		isCresendo = myUtil.loadSPBoolean("sp_cresendo", true);

		// Returning true consumes every touch that reaches the scroll view itself, so it does not
		// scroll in response to it.
		sv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});

		// The touch listener highlights the bar on press and turns the release into a call of
		// disarmClick.
		rl_turnoffalarm.setOnTouchListener(disarmTouch);
		rl_turnoffalarm.setOnClickListener(disarmClick);

		iv_background = (ImageView) findViewById(R.id.iv_background);

		// Posted so it runs after layout. It reposts itself every 100 ms until the display width
		// and the disarm bar height are known.
		iv_background.post(getBackgroundRunnable);

		tv_top = (TextView) findViewById(R.id.tv_top);
		tv_topmultiple = (TextView) findViewById(R.id.tv_topmultiple);
		tv_top2 = (TextView) findViewById(R.id.tv_top2);
		// Starts the clock label, which reschedules itself at each minute boundary.
		tv_top2.post(tv_top2Runnable);
		tv_top3 = (TextView) findViewById(R.id.tv_top3);
		// The snooze-time label and the snooze hint are shown in opposite states: the time only
		// when snoozing or opened by the user, the hint otherwise.
		tv_top3.setVisibility((!snoozing && !fromUser) ? View.INVISIBLE
				: View.VISIBLE);
		tv_top4 = (TextView) findViewById(R.id.tv_top4);
		tv_top4.setVisibility((snoozing || fromUser) ? View.INVISIBLE
				: View.VISIBLE);
		tv_turnoffalarm = (TextView) findViewById(R.id.tv_turnoffalarm);

		Window win = getWindow();
		// Turns the screen on, shows the activity over the keyguard and keeps the screen on while
		// it is visible.
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		IntentFilter receiverFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		receiver = new HeadsetReceiver(this);
		registerReceiver(receiver, receiverFilter);

	}

	/**
	 * Reloads the alarms when needed, starts the media, updates the database for real alarms, and
	 * refreshes the labels and the snooze tap target.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Read by onPause to detect a pause within 1000 ms of this resume.
		resumetimer = System.currentTimeMillis();
		Log.e("LANTATIX", "or start at ar");
		onPause = false;
		if (wl != null)
			if (!wl.isHeld())
				wl.acquire();

		// Both are null on first start and after onNewIntent, which forces the alarms named by the
		// newest extras to be loaded.
		if ((multipleAlarms == null) || (curr == null))
			fillMultipleAlarmsAndCurr();
		// errorDodge has already left for the main screen.
		if (isFinishing())
			return;

		// While snoozing no sound is started. A preview has no database row, so its music, volume,
		// vibrate and sound settings are passed directly instead of an alarm id.
		if (!snoozing) {
			mediaService = new Intent(context, MediaRenderer.class);
			if (!isPreview) {
				mediaService.putExtra("alarmid", curr.getId());
			} else {
				mediaService.removeExtra("alarmid");
				mediaService.putExtra("PREVIEWMUSICPATH",
						curr.getMusicPath());
				mediaService.putExtra("PREVIEWVOLUME", curr.getVolume());
				mediaService.putExtra("PREVIEWVIBRATE",
						curr.isVibrate());
				mediaService.putExtra("PREVIEWSOUND", curr.isSound());
			}
			startService(mediaService);
		}
		if ((curr != null) && (rl_alarmreceiverparent != null))
			rl_alarmreceiverparent.setBackgroundColor(curr.getBackgroundColor());

		// Real alarms are marked as fired and the schedule is refreshed. A preview, a
		// user-opened screen or a snoozed one (its alarms already moved on) leaves the database
		// alone.
		if (!isPreview && !fromUser && !snoozing) {
			invalidateAlarms();
			myUtil.callService();
		}
		tv_top.setText(curr.getTitle());

		// The database is read after invalidateAlarms, so the alarms that just fired are already
		// flagged in it.
		ArrayList<AlarmItem> alarms = db.getAllAlarms();
		toHandle = new ArrayList<AlarmItem>();

		for (int i = 0; i < alarms.size(); i++) {
			if (alarms.get(i).isReqHandling()) {
				toHandle.add(alarms.get(i));
			}
		}
		int numQuickAlarms = 0;
		if ((multipleAlarms != null) && (multipleAlarms.size() > 1))
			for (int i = 0; i < multipleAlarms.size(); i++) {
				if (multipleAlarms.get(i).isQuickAlarm()
						&& (multipleAlarms.get(i).getId() != curr.getId()))
					numQuickAlarms++;
			}

		// The count excludes the shown alarm: three flagged alarms give the first text, " 2", then
		// the second text.
		if ((toHandle != null) && (toHandle.size() > 1)) {
			tv_topmultiple.setVisibility(View.VISIBLE);
			tv_topmultiple.setText(res
					.getString(R.string.alarmreceivertvtopmultipletxt1)
					+ " "
					+ (toHandle.size() - 1)
					+ res.getString(R.string.alarmreceivertvtopmultipletxt2));

		} else {
			tv_topmultiple.setVisibility(View.GONE);
		}

		// Formats curr's date as "HH:mm" or "hh:mma", for example 19:05 or 07:05PM in an English
		// locale.
		if (fromUser) {
			tv_top3.setVisibility(View.VISIBLE);
			if (is24)
				tv_top3.setText(res.getString(R.string.snoozeTxt1)
						+ " "
						+ new SimpleDateFormat("HH:mm").format(curr.getDate()
								.getTime()));
			else
				tv_top3.setText(res.getString(R.string.snoozeTxt1)
						+ " "
						+ new SimpleDateFormat("hh:mma").format(curr.getDate()
								.getTime()));
		}

		// Snoozing is offered when at least one flagged alarm has a snooze time above zero.
		boolean canSnooze = false;
		if ((toHandle != null) && (toHandle.size() > 0)) {
			for (int i = 0; i < toHandle.size(); i++) {
				if (toHandle.get(i).getSnoozeTime() > 0) {
					canSnooze = true;
					break;
				}
			}
		}

		// The background becomes the snooze button only for a fresh ring. Otherwise its click
		// listener is removed.
		if (canSnooze && !fromUser && !snoozing) {
			iv_background.setOnClickListener(snoozeClick);
			tv_top4.setVisibility(View.VISIBLE);
		} else {
			iv_background.setOnClickListener(null);
			tv_top4.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fills curr and multipleAlarms from one of three sources: a preview bundle, an "alarmids"
	 * list, or every activated alarm whose time has passed. Every failure path calls errorDodge,
	 * which finishes the activity, and onResume checks for that.
	 */
	private void fillMultipleAlarmsAndCurr() {
		if (extras != null) {

			// A present but false "ispreview" flag is treated as an error, not as a normal alarm.
			if (extras.containsKey("ispreview")) {
				if (extras.getBoolean("ispreview")) {
					isPreview = true;
					Toast.makeText(context, res.getString(R.string.previewtext),
							Toast.LENGTH_SHORT).show();

					storage = extras;
					// Repeat days in Monday-first order, index 0 to 6, the same order
					// calculateDate reads.
					boolean[] alarmdayToStore = {
							storage.getBoolean("_iv_repeatmonday"),
							storage.getBoolean("_iv_repeattuesday"),
							storage.getBoolean("_iv_repeatwednesday"),
							storage.getBoolean("_iv_repeatthursday"),
							storage.getBoolean("_iv_repeatfriday"),
							storage.getBoolean("_iv_repeatsaturday"),
							storage.getBoolean("_iv_repeatsunday") };

					// The computed next ring time is passed both as the date and as the original
					// date. A volume of zero is also passed as a false sound flag beside the
					// volume itself.
					Calendar c = calculateDate(storage);
					curr = new AlarmItem(storage.getString("_et_title"),
							null, c, c,
							storage.getLong("_snooze"), true,
							isRepeating(alarmdayToStore),
							storage.getBoolean("_vibrate"),
							(storage.getInt("_volume") != 0), false,
							alarmdayToStore,
							storage.getString("_musicPath"),
							storage.getInt("_screenfirst"),
							storage.getInt("_screensecond"),
							storage.getString("_picPath"),
							storage.getInt("_picRotation"),
							storage.getInt("_volume"), Calendar
									.getInstance().getTimeInMillis(),
							extras.getInt("previewBackgroundColor"),
							false);
				} else {
					errorDodge();
				}
			} else {
				// With no id list, an alarm is taken when it is activated and its alarm time is at
				// or before now, and a clone of it is stored.
				if (!extras.containsKey("alarmids")) {
					ArrayList<AlarmItem> allAlarms = db.getAllAlarms();
					if ((allAlarms == null) || (allAlarms.size() == 0)) {
						errorDodge();
						return;
					} else {
						multipleAlarms = new ArrayList<AlarmItem>();
						curr = null;
						long currentTime = Calendar.getInstance().getTimeInMillis();
						for (int i = 0; i < allAlarms.size(); i++) {
							if ((allAlarms.get(i).getAlarmTime() <= currentTime)
									&& allAlarms.get(i).isActivated()) {
								AlarmItem toAdd = AlarmItem.clone(allAlarms.get(i));
								multipleAlarms.add(toAdd);
							}
						}
						if ((multipleAlarms == null) || (multipleAlarms.size() == 0)) {
							errorDodge();
							return;
						}
					}
				} else {
					// Each id is loaded from the database. Only the first loaded alarm is checked
					// for null below.
					ArrayList<Integer> ids = extras
							.getIntegerArrayList("alarmids");
					multipleAlarms = new ArrayList<AlarmItem>();
					if ((ids != null) && (ids.size() > 0)) {
						for (int i = 0; i < ids.size(); i++) {
							multipleAlarms.add(db.getAlarm(ids.get(i)));
						}
					} else {
						errorDodge();
						return;
					}
				}

				if ((multipleAlarms != null) && (multipleAlarms.size() > 0)) {
					// The first fired alarm supplies the title, background and snooze details.
					curr = multipleAlarms.get(0);
					if (curr == null) {
						errorDodge();
						return;
					} else {
						nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						// When the "sp_notification" preference is on (the default), a
						// notification reopens this activity with the same extras and blinks the
						// LED white, 500 ms on and 500 ms off. NOTIFLASHCODE serves as both the
						// request code and the notification id that the tap handlers cancel.
						if (myUtil.loadSPBoolean("sp_notification", true)) {
							Intent intent = new Intent(this, getClass());
							intent.putExtras(getIntent().getExtras());
							PendingIntent pIntent = PendingIntent.getActivity(
									context, Constants.NOTIFLASHCODE, intent,
									Intent.FLAG_ACTIVITY_NEW_TASK);
							Notification noti = new Notification.Builder(this)
									.setSmallIcon(R.drawable.notification)
									.setContentTitle(res.getString(R.string.notificationalarmgoneoff))
									.setContentIntent(pIntent).build();
							noti.flags |= Notification.FLAG_AUTO_CANCEL;
							noti.flags |= Notification.FLAG_SHOW_LIGHTS;
							noti.ledARGB = Color.WHITE;
							noti.ledOnMS = 500;
							noti.ledOffMS = 500;

							nm.notify(Constants.NOTIFLASHCODE, noti);
						} else
							nm.cancel(Constants.NOTIFLASHCODE);

						// Marks that an alarm is ringing. errorDodge and disarmClick clear this,
						// and snoozeClick recomputes it.
						myUtil.savePrefs("sp_isringing", true);
					}
				} else {
					errorDodge();
					return;
				}
			}

		} else {
			errorDodge();
		}
	}

	/**
	 * Returns true without adding items, so the menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * A preview stops its media and closes, and a user-opened screen clears curr's pending flag
	 * and closes. A real ringing alarm cannot be left with Back, and a toast says so.
	 */
	@Override
	public void onBackPressed() {
		if (isPreview) {
			stopPreviewMedia();
			finish();
		} else if (fromUser) {
			curr.setReqHandling(false);
			db.updateAlarm(curr);
			finish();
		} else {
			Toast.makeText(context, res.getString(R.string.backdisabled),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Always releases the wake lock. A preview's media is stopped. A real alarm's media is stopped
	 * unless the pause came within a second of onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.e("LANTATIX", "op start at ar");
		if (wl != null)
			if (wl.isHeld())
				wl.release();
		if (isPreview) {
			stopPreviewMedia();
		} else {
			// Paused shortly after resuming: keep the media running and hold a new wake lock
			if (System.currentTimeMillis() - resumetimer < 1000) {
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						getPackageName());
				wl.acquire();
			} else {
				stopMediaService();
			}
		}
		onPause = true;
	}

	/**
	 * Releases the wake lock, frees the background bitmap and unregisters the headset receiver
	 * registered in onCreate.
	 */
	@SuppressLint("Wakelock")
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("LANTATIX", "od start at ar");
		if (wl != null)
			if (wl.isHeld())
				wl.release();

		if (background != null)
			background.recycle();

		unregisterReceiver(receiver);
	}

	@Override
	public void onLowMemory() {
		// Recreates the helper if this runs before onCreate set it.
		if (myUtil == null)
			myUtil = new MyUtility(context);
		myUtil.clearMemory();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Flags each fired alarm as needing handling. A one-shot alarm still at its original time, or
	 * any quick alarm, is deactivated. Other alarms are saved, recomputed by the database and
	 * replaced in the list by the fresh row. Removing and inserting at the same index keeps the
	 * loop's positions valid.
	 */
	private void invalidateAlarms() {
		if ((multipleAlarms == null) || (multipleAlarms.size() <= 0))
			return;
		for (int i = 0; i < multipleAlarms.size(); i++) {
			multipleAlarms.get(i).setReqHandling(true);
			if (((multipleAlarms.get(i).isRepeated() == false) && (multipleAlarms
					.get(i).getAlarmTime() == multipleAlarms.get(i)
					.getOriginalDate().getTimeInMillis()))
					|| multipleAlarms.get(i).isQuickAlarm()) {
				multipleAlarms.get(i).setActivated(false);
				db.updateAlarm(multipleAlarms.get(i));
			} else {
				db.updateAlarm(multipleAlarms.get(i));
				int id = multipleAlarms.get(i).getId();
				db.recomputeAlarm(id);
				multipleAlarms.remove(i);
				multipleAlarms.add(i, db.getAlarm(id));
			}
		}

	}

	/**
	 * Puts the "_tv_time" time of day on today's date with seconds and milliseconds zeroed. A
	 * one-shot time not after now moves to tomorrow. A repeating one moves to the next chosen day
	 * when today is not chosen or the time has passed.
	 */
	private Calendar calculateDate(Bundle storage) {
		Date received = new Date(storage.getLong("_tv_time"));
		boolean[] alarmdaysReceived = {
				storage.getBoolean("_iv_repeatmonday"),
				storage.getBoolean("_iv_repeattuesday"),
				storage.getBoolean("_iv_repeatwednesday"),
				storage.getBoolean("_iv_repeatthursday"),
				storage.getBoolean("_iv_repeatfriday"),
				storage.getBoolean("_iv_repeatsaturday"),
				storage.getBoolean("_iv_repeatsunday") };
		Calendar newCalendar = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		newCalendar.setTime(received);
		newCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
		newCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
		newCalendar.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
		newCalendar.set(Calendar.SECOND, 0);
		newCalendar.set(Calendar.MILLISECOND, 0);
		boolean isRepeating = isRepeating(alarmdaysReceived);
		if (isRepeating) {
			int today = (newCalendar.get(Calendar.DAY_OF_WEEK));
			today = MyUtility.todayHelper(today);
			// token counts days ahead. With today at index 2 and only index 4 chosen, index 3 adds
			// one and index 4 stops the search, so 2 days are added. With today at 5 and only 1
			// chosen, indices 6 and 0 bring the count to 3, and 5 to 6 to 0 to 1 is indeed 3 days.
			if (!alarmdaysReceived[today] || !(newCalendar.after(now))) {
				int token = 1;
				boolean hasFound = false;
				for (int i = today + 1; i < alarmdaysReceived.length; i++) {
					if (alarmdaysReceived[i] == true) {
						hasFound = true;
						break;
					} else {
						token++;
						continue;
					}
				}
				// If only today is chosen and its time has passed, both loops count up to 7, so
				// the alarm moves to the same day next week.
				if (!hasFound)
					for (int i = 0; i < alarmdaysReceived.length; i++) {
						if (alarmdaysReceived[i] == true) // at least one day is set, since the alarm repeats
							break;
						else
							token++;
						continue;
					}
				newCalendar.add(Calendar.DAY_OF_MONTH, token);
				return newCalendar;
			}
			return newCalendar;

		} else {
			if (newCalendar.before(now) || newCalendar.equals(now)) {
				newCalendar.add(Calendar.DAY_OF_MONTH, 1);

			}
		}
		return newCalendar;
	}

	/**
	 * True when any day is chosen. An empty array gives false.
	 */
	private boolean isRepeating(boolean[] days) {
		boolean result = false;
		for (int i = 0; i < days.length; i++) {
			if (days[i] == true)
				result = true;
		}
		return result;
	}

	/**
	 * Stopping goes through startService with the "stopService" flag, passing the volume read in
	 * onCreate under "OV".
	 */
	private void stopMediaService() {
		mediaService = new Intent(this, MediaRenderer.class);
		mediaService.putExtra("stopService", true);
		mediaService.putExtra("OV", originalVolume);
		startService(mediaService);
	}

	private void stopPreviewMedia() {
		stopMediaService();
	}

	/**
	 * Opens the main screen, clears the ringing preferences and finishes. Integer.MIN_VALUE is
	 * stored as the ringing id.
	 */
	private void errorDodge() {
		Intent main = new Intent(context, MainActivity.class);
		startActivity(main);
		myUtil.savePrefs("sp_isringing", false);
		myUtil.savePrefs("sp_ringingid", Integer.MIN_VALUE);
		finish();
	}

	/**
	 * Waits until sizes are known, then takes the larger of the height and width ratios so the
	 * picture covers the area above the disarm bar. For example, a 720 by 1280 display with a
	 * 200-pixel bar gives netHeight 1080. A 1000 by 1000 picture then gives ratios 1.08 and 0.72,
	 * so it is decoded near 1080 by 1080.
	 */
	private final Runnable getBackgroundRunnable = new Runnable() {

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			size.x = display.getWidth();
			size.y = display.getHeight();

			width = size.x;
			height = size.y;
			if ((width == 0)
					|| (rl_turnoffalarm.getMeasuredHeight() == 0)) {
				iv_background.postDelayed(getBackgroundRunnable, 100);

				return;
			} else {
				int picWidth, picHeight;
				if ((curr != null) && (curr.getPicPath() != null)) {
					Pair<Integer, Integer> dimens = MyUtility
							.getDimensionsFromFile(res, curr.getPicPath());
					picWidth = dimens.first;
					picHeight = dimens.second;
					// At a rotation of 90 or 270 the file's width and height are swapped to match
					// the picture as displayed.
					if ((curr.getPicRotation() == 90)
							|| (curr.getPicRotation() == 270)) {
						picHeight = dimens.first;
						picWidth = dimens.second;
					}

				} else { // the default background is not rotated
					Pair<Integer, Integer> dimens = MyUtility
							.getDimensionsFromResource(res,
									R.drawable.default_background);
					picWidth = dimens.first;
					picHeight = dimens.second;
				}
				netHeight = height - rl_turnoffalarm.getHeight();
				float scaleHeight = (float) netHeight / (float) picHeight;
				float scaleWidth = (float) width / (float) picWidth;
				float scale = (scaleHeight > scaleWidth) ? scaleHeight
						: scaleWidth;

				Matrix m = new Matrix();
				if ((curr != null) && (curr.getPicPath() != null)) {
					background = MyUtility.decodeSampledBitmapFromFile(
							curr.getPicPath(), (int) (picWidth * scale),
							(int) (picHeight * scale));
					// If the file cannot be decoded, the default background is used and curr's
					// rotation is reset to 0, so no rotation is applied to it.
					if (background == null) {
						background = MyUtility.decodeSampledBitmapFromResource(
								res,
								R.drawable.default_background,
								res.getInteger(R.integer.addalarmphotowidth),
								res.getInteger(R.integer.addalarmphotoheight));
						curr.setPicRotation(0);
					}
					m.postRotate(curr.getPicRotation());
					// The matrix rotates before it scales, so for 90 or 270 the decoded width and
					// height are swapped again.
					if ((curr.getPicRotation() == 90)
							|| (curr.getPicRotation() == 270)) {
						picHeight = background.getWidth();
						picWidth = background.getHeight();
					} else {
						picWidth = background.getWidth();
						picHeight = background.getHeight();
					}

				} else {

					background = MyUtility.decodeSampledBitmapFromResource(res,
							R.drawable.default_background, (int) (picWidth
									* scale), (int) (picHeight * scale));
					picWidth = background.getWidth();
					picHeight = background.getHeight();
				}

				// The ratios are recomputed from the bitmap actually decoded, since sampled
				// decoding need not return the requested size.
				scaleHeight = (float) netHeight / (float) picHeight;
				scaleWidth = (float) width / (float) picWidth;
				scale = (scaleHeight > scaleWidth) ? scaleHeight : scaleWidth;
				m.postScale(scale, scale);
				// If createBitmap throws, the rotated and scaled copy is not made and the unscaled
				// decoded bitmap is shown.
				try {
					background = Bitmap.createBitmap(background, 0, 0,
							background.getWidth(), background.getHeight(), m,
							false);

				} catch (Exception e) {

				}
				iv_background.setAdjustViewBounds(true);
				iv_background.setImageBitmap(background);
				// Kept hidden until iv_backgroundScaleRunnable has applied its scale.
				iv_background.setVisibility(View.INVISIBLE);
				iv_background.post(iv_backgroundScaleRunnable);

			}
		}
	};

	/**
	 * Waits for iv_background to be laid out, sizes the scroll view to width by netHeight, then
	 * scales the image about its centre. The scale is the bitmap height divided by the view height
	 * when the bitmap is taller, and 1 otherwise: 1080 over 900 gives 1.2.
	 */
	private final Runnable iv_backgroundScaleRunnable = new Runnable() {

		@Override
		public void run() {
			if (iv_background.getWidth() == 0) {
				iv_background.postDelayed(iv_backgroundScaleRunnable, 100);
			} else {

				float scaleY = (background.getHeight() > iv_background
						.getHeight()) ? ((float) background.getHeight() / (float) iv_background
						.getHeight()) : 1;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, netHeight);
				sv.setLayoutParams(lp);

				ScaleAnimation anim = new ScaleAnimation(1,
						scaleY, /* from x scale to x scale */
						1, scaleY, /* from y scale to y scale */
						Animation.RELATIVE_TO_SELF, 0.5f, /* relative to itself */
						Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setInterpolator(new LinearInterpolator());
				// A 1 ms animation with fill-after applies the scale almost at once and keeps it.
				anim.setDuration(1);
				anim.setFillAfter(true);

				iv_background.startAnimation(anim);
				iv_background.setVisibility(View.VISIBLE);

			}
		}
	};

	/**
	 * Shows the current time and reposts itself at the next whole minute. At 10:15:42 the next run
	 * comes about 18 seconds later. Milliseconds are not zeroed, so it fires near the boundary
	 * rather than exactly on it.
	 */
	private final Runnable tv_top2Runnable = new Runnable() {

		@Override
		public void run() {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat sdf;
			if (is24) {
				sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			} else {
				sdf = new SimpleDateFormat("hh:mma", Locale.getDefault());
			}

			tv_top2.setText(sdf.format(c.getTime()));

			Calendar nextMinute = Calendar.getInstance();
			nextMinute.add(Calendar.MINUTE, 1);
			nextMinute.set(Calendar.SECOND, 0);
			tv_top2.postDelayed(tv_top2Runnable, nextMinute.getTimeInMillis()
					- c.getTimeInMillis());
		}
	};

	/**
	 * Press changes the bar background and release performs a click. Other actions return false.
	 */
	private View.OnTouchListener disarmTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = false;
			int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN) {
				rl_turnoffalarm
						.setBackgroundResource(R.drawable.iv_navigation_background);
				ret = true;
			} else if (action == MotionEvent.ACTION_UP) {
				v.performClick();
				ret = true;
			}
			return ret;
		}
	};

	/**
	 * Stops the sound and releases the lock, then resets every flagged alarm. Quick alarms are
	 * deleted. Other alarms go back to their original date, one-shot ones are deactivated, and all
	 * are recomputed. The screen then moves to AlarmReceiver2 if any normal alarm was flagged,
	 * otherwise to the main screen or the background.
	 */
	private View.OnClickListener disarmClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopMediaService();
			if (wl != null)
				if (wl.isHeld())
					wl.release();

			if (!isPreview) {
				if(nm != null)
					nm.cancel(Constants.NOTIFLASHCODE);
				snoozing = false;
				myUtil.savePrefs("sp_isringing", false);
				myUtil.savePrefs("sp_ringingid", Integer.MIN_VALUE);

				// curr is saved as flagged first, so the database query below includes it.
				curr.setReqHandling(true);

				db.updateAlarm(curr);
				ArrayList<AlarmItem> allAlarms = db.getAllAlarms();
				toHandle = new ArrayList<AlarmItem>();
				for (int i = 0; i < allAlarms.size(); i++) {
					if (allAlarms.get(i).isReqHandling())
						toHandle.add(allAlarms.get(i));
				}
				for (int i = 0; i < toHandle.size(); i++) {
					if (toHandle.get(i).isQuickAlarm())
						db.deleteAlarm(toHandle.get(i));
					else {
						if (toHandle.get(i).isRepeated() == false) {
							toHandle.get(i).setActivated(false);
						}
						toHandle.get(i).setDate(toHandle.get(i).getOriginalDate());
						toHandle.get(i).setAlarmTime(toHandle.get(i).getOriginalDate().getTimeInMillis());
						db.updateAlarm(toHandle.get(i));
						db.recomputeAlarm(toHandle.get(i).getId());
					}
				}
				// Refreshes the schedule after the database changes above.
				myUtil.callService();

				boolean hasNormalAlarms = false;

				for (int i = 0; i < toHandle.size(); i++) {
					if (toHandle.get(i).isQuickAlarm() == false) {
						hasNormalAlarms = true;
						break;
					}
				}

				if (hasNormalAlarms) {
					Intent newIntent = new Intent(context, AlarmReceiver2.class);
					newIntent.putExtras(extras);
					startActivity(newIntent);
					finish();
				} else {
					// isForeground is a Boolean that may be null, which counts as not in front.
					if (MainActivity.isForeground != null
							&& MainActivity.isForeground) {
						Intent newIntent = new Intent(context,
								MainActivity.class);

						startActivity(newIntent);
						finish();
					} else {
						Log.e("LANTATIX", isTaskRoot() + "");
						finish();
						moveTaskToBack(true);
					}
				}
			} else {
				stopPreviewMedia();
				finish();
			}
		}
	};

	/**
	 * Stops the sound and reschedules every flagged alarm that has a snooze time. Alarms without
	 * one are recomputed (repeating ones) or deactivated (quick ones are also deleted). The screen
	 * then stays open in the snoozing state, showing the earliest snooze time.
	 */
	private final View.OnClickListener snoozeClick = new View.OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			AlarmItem nextSnooze = null;
			rl_alarmreceiverparent.setKeepScreenOn(false);
			stopMediaService();
			if (wl != null)
				if (wl.isHeld())
					wl.release();
			if (!isPreview) {
				if(nm != null)
					nm.cancel(Constants.NOTIFLASHCODE);
				ArrayList<AlarmItem> allAlarms = db.getAllAlarms();
				toHandle = new ArrayList<AlarmItem>();

				for (int i = 0; i < allAlarms.size(); i++) {
					if (allAlarms.get(i).isReqHandling())
						toHandle.add(allAlarms.get(i));
				}
				if ((toHandle != null) && (toHandle.size() > 0)) {
					for (int i = 0; i < toHandle.size(); i++) {
						Calendar toModify = Calendar.getInstance();
						if (toHandle.get(i).getSnoozeTime() > 0) {
							// The snooze time is in milliseconds and is cut to whole minutes:
							// 300000 ms tapped at 07:02:40 gives 07:07:00, and 90000 ms adds only
							// one minute.
							int toAdd = (int) (toHandle.get(i).getSnoozeTime() / 60000);

							toModify.add(Calendar.MINUTE, toAdd);
							toModify.set(Calendar.SECOND, 0);
							toModify.set(Calendar.MILLISECOND, 0);
							toHandle.get(i).setDate(toModify);
							toHandle.get(i)
									.setAlarmTime(toModify.getTimeInMillis());
							toHandle.get(i).setActivated(true);
							toHandle.get(i).setReqHandling(false);
							// nextSnooze keeps a clone of the earliest rescheduled alarm for the
							// label below.
							if (nextSnooze == null) {
								nextSnooze = AlarmItem.clone(toHandle.get(i));
							} else {
								if (nextSnooze.getDate().after(
										toHandle.get(i).getDate())) {
									nextSnooze = AlarmItem
											.clone(toHandle.get(i));
								}
							}
							db.updateAlarm(toHandle.get(i));
						} else {
							if (toHandle.get(i).isRepeated()
									&& !toHandle.get(i).isQuickAlarm()) {
								toHandle.get(i).setReqHandling(false);
								db.updateAlarm(toHandle.get(i));
								int id = toHandle.get(i).getId();
								db.recomputeAlarm(id);
								toHandle.remove(i);
								toHandle.add(i, db.getAlarm(id));
								Toast.makeText(
										context,
										res.getString(R.string.nosnoozetext1)
												+ toHandle.get(i).getTitle()
												+ res.getString(R.string.nosnoozetext2),
										Toast.LENGTH_LONG).show();
							} else {
								toHandle.get(i).setActivated(false);
								if (toHandle.get(i).isQuickAlarm()) {
									db.deleteAlarm(toHandle.get(i));
								}
							}
							db.updateAlarm(toHandle.get(i));
						}
						// Keeps curr in step with its database row so the labels and onResume see
						// the new time.
						if (curr.getId() == toHandle.get(i).getId()) {
							curr.setDate(toHandle.get(i).getDate());
							curr.setAlarmTime(toHandle.get(i).getAlarmTime());
							curr.setActivated(true);
							curr.setReqHandling(false);
						}

					}

				}

				// Refreshes the schedule after the snooze changes.
				myUtil.callService();

				iv_background.setOnClickListener(null);
				snoozing = true;

				// If no alarm was snoozed, the label shows curr's own date.
				if (is24) {
					if (nextSnooze == null)
						nextSnooze = AlarmItem.clone(curr);
					tv_top3.setText(res.getString(R.string.snoozeTxt1)
							+ " "
							+ new SimpleDateFormat("HH:mm")
									.format(nextSnooze.getDate().getTime()));

				} else {
					if (nextSnooze == null)
						nextSnooze = AlarmItem.clone(curr);
					tv_top3.setText(res.getString(R.string.snoozeTxt1)
							+ " "
							+ new SimpleDateFormat("hh:mma").format(nextSnooze
									.getDate().getTime()));
				}
				tv_top3.setVisibility(View.VISIBLE);
				tv_top4.setVisibility(View.INVISIBLE);

				// allAlarms holds the same objects the loop above edited, so this keeps the ones
				// still flagged and activated. sp_isringing stays true only if any remain.
				toHandle = new ArrayList<AlarmItem>();
				for (int i = 0; i < allAlarms.size(); i++) {
					if (allAlarms.get(i).isReqHandling()
							&& allAlarms.get(i).isActivated())
						toHandle.add(allAlarms.get(i));
				}
				if ((toHandle != null) && (toHandle.size() > 0))
					myUtil.savePrefs("sp_isringing", true);
				else
					myUtil.savePrefs("sp_isringing", false);
			} else {
				stopPreviewMedia();
				finish();
			}
		}
	};

}
