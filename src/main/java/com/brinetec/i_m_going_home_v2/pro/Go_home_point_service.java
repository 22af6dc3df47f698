/*
 * Runs as a foreground service that speaks periodic guidance toward one stored target point.
 * onCreate opens the database, loads the settings and the target, holds a wake lock, starts
 * text-to-speech, schedules the repeating timer, and registers the accelerometer and GPS
 * listeners; onStartCommand then stamps the start time and posts the notification. Each GPS fix
 * updates the shared position fields, appends a row to the temp table, adds to the distance walked
 * and checks for arrival. The timer, through the main-thread handler, and a shake both call
 * calculate_triangulation_point, which derives the heading from the temp table and queues one
 * spoken phrase per enabled setting.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Voice guidance to the current target point. Built like Go_home_way_service (same settings rows,
 * phrases, shake, timer and notification), with the point as the only goal instead of a way.
 */
public class Go_home_point_service extends Service
{

    /**
     * getpref sets this to the interval setting × 1000. The timer reads it only once, when it is
     * scheduled in onCreate, so later getpref calls do not change the running schedule.
     */
    public long NOTIFY_INTERVAL = 60 * 1000; // Интервал в миллисекундах
    /**
     * The same id is used by startForeground and by the cancel call in onDestroy, so the same
     * notification is removed.
     */
    private static final int NOTIFY_ID = 103;
    /**
     * Created while the service is constructed on the main thread, so posted runnables run there,
     * beside the location and sensor callbacks.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    private TextToSpeech tts;
    public Cursor Current_target_Cursor;
    int Current_target_id;
    String Current_target_name;
    LocationManager mlocManager;
    LocationListener mlocListener;
    /**
     * Target coordinates, loaded once by get_current_point in onCreate; a later change of target
     * in the database does not reach a running service.
     */
    double LAT_point_key_from_position;
    double LON_point_key_from_position;
    /**
     * The latest fix, written by the location listener. Of these four, the spoken summary reads
     * only altitude_current.
     */
    double latitude_current, longitude_current, accuracy_current, altitude_current;

    /**
     * The latest temp-table row and the start of both bearings. It keeps its value from the
     * previous run, or 0, when the table has fewer than two rows.
     */
    double start_latitude, start_longitude, start_accuracy;

    double LAT_TempTabl, LON_TempTabl, ACCURACY_TempTabl;
    float distanceInMeters;
    float distanceInMeters_TempTabl;
    float bearing_current_way;
    /**
     * The bearing from the latest fix back to an older one, so it points opposite to the walking
     * direction.
     */
    float bearing_current_way_TempTabl;
    int lefrait;
    /**
     * The previous fix for the distance sum; a latitude of 0 means no fix yet.
     */
    double latitude_current_old = 0;
    double longitude_current_old = 0;

    /**
     * The speed of the latest fix, spoken as it is; 0 before any fix.
     */
    int speed_kmh;

    /**
     * The sum of straight-line distances between consecutive fixes since onCreate; it is the
     * divisor of the remaining-time estimate.
     */
    float distance_traveled = 0;
    int int_distance_traveled = 0;
    String levopravo;
    String TTStriangulation;
    long New_Interval;
    String precision_finishing;
    /**
     * The arrival radius in whole meters, compared with the distance from each fix to the point.
     */
    int int_precision_finishing;
    float distance_stopped;

    long CurrentTime; // Текущее время
    long GoingTime; // Время начала перемещения

    /**
     * Held from onCreate to onDestroy so the CPU keeps the timer, speech and GPS running with the
     * screen off.
     */
    PowerManager.WakeLock wakeLock;
    String Speak_degrees;
    String Speak_hors;
    String Speak_distans;
    String Speak_speed;
    String Speak_distance_traveled;
    String Speak_passed_time;
    String Speak_remaining_time;
    String Speak_altitude_above_sea_level_key;
    String Speak_interval_tips_key;
    /**
     * Shake-triggered summaries run only when this equals the string "true".
     */
    String shake_activate;

    // Переменные для обработки датчика встряхивания
    private SensorManager mSensorManager;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    private NotesDbAdapter mDbHelper;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Elapsed and remaining time are measured from here.
        GoingTime = new Date().getTime(); // Время начала похода
        // Reloads the settings on every start request; the timer keeps the interval it was given
        // in onCreate.
        getpref();

        // Runs after onCreate has loaded Current_target_name, which the notification title shows.
        addNotification();

        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // redeliver the last intent, which runs onCreate and this method again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Settings rows are read by position in the same fixed order as Go_home_way_service, with the
     * value in column 1.
     */
    private void getpref()
    {
        Cursor Cursor_setting;
        // Eleven rows are read in sequence, so the row order from fetchSetting decides which flag
        // each field receives.
        Cursor_setting = mDbHelper.fetchSetting();

        // With no rows every field keeps its previous value, which is null on the first call.
        if (Cursor_setting.getCount() > 0) {
            Cursor_setting.moveToFirst();
            Speak_degrees = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_hors = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_distans = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_speed = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_distance_traveled = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_passed_time = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_remaining_time = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_altitude_above_sea_level_key = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            Speak_interval_tips_key = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            precision_finishing = Cursor_setting.getString(1);
            Cursor_setting.moveToNext();
            shake_activate = Cursor_setting.getString(1);
        }
        Cursor_setting.close();

        try {
            // Interval in seconds. A null or non-numeric value falls back to 60.
            New_Interval = Long.parseLong(Speak_interval_tips_key);
        } catch (NumberFormatException ex) {
            New_Interval = 60;
        }
        // Example: a setting of "30" gives 30 000 ms.
        NOTIFY_INTERVAL = New_Interval * 1000;

        try {
            // Whole meters only; a value such as "7.5" fails to parse and also falls back.
            int_precision_finishing = Integer.parseInt(precision_finishing);
        } catch (NumberFormatException ex) {
            int_precision_finishing = 10;
        }
    }

    private void speak_tts(String tTSnullpoint) {
        // QUEUE_FLUSH drops anything still queued, so these messages, used for GPS-off and
        // arrival, cut off a summary in progress.
        tts.speak(tTSnullpoint, TextToSpeech.QUEUE_FLUSH, null);
    }

    private final SensorEventListener mSensorListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent se)
        {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // The magnitude of the acceleration vector; at rest it is about 9.81 m/s², the
            // starting value set in onCreate.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // Low-cut filter, as in Go_home_way_service: only sudden jolts stay.
            mAccel = mAccel * 0.9f + delta;

            // Sensor callbacks arrive on the main thread, so this cannot run before onCreate has
            // returned after getpref has set shake_activate.
            if (mAccel > 12 && shake_activate.equals("true"))
            {
                Toast.makeText(getApplicationContext(), "Device has shaken.",
                        Toast.LENGTH_SHORT).show();

                // Skipped while speech is playing, so a shake does not queue a second summary.
                if (!tts.isSpeaking()) {
                    calculate_triangulation_point();
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    // РАБОТА С ТОЧКОЙ
    public void calculate_triangulation_point()
    {
        // Settings are reread for every summary, so a toggle changed during guidance takes effect
        // at the next one.
        getpref();

        Cursor Cursor_TempTabl;
        // Columns read: 0 latitude, 1 longitude, 2 accuracy.
        Cursor_TempTabl = mDbHelper.fetchAllNotesTempTableForService();

        // The last temp-table row is the latest fix. From it the walk goes back to the first older
        // fix outside the combined accuracy (or the first row); the bearing to that fix is the
        // direction just walked, reversed.
        if (Cursor_TempTabl.getCount() > 1) {
            Cursor_TempTabl.moveToLast();
            start_latitude = Cursor_TempTabl.getDouble(0);
            start_longitude = Cursor_TempTabl.getDouble(1);
            start_accuracy = Cursor_TempTabl.getDouble(2);

            Location string_number1_TempTabl = new Location("");
            string_number1_TempTabl.setLatitude(start_latitude);
            string_number1_TempTabl.setLongitude(start_longitude);

            // Example: latest accuracy 5 m, a previous row 8 m away with accuracy 4 m: 8 < 9, so
            // it may be the same spot and the walk goes on; a row 12 m away ends the walk.
            do {
                Cursor_TempTabl.moveToPrevious();
                LAT_TempTabl = Cursor_TempTabl.getDouble(0);
                LON_TempTabl = Cursor_TempTabl.getDouble(1);
                ACCURACY_TempTabl = Cursor_TempTabl.getDouble(2);

                Location string_number2_TempTabl = new Location("");
                string_number2_TempTabl.setLatitude(LAT_TempTabl);
                string_number2_TempTabl.setLongitude(LON_TempTabl);

                distanceInMeters_TempTabl = string_number1_TempTabl.distanceTo(string_number2_TempTabl);
                bearing_current_way_TempTabl = string_number1_TempTabl.bearingTo(string_number2_TempTabl);
            } while (distanceInMeters_TempTabl < ACCURACY_TempTabl + start_accuracy && !Cursor_TempTabl.isFirst());
        }
        Cursor_TempTabl.close();

        // Bearing and distance from the latest fix to the point.
        Location string_number1 = new Location("");
        string_number1.setLatitude(start_latitude);
        string_number1.setLongitude(start_longitude);

        Location string_number2 = new Location("");
        string_number2.setLatitude(LAT_point_key_from_position);
        string_number2.setLongitude(LON_point_key_from_position);

        distanceInMeters = string_number1.distanceTo(string_number2);
        // bearingTo returns degrees east of north in -180 to 180; both bearings are moved to 0 to
        // 360 below.
        bearing_current_way = string_number1.bearingTo(string_number2);

        // Truncated to whole meters, both for speech and for the remaining-time rule.
        int Total_distance_ALL_route_integer = (int) distanceInMeters;

        // Переводим в градусы 0-360
        if (bearing_current_way < 0) {
            bearing_current_way = 360 + bearing_current_way;
        }
        if (bearing_current_way_TempTabl < 0) {
            bearing_current_way_TempTabl = 360 + bearing_current_way_TempTabl;
        }

        double bearing_diff;
        // Example: the point at 90 and the back direction at 300 give -210, below -180, so the
        // point is on the left of the walking direction, 120.
        bearing_diff = bearing_current_way - bearing_current_way_TempTabl;

        // Same side rule as Go_home_way_service. lefrait: 0 - right, 1 - left.
        if (bearing_diff > 0 && bearing_diff < 180) {lefrait = 1;}
        if (bearing_diff > 0 && bearing_diff > 180) {lefrait = 0;}
        if (bearing_diff < 0 && bearing_diff > -180) {lefrait = 0;}
        if (bearing_diff < 0 && bearing_diff < -180) {lefrait = 1;}

        // At a difference of exactly 0 or ±180 none of the four rules matches, and lefrait keeps
        // its last value, 0 on the first run.
        if (lefrait == 0) {
            levopravo = getString(R.string.right);
        } else {
            levopravo = getString(R.string.left);
        }

        // The angle between the point and the direction back along the track is folded into
        // [0, 180]; the turn is its supplement. Example: the point straight ahead is 180 degrees
        // from the back direction, so the turn is 0.
        double back_angle = Math.abs(bearing_diff);
        if (back_angle > 180) {
            back_angle = 360 - back_angle;
        }
        // Example: -210 gives 210, folded to 150, so the turn is 30 degrees.
        int degree_way = 180 - (int) back_angle;

        TTStriangulation = " ";

        // Each enabled part is queued on its own with QUEUE_ADD, so the parts play in order after
        // whatever is already speaking.
        if (Speak_degrees.equals("true")) {
            // Under 15 degrees counts as on course.
            if (degree_way < 15) {
                TTStriangulation = " " + getString(R.string.goog_way) + " ";
            } else {
                TTStriangulation = " " + getString(R.string.turn) + " " + levopravo + " " + degree_way + " " + getString(R.string.degrees) + " ";
            }
            tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation = " ";
        }

        // Clock-face hint: the smallest threshold that matches wins, as in Go_home_way_service.
        if (Speak_hors.equals("true")) {
            // Example: a turn of 45 degrees to the right falls in the 40 to 70 band and selects
            // R.string.turn_2h.
            if (degree_way < 15) {
                TTStriangulation = " " + getString(R.string.goog_way) + " ";
            } else if (degree_way < 40) {
                TTStriangulation = " " + getString(R.string.turn) + " " + getString(lefrait == 0 ? R.string.turn_1h : R.string.turn_11h) + " ";
            } else if (degree_way < 70) {
                TTStriangulation = " " + getString(R.string.turn) + " " + getString(lefrait == 0 ? R.string.turn_2h : R.string.turn_10h) + " ";
            } else if (degree_way < 100) {
                TTStriangulation = " " + getString(R.string.turn) + " " + getString(lefrait == 0 ? R.string.turn_3h : R.string.turn_9h) + " ";
            } else if (degree_way < 130) {
                TTStriangulation = " " + getString(R.string.turn) + " " + getString(lefrait == 0 ? R.string.turn_4h : R.string.turn_8h) + " ";
            } else if (degree_way < 150) {
                TTStriangulation = " " + getString(R.string.turn) + " " + getString(lefrait == 0 ? R.string.turn_5h : R.string.turn_7h) + " ";
            } else {
                // Covers 150 degrees and more, up to 180.
                TTStriangulation = " " + getString(R.string.turn_back) + " ";
            }
            tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation = " ";
        }

        if (Speak_distans.equals("true")) {
            // TTStriangulation is reset to one space after every part, so this prefix only adds
            // spaces.
            TTStriangulation = " " + TTStriangulation + " " + getString(R.string.distance_voice) + " " + Total_distance_ALL_route_integer + " " + getString(R.string.metrs) + " ";
            tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation = " ";
        }

        if (Speak_speed.equals("true")) {
            TTStriangulation = " " + TTStriangulation + " " + getString(R.string.speed) + " " + speed_kmh + " " + getString(R.string.kmh) + " ";
            tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation = " ";
        }

        if (Speak_distance_traveled.equals("true")) {
            int_distance_traveled = (int) distance_traveled;
            TTStriangulation = " " + TTStriangulation + " " + getString(R.string.Speak_distance_traveled) + " " + int_distance_traveled + " " + getString(R.string.metrs) + " ";
            tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation = " ";
        }

        CurrentTime = new Date().getTime(); // Текущее время
        // Measured from GoingTime, stamped in onStartCommand.
        long elapsedTotal = CurrentTime - GoingTime;

        if (Speak_passed_time.equals("true")) {
            // Under one second elapsed, time_to_speech returns an empty string and only the label
            // is spoken.
            tts.speak(" " + getString(R.string.Speak_passed_time) + " " + time_to_speech(elapsedTotal), TextToSpeech.QUEUE_ADD, null);
        }

        // Rule of three, assuming the same average speed: remaining time = elapsed × distance to
        // the point / distance walked.
        if (Speak_remaining_time.equals("true") && distance_traveled > 0) {
            // Example: 600 000 ms elapsed, 400 m walked and 600 m left give 600 000 × 600 / 400 =
            // 900 000 ms, spoken as 15 minutes. The guard on distance_traveled keeps this from
            // dividing by zero before any movement.
            float Three_rule = (elapsedTotal * Total_distance_ALL_route_integer) / distance_traveled;
            tts.speak(" " + getString(R.string.Speak_remaining_time) + " " + time_to_speech((long) Three_rule), TextToSpeech.QUEUE_ADD, null);
        }

        if (Speak_altitude_above_sea_level_key.equals("true")) {
            // Only positive whole meters are spoken.
            int altitude_above_sea_level_key = (int) altitude_current;
            // altitude_current is 0 until the first fix, so nothing is said before one.
            if (altitude_above_sea_level_key > 0) {
                TTStriangulation = " " + getString(R.string.altitude_above_sea_level) + " " + altitude_above_sea_level_key + " " + getString(R.string.metrs) + " ";
                tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
                TTStriangulation = " ";
            }
        }
        // END РАБОТА С ТОЧКОЙ
    }

    // Milliseconds as spoken days, hours, minutes and seconds; zero units are left out.
    private String time_to_speech(long time)
    {
        // Example: 3 725 000 ms gives 0 days, 1 hour, 2 minutes and 5 seconds, and the zero day
        // count is left out.
        long days = TimeUnit.MILLISECONDS.toDays(time);
        time -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(time);
        time -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        time -= TimeUnit.MINUTES.toMillis(minutes);
        // Milliseconds left below one second are dropped.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time);

        String speech_time = "";
        if (days > 0) {speech_time = speech_time + " " + days + " " + getString(R.string.days) + " ";}
        if (hours > 0) {speech_time = speech_time + " " + hours + " " + getString(R.string.hours) + " ";}
        if (minutes > 0) {speech_time = speech_time + " " + minutes + " " + getString(R.string.minutes) + " ";}
        if (seconds > 0) {speech_time = speech_time + " " + seconds + " " + getString(R.string.seconds) + " ";}
        // Empty for any input under 1000 ms.
        return speech_time;
    }

    @Override
    public void onCreate()
    {
        // Включаем постоянную обработку встряхивания
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(mSensorListener, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        mAccel = 0.00f;
        // Starting both readings at standard gravity keeps the first delta near zero, instead of a
        // jump from 0 to about 9.8 that would count as a shake.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        mDbHelper = new NotesDbAdapter(this);
        // Opened before getpref and get_current_point, which both query it.
        mDbHelper.open();

        getpref();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakelockTag");
        // Acquired with no timeout; released only in onDestroy.
        wakeLock.acquire();

        // Must run before the speech setup, whose success callback speaks Current_target_name;
        // onStartCommand also needs the name for the notification.
        get_current_point();
        Verifying_conversion_text_to_speech();

        mTimer = new Timer();
        // The first run comes after one full interval, as in Go_home_way_service.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), NOTIFY_INTERVAL, NOTIFY_INTERVAL);

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();

        // Without either location permission the service keeps only the timer and shake triggers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // At most one fix every 100 ms, with 1 m of minimum movement. Callbacks come on this main
        // thread, the same thread as the timer's posted work.
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, mlocListener);

        // проверяем включения GPS
        if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String text = " " + getString(R.string.GPS_off) + " ";
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            speak_tts(text);
            // Stops the service once the message has had time to play.
            stop_after_5_s();
        }
    }

    // Waits 5 s before stopping so the spoken message can finish.
    private void stop_after_5_s()
    {
        // Ticks every second, but only onFinish acts.
        new CountDownTimer(5 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // stopSelf leads to onDestroy, which releases the listeners, the timer, speech,
                // the database and the wake lock.
                stopSelf();
            }
        }.start();
    }

    private void get_current_point() {
        // Row layout: name, id, is-way flag, latitude, longitude. The current target row must
        // exist.
        Current_target_Cursor = mDbHelper.fetch_Current_target_point();
        Current_target_Cursor.moveToPosition(0);

        // Columns 0, 1, 3 and 4 are kept; the is-way flag in column 2 is not read.
        Current_target_name = Current_target_Cursor.getString(0);
        Current_target_id = Current_target_Cursor.getInt(1);
        LAT_point_key_from_position = Current_target_Cursor.getDouble(3);
        LON_point_key_from_position = Current_target_Cursor.getDouble(4);

        Current_target_Cursor.close();
    }

    void Verifying_conversion_text_to_speech()
    {
        // Initialisation is asynchronous; onInit arrives after onCreate has returned.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Используем язык текущего устройства.
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                        // Missing voice data is handled like a failed start.
                        start_TTS_insert();
                    } else {
                        // The first announcement: R.string.go_target followed by the target name.
                        tts.speak(getString(R.string.go_target) + " " + Current_target_name, TextToSpeech.QUEUE_ADD, null);
                    }
                } else {
                    Log.e("error", "Initilization Failed!");
                    start_TTS_insert();
                }
            }
        });
    }

    // The service cannot guide without speech, so it opens the TTS setup screen and stops itself.
    private void start_TTS_insert() {
        Intent startTOTS_insertntent = new Intent(this, TTS_insert.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        startTOTS_insertntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startTOTS_insertntent);
        stopSelf();
    }

    // Интервал вызова метода по таймеру
    class TimeDisplayTimerTask extends TimerTask
    {
        // Posted to the main thread, where the location callback writes the fields read.
        @Override
        public void run()
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    calculate_triangulation_point();
                }
            });
        }
    }

    public class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location loc)
        {
            // m/s × 3.6 gives km/h, truncated.
            speed_kmh = (int) (loc.getSpeed() * 3600 / 1000);

            latitude_current = loc.getLatitude();
            longitude_current = loc.getLongitude();
            accuracy_current = loc.getAccuracy();
            altitude_current = loc.getAltitude();

            // Every fix is appended, so it feeds the heading walk in
            // calculate_triangulation_point.
            mDbHelper.InsertToTempWayTable(latitude_current, longitude_current, accuracy_current, altitude_current); // ЗАПИСЫВАЕМ ТЕКУЩИЕ ДАННЫЕ В БАЗУ

            // The first fix seeds the previous position with itself, so it adds 0 m.
            if (latitude_current_old == 0) {
                latitude_current_old = latitude_current;
                longitude_current_old = longitude_current;
            }

            Location LocationDistance_traveled_old = new Location("");
            LocationDistance_traveled_old.setLatitude(latitude_current_old);
            LocationDistance_traveled_old.setLongitude(longitude_current_old);

            Location LocationGo_home_Current = new Location("");
            LocationGo_home_Current.setLatitude(latitude_current);
            LocationGo_home_Current.setLongitude(longitude_current);

            // Example: fixes 3 m and then 4 m apart add 7 m in total.
            distance_traveled = distance_traveled + LocationDistance_traveled_old.distanceTo(LocationGo_home_Current); // ПРОБЕГИ

            latitude_current_old = latitude_current;
            longitude_current_old = longitude_current;

            // Сравниваем текущее положение с точкой.
            Location LocationGo_home_Discovery = new Location("");
            LocationGo_home_Discovery.setLatitude(LAT_point_key_from_position);
            LocationGo_home_Discovery.setLongitude(LON_point_key_from_position);

            distance_stopped = LocationGo_home_Current.distanceTo(LocationGo_home_Discovery);

            // Arrival check with the precision from settings (10 m when unparsable).
            if (distance_stopped < int_precision_finishing) {
                speak_tts(" " + getString(R.string.Speak_end_way) + " " + Current_target_name);
                // speak_tts flushes the queue, so the arrival message replaces any summary being
                // spoken.
                stop_after_5_s();
            }
        }

        public void onProviderDisabled(String provider) {
            // Shows a toast only; the service keeps running after GPS is switched off.
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }/* End of Class MyLocationListener */

    @Override
    public void onDestroy()
    {
        // Listener teardown comes first, so no shake or fix triggers speech while closing.
        mSensorManager.unregisterListener(mSensorListener); // Прекращаем прослушивание трясения
        mlocManager.removeUpdates(mlocListener);

        // Cancelling the Timer stops further ticks from being posted.
        mTimer.cancel();
        mTimer = null;

        if (tts != null) {
            // stop discards queued speech before shutdown releases the engine.
            tts.stop();
            tts.shutdown();
        }
        mDbHelper.close();

        // Matches the single acquire in onCreate.
        wakeLock.release();  // Выключаем WakeLock

        // true removes the notification together with the foreground state; the extra cancel by
        // NOTIFY_ID goes through the helper in Go_home_way_service.
        stopForeground(true);
        Go_home_way_service.cancelNotification(getBaseContext(), NOTIFY_ID);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound.
        return null;
    }

    private void addNotification() {

        // Notification channels exist only from API 26, so the older branch builds without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8.0+
            addNotificationOreo();
        } else {
            Context context = getApplicationContext();
            // Tapping the notification starts the stop service.
            Intent intentNotif = new Intent(context, stop_GPS_go_home_point_service.class);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same service and
            // request code 0 before creating this one.
            PendingIntent pintent_Point_Service_Intent = PendingIntent.getService(context, 0,
                    intentNotif, PendingIntent.FLAG_CANCEL_CURRENT);

            Resources res = context.getResources();
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(pintent_Point_Service_Intent)
                    .setSmallIcon(R.mipmap.ic_point)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_point))
                    .setTicker(res.getString(R.string.set_go_point_Ticker) + ": " + Current_target_name)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(res.getString(R.string.set_go_point) + ": " + Current_target_name)
                    .setContentText(res.getString(R.string.setContentText));
            Notification n = builder.getNotification();
            // FLAG_NO_CLEAR keeps clear-all from removing it while guidance runs.
            n.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(NOTIFY_ID, n);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void addNotificationOreo() {

        Context context = getApplicationContext();
        Resources res = context.getResources();

        // Tapping the notification starts the stop service.
        Intent intentNotif = new Intent(context, stop_GPS_go_home_point_service.class);
        PendingIntent pintent_Point_Service_Intent = PendingIntent.getService(context, 0, intentNotif, PendingIntent.FLAG_CANCEL_CURRENT);

        String NOTIFICATION_CHANNEL_ID = "com.brinetec.i_m_going_home_v2.pro";
        String channelName = "My Background Service";
        // Created on every start; a channel that already exists with this id keeps its current
        // settings.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // setOngoing keeps the user from swiping it away while the service runs.
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentIntent(pintent_Point_Service_Intent)
                .setSmallIcon(R.drawable.ic_arrow_back_white)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_home))
                .setContentTitle(res.getString(R.string.set_go_point) + ": " + Current_target_name)
                .setContentText(res.getString(R.string.setContentText))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFY_ID, notification);
    }
}
