/*
 * Runs a long-lived started service that guides the user by voice along a stored way toward a
 * selected target point. onCreate opens the database, reads the voice settings, loads the target
 * and its way points, starts text-to-speech, schedules a repeating timer and subscribes to GPS
 * fixes, satellite status and the accelerometer. Each GPS fix is handed to the temporary track
 * table, added to the walked distance and checked against the finishing radius around the target.
 * Each timer tick, and each strong shake while nothing is being spoken, runs
 * calculate_triangulation_2, which compares the stored way with the recent track and speaks the
 * turn, distance, speed, times and altitude that the settings enable. onDestroy releases the
 * listeners, database, speech engine, wake lock, timer, cursors and foreground notification.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Started service whose fields are state shared by the lifecycle callbacks, the location listener,
 * the shake listener and the timer task; none of it is locked, and the timer work is posted
 * through mHandler so that it runs on the same main thread as the other callbacks.
 */
public class Go_home_way_service extends Service
{

    /**
     * getpref overwrites this with the interval setting in seconds times 1000; the repeating timer
     * takes whatever value is here when onCreate schedules it, so later getpref calls change the
     * field but not the running period.
     */
    public long NOTIFY_INTERVAL = 60 * 1000; // Интервал в миллисекундах
    /**
     * One id for the foreground notification; startForeground, notify and cancelNotification all
     * use 102, so the notification posted at start is the one removed in onDestroy.
     */
    private static final int NOTIFY_ID = 102;
    NotificationManager nm;
    /**
     * Recounted on each GPS status event: satellites used in the current fix.
     */
    public int SatellitesInFix = 0;
    /**
     * All satellites reported on the last status event; static, so it is one value for the class
     * rather than one per instance.
     */
    public static int Satellites = 0;

    /**
     * Text combining both satellite counts, rebuilt by the GPS status listener.
     */
    public String SatellitesVisibility;
    /**
     * Constructed on the thread that creates the service, the main thread, so runnables posted
     * from the Timer thread run where the location and sensor callbacks run.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    private TextToSpeech tts;
    /**
     * Read and closed in get_current_way right after its first row is taken; onDestroy closes it
     * again only if it is still open.
     */
    public Cursor Current_target_Cursor;
    /**
     * Stays open for the whole service life: rows are the points of the selected way, read as
     * column 0 latitude, 1 longitude, 2 accuracy, and calculate_triangulation_2 moves it back and
     * forth on every report.
     */
    public Cursor Current_Way_Cursor;
    /**
     * Id of the selected target, used to fetch its way.
     */
    int Current_target_id;
    String Current_target_name;
    String Current_target_is_way;
    LocationManager mlocManager;
    LocationListener mlocListener;
    GpsStatus.Listener statusListener;
    /**
     * Coordinates of the target point from the first target row; arrival is measured against them
     * in onLocationChanged.
     */
    double LAT_point_key_from_position;
    double LON_point_key_from_position;
    /**
     * Set on every fix together with the *_current fields, so both sets hold the same values; the
     * back-stepping loop in calculate_triangulation_2 reads accuracy while the rest of the code
     * reads accuracy_current.
     */
    double latitude, longitude, accuracy, altitude;
    double latitude_current, longitude_current, accuracy_current, altitude_current;

    /**
     * Last row of the temporary track, taken as where the user stands when a report is calculated.
     */
    double start_latitude, start_longitude, start_accuracy, start_altitude;

    /**
     * Way point chosen as the next point to head for, with the accuracy stored in its way row.
     */
    double endLatitude, endLongitude, endAccuracy;
    double LAT_TempTabl, LON_TempTabl, ACCURACY_TempTabl;
    /**
     * Meters from the start point to the chosen way point; below it, meters from the start point
     * to the chosen earlier track point. These are two sides of the angle triangle.
     */
    float distanceInMeters;
    float distanceInMeters_TempTabl;
    /**
     * Bearing from the start point to the chosen way point, and below it the bearing from the
     * start point back to an earlier track point; both are moved into 0-360 before they are
     * compared.
     */
    float bearing_current_way;
    float bearing_current_way_TempTabl;
    /**
     * Way bearing rounded to whole degrees.
     */
    int ini_bearing_current_way;
    /**
     * Side of the turn, 0 right and 1 left; it keeps its previous value when the bearing
     * difference is exactly 0, 180 or -180.
     */
    int lefrait;
    /**
     * Zero marks that there is no earlier fix yet; the first fix copies itself in, so its leg
     * counts as 0 m.
     */
    double latitude_current_old = 0;
    double longitude_current_old = 0;

    int speed;
    int speed_kmh;
    int speed_mph;

    // Для расчета маршрута
    float Current_For_length;
    float Way_For_length;
    float Current_For_length_total;

    double Latitudeon_distance_ALL_route_old;
    double Longitude_distance_ALL_route_old;
    double Latitudeon_distance_ALL_route;
    double Longitude_distance_ALL_route;
    /**
     * Length of one way leg, and below it the running total of legs from the convergence point
     * down to row 0.
     */
    float distance_ALL_route;
    float Total_distance_ALL_route;
    /**
     * Meters from the user to the convergence way point.
     */
    float distance_distance_to_route;
    /**
     * Position in Current_Way_Cursor of the way point nearest the user; it starts at the last row
     * and keeps its previous value whenever no tested way point lies within 20 m.
     */
    int number_of_points_of_convergence_path;
    /**
     * Track row count, decremented as the track loop walks back, so that reaching 1 means the
     * oldest row.
     */
    int TempTablCursorCount;
    int Number_Current_Way_onLocationChanged;
    /**
     * Row of the chosen way point; counts down as the back-stepping loop passes rows that are too
     * close to the start point.
     */
    int Number_Current_Way;
    // END Для расчета маршрута
    // Для поведения в процессе ходьбы
    double TotalAccuracy = 30;
    /**
     * Distance a track point must lie from the start point to count as an earlier position: the
     * latest row's accuracy plus the current fix accuracy.
     */
    double TotalAccuracy_TempTabl;
    /**
     * Running sum of the straight legs between consecutive fixes since the service was created; it
     * is never reset and feeds the spoken walked distance and the remaining-time estimate.
     */
    float distance_traveled = 0;
    float distance_traveled_in_cycle = 0;
    int int_distance_traveled = 0;
    String levopravo;
    String TTStriangulation;
    /**
     * Interval setting in seconds as parsed by getpref; 60 when the setting does not parse.
     */
    long New_Interval;
    String precision_finishing;
    /**
     * Finishing radius in meters: a fix closer to the target than this ends the service; 10 when
     * the setting does not parse.
     */
    int int_precision_finishing;
    /**
     * Meters from the latest fix to the target point.
     */
    float distance_stopped;
    String text;

    long CurrentTime; // Текущее время
    /**
     * Reset on every onStartCommand; the spoken elapsed and remaining times are measured from it.
     */
    long GoingTime; // Время начала перемещения

    /**
     * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU running
     * for the timer and GPS while the screen is off.
     */
    PowerManager.WakeLock wakeLock;
    SharedPreferences prefs;
    private SharedPreferences appSettings;
    SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Voice switches read by getpref; each is compared with the string "true", so any other stored
     * value turns that part of the report off.
     */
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
     * Shake switch; the shake listener ignores shakes unless it equals "true".
     */
    String shake_activate;

    // Переменные для обработки датчика встряхивания
    private SensorManager mSensorManager;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    private NotesDbAdapter mDbHelper;


    /**
     * Registers the shake listener when enabled, restarts the elapsed-time clock, rereads the
     * settings and puts the service in the foreground; START_REDELIVER_INTENT asks the system to
     * restart the service with the last intent if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {


        // Обработка датчика встряхивания
        if (shake_activate.equals("true"))
        {
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        }



        GoingTime = new Date().getTime(); // Время начала похода
        // Settings are reread on each start command, so changed voice switches take effect without
        // recreating the service.
        getpref();

        // The notification title uses Current_target_name, which get_current_way set during
        // onCreate.
        addNotification();


        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    /**
     * Reads the settings cursor by row order, not by key: the eleven rows map to the fields below
     * in exactly this order, each value in column 1. With no rows the fields keep their previous
     * values.
     */
    private void getpref()
    {
        // ПРОЧИТАТЬ НАСТРОЙКИ ГОЛОСА

        Cursor Cursor_setting;
        Cursor_setting = mDbHelper.fetchSetting();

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
            // Example: a stored "30" gives 30 s and NOTIFY_INTERVAL 30000 ms; a null or
            // non-numeric value throws NumberFormatException and falls back to 60 s.
            New_Interval = Long.parseLong(Speak_interval_tips_key);
        } catch (NumberFormatException ex) {
            System.out.println("Could not parse " + ex);
            New_Interval = 60;
        }

        NOTIFY_INTERVAL = New_Interval * 1000;

        try {
            // Radius in whole meters: "15" gives 15, anything unparseable gives 10.
            int_precision_finishing = Integer.parseInt(precision_finishing);
        } catch (NumberFormatException ex) {
            System.out.println("Could not parse " + ex);
            int_precision_finishing = 10;
        }

    }

    /**
     * QUEUE_FLUSH drops whatever report is queued so this message is spoken at once; used for the
     * GPS-off and arrival announcements.
     */
    private void speak_tts(String tTSnullpoint) {
        tts.speak(tTSnullpoint, TextToSpeech.QUEUE_FLUSH, null);
    }

    // Получаем время
    private String getDateTime()
    {
        // A new formatter is built on each call; the time part uses dashes instead of colons.
        DateFormat dateFormat = new SimpleDateFormat(
                "[yyyy-MM-dd - HH-mm-ss]");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Shake detector: turns raw accelerometer samples into a filtered change of acceleration
     * magnitude and starts a spoken report when that value exceeds 12.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent se)
        {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector including gravity, about 9.81 when the phone
            // lies still.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // The filtered value keeps 90% of its previous value and adds the new change, so
            // steady gravity decays away while sudden jolts add up. Example: still at 9.81, then a
            // sample of 25 gives a delta of 15.19, which alone lifts mAccel above 12.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter

            if (mAccel > 12 && shake_activate.equals("true"))
            {
                Toast.makeText(getApplicationContext(), "Device has shaken.",
                        Toast.LENGTH_SHORT).show();

                // A report starts only while nothing is being spoken, so repeated shakes during a
                // report do not queue further reports behind it.
                if (!tts.isSpeaking()) {
                    calculate_triangulation_2(); // Вызываем метод
                }
             }
        }

        // Accuracy changes play no part in shake detection.
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    // РАБОТА СО СЧТАНЫМ МАРШРУТОМ
    public void calculate_triangulation_2()
    {

        // Builds one spoken report. It finds the way point nearest the user, sums the way length
        // from there to row 0, then picks a way point ahead and an earlier track point far enough
        // from the latest fix to give usable bearings, and turns the angle between them into a
        // turn instruction. Settings are reread first so each switch below reflects the database
        // now.
        getpref();


        Cursor Cursor_TempTabl;
        // Temporary track filled by onLocationChanged; columns 0 to 2 are latitude, longitude and
        // accuracy.
        Cursor_TempTabl = mDbHelper.fetchAllNotesTempTableForService();

        TempTablCursorCount = Cursor_TempTabl.getCount();

        // With one or no track rows the start point keeps its value from the previous report, or 0
        // before any.
        if (Cursor_TempTabl.getCount() > 1) {
            Cursor_TempTabl.moveToLast();
            start_latitude = Cursor_TempTabl.getDouble(0);
            start_longitude = Cursor_TempTabl.getDouble(1);
            start_accuracy = Cursor_TempTabl.getDouble(2);
        }

        endLatitude = LAT_point_key_from_position;
        endLongitude = LON_point_key_from_position;


        Current_Way_Cursor.moveToLast();
        Number_Current_Way_onLocationChanged = Current_Way_Cursor.getCount();

        // Scans from the last way row toward the first; because the loop stops on isFirst, row 0
        // is never tested. Every row within 20 m of the current fix overwrites the result, so the
        // lowest-positioned match wins. Example: rows 7 and 4 both within 20 m give 4.
        for (; !Current_Way_Cursor.isFirst(); Current_Way_Cursor.moveToPrevious()) {


            double temp_Latitudeon_Way_old;
            double temp_Longitude_Way_old;
            // Интерация по точкам с последней.
            temp_Latitudeon_Way_old = Current_Way_Cursor.getDouble(0);
            temp_Longitude_Way_old = Current_Way_Cursor.getDouble(1);

            Location temp_Location_Init_Latitudeon_Way_old = new Location("");
            temp_Location_Init_Latitudeon_Way_old.setLatitude(latitude_current);
            temp_Location_Init_Latitudeon_Way_old.setLongitude(longitude_current);

            Location temp_Location_Latitudeon_Way_old = new Location("");
            temp_Location_Latitudeon_Way_old.setLatitude(temp_Latitudeon_Way_old);
            temp_Location_Latitudeon_Way_old.setLongitude(temp_Longitude_Way_old);


            if (temp_Location_Init_Latitudeon_Way_old.distanceTo(temp_Location_Latitudeon_Way_old) < 20) {

                number_of_points_of_convergence_path = Current_Way_Cursor.getPosition();

            }

        }
        // Получили номер точки пути ближайшей к текущей позиции, эту точку принимаем за точку отражения.



        distance_ALL_route = 0;
        distance_distance_to_route = 0;
        Total_distance_ALL_route = 0;

        Current_Way_Cursor.moveToPosition(number_of_points_of_convergence_path);


        double temp_Latitudeon_Way_Proection;
        double temp_Longitude_Way_Proection;

        temp_Latitudeon_Way_Proection = Current_Way_Cursor.getDouble(0);
        temp_Longitude_Way_Proection = Current_Way_Cursor.getDouble(1);


        Location temp_Location_Init_Latitudeon_Way_old = new Location("");
        temp_Location_Init_Latitudeon_Way_old.setLatitude(latitude_current);
        temp_Location_Init_Latitudeon_Way_old.setLongitude(longitude_current);


        Location temp_Location_Latitudeon_Way_old = new Location("");
        temp_Location_Latitudeon_Way_old.setLatitude(temp_Latitudeon_Way_Proection);
        temp_Location_Latitudeon_Way_old.setLongitude(temp_Longitude_Way_Proection);


        // Straight-line gap in meters from the user to the convergence point; it is added to the
        // way length for the spoken distance.
        distance_distance_to_route = temp_Location_Init_Latitudeon_Way_old.distanceTo(temp_Location_Latitudeon_Way_old);




        // Zero coordinates serve as the no-previous-point marker for the sum below, so the first
        // row visited is paired with itself and adds 0.
        Latitudeon_distance_ALL_route = 0;
        Longitude_distance_ALL_route = 0;

        Latitudeon_distance_ALL_route_old = 0;
        Longitude_distance_ALL_route_old = 0;

        distance_ALL_route = 0;
        Total_distance_ALL_route = 0;


        // Sums the leg lengths from the convergence point down to position 0; this is the
        // remaining distance along the stored way to its start.
        for (; !Current_Way_Cursor.isBeforeFirst(); Current_Way_Cursor.moveToPrevious()) {


            Latitudeon_distance_ALL_route = Current_Way_Cursor.getDouble(0);
            Longitude_distance_ALL_route = Current_Way_Cursor.getDouble(1);



            // Example: from convergence row 3 the legs are 3-3 (0 m), 3-2, 2-1 and 1-0.
            if (Latitudeon_distance_ALL_route_old == 0) {
                Latitudeon_distance_ALL_route_old = Latitudeon_distance_ALL_route;
                Longitude_distance_ALL_route_old = Longitude_distance_ALL_route;
            }


            Location Location_ALL_route_init_old = new Location("");
            Location_ALL_route_init_old.setLatitude(Latitudeon_distance_ALL_route);
            Location_ALL_route_init_old.setLongitude(Longitude_distance_ALL_route);


            Location Location_ALL_route_old = new Location("");
            Location_ALL_route_old.setLatitude(Latitudeon_distance_ALL_route_old);
            Location_ALL_route_old.setLongitude(Longitude_distance_ALL_route_old);

            // Рассчеиываем общее расстояние маршрута
            distance_ALL_route = Location_ALL_route_init_old.distanceTo(Location_ALL_route_old);

            Total_distance_ALL_route = Total_distance_ALL_route + distance_ALL_route;

            Latitudeon_distance_ALL_route_old = Latitudeon_distance_ALL_route;
            Longitude_distance_ALL_route_old = Longitude_distance_ALL_route;


        }
        // Два результата расчета Total_distance_ALL_route and distance_distance_to_route, теперь пересчитываем измерения с первой точки отрезка в зависимости от времени отсутствия связи с GPS.
        // Точка 1. Первая точка на отрезке. Получаем координаты из таблицы по номеру
        Current_Way_Cursor.moveToPosition(number_of_points_of_convergence_path);

        // Restarts from the convergence point to choose the point to head for; this replaces the
        // target coordinates set above.
        endLatitude = Current_Way_Cursor.getDouble(0);
        endLongitude = Current_Way_Cursor.getDouble(1);
        endAccuracy = Current_Way_Cursor.getDouble(2);



        // Предценка правильности расположения точки 1, отрезок старт-точка 1
        Location string_number1 = new Location(""); //provider name is unecessary
        string_number1.setLatitude(start_latitude);//your coords of course
        string_number1.setLongitude(start_longitude);

        Location string_number2 = new Location(""); //provider name is unecessary
        string_number2.setLatitude(endLatitude);//your coords of course
        string_number2.setLongitude(endLongitude);

        // Находим расстояние Start-number2 от старта до следующей точки
        distanceInMeters = string_number1.distanceTo(string_number2);
        // bearingTo returns -180 to 180 degrees east of true north; both bearings are moved into
        // 0-360 further down.
        bearing_current_way=string_number1.bearingTo(string_number2);
        // A way point counts as distinct from the user only if it lies farther than the two
        // accuracy radii added together; a closer point's bearing would be dominated by GPS error.
        TotalAccuracy = endAccuracy + accuracy_current;


        Number_Current_Way = number_of_points_of_convergence_path;

        // Steps toward row 0 until a way point clears the threshold. At row 0 the threshold
        // becomes 0, which ends the loop since a distance is never negative. Example: accuracies
        // of 6 m and 8 m need more than 14 m, so a point 9 m away is passed over for the previous
        // row.
        while (distanceInMeters < TotalAccuracy) {
            Number_Current_Way = Number_Current_Way - 1;

            Current_Way_Cursor.moveToPrevious();
            endLatitude = Current_Way_Cursor.getDouble(0);
            endLongitude = Current_Way_Cursor.getDouble(1);
            endAccuracy = Current_Way_Cursor.getDouble(2);
            // accuracy holds the same fix value as accuracy_current.
            TotalAccuracy = endAccuracy + accuracy;


            string_number1 = new Location(""); //provider name is unecessary
            string_number1.setLatitude(start_latitude);//your coords of course
            string_number1.setLongitude(start_longitude);

            string_number2 = new Location(""); //provider name is unecessary
            string_number2.setLatitude(endLatitude);//your coords of course
            string_number2.setLongitude(endLongitude);


            distanceInMeters = string_number1.distanceTo(string_number2);
            bearing_current_way=string_number1.bearingTo(string_number2);

            if (Number_Current_Way==0)
            {
                TotalAccuracy=0;
            }

        }

        // Теперь проверим насколько правильно мы определили положение droid относительно первой найденной точки

        if (Cursor_TempTabl.getCount() > 1)
        {
            // The latest track row is the start point itself, so the first distance is 0 and the
            // loop below steps back through older fixes until one lies farther than the threshold.
            Cursor_TempTabl.moveToLast();
            LAT_TempTabl = Cursor_TempTabl.getDouble(0);
            LON_TempTabl = Cursor_TempTabl.getDouble(1);
            ACCURACY_TempTabl = Cursor_TempTabl.getDouble(2);

            // Предценка правильности расчета точки 1, отрезок старт-точка 1
            Location string_number1_TempTabl = new Location(""); //provider name is unecessary
            string_number1_TempTabl.setLatitude(start_latitude);//your coords of course
            string_number1_TempTabl.setLongitude(start_longitude);

            Location string_number2_TempTabl = new Location(""); //provider name is unecessary
            string_number2_TempTabl.setLatitude(LAT_TempTabl);//your coords of course
            string_number2_TempTabl.setLongitude(LON_TempTabl);

            // Находим расстояние Start-number2 от старта до следующей точки
            distanceInMeters_TempTabl = string_number1_TempTabl.distanceTo(string_number2_TempTabl);
            // Bearing from the newest fix back toward an earlier one, pointing opposite to the
            // recent direction of travel.
            bearing_current_way_TempTabl=string_number1_TempTabl.bearingTo(string_number2_TempTabl);

            // The threshold is fixed from the latest row's accuracy plus the current accuracy; the
            // loop does not recompute it and only forces it to 0 when the count reaches the oldest
            // row.
            TotalAccuracy_TempTabl = ACCURACY_TempTabl+accuracy_current;

            if (TempTablCursorCount > 1)
            {
                while (distanceInMeters_TempTabl < TotalAccuracy_TempTabl)
                {

                    Cursor_TempTabl.moveToPrevious();
                    LAT_TempTabl = Cursor_TempTabl.getDouble(0);
                    LON_TempTabl = Cursor_TempTabl.getDouble(1);
                    ACCURACY_TempTabl = Cursor_TempTabl.getDouble(2);


                    // Предценка правильности расчета точки 1, отрезок старт-точка 1
                    string_number1_TempTabl = new Location(""); //provider name is unecessary
                    string_number1_TempTabl.setLatitude(start_latitude);//your coords of course
                    string_number1_TempTabl.setLongitude(start_longitude);

                    string_number2_TempTabl = new Location(""); //provider name is unecessary
                    string_number2_TempTabl.setLatitude(LAT_TempTabl);//your coords of course
                    string_number2_TempTabl.setLongitude(LON_TempTabl);

                    // Находим расстояние Start-number2 от старта до следующей точки
                    distanceInMeters_TempTabl = string_number1_TempTabl.distanceTo(string_number2_TempTabl);
                    bearing_current_way_TempTabl=string_number1_TempTabl.bearingTo(string_number2_TempTabl);

                    TempTablCursorCount = TempTablCursorCount - 1;


                    if (TempTablCursorCount==1)
                    {
                        TotalAccuracy_TempTabl = 0;

                    }
                }
            }

        }
        Cursor_TempTabl.close();






        // Spoken distance: remaining way length plus the gap to the way, truncated to whole
        // meters.
        int Total_distance_ALL_route_integer=(int)(Total_distance_ALL_route+distance_distance_to_route);

        // Переводим в градусы 0-360
        if (bearing_current_way<0){
            bearing_current_way=360 + bearing_current_way;}
        if (bearing_current_way_TempTabl<0){
            bearing_current_way_TempTabl=360 + bearing_current_way_TempTabl;}



        // Избавляемся от Float//
        ini_bearing_current_way=Math.round(bearing_current_way);


        double bearing_diff;
        // The difference between the way bearing and the backward track bearing decides the side.
        // Example: way 90 and back-track 30 give 60, so lefrait 1 and the left wording; way 30 and
        // back-track 90 give -60, so right.
        bearing_diff=bearing_current_way-bearing_current_way_TempTabl;


        if (bearing_diff>0 && bearing_diff<180){lefrait=1;}
        if (bearing_diff>0 && bearing_diff>180){lefrait=0;}
        if (bearing_diff<0 && bearing_diff>-180){lefrait=0;}
        if (bearing_diff<0 && bearing_diff<-180){lefrait=1;}
        // lefrait: 0 - right, 1 - left //


        // ** Речь **
        if (lefrait==0) {
            levopravo = getString(R.string.right);}else {levopravo = getString(R.string.left);
        }

        // !!!!!! РАСЧЕТ УГЛА МЕЖДУ ЛИНИЯМИ

        Location camermanLoc = new Location(""); //provider name is unecessary
        // Triangle with corners at the start point, the chosen way point and the earlier track
        // point: side a is start-to-way, b is start-to-track, c is way-to-track. The law of
        // cosines gives the angle at the start, and 180 minus it is the deviation between travel
        // direction and the way point. Example: a point straight ahead gives 0, one straight
        // behind 180. A zero side makes the cosine NaN, which casts to 0 and reads as 180.
        camermanLoc.setLatitude(endLatitude);//
        camermanLoc.setLongitude(endLongitude);

        Location DeviationPointLoc = new Location(""); //provider name is unecessary
        DeviationPointLoc.setLatitude(LAT_TempTabl);//DeviationPointLoc
        DeviationPointLoc.setLongitude(LON_TempTabl);

        // Теорема косинусов, результат в градусах
        int degree_way=180 - (int) (Math.acos((distanceInMeters * distanceInMeters + distanceInMeters_TempTabl * distanceInMeters_TempTabl - camermanLoc.distanceTo(DeviationPointLoc) * camermanLoc.distanceTo(DeviationPointLoc)) / (2.0f * distanceInMeters * distanceInMeters_TempTabl)) * (180 / Math.PI));



        // TTStriangulation is reset to a single space after each spoken part, so each later part
        // starts from whitespace rather than from earlier text.
        TTStriangulation=" ";




        if (Speak_degrees.equals("true")) {
            // Under 15 degrees counts as on course; otherwise the turn word, the side and the
            // whole degree count are spoken.
            if (degree_way<15)
            {
                TTStriangulation=" " + getString(R.string.goog_way) + " ";
            }
            else
            {
                TTStriangulation=" " +getString(R.string.turn)+" "+ levopravo + " " + degree_way + " " + getString(R.string.degrees) + " ";
            }
                // QUEUE_ADD lets each enabled part play in sequence after anything already queued.
                tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
                TTStriangulation=" ";
            }






        if (Speak_hors.equals("true")) {
            // Clock-face wording: the checks run from the widest threshold down and each match
            // overwrites the text, so the smallest band holding degree_way wins: 150-180 turn
            // back, 130-149 five o'clock, 100-129 four, 70-99 three, 40-69 two, 15-39 one, below
            // 15 on course. Example: 85 degrees on the right gives the three o'clock wording.
            if (lefrait == 0) {
                if (degree_way < 181)
                {TTStriangulation=" " + getString(R.string.turn_back) + " ";
                }
                if (degree_way < 150)
                {TTStriangulation=" " + getString(R.string.turn) + " " + getString(R.string.turn_5h)+" ";
                }
                if (degree_way < 130)
                {TTStriangulation=" " + getString(R.string.turn) + " " + getString(R.string.turn_4h)+" ";
                }
                if (degree_way < 100)
                {TTStriangulation=" " + getString(R.string.turn) + " " + getString(R.string.turn_3h)+" ";
                }
                if (degree_way < 70)
                {TTStriangulation=" " + getString(R.string.turn) + " " + getString(R.string.turn_2h)+" ";
                }
                if (degree_way < 40)
                {TTStriangulation=" " + getString(R.string.turn) + " " + getString(R.string.turn_1h)+" ";
                }

                if (degree_way<15)
                {
                    TTStriangulation=" " + getString(R.string.goog_way) + " ";

                }
            }
            else {
                // The left side mirrors the same bands with seven to eleven o'clock; 85 degrees
                // gives nine o'clock.
                if (degree_way<181)
                {
                    TTStriangulation=" " + getString(R.string.turn_back) + " ";
                }
                if (degree_way<150)
                {
                    TTStriangulation=" " + getString(R.string.turn) + " "+ getString(R.string.turn_7h)+" ";
                }
                if (degree_way<130)
                {
                    TTStriangulation=" " + getString(R.string.turn) + " "+ getString(R.string.turn_8h)+" ";
                }
                if (degree_way<100)
                {
                    TTStriangulation=" " + getString(R.string.turn) + " "+ getString(R.string.turn_9h)+" ";
                }
                if (degree_way<70)
                {
                    TTStriangulation=" " + getString(R.string.turn) + " "+ getString(R.string.turn_10h)+" ";
                }
                if (degree_way<40)
                {
                    TTStriangulation=" " + getString(R.string.turn) + " "+ getString(R.string.turn_11h)+" ";
                }
                if (degree_way<15)
                {
                    TTStriangulation=" " + getString(R.string.goog_way) + " ";
                }

            }
            // Either side's hint is spoken here.
            tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation=" ";
        }


        if (Speak_distans.equals("true")) {
                TTStriangulation=" " +TTStriangulation+" "+getString(R.string.distance_voice)+" "+Total_distance_ALL_route_integer+" "+getString(R.string.metrs)+" ";
                tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation=" ";
            }



        if (Speak_speed.equals("true")) {
                // Speed is the km/h value truncated from the last fix, 0 before any fix.
                TTStriangulation=" " +TTStriangulation+" "+getString(R.string.speed)+" "+speed_kmh+" "+getString(R.string.kmh)+" ";
                tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation=" ";
            }

        if (Speak_distance_traveled.equals("true")) {
            // Truncated to whole meters.
            int_distance_traveled = (int) distance_traveled;

                TTStriangulation=" " +TTStriangulation+" "+getString(R.string.Speak_distance_traveled)+" "+int_distance_traveled+" "+getString(R.string.metrs)+" ";
                tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation=" ";
        }


        CurrentTime = new Date().getTime(); // Текущее время
        long elapsedTime; //Расчтное время для вывода на экран
        long elapsedTotal;
        // Both hold the time since GoingTime in milliseconds; elapsedTime is consumed by the
        // breakdown below while elapsedTotal stays whole for the remaining-time estimate.
        elapsedTime = CurrentTime-GoingTime;
        elapsedTotal=CurrentTime-GoingTime;

        if (Speak_passed_time.equals("true")) {
            // Peels off whole days, hours, minutes and seconds in turn; zero units are left out of
            // the sentence. Example: 3725000 ms gives 1 hour, 2 minutes, 5 seconds.
            long days = TimeUnit.MILLISECONDS.toDays(elapsedTime);
            elapsedTime -= TimeUnit.DAYS.toMillis(days);
            long hours = TimeUnit.MILLISECONDS.toHours(elapsedTime);
            elapsedTime -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime);
            elapsedTime -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);

            String passed_time="";
            passed_time=" "+getString(R.string.Speak_passed_time)+" ";
            if (days>0){passed_time=passed_time + " "+days+" "+getString(R.string.days)+" ";}
            if (hours>0){passed_time=passed_time + " "+hours+" "+getString(R.string.hours)+" ";}
            if (minutes>0){passed_time=passed_time + " "+minutes+" "+getString(R.string.minutes)+" ";}
            if (seconds>0){passed_time=passed_time + " "+seconds+" "+getString(R.string.seconds)+" ";}

            String Speach_text=" " +TTStriangulation+" "+passed_time;
            tts.speak(Speach_text, TextToSpeech.QUEUE_ADD, null);
            TTStriangulation=" ";
        }

        // Speak_remaining_time
        // Применяем правильло 3!

        if (Speak_remaining_time.equals("true")) {
            // Skipped until some distance has been walked, which also keeps the division below
            // from dividing by zero.
            if (distance_traveled > 0) {
                float Three_rule;
                // Rule of three: time so far scales with distance walked, so remaining time is
                // elapsed times remaining distance divided by walked distance. Example: 600000 ms
                // for 500 m walked with 1000 m left gives 1200000 ms, spoken as 20 minutes.
                Three_rule = (elapsedTotal * Total_distance_ALL_route_integer) / distance_traveled;
                long Three_rule_int = (long) Three_rule;
                // Применяем правило 3 для вычисления  оставшегося времени



                long days = TimeUnit.MILLISECONDS.toDays(Three_rule_int);
                Three_rule_int -= TimeUnit.DAYS.toMillis(days);
                long hours = TimeUnit.MILLISECONDS.toHours(Three_rule_int);
                Three_rule_int -= TimeUnit.HOURS.toMillis(hours);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(Three_rule_int);
                Three_rule_int -= TimeUnit.MINUTES.toMillis(minutes);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(Three_rule_int);


                String remaining_time="";
                remaining_time=" "+getString(R.string.Speak_remaining_time)+" ";
                if (days>0){remaining_time=remaining_time + " "+days+" "+getString(R.string.days)+" ";}
                if (hours>0){remaining_time=remaining_time + " "+hours+" "+getString(R.string.hours)+" ";}
                if (minutes>0){remaining_time=remaining_time + " "+minutes+" "+getString(R.string.minutes)+" ";}
                if (seconds>0){remaining_time=remaining_time + " "+seconds+" "+getString(R.string.seconds)+" ";}

                if (Speak_remaining_time.equals("true")) {


                    String Speach_text = " " + TTStriangulation + " " + remaining_time;
                    tts.speak(Speach_text, TextToSpeech.QUEUE_ADD, null);
                    TTStriangulation = " ";
                }
            }
        }

        if (Speak_altitude_above_sea_level_key.equals("true")) {



            // Altitude from the last fix, truncated; 0 or below is not spoken, which also covers
            // having no fix yet.
            int altitude_above_sea_level_key=(int)altitude_current;

            if (altitude_above_sea_level_key > 0) {
                if (Speak_altitude_above_sea_level_key.equals("true")) {
                    TTStriangulation = " " + TTStriangulation + " " + getString(R.string.altitude_above_sea_level) + " " + altitude_above_sea_level_key + " " + getString(R.string.metrs) + " ";
                    tts.speak(TTStriangulation, TextToSpeech.QUEUE_ADD, null);
                    TTStriangulation = " ";
                }
            }
        }

        // END РАБОТА СО СЧТАНЫМ МАРШРУТОМ
    }



    /**
     * Sets up the service in a fixed order: the database must be open before getpref reads it,
     * getpref must run before the timer is scheduled so NOTIFY_INTERVAL holds the setting, and
     * get_current_way must run before the timer and speech start because both use the way cursor
     * or the target name.
     */
    @Override
    public void onCreate()
    {
        // Включаем постоянную обработку встряхивания
        mSensorManager = (SensorManager) getSystemService(getApplicationContext().SENSOR_SERVICE);
        // The shake listener is registered on every creation; its callback checks shake_activate
        // itself.
        Objects.requireNonNull(mSensorManager).registerListener(mSensorListener, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        mAccel = 0.00f;
        // Starting both readings at standard gravity makes the first delta near 0 for a still
        // phone instead of a 9.81 jump that would count as a shake.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();


        getpref();



        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakelockTag");
        wakeLock.acquire();




        get_current_way();
        Verifying_conversion_text_to_speech();


        // On a new service mTimer is still null, so a fresh Timer is created here.
        if (mTimer != null) {

            mTimer.cancel();

        } else {
            mTimer = new Timer();   //recreate new
        }
        // First report one interval after creation, then one every interval at a fixed rate.
        // Example: a 30 s setting gives reports at 30 s, 60 s and 90 s.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), NOTIFY_INTERVAL, NOTIFY_INTERVAL);

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        mlocListener = new MyLocationListener();


        // Without either location permission on Android 6.0 or later the method returns here, so
        // no location updates, GPS-off check or satellite listener are set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;

        }
        // GPS fixes at most every 100 ms and only after 1 m of movement, delivered to
        // MyLocationListener on this thread's looper, the main thread.
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, mlocListener);

        // проверяем включения GPS
        if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) { // проверяем включения GPS
            String text =" "+getString(R.string.GPS_off)+" ";


            Toast toast = Toast.makeText(getApplicationContext(),
                    text,
                    Toast.LENGTH_SHORT);
            toast.show();
            speak_tts(text);


            // The service ends 5 s after the warning rather than at once; the ticks do nothing.
            new CountDownTimer(5*1000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {

                    stopSelf();

                }
            }.start();



        }


        // Контроль спутников и созвездий
        statusListener = new GpsStatus.Listener() {
            // Rebuilds both satellite counts and the visibility text on a status or first-fix
            // event; other events are ignored.
            public void onGpsStatusChanged(int event) {

                switch (event) {
                    // No break: a satellite status event falls through into the first-fix branch,
                    // so both events recount the satellites.
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        GpsStatus status = mlocManager.getGpsStatus(null);
                        Iterable<GpsSatellite> sats = status.getSatellites();
                        Iterator<GpsSatellite> satI = sats.iterator();

                        // Counts are reset before each pass so they reflect only the current
                        // status snapshot.
                        Satellites = 0;
                        SatellitesInFix = 0;
                        while (satI.hasNext()) {
                            GpsSatellite wSat = satI.next();

                            if ( wSat.usedInFix() ) {
                                ++SatellitesInFix;

                            }

                            ++Satellites;



                        }
                        SatellitesVisibility = getString(R.string.SatellitesShow)+" "+Integer.toString(Satellites)+", "+ getString(R.string.SatellitesUse) +" "+Integer.toString(SatellitesInFix)+" "+ getString(R.string.Satellites);


                }
            }
        };

        // Registered only once the permission check above has passed; onDestroy removes it under
        // the same test.
        mlocManager.addGpsStatusListener(statusListener);



    }




    /**
     * Loads the first row of the selected target and the way stored under its id. The target
     * cursor is read and closed at once, while the way cursor stays open for
     * calculate_triangulation_2. Both position markers start at the last way row.
     */
    private void get_current_way() {

        Current_target_Cursor = mDbHelper.fetch_Current_target_point();
        Current_target_Cursor.moveToPosition(0);

        // Columns: 0 name, 1 id, 2 way flag, 3 latitude, 4 longitude.
        Current_target_name = Current_target_Cursor.getString(0);
        Current_target_id = Current_target_Cursor.getInt(1);
        Current_target_is_way = Current_target_Cursor.getString(2);
        LAT_point_key_from_position = Current_target_Cursor.getDouble(3);
        LON_point_key_from_position = Current_target_Cursor.getDouble(4);

        Current_target_Cursor.close();


        Current_Way_Cursor = mDbHelper.fetch_Current_way(Current_target_id);

        Current_Way_Cursor.moveToLast();

        // Example: a way of 12 points starts both markers at 11.
        number_of_points_of_convergence_path=Current_Way_Cursor.getCount()-1;

        Number_Current_Way=Current_Way_Cursor.getCount()-1;


        // An empty way shows a message and starts stop_GPS_go_home_way_service.
        if (Current_Way_Cursor.getCount() == 0) {
            Toast.makeText(getApplicationContext(),
                    "В выбранном маршрут пустой. Выберите другой маршрут",
                    Toast.LENGTH_LONG).show();



            startService(new Intent(this, stop_GPS_go_home_way_service.class));

        }


    }

    /**
     * Initialisation finishes asynchronously in onInit: on success the device's default language
     * is selected and the target is announced; on an unsupported language or any failure the
     * TTS_insert screen is opened and the service stops.
     */
    void Verifying_conversion_text_to_speech()
    {
        //Иницилизируем переменную используя TextToSpeech конструктор
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Если инициализация успешно выполнена
                if (status == TextToSpeech.SUCCESS) {

                    // Используем язык текущего устройства.
                    int result = tts.setLanguage(Locale.getDefault());

                    // Результат устанавливается в LANG_MISSING_DATA ,и LANG_NOT_SUPPORTED
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("error", "This Language is not supported");
                        start_TTS_insert();
                    } else {
                        ConvertTextToSpeech();
                    }
                } else {
                    Log.e("error", "Initilization Failed!");
                    start_TTS_insert();
                }
            }
        });
    }

    private void start_TTS_insert() {
        Intent startTOTS_insertntent = new Intent(this, TTS_insert.class);
        // A service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startTOTS_insertntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startTOTS_insertntent);
        stopSelf();

    }

    /**
     * Announces the target by name; QUEUE_ADD places it after anything already queued.
     */
    private void ConvertTextToSpeech()
    // здесь мы получаем Текст и конвертируем его в Голос
    {
        if (Build.VERSION.RELEASE.startsWith("5")) {
            tts.speak(getString(R.string.go_target) + " " + Current_target_name, TextToSpeech.QUEUE_ADD, null);
        } else {
            tts.speak(getString(R.string.go_target) + " " + Current_target_name, TextToSpeech.QUEUE_ADD, null);
        }
    }


    /**
     * Confirmation dialog: Yes opens the system location settings, No just dismisses it;
     * setCancelable(false) means the back key cannot close it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // Интервал вызова метода по таймеру
    class TimeDisplayTimerTask extends TimerTask
    {

        /**
         * Runs on the Timer's own thread; the work is posted to mHandler so
         * calculate_triangulation_2 runs on the main thread, one at a time with the location and
         * sensor callbacks that share its fields.
         */
        @Override
        public void run()
        {
            // выполнить в главном потоке через handler
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    calculate_triangulation_2();
                }
            });
        }

        // Получаем время
        private String getDateTime()
        {
            // Same as the outer getDateTime but with slashes in the date and colons in the time.
            DateFormat dateFormat = new SimpleDateFormat(
                    "[yyyy/MM/dd - HH:mm:ss]");
            Date date = new Date();
            return dateFormat.format(date);
        }
    }

    /**
     * Receives GPS fixes: records each one, grows the walked distance and ends the service once a
     * fix falls inside the finishing radius.
     */
    public class MyLocationListener implements LocationListener {





        public void onLocationChanged(Location loc)
        {
            speed = (int) loc.getSpeed();
            // Speed arrives in m/s; times 3.6 gives km/h and times 2.2369 gives mph, each
            // truncated. Example: 1.5 m/s gives 5 km/h and 3 mph.
            speed_kmh = (int) (loc.getSpeed() * 3600 / 1000);
            speed_mph = (int) (loc.getSpeed() * 2.2369);


            latitude= loc.getLatitude(); //loc.getLatitude();
            longitude= loc.getLongitude();
            accuracy= loc.getAccuracy();
            altitude = loc. getAltitude();



            latitude_current= loc.getLatitude();
            longitude_current= loc.getLongitude();
            accuracy_current= loc.getAccuracy();
            altitude_current = loc. getAltitude();



            // для расчета основного маршрута
            Current_For_length=0;
            Way_For_length=0;
            Current_For_length_total=0;

            // calculate_triangulation_2 reads this temporary track back through
            // fetchAllNotesTempTableForService.
            mDbHelper.InsertToTempWayTable(latitude_current,longitude_current,accuracy_current,altitude_current); // ЗАПИСЫВАЕМ ТЕКУЩИЕ ДАННЫЕ В БАЗУ

            // Обработка дистанции пути

            distance_traveled_in_cycle=0;
            // Latitude 0 marks no earlier fix, so the first fix is paired with itself and adds 0
            // m.
            if (latitude_current_old == 0){
                latitude_current_old = latitude_current;
                longitude_current_old = longitude_current;

            }

            Location LocationDistance_traveled_new = new Location("");
            LocationDistance_traveled_new.setLatitude(latitude_current);
            LocationDistance_traveled_new.setLongitude(longitude_current);

            Location LocationDistance_traveled_old = new Location("");
            LocationDistance_traveled_old.setLatitude(latitude_current_old);
            LocationDistance_traveled_old.setLongitude(longitude_current_old);




            distance_traveled_in_cycle=LocationDistance_traveled_old.distanceTo(LocationDistance_traveled_new); // Вычисаем дистанцию



            // The current fix becomes the reference for the next leg.
            latitude_current_old = latitude_current;

            longitude_current_old = longitude_current;

            distance_traveled=distance_traveled+distance_traveled_in_cycle; // ПРОБЕГИ

            // distance_traveled_in_cycle - Пройдено за интервал


            // Сравниваем текущее положение с точкой возврата.
            Location LocationGo_home_Current = new Location("");
            LocationGo_home_Current.setLatitude(latitude_current);
            LocationGo_home_Current.setLongitude(longitude_current);

            Location LocationGo_home_Discovery = new Location("");
            LocationGo_home_Discovery.setLatitude(LAT_point_key_from_position);
            LocationGo_home_Discovery.setLongitude(LON_point_key_from_position);


            // Straight-line distance to the target point, not the distance along the way.
            distance_stopped =  LocationGo_home_Current.distanceTo(LocationGo_home_Discovery);


           // Example: with the default 10 m radius a fix 8 m from the target triggers the arrival
           // message and a stop 5 s later.
           if (distance_stopped < int_precision_finishing) {

               String text = " "+getString(R.string.Speak_end_way)+" "+Current_target_name;


               // Делаем Speak_end_way
               speak_tts(text);


               new CountDownTimer(5*1000, 1000) {

                   public void onTick(long millisUntilFinished) {
                   }

                   public void onFinish() {


                       stopSelf();

                   }
               }.start();


           }

        }

        /**
         * Only a toast; guidance continues and reports keep using the last fix.
         */
        public void onProviderDisabled(String provider){

            Toast.makeText( getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();

        }


        public void onProviderEnabled(String provider){
            Toast.makeText( getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }


        public void onStatusChanged(String provider, int status, Bundle extras){

        }

    }/* End of Class MyLocationListener */





    /**
     * Releases what onCreate and onStartCommand took: listeners, database, speech engine, wake
     * lock, timer, cursors and notification.
     */
    @Override
    public void onDestroy()
    {

        mSensorManager.unregisterListener(mSensorListener); // Прекращаем прослушивание трясения
        // Without either location permission onCreate registered no location or GPS status
        // listener; everything after these removals is released either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mlocManager.removeUpdates(mlocListener);
            mlocManager.removeGpsStatusListener(statusListener);
        }

        mDbHelper.close();
        if (tts != null) {
            // stop cuts off any report being spoken; shutdown frees the engine.
            tts.stop();
            tts.shutdown();
        }

        wakeLock.release();  // Выключаем WakeLock


        // Cancelling stops the scheduled reports; the field is cleared afterwards.
        mTimer.cancel();
        mTimer = null;


        if (Current_target_Cursor != null && !Current_target_Cursor.isClosed()) {
            Current_target_Cursor.close();
        }

        if (Current_Way_Cursor != null && !Current_Way_Cursor.isClosed()) {
            Current_Way_Cursor.close();
        }

        // true removes the foreground notification as the service leaves the foreground;
        // cancelNotification also clears id 102 where it was posted with notify.
        stopForeground(true);



        cancelNotification(getBaseContext(), NOTIFY_ID);



        stopSelf();

    }




    @Override
    public IBinder onBind(Intent arg0) {
        // No binding is offered; the service is only started and stopped.
        return null;
    }

    /**
     * Puts the service in the foreground with a notification whose tap starts
     * stop_GPS_go_home_way_service; Android 8.0 and later go through addNotificationOreo because
     * they need a channel.
     */
    private void addNotification() {

        // Same value as the field it shadows.
        int NOTIFY_ID = 102;



        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android 8.0+
            addNotificationOreo();
        }
        else
            {

            try {


            Context context = getApplicationContext();


                Intent intentNotif = new Intent(context, stop_GPS_go_home_way_service.class);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
            // service, so the tap carries the newest intent.
            PendingIntent pintent_Way_Service_Intent = PendingIntent.getService(context, 0,
                    intentNotif, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources res = context.getResources();
            Notification.Builder builder = new Notification.Builder(context);



            builder.setContentIntent(pintent_Way_Service_Intent)
                    .setSmallIcon(R.mipmap.ic_point)
                    // большая картинка
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_point))
                    .setTicker(res.getString(R.string.set_go_point_Ticker)+": "+Current_target_name)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(res.getString(R.string.set_go_point) + ": "+Current_target_name)
                    .setContentText(res.getString(R.string.setContentText));
            Notification n = builder.getNotification();
            // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
            n.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(NOTIFY_ID, n);

            // Any failure in this block is only printed, so the service then keeps running without
            // a foreground notification.
            startForeground(NOTIFY_ID, n);

        }
        catch(Exception e){

            e.printStackTrace();

        } }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void addNotificationOreo() {



        Context context = getApplicationContext();

        Resources res = context.getResources();


        Intent intentNotif = new Intent(context, stop_GPS_go_home_way_service.class);

        PendingIntent pintent_Way_Service_Intent = PendingIntent.getService(context, 0,intentNotif, PendingIntent.FLAG_CANCEL_CURRENT);


        // createNotificationChannel with an id that already exists leaves a single channel, so
        // repeated starts reuse it.
        String NOTIFICATION_CHANNEL_ID = "com.brinetec.i_m_going_home_v2.pro";
        String channelName = "My Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // setOngoing keeps the user from swiping it away; the tap runs the same stop service as
        // the older path.
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentIntent(pintent_Way_Service_Intent)
                .setSmallIcon(R.drawable.ic_arrow_back_white)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_home))
                .setContentTitle(res.getString(R.string.set_go_point) + ": "+Current_target_name)
                .setContentText(res.getString(R.string.setContentText))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(NOTIFY_ID, notification);

    }

    /**
     * Static helper: cancels a posted notification by id and prints, rather than rethrows, any
     * failure.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        try {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
            nMgr.cancel(notifyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
