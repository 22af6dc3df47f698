/*
 * Keeps a home-screen widget showing a small moving map. A timer fires every NOTIFY_INTERVAL ms
 * and posts to the main thread, where buildUpdate redraws a 450×600 bitmap and pushes it, with the
 * clock text, to every Widget44 instance. The GPS listener inserts each fix into a temporary table
 * through mDbHelper, and buildUpdate reads that table back. It projects those points with Mercator
 * maths into a circle centred on the last row, together with the current target's marker and way.
 * A GPS status listener counts satellites, and the map is drawn only once at least one is used in
 * a fix; the orientation sensor turns the map by Azimuth. onDestroy cancels the timer, draws one
 * final sleeping frame and only then closes the database.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started-only service (onBind returns null): its fields carry state from one timer tick to the
 * next and between onStartCommand calls.
 */
public class Widget44UpdateService extends Service {

    private final static String TAG = "WidgUpService";
    boolean visibility_canvas = true;
    int degree = 0;
    private int radius = 0;
    LocationManager mlocManager;
    LocationListener mlocListener;
    boolean ON_GPS_PROVIDER = true;
    double latitude = 0, longitude = 0;
    double latitudeOLD = 0, longitudeOLD = 0;
    double getLAT_first = 0, getLON_first = 0;
    double start_latitude, start_longitude, start_accuracy, start_altitude;

    // Для записи текущего местоположения
    double latitude_current = 0, longitude_current = 0, accuracy_current = 0, altitude_current = 0;
    double latitude_current_old = 0, longitude_current_old = 0, accuracy, altitude;

    // Для преобразования координат в пикселы на экране
    double zoom = 17000;
    /**
     * Pixel offsets taken from the first point drawn from the temp table, so that point lands on
     * the canvas centre (225, 300); the target marker and the way reuse them, so all three share
     * one origin.
     */
    double X_Sdvig, Y_Sdvig;
    float Current_For_length, Current_For_length_total, Way_For_length;
    float distance_traveled = 0, distance_traveled_in_cycle = 0;
    int int_distance_traveled = 0;
    int speed, speed_kmh, speed_mph;
    public boolean visibility_button_rac_track = false;
    String version;
    int x, y;
    // Для показа количества спутников
    public int SatellitesInFix = 0;
    /**
     * Static, so the visible-satellite count is shared by every instance of this class; the GPS
     * status listener resets it to 0 and recounts it on each satellite event.
     */
    public static int Satellites;
    public String SatellitesVisibility;
    int Azimuth = 0; // угол
    int x_Azimuth = 0, y_Azimuth = 0, centerX, centerY;
    // Для рисования маркера закриткой точки
    double LAT_point_key_from_position = 0;
    double LON_point_key_from_position = 0;
    String Current_target_is_way;
    String Current_target_is_way_old;
    Cursor Current_target_Cursor;
    Cursor Current_target_Cursor_point;
    int Current_target_id;
    /**
     * Id of the target whose way or point was last loaded; buildUpdate reloads only when
     * Current_target_id differs from it, and resets it to 0 when the target is cleared.
     */
    int Current_target_id_old;
    String Current_target_name;
    Cursor Current_Way_Cursor;
    Cursor notesCursor;
    Paint paint, paintText, paintFon, paint_Mercator, paint_Mercator_Point, paint_Mercator_Way, paint_big_circle, p;
    private NotesDbAdapter mDbHelper;

    public long NOTIFY_INTERVAL = 1000;   // По умолчанию - 1 сек.
    private Timer mTimer = null;    // Для таймера
    private Handler mHandler = new Handler();   // Для таймера (в потоке). Для связи потока с ui.

    /**
     * Set to 1 in onDestroy just before the last buildUpdate; that frame then blanks the canvas,
     * shows the sleep text and hides the go and stop buttons.
     */
    int DestroedWidget = 0;
    GpsStatus.Listener gpsListener;

    @Override
    public void onCreate() {
        super.onCreate();
        getAllPaint();
        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();
        // The orientation sensor turns the map by Azimuth (see mListener).
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        SatellitesVisibility = getString(R.string.SatellitesNull);

        if (mTimer != null) {
            mTimer.cancel();        // Выключаем действующий таймер
        } else {
            // пересоздать новый
            mTimer = new Timer();
        }

        // The first tick comes after one interval and later ticks at a fixed rate; the task only
        // posts buildUpdate to mHandler, so drawing happens on the main thread.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), NOTIFY_INTERVAL, NOTIFY_INTERVAL);

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();

        // Without either location permission the method stops here, so neither location updates
        // nor the GPS status listener are registered. SatellitesInFix then stays 0 and the widget
        // keeps showing the waiting text.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Fixes are requested at most once per 1000 ms and only after a move of 2 m; with no
        // looper given, they arrive on this main thread, the same thread that runs buildUpdate.
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, mlocListener);

        boolean GPSStatus = mlocManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (GPSStatus) {
            ON_GPS_PROVIDER = true;
        } else {
            ON_GPS_PROVIDER = false;
            String text = " " + getString(R.string.GPS_off)
                    + " ";
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
            // With GPS off, the service shows the toast and stops itself after one second; the
            // countdown only waits. The stop leads to onDestroy, whose final frame shows the
            // GPS-off toast again because ON_GPS_PROVIDER is false.
            new CountDownTimer(1000, 1000) {
                public void onTick(long milisUntilFinished) {
                }

                public void onFinish() {
                    stopSelf();

                }
            }.start();
        }

        // Подсчёт видимых и используемых спутников
        gpsListener = new GpsStatus.Listener() {
            public void onGpsStatusChanged(int event) {
                // Satellite-status and first-fix events both trigger a full recount; other event
                // types leave the counts as they were.
                if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
                        || event == GpsStatus.GPS_EVENT_FIRST_FIX) {

                    GpsStatus status = mlocManager.getGpsStatus(null);
                    Iterable<GpsSatellite> satellites = status
                            .getSatellites();
                    Iterator<GpsSatellite> satI = satellites.iterator();

                    // Both counters restart at 0, so each event gives the counts for the current
                    // status rather than a running total. For example, 9 satellites of which 6 are
                    // used give Satellites 9 and SatellitesInFix 6, and the map is drawn from then
                    // on.
                    Satellites = 0;
                    SatellitesInFix = 0;
                    while (satI.hasNext()) {
                        GpsSatellite sat = satI.next();

                        if (sat.usedInFix()) {
                            SatellitesInFix++;
                        }

                        Satellites++;
                    }

                    // Drawn at the top of every frame; until the first event arrives, it keeps the
                    // SatellitesNull text set above.
                    SatellitesVisibility = getString(R.string.SatellitesShow) + " " + Integer.toString(Satellites) + ", " + getString(R.string.SatellitesUse)
                            + " " + Integer.toString(SatellitesInFix) + " " + getString(R.string.Satellites);


                }
            }
        };
        mlocManager.addGpsStatusListener(gpsListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Loads the target and draws at once, so a start request updates the widget without
        // waiting for the next timer tick.
        getCurrentTarget();
        buildUpdate();
        Log.w("Start","Widget44UpdateService");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the current target's name (column 0), id (column 1) and type (column 2, which
     * buildUpdate compares with way and point). An empty result gives the Not_current_target name,
     * id 0 and type not. The cursor is closed on both paths.
     */
    private void getCurrentTarget() {
        Current_target_Cursor = mDbHelper.fetch_Current_target();
        if (Current_target_Cursor.getCount() == 0) {
            Current_target_name = getString(R.string.Not_current_target);
            Current_target_id = 0;
            Current_target_is_way = "not";
        } else {
            Current_target_Cursor.moveToPosition(0);

            Current_target_name = Current_target_Cursor.getString(0);
            Current_target_id = Current_target_Cursor.getInt(1);
            Current_target_is_way = Current_target_Cursor.getString(2);
        }
        Current_target_Cursor.close();
    }

    private void buildUpdate() {
        // The hh pattern gives a 12-hour clock, so 14:05:09 shows as 02:05:09.
        CharSequence time = DateFormat.format("hh:mm:ss", new Date());
        // Get the layout for the App Widget
        RemoteViews views = Widget44.views(this);
        views.setTextViewText(R.id.textView, time);

        // A fresh 450×600 bitmap is made each frame; the map circle has radius 225 and is centred
        // at (225, 300), and each clip test below uses this half width.
        Bitmap bm = Bitmap.createBitmap(450, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        radius = canvas.getWidth() / 2;
        centerX = canvas.getWidth() / 2;
        centerY = canvas.getHeight() / 2;
        canvas.drawColor(Color.BLACK);
        // Рисую 1 -й круг
        if (SatellitesInFix == 0) {
            views.setViewVisibility(R.id.button_go_Widget, View.INVISIBLE);
            views.setViewVisibility(R.id.button_stop_Widget, View.INVISIBLE);
            canvas.drawText(getString(R.string.Waiting_for_satellites), canvas.getWidth() / 2, canvas.getHeight() / 2, p);
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, paint);
        } else {
            if (DestroedWidget==1) {// При уничтожении сервиса приложения
                views.setViewVisibility(R.id.button_go_Widget, View.INVISIBLE);
                views.setViewVisibility(R.id.button_stop_Widget, View.INVISIBLE);
            } else {
                views.setViewVisibility(R.id.button_go_Widget, View.VISIBLE);
                views.setViewVisibility(R.id.button_stop_Widget, View.VISIBLE);
            }
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, paint);
            // Начинаю вращение канвы ---------------------------------------------------
            canvas.save();
            // Turning by minus the heading puts the facing direction at the top: with Azimuth 90
            // the map turns 90 degrees anticlockwise, so east points up. Everything drawn before
            // restore uses this turned frame; the text drawn after it does not.
            canvas.rotate(-Azimuth, centerX, centerY);
            // Рисую Карт 2 после поворота
            Current_target_Cursor = mDbHelper.fetch_Current_target();

            // The target is read again on every frame, so a change to the stored current target
            // shows within one tick, not only on the next onStartCommand.
            if (Current_target_Cursor.getCount() == 0) {
                Current_target_name = getString(R.string.Not_current_target);
                Current_target_id = 0;
                Current_target_is_way = "not";
                // The cleared target's way and marker are no longer drawn, and a target chosen
                // again is loaded anew.
                if (Current_Way_Cursor != null) Current_Way_Cursor.close();
                Current_Way_Cursor = null;
                LAT_point_key_from_position = 0;
                LON_point_key_from_position = 0;
                Current_target_id_old = 0;

            } else {
                Current_target_Cursor.moveToPosition(0);

                Current_target_name = Current_target_Cursor.getString(0);
                Current_target_id = Current_target_Cursor.getInt(1);
                Current_target_is_way = Current_target_Cursor.getString(2);

                // A newly chosen way: its rows go into Current_Way_Cursor, which stays open across
                // frames until the target changes, and its key point comes from columns 3 and 4 of
                // fetch_Current_target_point. Because Current_target_id_old is updated here, the
                // point branch below cannot also fire in the same frame.
                if ((Current_target_id != Current_target_id_old) & (Current_target_is_way.equals("way"))) {
                    if (Current_Way_Cursor != null) Current_Way_Cursor.close();
                    Current_Way_Cursor = mDbHelper.fetch_Current_way(Current_target_id);

                    Current_target_id_old = Current_target_id;
                    Current_target_is_way_old = Current_target_is_way;

                    Log.w("Current_Way_Cursor = ", "Получаю Current_Way_Cursor");
                    // Записываю координаты точки назначения -------------
                    Current_target_Cursor_point = mDbHelper.fetch_Current_target_point();
                    Current_target_Cursor_point.moveToFirst();
                    LAT_point_key_from_position = Current_target_Cursor_point.getDouble(3);
                    LON_point_key_from_position = Current_target_Cursor_point.getDouble(4);
                    Current_target_Cursor_point.close();
                }

                // Получаю данные если точка изменилась =====================================
                if ((Current_target_id != Current_target_id_old) & (Current_target_is_way.equals("point"))) {
                    if (Current_Way_Cursor != null) Current_Way_Cursor.close();
                    Current_Way_Cursor = null;
                    // Получаю данные о кнтрольной точке
                    Current_target_Cursor_point = mDbHelper.fetch_Current_target_point();
                    Current_target_Cursor_point.moveToFirst();
                    Current_target_name = Current_target_Cursor_point.getString(0);
                    Current_target_id = Current_target_Cursor_point.getInt(1);
                    Current_target_is_way = Current_target_Cursor_point.getString(2);
                    LAT_point_key_from_position = Current_target_Cursor_point.getDouble(3);
                    LON_point_key_from_position = Current_target_Cursor_point.getDouble(4);
                    Current_target_id_old = Current_target_id;
                    Current_target_is_way_old = Current_target_is_way;
                    Current_target_Cursor_point.close();
                }
            }
            Current_target_Cursor.close();

            latitude = latitude_current;
            longitude = longitude_current;

            // Mercator
            // Рисую точки из БД --------------------------

            notesCursor = mDbHelper
                    .fetchAllNotesTempTable();
            // переменная смещения.
            X_Sdvig = 0;
            Y_Sdvig = 0;
            // With no recorded row nothing is drawn here. X_Sdvig and Y_Sdvig then stay 0 for the
            // target and way drawn below.
            if (notesCursor.getCount() > 0) {
                // The temp table is walked backwards from its last row with moveToPrevious, so the
                // last row is projected first and becomes the centre of the map.
                notesCursor.moveToLast();
                // Записываю координаты первой строки
                getLAT_first = notesCursor.getFloat(0);
                getLON_first = notesCursor.getFloat(1);

                int size_dataBase = notesCursor.getCount();
                // Ограничение на объем выводимых точек в бузере
                if (size_dataBase > 1000) {
                    size_dataBase = 999;
                }
                for (int i = 0;
                     i < size_dataBase; i++) {
                    double mleft = notesCursor.getFloat(1);
                    double top = notesCursor.getFloat(0);

                    int mapWidth;
                    mapWidth = canvas.getWidth();

                    int mapHeight;
                    mapHeight = canvas.getHeight();

                    // 450 / 360 gives 1.25, the same scale as the latitude below. One degree of
                    // longitude therefore becomes 21250 px, and the 225 px radius spans about
                    // 0.011 degrees.
                    double FzoomScale = mapWidth / 360.0;

                    // Mercator y: ln(tan(lat/2 + 45°)) is 0 at the equator and grows towards the
                    // north, about 0.7629 at 40°. The next line turns it into pixels with y
                    // growing downwards, so north is up before rotation.
                    top = Math.log(Math.tan(top * Math.PI / 180.0 / 2.0
                            + Math.PI / 4));

                    // W/(2π) is about 71.62, so after the zoom of 17000 one unit of the Mercator
                    // value is about 1217538 px. At the equator that is about 21250 px per degree,
                    // matching the longitude scale; at 60° latitude it is about 42500 px per
                    // degree.
                    top = mapHeight / 2 - (mapWidth * top / (2 * Math.PI));

                    // Расчтываем x в цикле
                    double Cycle_x = ((FzoomScale) * (mleft + 180) * zoom);

                    // Расчтываем y в цикле
                    double Cycle_y = (top * zoom);

                    // Это смещение точки на экране минус  -------------------------------
                    if (X_Sdvig == 0) {
                        // The first projected point sets the offset that moves it to (225, 300);
                        // later points and the target drawing reuse it. A value of 0 means not yet
                        // set, since both offsets were reset above.
                        X_Sdvig = canvas.getWidth() / 2 - Cycle_x;
                    }

                    if (Y_Sdvig == 0) {
                        Y_Sdvig = canvas.getHeight() / 2 - Cycle_y;
                    }

                    Cycle_x += X_Sdvig;
                    Cycle_y += Y_Sdvig;

                    // Квадрат расстояния от точки до центра в пикселях -------------------------------
                    double Distance_to_zero_point =
                            Math.pow(Cycle_x - canvas.getWidth() / 2, 2) +
                                    Math.pow(Cycle_y - canvas.getHeight() / 2, 2);

                    // Squared distances avoid a square root: a point is drawn only if it lies
                    // strictly inside 225² = 50625. For example, 150 px right and 170 px down
                    // gives 22500 + 28900 = 51400, so that point is skipped.
                    if (Distance_to_zero_point < Math.pow(canvas.getWidth() / 2, 2)) {
                        canvas.drawPoint((float) Cycle_x, (float) Cycle_y, paint_Mercator);

                    }
                    notesCursor.getColumnCount();
                    // Moves one row back, matching the moveToLast start.
                    notesCursor.moveToPrevious();
                }

                // Рисую точки из БД Конец --------------------------
            }
            notesCursor.close();
            // Рисую point Начало --------------------------
            latitudeOLD = latitude;
            longitudeOLD = longitude;

            // A latitude of exactly 0 means no key point, the same value set when the target is
            // cleared. The marker is a yellow dot with two 10 px lines, to the right and downwards
            // in the turned frame.
            if (LAT_point_key_from_position != 0) {
                int mapWidth;
                mapWidth = canvas.getWidth();

                int mapHeight;
                mapHeight = canvas.getHeight();

                double left = LON_point_key_from_position;

                double FzoomScale = (mapWidth / 360.0);

                double top = LAT_point_key_from_position;

                top = Math.log(Math.tan(top * Math.PI / 180.0 / 2.0
                        + Math.PI / 4));

                top = mapHeight / 2 - (mapWidth * top / (2 * Math.PI));

                // Расчтываем x в цикле
                double Cycle_x = ((FzoomScale) * (left + 180) * zoom);

                // Расчтываем y в цикле
                double Cycle_y = (top * zoom);

                // Это смещение точки на экране минус  -------------------------------

                Cycle_x += X_Sdvig;
                Cycle_y += Y_Sdvig;
                // Квадрат расстояния от точки до центра -------------------------------


                double Distance_to_zero_point =
                        Math.pow(Cycle_x - canvas.getWidth() / 2, 2) +
                                Math.pow(Cycle_y - canvas.getHeight() / 2, 2);

                if (Distance_to_zero_point < Math.pow(canvas.getWidth() / 2, 2)) {
                    canvas.drawPoint((float) Cycle_x, (float) Cycle_y, paint_Mercator_Point);
                    canvas.drawLine((float) Cycle_x, (float) Cycle_y, (float) Cycle_x, (float) (Cycle_y + 10), paint_Mercator_Point);
                    canvas.drawLine((float) Cycle_x, (float) Cycle_y, (float) (Cycle_x + 10), (float) Cycle_y, paint_Mercator_Point);
                }
            }
            // Рисую point Конец --------------------------

            // Рисую актвную дорожку из БД Начало --------------------------

            if (Current_Way_Cursor != null && Current_Way_Cursor.getCount() > 0) {

                // The way is walked forwards from its first row and drawn in blue, with the same
                // projection, offsets and clip as the track.
                Current_Way_Cursor.moveToFirst();

                // Unlike the temp table, the way has no 999-row cap; every row is projected each
                // frame.
                int size_dataBase = Current_Way_Cursor.getCount();

                for (int i = 0;
                     i < size_dataBase; i++) {
                    double mleft = Current_Way_Cursor.getFloat(1);
                    double top = Current_Way_Cursor.getFloat(0);

                    int mapWidth;
                    mapWidth = canvas.getWidth();

                    int mapHeight;
                    mapHeight = canvas.getHeight();

                    double FzoomScale = mapWidth / 360.0;

                    top = Math.log(Math.tan(top * Math.PI / 180.0 / 2.0
                            + Math.PI / 4));

                    top = mapHeight / 2
                            - (mapWidth * top / (2 * Math.PI));

                    // Расчтываем x в цикле
                    double Cycle_x = ((FzoomScale) * (mleft + 180) * zoom);

                    // Расчтываем y в цикле
                    double Cycle_y = (top * zoom);

                    // Это смещение точки на экране минус  -------------------------------
                    Cycle_x += X_Sdvig;
                    Cycle_y += Y_Sdvig;

                    // Квадрат расстояния от точки до центра в пикселях -------------------------------
                    double Distance_to_zero_point =
                            Math.pow(Cycle_x - canvas.getWidth() / 2, 2) +
                                    Math.pow(Cycle_y - canvas.getHeight() / 2, 2);

                    if (Distance_to_zero_point < Math.pow(canvas.getWidth() / 2, 2)) {
                        canvas.drawPoint((float) Cycle_x, (float) Cycle_y, paint_Mercator_Way);


                    }

                    Current_Way_Cursor.moveToNext();
                }

                // Рисую актвную дорожку из БД Конец --------------------------
            }

            // Restores the unturned canvas, so the text lines below stay level whatever the
            // heading.
            canvas.restore();
            // Заканчиваю вращение канвы ---------------------------------------------------

        }
        // Text is drawn in every state, including the waiting frame. The app name goes at the
        // bottom left, and the satellites, target, latitude and longitude lines go at y 20, 50, 80
        // and 110.
        canvas.drawText(
                getString(R.string.app_name) + " ",
                10, canvas.getHeight() - 10, paintText);

        canvas.drawText(
                SatellitesVisibility,
                10, 20, paintText);

        canvas.drawText(
                getString(R.string.Current_target) + " " + Current_target_name,
                10, 50, paintText);

        canvas.drawText(
                getString(R.string.latitude) + " " + latitude_current,
                10, 80, paintText);

        canvas.drawText(
                getString(R.string.longitude) + " " + longitude_current,
                10, 110, paintText);
        // The actionButton is hidden on every frame.
        views.setViewVisibility(R.id.actionButton,View.INVISIBLE);
        if (DestroedWidget==1){
            // Painting the whole bitmap black hides everything drawn so far and leaves only the
            // centred sleep text; the GPS-off toast comes first when the provider was off at
            // start.
            canvas.drawColor(Color.BLACK);
            if (!ON_GPS_PROVIDER) {
                String text = " " + getString(R.string.GPS_off)
                        + " ";
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                toast.show();
                canvas.drawText(getString(R.string.sleep_widget), canvas.getWidth() / 2, canvas.getHeight() / 2, p);
            } else {
                canvas.drawText(getString(R.string.sleep_widget), canvas.getWidth() / 2, canvas.getHeight() / 2, p);
            }


            views.setViewVisibility(R.id.button_go_Widget, View.INVISIBLE);
            views.setViewVisibility(R.id.button_stop_Widget, View.INVISIBLE);
        }
        views.setImageViewBitmap(R.id.imageViewWidget, bm);
        // This ComponentName covers every widget instance of the Widget44 provider, so all of them
        // get the same bitmap and clock.
        ComponentName thisWidget = new ComponentName(this, Widget44.class);

        // Instruct the widget manager to update the widget
        AppWidgetManager.getInstance(this).updateAppWidget(thisWidget, views);
    }

    /**
     * Builds the paints once in onCreate for buildUpdate to reuse every frame. Green stroke draws
     * the circle, white centred 30 px text the status messages, and green 20 px text the info
     * lines. Red, yellow and blue draw the track, the key point and the way.
     */
    private void getAllPaint() {
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint_big_circle = new Paint();
        paint_big_circle.setColor(Color.DKGRAY);
        paint_big_circle.setStyle(Paint.Style.STROKE);
        paint_big_circle.setStrokeWidth(10);

        p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(30);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);

        paintText = new Paint();
        paintText.setTextSize(20);
        paintText.setStrokeWidth(2);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setAntiAlias(true);
        paintText.setColor(Color.GREEN);

        paintFon = new Paint();
        paintFon.setColor(Color.BLACK);
        paint_Mercator = new Paint();
        paint_Mercator.setAntiAlias(true);
        paint_Mercator.setStrokeWidth(4);
        paint_Mercator.setColor(Color.RED);
        paint_Mercator_Point = new Paint();
        paint_Mercator_Point.setAntiAlias(true);
        paint_Mercator_Point.setStrokeWidth(6);
        paint_Mercator_Point.setColor(Color.YELLOW);
        paint_Mercator_Way = new Paint();
        paint_Mercator_Way.setAntiAlias(true);
        paint_Mercator_Way.setStrokeWidth(4);
        paint_Mercator_Way.setColor(Color.BLUE);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not offered; the service runs only through start requests and its timer.
        return null;
    }

    private void calculate_widget() {

    }


    @Override
    public void onDestroy() {
        // The timer is stopped first so no further ticks are scheduled. The final frame below is
        // then drawn while the database is still open.
        mTimer.cancel();// остановаливаю таймер
        mTimer = null;
        mSensorManager.unregisterListener(mListener);
        DestroedWidget = 1;
        // Draws the sleeping frame. In the satellite branch this still queries mDbHelper, which is
        // why the database is closed only afterwards.
        buildUpdate();

        if (Current_Way_Cursor != null) Current_Way_Cursor.close();
        mDbHelper.close();
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission no listener was registered, so none is removed.
            return;
        }
        mlocManager.removeUpdates(mlocListener);
        mlocManager.removeGpsStatusListener(gpsListener);

    }

    /**
     * Runs on the Timer's own thread, so it only hands buildUpdate to mHandler. mHandler was
     * created with the service on the main thread, where the location and sensor callbacks also
     * run.
     */
    class TimeDisplayTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildUpdate();
                }
            });
        }
    }

    public class MyLocationListener implements LocationListener {
        /**
         * Called for each fix, at most every second and after 2 m of movement. It updates the
         * current position that buildUpdate reads, appends the fix to the temp table and adds the
         * step length to distance_traveled.
         */
        public void onLocationChanged(Location loc) {

            double lat = loc.getLatitude();
            double lng = loc.getLongitude();

            // Speed arrives in m/s: 10 m/s gives speed 10, speed_kmh 36 and speed_mph 22 (22.369
            // truncated by the int cast).
            speed = (int) loc.getSpeed();
            speed_kmh = (int) ((loc.getSpeed() * 3600) / 1000);
            speed_mph = (int) (2.2369 * loc.getSpeed());

            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            accuracy = loc.getAccuracy();
            altitude = loc.getAltitude();


            // Для записи текущего местоположения
            latitude_current = loc.getLatitude();
            longitude_current = loc.getLongitude();
            accuracy_current = loc.getAccuracy();
            altitude_current = loc.getAltitude();
            // Характеристики для записи в бд
            Current_For_length = 0;
            Way_For_length = 0;
            Current_For_length_total = 0;

            // Запись координа в базу данных
            mDbHelper.InsertToTempTable(latitude_current,
                    longitude_current, accuracy_current,
                    altitude_current);

            distance_traveled_in_cycle = 0;
            // On the first fix the old position is still 0, so it is set to the current one and
            // this step adds 0 m; later steps measure from the previous fix.
            if (latitude_current_old == 0) {
                latitude_current_old = latitude_current;
                longitude_current_old = longitude_current;
            }
            Location locationCurr_in_cycle = new Location("");
            locationCurr_in_cycle.setLatitude(latitude_current);
            locationCurr_in_cycle.setLongitude(longitude_current);
            Location locationOld_in_cycle = new Location("");
            locationOld_in_cycle.setLatitude(latitude_current_old);
            locationOld_in_cycle.setLongitude(longitude_current_old);

            // Distance in metres between the two fixes; the old position is then moved up, so the
            // next fix measures only its own step.
            distance_traveled_in_cycle = locationCurr_in_cycle.distanceTo(locationOld_in_cycle);
            latitude_current_old = latitude_current;
            longitude_current_old = longitude_current;
            // расстояние за период
            distance_traveled += distance_traveled_in_cycle;

            Location locationCurr_point = new Location("");
            locationCurr_point.setLatitude(latitude_current);
            locationCurr_point.setLongitude(longitude_current);
            Location locationOld_point = new Location("");
            locationOld_point.setLatitude(LAT_point_key_from_position);
            locationOld_point.setLongitude(LON_point_key_from_position);
        }

        public void onProviderDisabled(String provider) {
            // Provider changes only show a toast here; ON_GPS_PROVIDER keeps the value read in
            // onCreate.
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();

        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Orientation-sensor listener registered at normal rate in onCreate; values[0] is the heading
     * in degrees, which buildUpdate uses to turn the map.
     */
    private final SensorEventListener mListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // The heading is cut to a multiple of 10 by integer division: 127.6 rounds to 128, and
            // 128/10 is 12, giving 120. A result of 90 or 270 then becomes 91 or 271.
            Azimuth = Math.round(event.values[0]);
            Azimuth=Math.round(Azimuth/10);
            Azimuth =   Azimuth * 10;
            if (Azimuth==90) Azimuth=91;
            if (Azimuth==270) Azimuth=270+1;
            mValues = event.values;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            Log.d(TAG, "onAccuracyChanged (" + accuracy + ")");
        }
    };


    private float[] mValues;
    /**
     * Set in onCreate before mListener is registered; onDestroy unregisters mListener through it.
     */
    private SensorManager mSensorManager;
    private Sensor mSensor;

}
