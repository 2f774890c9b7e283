/*
 * Holds one alarm's settings and schedule as a mutable record: text, firing time, repeat days,
 * sound, picture, volume and display colour. Both full constructors copy their arguments straight
 * into the fields, differing only in whether the id is set. Each also stamps creationTime with the
 * current time and, when a date is given, zeroes its milliseconds and copies its epoch value into
 * alarmTime. Setters change one field each, so nothing keeps alarmTime in step with date
 * afterwards.
 */
package lantatix.tools.coolalarm;

import java.util.Calendar;
import java.util.Date;

public class AlarmItem {
	private int id;
	private String title, notes;
	/**
	 * The moment the alarm fires; AlarmAdapter compares it with originalDate by equals, and a
	 * differing value makes it show the item as snoozing and hide the on/off button.
	 */
	private Calendar date;
	private Calendar originalDate; //used to compare if action is from snooze.
	private long snoozeTime;
	private boolean isActivated, isRepeated, isVibrate, isSound, isQuickAlarm;
	/**
	 * AlarmAdapter reads this as seven flags, index 0 for Monday through index 6 for Sunday.
	 */
	private boolean[] alarmDay;
	private String musicPath, picPath;
	private int musicLastType, musicLastPosition, picRotation;
	private int volume;
	/**
	 * creationTime never comes from an argument; alarmTime is the date's epoch milliseconds, taken
	 * once at construction.
	 */
	private long creationTime, alarmTime;
	/**
	 * AlarmAdapter.sort uses this to order items whose dates are equal, smaller value first.
	 */
	private long lastModified;
	private int backgroundColor;
	private boolean reqHandling;
	
	/**
	 * Leaves every field at its Java default: null references, zero numbers, false flags, and
	 * creationTime of 0.
	 */
	public AlarmItem(){ }

	//item created with id
	public AlarmItem(int id, String title, String notes, Calendar date, Calendar originalDate,
			long snoozeTime, boolean isActivated, boolean isRepeated,
			boolean isVibrate, boolean isSound, boolean isQuickAlarm, boolean[] alarmDay,
			String musicPath, int musicLastType, int musicLastPosition, String picPath, int picRotation, int volume, long lastModified, int backgroundColor, boolean reqHandling) {
		super();
		this.id = id;
		this.title = title;
		this.notes = notes;
		this.date = date;
		this.originalDate = originalDate;
		this.isActivated = isActivated;
		this.isRepeated = isRepeated;
		this.isVibrate = isVibrate;
		this.isSound = isSound;
		this.isQuickAlarm = isQuickAlarm;
		this.alarmDay = alarmDay;
		this.snoozeTime = snoozeTime;
		this.musicPath = musicPath;
		this.musicLastType = musicLastType;
		this.musicLastPosition = musicLastPosition;
		this.picPath = picPath;
		this.picRotation = picRotation;
		this.volume = volume;
		// Set from the clock, so rebuilding or cloning an item gives it a new creation time rather
		// than the earlier one.
		this.creationTime = new Date().getTime();
		this.lastModified = lastModified;
		if(date!=null){ //date may be null
			date.set(Calendar.MILLISECOND, 0); //set milisecond to 0 so it wont miscompare
			// Example: a Calendar at 07:30:15.250 is changed in place to 07:30:15.000, which also
			// alters the caller's object, and alarmTime receives that rounded value.
			this.alarmTime = date.getTimeInMillis();
		}
		this.backgroundColor=backgroundColor;
		this.reqHandling = reqHandling;
	}

	//item created without id
	public AlarmItem(String title, String notes, Calendar date, Calendar originalDate,
			long snoozeTime, boolean isActivated, boolean isRepeated,
			boolean isVibrate, boolean isSound, boolean isQuickAlarm, boolean[] alarmDay,
			String musicPath, int musicLastType, int musicLastPosition, String picPath, int picRotation, int volume, long lastModified, int backgroundColor, boolean reqHandling) {
		// The id field is not assigned here, so it stays 0 until setId is called.
		super();
		this.title = title;
		this.notes = notes;
		this.date = date;
		this.originalDate = originalDate;
		this.isActivated = isActivated;
		this.isRepeated = isRepeated;
		this.isVibrate = isVibrate;
		this.isSound = isSound;
		this.isQuickAlarm = isQuickAlarm;
		this.alarmDay = alarmDay;
		this.snoozeTime = snoozeTime;
		this.musicPath = musicPath;
		this.musicLastType = musicLastType;
		this.musicLastPosition = musicLastPosition;
		this.picPath = picPath;
		this.picRotation = picRotation;
		this.volume = volume;
		this.creationTime = new Date().getTime();
		this.lastModified = lastModified;
		if(date!=null){ //date may be null
			date.set(Calendar.MILLISECOND, 0); //set milisecond to 0 so it wont miscompare
			this.alarmTime = date.getTimeInMillis();
		}
		this.backgroundColor=backgroundColor;
		this.reqHandling = reqHandling;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}
	
	public long getSnoozeTime() {
		return snoozeTime;
	}

	public void setSnoozeTime(long snoozeTime) {
		this.snoozeTime = snoozeTime;
	}

	public long getAlarmTime() {
		return alarmTime;
	}

	/**
	 * Independent of date: changing one does not change the other.
	 */
	public void setAlarmTime(long alarmTime) {
		this.alarmTime = alarmTime;
	}
	
	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	public boolean isRepeated() {
		return isRepeated;
	}

	public void setRepeated(boolean isRepeated) {
		this.isRepeated = isRepeated;
	}

	public boolean isVibrate() {
		return isVibrate;
	}

	public void setVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
	}
	
	public boolean[] getAlarmDay() {
		return alarmDay;
	}

	public void setAlarmDay(boolean[] alarmDay) {
		this.alarmDay = alarmDay;
	}
	
	public String getMusicPath() {
		return musicPath;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	
	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
	
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * Returns the date minus the current time in milliseconds, negative once the date has passed;
	 * a date 90 seconds ahead gives about 90000.
	 */
	public static long calculateAlarm(AlarmItem target){
		Calendar curr = Calendar.getInstance();
		return (target.getDate().getTimeInMillis()-curr.getTimeInMillis());
		 
		}

	public boolean isQuickAlarm() {
		return isQuickAlarm;
	}

	public void setQuickAlarm(boolean isQuickAlarm) {
		this.isQuickAlarm = isQuickAlarm;
	}

	public boolean isSound() {
		return isSound;
	}

	public void setSound(boolean isSound) {
		this.isSound = isSound;
	}

	public int getMusicLastType() {
		return musicLastType;
	}

	public void setMusicLastType(int musicLastType) {
		this.musicLastType = musicLastType;
	}

	public int getMusicLastPosition() {
		return musicLastPosition;
	}

	public void setMusicLastPosition(int musicLastPosition) {
		this.musicLastPosition = musicLastPosition;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public int getPicRotation() {
		return picRotation;
	}

	public void setPicRotation(int picRotation) {
		this.picRotation = picRotation;
	}
	
	public Calendar getOriginalDate() {
		return originalDate;
	}

	public void setOriginalDate(Calendar originalDate) {
		this.originalDate = originalDate;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isReqHandling() {
		return reqHandling;
	}

	public void setReqHandling(boolean reqHandling) {
		this.reqHandling = reqHandling;
	}

	/**
	 * Builds the copy through the constructor without an id, so the result's id is 0 and its
	 * creationTime is now. The Calendars and the alarmDay array are passed by reference, so the
	 * copy shares them with the original, and the constructor's millisecond zeroing acts on the
	 * shared date.
	 */
	public static AlarmItem clone(AlarmItem original) {
		AlarmItem result = new AlarmItem(original.getTitle(), original.getNotes(), original.getDate(),
				original.getOriginalDate(), original.getSnoozeTime(), original.isActivated(), original.isRepeated(),
				original.isVibrate(), original.isSound(), original.isQuickAlarm(), original.getAlarmDay(),
				original.getMusicPath(), original.getMusicLastType(), original.getMusicLastPosition(), original.getPicPath(),
				original.getPicRotation(), original.getVolume(), original.getLastModified(), original.getBackgroundColor(), original.isReqHandling());
		return result;
	}

	
	
}
