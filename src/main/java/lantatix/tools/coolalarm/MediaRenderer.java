/*
 * Plays an alarm or preview sound with optional vibration when started, and undoes it when started
 * again with a stopService flag. onStartCommand does both jobs. On start, it saves the audio mode,
 * loads the item from DBHandler by alarmid or builds one from the PREVIEW extras, then starts the
 * MediaPlayer and Vibrator. On stop, it releases both and restores the volume, the mode and the
 * speaker routing. The player, vibrator, item and saved mode stay in fields between commands, so a
 * stop only undoes what an earlier start did on the same instance. With crescendo on,
 * cresendoRunnable raises the music stream step by step towards the item's volume.
 */
package lantatix.tools.coolalarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class MediaRenderer extends Service {
    private MediaPlayer mp;
    private Context context;
    private Bundle extras;
    private AlarmItem curr;
    /**
     * Saved when playback starts and put back by a stop command; if no start ran on this instance,
     * it still holds the int default 0.
     */
    private int originalMode;
    private Vibrator vibrator;
    private AudioManager am;
    private float volumeHelper;
    private boolean isCresendo;
    private Handler cresendoHandler;
    /**
     * Runs on cresendoHandler every CRESENDOINTERVAL ms and posts itself again until the music
     * stream reaches curr's volume. After a stop sets mp to null it no longer reposts, which ends
     * the loop without removing callbacks.
     */
    private final Runnable cresendoRunnable = new Runnable() {
        @Override
        public void run() {
            boolean shouldend = false;

            if (mp != null) {

                am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // The current stream level is the base for the next step, so each tick builds on
                // what was actually applied.
                int volumeHelper = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // grow by 10%, but at least by one step
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max((int) (volumeHelper * Constants.CRESENDOFACTOR), volumeHelper + 1), 0);


                // Reads the volume back rather than trusting the computed value, and stops
                // reposting once it is at or above the target.
                if (am.getStreamVolume(AudioManager.STREAM_MUSIC) >=
                        curr.getVolume()) {
                    shouldend = true;
                }

                if (!shouldend)
                    cresendoHandler.postDelayed(cresendoRunnable, Constants.CRESENDOINTERVAL);

            }
        }
    };

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it just to replay a command.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        extras = intent.getExtras();

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        DBHandler db = new DBHandler(context);
        // Crescendo is on unless the sp_cresendo preference has been stored as false.
        isCresendo = new MyUtility(context).loadSPBoolean("sp_cresendo", true);

        if (extras != null) {
            // A stopService key set to false matches neither branch, so that command changes
            // nothing.
            if (extras.containsKey("stopService")) {
                if (extras.getBoolean("stopService")) {
                    // A playing player is stopped; a finished one, such as the single beep, is
                    // released too.
                    if (mp != null) {
                        if (mp.isPlaying())
                            mp.stop();
                        mp.release();
                        mp = null;
                    }

                    if (vibrator != null) {
                        vibrator.cancel();
                        vibrator = null;
                    }


                    // OV carries the volume to restore; without it, the music stream stays at
                    // whatever level playback left it.
                    if (extras.containsKey("OV")) {
                        int originalVolume = extras.getInt("OV");
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

                        final Handler handler = new Handler();
                        final Runnable r = new Runnable() {
                            public void run() {

                            }
                        };
                        handler.postDelayed(r, 1000);
                    }

                    // Restores the mode saved by the earlier start command, undoing MODE_IN_CALL
                    // if it was set.
                    am.setMode(originalMode);

                    // With Bluetooth A2DP on, forceSpeaker is called with 4 for indices 0 to 5 and
                    // the method returns; with only a wired headset, it is called with 2 for the
                    // same indices; with neither, it is called once as (0, 0).
                    if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {

                        if (am.isBluetoothA2dpOn()) {
                            for (int i = 0; i < 6; i++) {

                                new MyUtility(context).forceSpeaker(i, 4);
                            }
                            return START_NOT_STICKY;
                        }
                        for (int i = 0; i < 6; i++) {

                            new MyUtility(context).forceSpeaker(i, 2);
                        }
                    } else {
                        new MyUtility(context).forceSpeaker(0, 0);
                    }
                }
            } else {
                // Saved before any change so that a later stop command can restore it.
                originalMode = am.getMode();

                // With a headset or A2DP connected, routing is changed and the mode is switched to
                // in-call before playback starts.
                if (am.isWiredHeadsetOn() || am.isBluetoothA2dpOn()) {
                    new MyUtility(context).forceSpeaker(0, 1);
                    am.setMode(AudioManager.MODE_IN_CALL);
                }
                // If neither key is present, curr keeps the item from an earlier command, or stays
                // null and nothing plays.
                if (extras.containsKey("alarmid")) {
                    curr = db.getAlarm(extras.getInt("alarmid"));
                } else if (extras.containsKey("PREVIEWMUSICPATH")) {
                    curr = new AlarmItem();
                    curr.setVolume(extras.getInt("PREVIEWVOLUME"));
                    curr.setMusicPath(extras.getString("PREVIEWMUSICPATH"));
                    curr.setVibrate(extras.getBoolean("PREVIEWVIBRATE"));
                    curr.setSound(extras.getBoolean("PREVIEWSOUND"));
                }

                if (curr != null) {
                    if (curr.isSound()) {
                        // Any earlier player is stopped and released first, so only one runs.
                        if (mp != null) {
                            if (mp.isPlaying())
                                mp.stop();
                            mp.release();
                            mp = null;
                        }

                        // While CallReceiver.suppressed is set, only the bundled beep plays, once,
                        // at half player volume; the stream volume and crescendo are left as they
                        // are.
                        if (CallReceiver.suppressed) {
                            mp = MediaPlayer.create(context, R.raw.beeponce);

                            mp.setLooping(false);
                            mp.setVolume(0.50f, 0.50f);
                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                            try {
                                mp.prepare();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            mp.start();
                        } else {
                            // The stream is set to the item's volume first; with crescendo on, it
                            // is lowered again below.
                            int newVolume = curr.getVolume();
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);

                            // Any failure setting or preparing the chosen file releases that
                            // player and falls back to the bundled default sound.
                            if (curr.getMusicPath() != null) {
                                try {
                                    mp = new MediaPlayer();
                                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                                    mp.setDataSource(curr.getMusicPath());
                                    mp.prepare();
                                } catch (Exception e) {
                                    mp.release();
                                    mp = MediaPlayer.create(context,
                                            R.raw.simple_alarm_default);

                                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    try {
                                        mp.prepare();
                                    } catch (IllegalStateException e1) {
                                        e1.printStackTrace();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            } else {
                                mp = MediaPlayer.create(context, R.raw.simple_alarm_default);
                                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                                try {
                                    mp.prepare();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Loops until a stop command stops it.
                            mp.setLooping(true);

                            if (isCresendo) {
                                // The handler is created once and reused by later start commands.
                                if (cresendoHandler == null)
                                    cresendoHandler = new Handler();
                                // The start level is a tenth of the target by integer division,
                                // with a floor of 1: a target of 7 gives 0, raised to 1; a target
                                // of 25 gives 2.
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max((newVolume / 10), 1), 0); // start from /10
                                cresendoHandler.postDelayed(cresendoRunnable, Constants.CRESENDOINTERVAL);
                            } else {
                                Log.e("LANTATIX", "Cresendo not detected");
                            }
                            // Starts only after the volume is set, so the first audible level is
                            // already the crescendo start level.
                            mp.start();
                        }
                    }
                    if (curr.isVibrate()) {
                        // Durations in milliseconds, alternating off and on, starting with a 0 ms
                        // delay; repeat index 0 loops the whole pattern until a stop command
                        // cancels it.
                        long[] pattern = { 0, 200, 200, 200, 500, 200, 200, 200 };
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                        if (CallReceiver.suppressed) {
                            // A single 200 ms buzz instead of the repeating pattern.
                            vibrator.vibrate(200);
                        } else
                            vibrator.vibrate(pattern, 0);
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The service is driven only through start intents; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
