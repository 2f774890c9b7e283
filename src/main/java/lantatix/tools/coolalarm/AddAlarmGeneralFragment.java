/*
 * Backs the general page of the add or edit alarm screen: it shows and collects the title, notes,
 * time, repeat days, snooze length, vibrate flag and volume, then hands them to the host activity
 * as a Bundle. Views are found in onCreateView, listeners are attached in onActivityCreated, and
 * onResume fills the views either from a stored alarm (when the arguments carry "alarmid") or from
 * the fragment's own fields for a new alarm. The click listeners change those shared fields and
 * redraw their images. packStorage copies the fields into the activity's storage Bundle, which
 * onResume reads back only in edit mode. The fragment is retained, so its fields outlive a
 * recreated activity.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lantatix.tools.coolalarm.util.MyUtility;

public class AddAlarmGeneralFragment extends Fragment
{
	/**
	 * myUtil is null before the first onResume and after onDestroy, so one is built from context
	 * here before clearMemory is called.
	 */
	@Override
	public void onLowMemory()
	{
		if (myUtil == null)
			myUtil = new MyUtility(context);
		myUtil.clearMemory();
	}

	private MyUtility myUtil;
	/**
	 * Whether times are shown in 24-hour form; set in onResume and read by the time dialog, so the
	 * dialog needs onResume to have run first.
	 */
	private boolean is24;
	private Context context;
	private DBHandler db;
	private Resources res;

	/**
	 * The alarm being edited, loaded through DBHandler in onResume; it stays null for a new alarm
	 * and is cleared in onDestroy.
	 */
	private AlarmItem curr;
	private boolean vibrate;
	private int volume = Integer.MIN_VALUE; // no volume yet: onCreateView starts it at the maximum
	private long snoozeTime;
	private boolean[] alarmday;
	/**
	 * The alarm's date and time; onResume assigns it, and the dialog and packStorage write into
	 * it, so both need onResume to have run.
	 */
	private Calendar date;
	/**
	 * The fragment's argument bundle: "alarmid" selects edit mode and "tppopup" opens the time
	 * dialog at once.
	 */
	private Bundle extras;
	/**
	 * The time picker dialog built by the last click on the time; onPause dismisses it if it is
	 * showing.
	 */
	private Dialog mytp;

	private RelativeLayout rl_addalarmgeneralparent; // for setting the
														// background color

	private EditText et_title, et_notes; // edittext for title and notes
	private TextView tv_time, tv_time2, tv_type2; // textview for time label,
													// time text and type
	private SeekBar sb_volume;

	private ImageView iv_repeatmonday, iv_repeattuesday, iv_repeatwednesday; // imageview
																				// for
																				// repeat
																				// day
	private ImageView iv_repeatthursday, iv_repeatfriday, iv_repeatsaturday;
	private ImageView iv_repeatsunday;

	private ImageView iv_snooze1, iv_snooze2, iv_snooze3, iv_snooze4; // imageview
																		// to
																		// control
																		// snooze
																		// time

	private ImageView iv_vibrate, iv_sound; // imageview to control the type of
											// alarm alert
	private final long SNOOZE1 = 0 * 60 * 1000; // variable to hold the
												// correspond snooze time
	private final long SNOOZE2 = 5 * 60 * 1000;
	private final long SNOOZE3 = 15 * 60 * 1000;
	private final long SNOOZE4 = 30 * 60 * 1000;
	/**
	 * Set when onResume finds "alarmid"; packStorage then keeps curr's activated flag instead of
	 * storing true.
	 */
	private boolean isModifying = false;
	/**
	 * Mirrors the "tppopup" argument.
	 */
	private boolean tpPopup = false;

	/**
	 * Integer.MIN_VALUE in both means no time has been picked yet: the dialog then starts at the
	 * current clock, and onResume leaves date as it built it. Once a time is confirmed, hour and
	 * minute are reapplied to date on every resume.
	 */
	private int hour = Integer.MIN_VALUE;
	private int minute = Integer.MIN_VALUE;

	public AddAlarmGeneralFragment()
	{
		// Index 0 is Monday through 6 for Sunday, which differs from Calendar.DAY_OF_WEEK
		// numbering.
		alarmday = new boolean[7]; // require by imageview repeat
		vibrate = true; // vibrate is default
		snoozeTime = SNOOZE2; // a new alarm starts with the 5-minute snooze selected
		// Keeps this instance, and so every field above, when the activity is recreated;
		// onCreateView still runs again and rebinds every view field.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_add_alarm_general, container, false);

		rl_addalarmgeneralparent = (RelativeLayout) view
				.findViewById(R.id.rl_addalarmgeneralparent); // assign the
																// layout
		rl_addalarmgeneralparent.setOnFocusChangeListener(new OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Hides the soft keyboard when the page's background layout takes focus. res is
				// also loaded here if it is still null.
				if (hasFocus)
				{
					if (res == null)
					{
						res = getActivity().getResources();
					}
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}

			}
		});
		// Both text fields share etListener, which toggles the host activity's ad while one of
		// them has focus.
		et_title = (EditText) view.findViewById(R.id.et_title);
		et_title.setOnFocusChangeListener(etListener);
		et_notes = (EditText) view.findViewById(R.id.et_notes);
		et_notes.setOnFocusChangeListener(etListener); // assign the focus
														// change listener for
														// editing text

		tv_time = (TextView) view.findViewById(R.id.tv_time); // assign the time
																// label
		tv_time2 = (TextView) view.findViewById(R.id.tv_time2); // assign the
																// time text

		// assign the repeat imageview
		iv_repeatmonday = (ImageView) view.findViewById(R.id.iv_repeatmonday);

		iv_repeattuesday = (ImageView) view.findViewById(R.id.iv_repeattuesday);

		iv_repeatwednesday = (ImageView) view.findViewById(R.id.iv_repeatwednesday);

		iv_repeatthursday = (ImageView) view.findViewById(R.id.iv_repeatthursday);

		iv_repeatfriday = (ImageView) view.findViewById(R.id.iv_repeatfriday);

		iv_repeatsaturday = (ImageView) view.findViewById(R.id.iv_repeatsaturday);

		iv_repeatsunday = (ImageView) view.findViewById(R.id.iv_repeatsunday);

		// assign the snooze image view
		iv_snooze1 = (ImageView) view.findViewById(R.id.iv_snooze1);

		iv_snooze2 = (ImageView) view.findViewById(R.id.iv_snooze2);

		iv_snooze3 = (ImageView) view.findViewById(R.id.iv_snooze3);

		iv_snooze4 = (ImageView) view.findViewById(R.id.iv_snooze4);

		// assign the textview to control the type of alert
		tv_type2 = (TextView) view.findViewById(R.id.tv_type2);

		iv_vibrate = (ImageView) view.findViewById(R.id.iv_vibrate);

		iv_sound = (ImageView) view.findViewById(R.id.iv_sound);
		AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// volume starts at the stream maximum, not the 80% shown on the bar, and keeps a value
		// already chosen when the retained fragment makes its view again. The seek-bar listener
		// is attached only in onActivityCreated, so this setProgress does not change volume.
		// onResume later sets the bar from volume.
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (volume == Integer.MIN_VALUE)
			volume = max;
		sb_volume = (SeekBar) view.findViewById(R.id.sb_volume);
		sb_volume.setMax(max);
		sb_volume.setProgress((int) (0.8 * max));

		return view;
	}

	private final OnClickListener timeOnClick = new OnClickListener()
	{

		Calendar c = Calendar.getInstance();

		@Override
		public void onClick(View v)
		{
			prepareTimePickerDialog();
		}

		// Builds a fresh dialog on every click; res and is24 come from onResume, so this must not
		// run before it.
		private void prepareTimePickerDialog()
		{
			mytp = new Dialog(getActivity(), res.getInteger(R.integer.myDialog));
			mytp.setContentView(R.layout.mytimepickerdialog);
			mytp.setTitle(res.getString(R.string.addalarmtimepickerdialog));
			final TimePicker tp_content = (TimePicker) mytp.findViewById(R.id.tp_content);
			tp_content.setIs24HourView(is24); // detect system setting
			// Both sentinels unset: start at the current clock, e.g. 07:42 now shows 07:42;
			// otherwise reopen at the last confirmed time.
			if (hour == Integer.MIN_VALUE && minute == Integer.MIN_VALUE)
			{
				tp_content.setCurrentHour(Calendar.getInstance().get
						(Calendar.HOUR_OF_DAY));
				tp_content.setCurrentMinute
						(Calendar.getInstance().get(Calendar.MINUTE));
			} else
			{
				tp_content.setCurrentHour(hour);
				tp_content.setCurrentMinute(minute);
			}
			ImageView iv_no = (ImageView) mytp.findViewById(R.id.iv_no);
			iv_no.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					mytp.dismiss();

				}
			});
			ImageView iv_yes = (ImageView) mytp.findViewById(R.id.iv_yes);
			iv_yes.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// clearFocus commits a value typed into the picker's text fields before it is
					// read.
					tp_content.clearFocus();
					hour = tp_content.getCurrentHour();
					minute = tp_content.getCurrentMinute();

					// Writes the picked time into date with seconds cleared; hour and minute are
					// kept so onResume can reapply them after it rebuilds date.
					date.set(Calendar.HOUR_OF_DAY, hour);
					date.set(Calendar.MINUTE, minute);
					date.set(Calendar.SECOND, 0);
					// For 14:05, "HH:mm" gives 14:05 and "hh:mma" gives 02:05PM in an English
					// locale.
					if (is24)
					{
						tv_time2.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date
								.getTime()));
					} else
					{
						tv_time2.setText(new SimpleDateFormat("hh:mma", Locale.getDefault()).format(date
								.getTime()));
					}
					if (mytp.isShowing())
						mytp.dismiss();

				}
			});
			// Only a launch with "tppopup" true makes Back on the dialog also finish the whole
			// activity.
			if (extras != null && extras.containsKey("tppopup"))
			{
				tpPopup = extras.getBoolean("tppopup");
				if (tpPopup)
				{
					mytp.setOnKeyListener(new Dialog.OnKeyListener()
					{

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
						{
							if (keyCode == KeyEvent.KEYCODE_BACK)
							{ // the Back key closes the dialog and the
								// activity
								mytp.dismiss();
								getActivity().finish();
								return true;
							}
							return false;
						}
					});
					// Clearing the flag in the argument bundle stops onResume from opening the
					// dialog again. Since onPause dismisses the dialog, this also runs when the
					// page is paused.
					mytp.setOnDismissListener(new DialogInterface.OnDismissListener()
					{

						@Override
						public void onDismiss(DialogInterface dialog)
						{
							tpPopup = false;
							extras.putBoolean("tppopup", false);
						}
					});
				}
			}
			mytp.show();
		}

	};

	private final OnClickListener repeatOnClick = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int vid = v.getId();
			// idx stays -1 for a view not listed below, and such a click changes nothing.
			int idx = -1;
			switch (vid)
			{
				case R.id.iv_repeatmonday:
					idx = 0;
					break;
				case R.id.iv_repeattuesday:
					idx = 1;
					break;
				case R.id.iv_repeatwednesday:
					idx = 2;
					break;
				case R.id.iv_repeatthursday:
					idx = 3;
					break;
				case R.id.iv_repeatfriday:
					idx = 4;
					break;
				case R.id.iv_repeatsaturday:
					idx = 5;
					break;
				case R.id.iv_repeatsunday:
					idx = 6;
					break;
			}
			if (idx >= 0)
			{
				// Toggles the day and swaps that day's image to match, e.g. a first tap on
				// Wednesday sets alarmday[2] to true and shows wed_on.
				alarmday[idx] = !alarmday[idx];
				switch (idx)
				{
					case 0:
						iv_repeatmonday.setImageResource(alarmday[idx] ? R.drawable.mon_on : R.drawable.mon_off);
						break;
					case 1:
						iv_repeattuesday.setImageResource(alarmday[idx] ? R.drawable.tue_on : R.drawable.tue_off);
						break;
					case 2:
						iv_repeatwednesday.setImageResource(alarmday[idx] ? R.drawable.wed_on : R.drawable.wed_off);
						break;
					case 3:
						iv_repeatthursday.setImageResource(alarmday[idx] ? R.drawable.thu_on : R.drawable.thu_off);
						break;
					case 4:
						iv_repeatfriday.setImageResource(alarmday[idx] ? R.drawable.fri_on : R.drawable.fri_off);
						break;
					case 5:
						iv_repeatsaturday.setImageResource(alarmday[idx] ? R.drawable.sat_on : R.drawable.sat_off);
						break;
					case 6:
						iv_repeatsunday.setImageResource(alarmday[idx] ? R.drawable.sun_on : R.drawable.sun_off);
						break;
				}
			}
		}
	};

	private final OnClickListener snoozeOnClick = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int vid = v.getId();
			// All four images are turned off first, so only the tapped one ends up lit and
			// snoozeTime matches it.
			iv_snooze1.setImageResource(R.drawable.snooze_off);
			iv_snooze2.setImageResource(R.drawable.snooze5_off);
			iv_snooze3.setImageResource(R.drawable.snooze15_off);
			iv_snooze4.setImageResource(R.drawable.snooze30_off);
			switch (vid)
			{
				case R.id.iv_snooze1:
					snoozeTime = SNOOZE1;
					iv_snooze1.setImageResource(R.drawable.snooze_on);
					break;
				case R.id.iv_snooze2:
					snoozeTime = SNOOZE2;
					iv_snooze2.setImageResource(R.drawable.snooze5_on);
					break;
				case R.id.iv_snooze3:
					snoozeTime = SNOOZE3;
					iv_snooze3.setImageResource(R.drawable.snooze15_on);
					break;
				case R.id.iv_snooze4:
					snoozeTime = SNOOZE4;
					iv_snooze4.setImageResource(R.drawable.snooze30_on);
					break;
			}
		}
	};

	private final OnClickListener vibratesoundClick = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			int vid = v.getId();
			switch (vid)
			{
				case R.id.iv_vibrate:
					// Turning vibrate on gives a 100 ms buzz; context is set in onAttach.
					vibrate = !vibrate;

					if (vibrate)
					{
						Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						vb.vibrate(100);
					}
					break;

				case R.id.iv_sound:
					// The sound image switches volume between 0 and 50. setProgress then moves the
					// bar, which clamps to its max, and when its progress changes
					// seekBarChangeListener copies that value back into volume.
					if (volume > 0)
						volume = 0;
					else
						volume = 50;
					sb_volume.setProgress(volume);
					break;
			}

			// Redraws the label and both images from the pair (vibrate, volume > 0); e.g. vibrate
			// on with volume 0 shows the vibrate-only text. onResume makes the same four-way
			// choice.
			if (vibrate && volume > 0)
			{ // is vibrate and volume > 0
				tv_type2.setText(res.getString(R.string.addalarmtypesv));
				iv_vibrate.setImageResource(R.drawable.vibrate_on);
				iv_sound.setImageResource(R.drawable.sound_on);
			} else if (vibrate && volume == 0)
			{ // is vibrate and volume == 0
				tv_type2.setText(res.getString(R.string.addalarmtypev));
				iv_vibrate.setImageResource(R.drawable.vibrate_on);
				iv_sound.setImageResource(R.drawable.sound_off);
			} else if (!vibrate && volume > 0)
			{ // not vibrate and volume > 0
				tv_type2.setText(res.getString(R.string.addalarmtypes));
				iv_vibrate.setImageResource(R.drawable.vibrate_off);
				iv_sound.setImageResource(R.drawable.sound_on);
			} else
			{ // not vibrate and volume == 0
				tv_type2.setText(res.getString(R.string.addalarmtypenone));
				iv_vibrate.setImageResource(R.drawable.vibrate_off);
				iv_sound.setImageResource(R.drawable.sound_off);
			}

		}
	};

	private final OnSeekBarChangeListener seekBarChangeListener = new OnSeekBarChangeListener()
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Every bar change, by the user or by setProgress, updates volume; only the sound
			// image is redrawn here, not the type label.
			volume = progress;
			if (volume == 0)
				iv_sound.setImageResource(R.drawable.sound_off);
			else
				iv_sound.setImageResource(R.drawable.sound_on);

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}

	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so every view field is set; each listener writes into the
		// shared fields that onResume and packStorage read.
		tv_time.setOnClickListener(timeOnClick);
		tv_time2.setOnClickListener(timeOnClick);
		iv_repeatmonday.setOnClickListener(repeatOnClick);
		iv_repeattuesday.setOnClickListener(repeatOnClick);
		iv_repeatwednesday.setOnClickListener(repeatOnClick);
		iv_repeatthursday.setOnClickListener(repeatOnClick);
		iv_repeatfriday.setOnClickListener(repeatOnClick);
		iv_repeatsaturday.setOnClickListener(repeatOnClick);
		iv_repeatsunday.setOnClickListener(repeatOnClick);
		iv_snooze1.setOnClickListener(snoozeOnClick);

		iv_snooze2.setOnClickListener(snoozeOnClick);

		iv_snooze3.setOnClickListener(snoozeOnClick);

		iv_snooze4.setOnClickListener(snoozeOnClick);

		iv_vibrate.setOnClickListener(vibratesoundClick);
		iv_sound.setOnClickListener(vibratesoundClick);
		sb_volume.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	private final OnFocusChangeListener etListener = new OnFocusChangeListener()
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// The host must be an AddAlarmActivity; the ad is turned off while a text field has
			// focus and back on when it loses focus.
			AddAlarmActivity parent = (AddAlarmActivity) getActivity();
			if (hasFocus)
				parent.disableAd();
			else
				parent.enableAd();
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// context is normally set in onAttach; the application context is used rather than the
		// activity itself.
		if (context == null)
			context = getActivity().getApplicationContext();
		// A fresh MyUtility on each resume; onDestroy drops it.
		myUtil = new MyUtility(context);
		res = context.getResources(); // then assign resource
		// detect1224 may give null; only then does the saved "sp_24" preference decide, with false
		// as its default.
		if (myUtil.detect1224() != null)
		{
			is24 = myUtil.detect1224(); // first try to detect the format
		} else
		{
			is24 = myUtil.loadSPBoolean("sp_24", false); // then get is24 by
															// using shared
															// preferences
		}
		// Reads the arguments once; extras is that same bundle, so the dismiss listener's change
		// to "tppopup" is seen here.
		if (extras == null)
			extras = getArguments();
		SimpleDateFormat sdf;
		if (is24)
		{
			sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		} else
		{
			sdf = new SimpleDateFormat("hh:mma", Locale.getDefault());
		}

		Bundle storage;
		// Edit mode: the alarm is loaded from the database on every resume, and any packed edits
		// are then laid over it.
		if (extras != null && extras.containsKey("alarmid"))
		{ // if it has extras and alarmid, it means to modify the alarm
			isModifying = true;
			db = new DBHandler(context);
			curr = db.getAlarm(extras.getInt("alarmid"));
			date = curr.getDate();
			if (hour != Integer.MIN_VALUE && minute != Integer.MIN_VALUE)
			{ // if they are not Integer.MIN_VALUE, it means either they are
				// initiated first, or updated by the dialog
				date.set(Calendar.HOUR_OF_DAY, hour);
				date.set(Calendar.MINUTE, minute);
			}
			storage = ((AddAlarmActivity) getActivity()).getStorage();
			// The "_et_title" key marks that packStorage has run; its values replace the database
			// ones. The time is not read from storage; hour and minute above carry it.
			if (storage != null && storage.containsKey("_et_title"))
			{
				// first check the storage, if exist, set them. Otherwise
				// curr.title is default
				curr.setTitle(storage.getString("_et_title"));
				curr.setNotes(storage.getString("_et_notes"));
				boolean[] storageDays = {storage.getBoolean("_iv_repeatmonday"),
						storage.getBoolean("_iv_repeattuesday"),
						storage.getBoolean("_iv_repeatwednesday"),
						storage.getBoolean("_iv_repeatthursday"),
						storage.getBoolean("_iv_repeatfriday"),
						storage.getBoolean("_iv_repeatsaturday"),
						storage.getBoolean("_iv_repeatsunday")};
				curr.setAlarmDay(storageDays);
				curr.setSnoozeTime(storage.getLong("_snooze"));
				curr.setActivated(storage.getBoolean("_activated"));
				curr.setVibrate(storage.getBoolean("_vibrate"));
				curr.setVolume(storage.getInt("_volume"));
			}
			// Copies the alarm into the fields that the click listeners and packStorage use, so
			// both work on the loaded values.
			snoozeTime = curr.getSnoozeTime();
			vibrate = curr.isVibrate();
			volume = curr.getVolume();
			alarmday = curr.getAlarmDay();
			// An edited alarm keeps its own background color.
			rl_addalarmgeneralparent.setBackgroundColor(curr
					.getBackgroundColor());
			et_title.setText(curr.getTitle());

			et_notes.setText(curr.getNotes());
			tv_time2.setText(sdf.format(curr.getDate().getTime())); // update the
																	// date and
																	// time
																	// correspond
																	// to the
																	// alarm
																	// item

			// processing the repeat day
			iv_repeatmonday
					.setImageResource(curr.getAlarmDay()[0] ? R.drawable.mon_on
							: R.drawable.mon_off);
			iv_repeattuesday
					.setImageResource(curr.getAlarmDay()[1] ? R.drawable.tue_on
							: R.drawable.tue_off);
			iv_repeatwednesday
					.setImageResource(curr.getAlarmDay()[2] ? R.drawable.wed_on
							: R.drawable.wed_off);
			iv_repeatthursday
					.setImageResource(curr.getAlarmDay()[3] ? R.drawable.thu_on
							: R.drawable.thu_off);
			iv_repeatfriday
					.setImageResource(curr.getAlarmDay()[4] ? R.drawable.fri_on
							: R.drawable.fri_off);
			iv_repeatsaturday
					.setImageResource(curr.getAlarmDay()[5] ? R.drawable.sat_on
							: R.drawable.sat_off);
			iv_repeatsunday
					.setImageResource(curr.getAlarmDay()[6] ? R.drawable.sun_on
							: R.drawable.sun_off);

			// control which snooze image is turning on
			iv_snooze1.setImageResource(curr.getSnoozeTime() == SNOOZE1 ? R.drawable.snooze_on
					: R.drawable.snooze_off);

			iv_snooze2.setImageResource(curr.getSnoozeTime() == SNOOZE2 ? R.drawable.snooze5_on
					: R.drawable.snooze5_off);

			iv_snooze3.setImageResource(curr.getSnoozeTime() == SNOOZE3 ? R.drawable.snooze15_on
					: R.drawable.snooze15_off);

			iv_snooze4.setImageResource(curr.getSnoozeTime() == SNOOZE4 ? R.drawable.snooze30_on
					: R.drawable.snooze30_off);

			// check if it is vibrate, and the volume > 0
			if (curr.isVibrate() && curr.getVolume() > 0)
			{ // is vibrate and volume > 0
				tv_type2.setText(res.getString(R.string.addalarmtypesv));
				iv_vibrate.setImageResource(R.drawable.vibrate_on);
				iv_sound.setImageResource(R.drawable.sound_on);
			} else if (curr.isVibrate() && curr.getVolume() == 0)
			{ // is vibrate and volume == 0
				tv_type2.setText(res.getString(R.string.addalarmtypev));
				iv_vibrate.setImageResource(R.drawable.vibrate_on);
				iv_sound.setImageResource(R.drawable.sound_off);
			} else if (!curr.isVibrate() && curr.getVolume() > 0)
			{ // not vibrate and volume > 0
				tv_type2.setText(res.getString(R.string.addalarmtypes));
				iv_vibrate.setImageResource(R.drawable.vibrate_off);
				iv_sound.setImageResource(R.drawable.sound_on);
			} else
			{ // not vibrate and volume == 0
				tv_type2.setText(res.getString(R.string.addalarmtypenone));
				iv_vibrate.setImageResource(R.drawable.vibrate_off);
				iv_sound.setImageResource(R.drawable.sound_off);
			}
			// Moving the bar fires seekBarChangeListener, which echoes the value into volume.
			sb_volume.setProgress(curr.getVolume());

		} else
		{ // add the new alarm

			// New alarm: the views are drawn from the fields, which start from the constructor
			// defaults and keep the user's choices across resumes because the fragment is
			// retained.
			isModifying = false;
			// date restarts at now on every resume; only a picked hour and minute are carried
			// over, while seconds keep the current clock until packStorage clears them.
			date = Calendar.getInstance();
			if (hour != Integer.MIN_VALUE && minute != Integer.MIN_VALUE)
			{ // if they are not Integer.MIN_VALUE, it means either they are
				// initiated first, or updated by the dialog
				date.set(Calendar.HOUR_OF_DAY, hour);
				date.set(Calendar.MINUTE, minute);
			}
			// myUtil.assignColor is asked for the background again on every resume.
			rl_addalarmgeneralparent.setBackgroundColor(myUtil.assignColor()); // set
																				// one
																				// of
																				// the
																				// colors
																				// to
																				// the
																				// background
			tv_time2.setText(sdf.format(date.getTime())); // update the date and
															// time correspond
															// to the alarm item
			iv_repeatmonday.setImageResource(alarmday[0] ? R.drawable.mon_on
					: R.drawable.mon_off);

			iv_repeattuesday.setImageResource(alarmday[1] ? R.drawable.tue_on
					: R.drawable.tue_off);

			iv_repeatwednesday.setImageResource(alarmday[2] ? R.drawable.wed_on
					: R.drawable.wed_off);

			iv_repeatthursday.setImageResource(alarmday[3] ? R.drawable.thu_on
					: R.drawable.thu_off);

			iv_repeatfriday.setImageResource(alarmday[4] ? R.drawable.fri_on
					: R.drawable.fri_off);

			iv_repeatsaturday.setImageResource(alarmday[5] ? R.drawable.sat_on
					: R.drawable.sat_off);

			iv_repeatsunday.setImageResource(alarmday[6] ? R.drawable.sun_on
					: R.drawable.sun_off);

			// control which snooze image is turning on
			iv_snooze1.setImageResource(snoozeTime == SNOOZE1 ? R.drawable.snooze_on
					: R.drawable.snooze_off);

			iv_snooze2.setImageResource(snoozeTime == SNOOZE2 ? R.drawable.snooze5_on
					: R.drawable.snooze5_off);

			iv_snooze3.setImageResource(snoozeTime == SNOOZE3 ? R.drawable.snooze15_on
					: R.drawable.snooze15_off);

			iv_snooze4.setImageResource(snoozeTime == SNOOZE4 ? R.drawable.snooze30_on
					: R.drawable.snooze30_off);

			// check if it is vibrate, and the volume > 0
			if (vibrate && volume > 0)
			{ // is vibrate and volume > 0
				tv_type2.setText(res.getString(R.string.addalarmtypesv));
				iv_vibrate.setImageResource(R.drawable.vibrate_on);
				iv_sound.setImageResource(R.drawable.sound_on);
			} else if (vibrate && volume == 0)
			{ // is vibrate and volume == 0
				tv_type2.setText(res.getString(R.string.addalarmtypev));
				iv_vibrate.setImageResource(R.drawable.vibrate_on);
				iv_sound.setImageResource(R.drawable.sound_off);
			} else if (!vibrate && volume > 0)
			{ // not vibrate and volume > 0
				tv_type2.setText(res.getString(R.string.addalarmtypes));
				iv_vibrate.setImageResource(R.drawable.vibrate_off);
				iv_sound.setImageResource(R.drawable.sound_on);
			} else
			{ // not vibrate and volume == 0
				tv_type2.setText(res.getString(R.string.addalarmtypenone));
				iv_vibrate.setImageResource(R.drawable.vibrate_off);
				iv_sound.setImageResource(R.drawable.sound_off);
			}
			sb_volume.setProgress(volume);

		}
		// With "tppopup" true, the time dialog opens at once through a simulated tap on the time
		// text; the dismiss listener clears the flag so this does not repeat.
		if (extras != null && extras.containsKey("tppopup"))
		{
			tpPopup = extras.getBoolean("tppopup");
			if (tpPopup)
			{
				tv_time2.performClick();
			}
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dismisses a showing dialog so it does not stay attached to the paused activity's window;
		// with "tppopup" this also clears the flag.
		if (mytp != null && mytp.isShowing())
			mytp.dismiss();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Drops references that onResume and onLowMemory build again.
		res = null;
		db = null;
		myUtil = null;
		curr = null;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// After super.onAttach, getActivity() returns the attached activity; only its application
		// context is kept.
		if (context == null)
			context = getActivity().getApplicationContext();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only logs; nothing is rebuilt here.
		Log.e("LANTATIX",
				"Configuration changed at fragment general: "
						+ newConfig.toString());
	}

	/**
	 * Writes the page's state into the host's storage Bundle and returns that same Bundle.
	 * getStorage must not return null, and date must already be set by onResume. onResume reads
	 * these keys back in edit mode, except "_tv_time".
	 */
	public Bundle packStorage()
	{
		Bundle b = ((AddAlarmActivity) getActivity()).getStorage();
		b.putString("_et_title", et_title.getText().toString());
		b.putString("_et_notes", et_notes.getText().toString());
		// Zeroing seconds and milliseconds stores a whole minute, e.g. 07:30:42.513 is kept as
		// 07:30:00.000.
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		b.putLong("_tv_time", date.getTimeInMillis());
		b.putBoolean("_iv_repeatmonday", alarmday[0]);
		b.putBoolean("_iv_repeattuesday", alarmday[1]);
		b.putBoolean("_iv_repeatwednesday", alarmday[2]);
		b.putBoolean("_iv_repeatthursday", alarmday[3]);
		b.putBoolean("_iv_repeatfriday", alarmday[4]);
		b.putBoolean("_iv_repeatsaturday", alarmday[5]);
		b.putBoolean("_iv_repeatsunday", alarmday[6]);
		// at this point, snooze time should already been correct by using
		// OnClickListener
		b.putLong("_snooze", snoozeTime);
		// An edited alarm keeps its activated flag; a new one is stored as activated.
		b.putBoolean("_activated", isModifying ? curr.isActivated() : true);
		b.putBoolean("_vibrate", vibrate);
		b.putInt("_volume", volume);
		return b;
	}
}
