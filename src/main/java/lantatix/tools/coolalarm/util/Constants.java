/*
 * Holds app-wide constants: keys for stored settings and per-alarm fields, their default values,
 * request and state codes, timing values and the parts of the weather request address. Nothing
 * here runs, and other classes read these fields directly. Every field is static final. All but
 * the two null defaults are compile-time constants that javac copies into each class that reads
 * them, so a changed value only reaches classes rebuilt after the change.
 */
package lantatix.tools.coolalarm.util;

public class Constants {

    public static final String CRASHPICPATH = "crashPicPath";
    public static final String PREVIEWPREVIOUSNAVIGATION = "previewPreviousNavigation";
    public static final String PREVIEWBACKGROUNDCOLOR = "previewBackgroundColor";
    /**
     * The seven repeat keys run from Monday as REPEAT1 to Sunday as REPEAT7, so the trailing digit
     * gives the day order. Like the other keys down to TIME, each one starts with an underscore.
     */
    public static final String REPEAT1 = "_iv_repeatmonday";
    public static final String REPEAT2 = "_iv_repeattuesday";
    public static final String REPEAT3 = "_iv_repeatwednesday";
    public static final String REPEAT4 = "_iv_repeatthursday";
    public static final String REPEAT5 = "_iv_repeatfriday";
    public static final String REPEAT6 = "_iv_repeatsaturday";
    public static final String REPEAT7 = "_iv_repeatsunday";
    public static final String SNOOZE = "_snooze";
    public static final String SCREENFIRST = "_screenfirst";
    public static final String SCREENSECOND = "_screensecond";
    public static final String VOLUME = "_volume";
    public static final String VIBRATE = "_vibrate";
    public static final String PICPATH = "_picPath";
    public static final String PICROTATION = "_picRotation";
    public static final String MUSICPATH = "_musicPath";
    public static final String ACTIVATED = "_activated";
    public static final String NOTES = "_et_notes";
    public static final String TITLE = "_et_title";
    public static final String TIME = "_tv_time";
    public static final String ALARMIDS = "alarmids";
    public static final String ALARMID = "alarmid";
    public static final String ISPREVIEW = "ispreview";
    public static final long MYLOWMEMORYTHRESHOLD = 100L;
    public static final String STOPSERVICE = "stopService";
    public static final String TPPOPUP = "tppopup";
    /**
     * RUNNING shares 0 with the default value of an int field, so an int field that was never
     * assigned reads as RUNNING.
     */
    public static final int DESTROYED = 2;
    public static final int PAUSED = 1;
    public static final int RUNNING = 0;
    public static final float CRESENDOFACTOR = 1.1f;
    public static final boolean defaultactivated = true;
    public static final boolean defaultrepeat3 = false;
    public static final boolean defaultsound = true;
    public static final boolean defaultrepeat6 = false;
    public static final boolean defaultrepeat2 = false;
    /**
     * A null initializer is not a constant expression. Unlike its neighbours, this field and
     * defaultmusicpath are read at run time rather than inlined, and callers must handle a null
     * path.
     */
    public static final String defaultpicpath = null;
    public static final int defaultcurrentrotation = 0;
    public static final String defaultmusicpath = null;
    public static final int defaultvolume = 10;
    public static final boolean defaultvibrate = true;
    public static final int defaultscreenfirst = 0;
    public static final int defaultscreensecond = 0;
    public static final boolean defaultrepeat5 = false;
    public static final boolean defaultrepeat1 = false;
    /**
     * 300000 is five minutes when read as milliseconds, the unit that the interval constants below
     * spell out.
     */
    public static final long defaultsnooze = 300000;
    public static final boolean defaultrepeat4 = false;
    public static final boolean defaultrepeat7 = false;
    public static final boolean DEFAULTISRINGING = false;
    public static final long CRESENDOINTERVAL = 1000L;
    public static final int VERSIONNUMBER = 66;
    public static final String QUICKNAPMINUTES = "quicknapminutes";
    public static final boolean DEFAULTC = true;
    public static final String SP_TEMPERATURE = "sp_temperature";
    /**
     * The three sound-source types are 0, 1 and 2. TYPERINGTONE, at 0, also equals the default of
     * an unassigned int field.
     */
    public static final int TYPERINGTONE = 0;
    public static final int TYPEMUSIC = 1;
    public static final int TYPERECORD = 2;
    public static final int WAKEUPCODE = 1;
    public static final int QUICKNAPCODE = 10;
    public static final int MAINCODE = 11;
    public static final int NOTIFLASHCODE = 12;
    public static final int CALLLISTENERCODE = 13;
    public static final int CAM_CODE = 2;
    public static final int PIC_CODE = 1;
    public static final int PREVIEW_CODE = 3;
    public static final int ALARMPENDINGID = 1;
    public static final String LASTPICPATH = "bundleLastPicPath";
    public static final String LASTPICROTATION = "bundleLastPicRotation";
    /**
     * Equals the prefix of this class's own package, lantatix.tools.coolalarm.util, and
     * WEATHERACTION below is built from it.
     */
    public static final String PACKAGENAME = "lantatix.tools.coolalarm";
    public static final String HONGKONGURL = "http://www.gov.hk/tc/weather.data.xml";
    /**
     * Joining two constants gives a compile-time constant,
     * "lantatix.tools.coolalarm.intent.action.weather". It is inlined into every class that uses it,
     * so those classes must be rebuilt if PACKAGENAME changes.
     */
    public static final String WEATHERACTION = PACKAGENAME + ".intent.action.weather";
    public static final String SAVEINSTANCETAG = "saveinstancetag";
    public static final String MODIFYALARMBKGCOLOR = "modifyalarmbkgcolor";

    public static final String FROMUSER = "FROMUSER";
    public static final String POSITIONHELPER = "positionHelper";
    /**
     * Integer.MIN_VALUE marks an unset int. It can never equal 0 or any positive number, so it
     * stays apart from RUNNING, TYPERINGTONE and the other small codes in this class.
     */
    public static final int NOT_ASSIGNED = Integer.MIN_VALUE;
    public static final int FLID = 30624770;
    public static final String CHECKVERSIONURL = "http://updates.example/versions.html";
    public static final String LASTRESORT = "lastresort";
    public static final int ADID = 30624700;
    public static final long INIT_DELAY = 100;
    /**
     * 15 * 60 * 1000 is computed in int as 900000 and then widened to long. Larger factors written
     * this way would need a long operand to avoid int overflow.
     */
    public static final long WEATHERUPDATEINTERVAL = 15 * 60 * 1000; //15 mins
    public static final long AUTOWEATHERUPDATEAR2INTERVAL = WEATHERUPDATEINTERVAL;
    /**
     * Six times the base interval: 900000 * 6 = 5400000 ms, which is 90 minutes.
     * AUTOWEATHERUPDATEAR2INTERVAL above keeps the base 15 minutes.
     */
    public static final long AUTOWEATHERUPDATEINTERVAL = WEATHERUPDATEINTERVAL * 6;
    public static final int MAXCOLOR = 7;
    public static final String EXPIRED = "expired";
    public static final boolean DEFAULTNOTIFICATION = true;
    public static final boolean DEFAULTPOPUP1 = false;
    /**
     * Several of these keys share a name with a default constant, such as SP_24 with DEFAULT24 or
     * SP_CRESENDO with DEFAULTCRESENDO. Only the names link them, so a change to one does not
     * update the other.
     */
    public static final String SP_SNOOZETIME = "sp_snoozetime";
    public static final String SP_VIBRATE = "sp_vibrate";
    public static final String SP_VOLUME = "sp_volume";
    public static final String SP_SOUND = "sp_sound";
    public static final String SP_24 = "sp_24";
    public static final String SP_C = "sp_c";
    public static final String SP_CRESENDO = "sp_cresendo";
    public static final String SP_NOTIFICATION = "sp_notification";
    public static final String SP_POPUP1 = "sp_popup1";
    public static final String SP_COLORPICKER = "sp_colorpicker";
    public static final String SP_ISRINGING = "sp_isringing";
    public static final String SP_WEATHER = "sp_weather";
    public static final String SP_WEATHERSHOW = "sp_weathershow";
    public static final String SP_WEATHERSTRING = "sp_weatherString";
    public static final String SP_WEATHERCODE = "sp_weatherCode";
    public static final String SP_TEMPERATUREMIN = "sp_temperatureMin";
    public static final String SP_TEMPERATUREMAX = "sp_temperatureMax";
    public static final String SP_WEATHERLASTUPDATE = "sp_weatherlastupdate";
    public static final String SP_MAINWIDGETON = "sp_mainWidgetOn";
    public static final String SP_HASRUNTUTORIAL = "sp_hasRunTutorial";
    public static final String SP_RINGINGID = "sp_ringingid";
    public static final boolean DEFAULT24 = false;
    public static final boolean DEFAULTCRESENDO = true;
    public static final boolean DEFAULTWEATHERSHOW = false;
    public static final int DEFAULT_COLORPICKER = 0;
    public static final int DEFAULTLOCATIONDISTANCE = 100;
    /**
     * Equals the name Android's LocationManager uses for its network location provider.
     */
    public static final String DEFAULTPROVIDER = "network";
    /**
     * The request is built by concatenation: latitude goes after the first part, longitude after
     * the second, and a language code after the third, which ends with "lang=". The fixed
     * parameters ask for an XML body with metric units.
     */
    public static final String locationURL1 = "http://api.openweathermap.org/data/2.5/weather?lat=";
    public static final String locationURL2 = "&lon=";
    public static final String locationURL3 = "&mode=xml&units=metric&APPID=YOUR_OPENWEATHERMAP_APPID&lang=";
    /**
     * Each number appears twice, once ending in d and once in n, so a comparison must use the full
     * three-character string to tell the pair apart.
     */
    public static final String ONED = "01d";
    public static final String ONEN = "01n";
    public static final String TWOD = "02d";
    public static final String TWON = "02n";
    public static final String THREED = "03d";
    public static final String THREEN = "03n";
    public static final String FOURD = "04d";
    public static final String FOURN = "04n";
    public static final String NINED = "09d";
    public static final String NINEN = "09n";
    public static final String TEND = "10d";
    public static final String TENN = "10n";
    public static final String ELEVEND = "11d";
    public static final String ELEVENN = "11n";
    public static final String THIRTEEND = "13d";
    public static final String THIRTEENN = "13n";
    public static final String FIFTYD = "50d";
    public static final String FIFTYN = "50n";
    /**
     * A comparison against this value must match its exact capitals and its single space.
     */
    public static final String HONGKONG = "Hong Kong";
    public static final String FILENAME = "filename";
}
