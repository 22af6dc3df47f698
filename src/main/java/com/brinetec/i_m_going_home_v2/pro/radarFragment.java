/*
 * Draws a round radar screen for a GPS app. With fewer than three satellites in the fix it plots
 * the visible satellites by elevation and azimuth; otherwise it projects the recorded track, the
 * chosen way and the target point onto a zoomable Mercator view, turned by the compass azimuth,
 * with go, rec, stop and target buttons drawn on the canvas. A Timer started in onResume posts
 * get_data_for_radar to the fragment's Handler every second, and that call sets mode and
 * mode_for_button_sting from whichever services are running. DrawView3, the view returned by
 * onCreateView, redraws itself about every 40 ms. On each frame it reads position, azimuth and
 * satellite lists from MainActivity fields and recomputes screen coordinates from the database
 * through run_prepare_bitmap. Drawing and select_target use mDbHelper, which onStart opens and
 * onStop closes, and touches act on release through MainActivity or the target dialog.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most fields are shared by the lifecycle callbacks, both drawing views and the timer task: frames
 * write geometry and target data into them, and the touch handlers and the projection code read
 * those values back.
 */
public class radarFragment extends Fragment {

    final String LOG_TAG = "RadarFragment";
    /**
     * Created along with the fragment. The timer task posts each poll here, and onPause removes
     * any poll still queued.
     */
    private Handler mHandler = new Handler();
    private Timer mTimer = null;
    private Timer zoomTimer = null;
    /**
     * Period and first delay of the mode poll in milliseconds, as passed to scheduleAtFixedRate in
     * onResume.
     */
    public long NOTIFY_INTERVAL = 1000;

    public long ZOOM_INTERVAL = 100;
    int x, y, degree, side = 100, canvas_x, canvas_y, centerY, centerX;
    private int radius;
    /**
     * Last touch position in view pixels. It starts at (100, 100), so the dot drawn at it each
     * frame has a place before any touch, and the zoom knob follows touch_y while it is dragged.
     */
    float touch_x=100, touch_y=100;
    int dimension_array;
    /**
     * True between ACTION_DOWN and ACTION_UP. ACTION_MOVE ignores moves while it is false, and the
     * zoom knob can only be dragged while it is true.
     */
    boolean drag=false;
    float dragX=0, dragY=0, float_density=0;
    boolean Chek_if_savePreferences = false;
    boolean imperial_units_key = false;
    String string_distance = " ";
    /**
     * Each frame with a fix recomputes zoom as zoom_1000 * 1000 from the stored knob position, so
     * the start value of 30 only lasts until then. PixelBottomTextint is the baseline of the next
     * status line and is reset to 40 on every frame.
     */
    int zoom = 30, PixelBottomTextint = 0;
    String PACKAGE_NAME_STRING;
    String version;
    int y_zooma;

    long currentTimeMillis = 0, OldcurrentTimeMillis = 0;
    int coundsecond = 0;
    float distanceInMeters = 0;

    int textColor = Color.GREEN, lineColor = Color.GREEN, fonColor = Color.BLACK;


    /**
     * Button rectangles and text centres are recomputed from the canvas size on drawn frames, and
     * onTouchEvent reads them back for hit testing. They stay 0 until a frame sets them, so before
     * that no touch can match a button.
     */
    int int_go_button_left, int_go_button_top, int_go_button_right, int_go_button_bottom, x_text_go, y_text_go;
    int int_rec_button_left, int_rec_button_top, int_rec_button_right, int_rec_button_bottom, x_text_rec, y_text_rec;
    int menu_button_left, menu_button_top, menu_button_right, menu_button_bottom, x_text_menu, y_text_menu;

    String Current_target_name;
    /**
     * Pixel offsets that move the first projected track point to the canvas centre. The target and
     * the way are projected with the same offsets, so they keep their place relative to the track.
     */
    double X_Sdvig, Y_Sdvig;

    SharedPreferences SettingPreference;
    SharedPreferences prefs;


    String SatellitesVisibility = "null";
    int SatellitesInFix;
    double latitude = 0, longitude = 0;
    double latitudeOLD = 0, longitudeOLD = 0;
    double getLAT_first = 0, getLON_first = 0;
    int Azimuth = 0, x_Azimuth, y_Azimuth;

    /**
     * Coordinates of the target point, loaded when the current target changes. A latitude of 0 is
     * taken as no target by both the distance label and the marker.
     */
    double LAT_point_key_from_position =0, LON_point_key_from_position =0;


    private ArrayList<Integer> SatellitElevationList = new ArrayList<Integer>();
    private ArrayList<Integer> SatellitAzimuthList = new ArrayList<Integer>();
    private ArrayList<Integer> SatellitPNRList = new ArrayList<Integer>();

    String mode = " ";
    /**
     * Button mode. "observation" shows the go, rec and target buttons; any other value ("run",
     * "rec", or the start value "not" before the first poll) shows only a stop button in the go
     * position.
     */
    String mode_for_button_sting = "not";
    int zoom_1000 = 30;

    int oldAzimuth= 0;
    Cursor Current_target_Cursor, Current_target_Cursor_point, Current_Way_Cursor, nCursorNameTrak;
    /**
     * Current_target_id_old is the id whose geometry is loaded. A pass reloads the way or the
     * point only when the id read from the database differs from it.
     */
    int Current_target_id, Current_target_id_old;
    String Current_target_is_way, Current_target_is_way_old;
    private String mChosenTarget;


    BitmapTask BitmapTask;


    Bitmap bitmap;

    Paint paint, p, p_red, paint_red, paintText, paintFon, paint_Mercator, paint_Mercator_Point, paint_Mercator_Way,
            button_paint, button_paint_red, button_paint_blue, button_paint_grey,
            paint_blue, paint_grey, paint_big_circle, paintLEFTtext, paint_ANTI_ALIAS_FLAG;
    Path path_temp_way;


    /**
     * Screen coordinates of way points and of recorded track points, indexed like the cursor rows.
     * Rows outside the radar circle stay 0 and are skipped when drawn, and each array stays null
     * until its first load.
     */
    int[] WayPointArrayX, WayPointArrayY, TempWayPointArrayX, TempWayPointArrayY;
    private int TempWayPointCountpPoint, OldTempWayPointArrayX, OldTempWayPointArrayY;


    private NotesDbAdapter mDbHelper;
    Bitmap  threadBitmap;

    boolean show_target;
    /**
     * Marker position from the last pass that had a target latitude. show_target becomes false
     * when the marker falls outside the circle, and it keeps its old value while the latitude is
     * 0.
     */
    double target_x, target_y;


    /**
     * While a finger is on a button its pressed flag hides the filled face, so only the offset
     * outline shows. ACTION_UP clears the flag of the button it fires.
     */
    boolean pressed_go=false,
            pressed_rec=false,
            pressed_stop=false,
            pressed_targets=false;


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        // The satellite icon and the screen density are loaded once here. onDraw reads the density
        // again only if it is still 0.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite);
        float_density = getResources().getDisplayMetrics().density;



    }



    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, " FragmentRadar onResume");


        try {

        // The package name is the prefix of the service class names checked in get_data_for_radar,
        // and version is shown on the bottom line of the radar.
        PACKAGE_NAME_STRING = getActivity().getApplicationContext().getPackageName();
        version = ((MainActivity) getActivity()).version;

        if (mTimer != null) {
            //Останавливаем предыдущий таймер
            mTimer.cancel();
            //и создаём новый
            mTimer = new Timer();
        } else
            mTimer = new Timer();
        // The first delay equals the period, so the first poll runs one second after resume. Until
        // then, mode keeps the loading text set in onStart.
        try {
            //Устанавливаем интервал обновления режима работы
            mTimer.scheduleAtFixedRate(new radarFragment.TimeDisplayTimerTask(), NOTIFY_INTERVAL, NOTIFY_INTERVAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling and drops a poll already posted; onResume makes a new timer.
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart opens a new helper each time, and the way is read again from it.
        if (Current_Way_Cursor != null) Current_Way_Cursor.close();
        Current_Way_Cursor = null;
        Current_target_id_old = 0;
        mDbHelper.close();
    }

    /**
     * Runs on the Timer's own thread and only posts. The Handler belongs to the thread that
     * created the fragment, so get_data_for_radar runs there and not on the timer thread.
     */
    class TimeDisplayTimerTask extends TimerTask {
        @Override
        public void run() {
            // обновляем данные в потоке интерфейса
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    get_data_for_radar();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "FragmentRadar onStart");

        // Units and the zoom knob store are read again on each start. ZoomSharedPreferences holds
        // position_y, which savePreferences writes while the knob is dragged.
        SettingPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imperial_units_key = SettingPreference.getBoolean("imperial_units_key", false);
        prefs = getActivity().getSharedPreferences("ZoomSharedPreferences", Context.MODE_PRIVATE);

        // open() создает или открывает базу данных
        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();



        // The current-target cursor gives the name in column 0, the id in column 1 and the kind
        // ("way" or "point") in column 2. With no row, the label shows the no-target text and the
        // id is 0.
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

        // Shown as the mode status line until the first timer poll replaces it.
        mode = getString(R.string.Loading_wait);

    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The paints must exist before the first onDraw, so they are built here from the colour
        // settings. A colour change therefore takes effect only when the view is created again.
        getAllPaint();

        return new radarFragment.DrawView3(getActivity());
    }



    /**
     * SurfaceView form of the radar that draws from its own DrawThread rather than an invalidate
     * loop. Its frame logic follows the same steps as DrawView3, but it queries the database
     * inside the frame and lays out the buttons even without a fix.
     */
    class DrawView extends SurfaceView implements SurfaceHolder.Callback {
        private DrawView.DrawThread drawThread;






        public DrawView(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.d(LOG_TAG, "FragmentRadar onTouchEvent");




            float x = event.getX();
            float y = event.getY();
            // DOWN and MOVE only mark the button under the finger. The action runs on UP, and only
            // if the finger is still over that button.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drag = true;
                    touch_x = x;
                    touch_y = y;
                    if (mode_for_button_sting.equals("observation")) {
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_go = true;
                        }
                        if (touch_x > int_rec_button_left & touch_x < int_rec_button_right & touch_y > int_rec_button_top) {
                            pressed_rec = true;
                        }
                    } else {
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_stop = true;
                        }
                    }
                    if (mode_for_button_sting.equals("observation")){
                        if (touch_x < menu_button_left & touch_x > menu_button_right & touch_y < menu_button_bottom) {
                            pressed_targets = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (drag) {
                        touch_x = x;
                        touch_y = y;

                        if (mode_for_button_sting.equals("observation")) {
                            if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                                pressed_go = true;
                            } else {
                                pressed_go = false;
                            }
                            if (touch_x > int_rec_button_left & touch_x < int_rec_button_right & touch_y > int_rec_button_top) {
                                pressed_rec = true;
                            } else {
                                pressed_rec = false;
                            }
                        } else {
                            if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                                pressed_stop = true;
                            } else {
                                pressed_stop = false;
                            }
                        }
                        if (mode_for_button_sting.equals("observation")) {
                            if (touch_x < menu_button_left & touch_x > menu_button_right & touch_y < menu_button_bottom) {
                                pressed_targets = true;
                            } else {
                                pressed_targets = false;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    drag = false;
                    touch_x = x;
                    touch_y = y;
                    if (mode_for_button_sting.equals("observation")) {
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_go = false;
                            // Both actions need at least three satellites in the fix; with fewer,
                            // MainActivity shows its alert instead.
                            if (SatellitesInFix < 3) {
                                ((MainActivity) getActivity()).buildAlertMessageNoSatellitesInFix();
                            } else {
                                ((MainActivity) getActivity()).check_and_starting_servis_go_home();    //    запустим проверку и запуск сервиса для наведения на метку
                            }


                        }
                        if (touch_x > int_rec_button_left & touch_x < int_rec_button_right & touch_y > int_rec_button_top) {
                            pressed_rec = false;
                            if (SatellitesInFix < 3) {
                                ((MainActivity) getActivity()).buildAlertMessageNoSatellitesInFix();
                            } else {
                                ((MainActivity) getActivity()).press_rec_button();  // запишем свои координаты в треклог
                            }
                        }
                    } else {
                        // Outside observation mode the go area acts as the stop button.
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_stop = false;
                            ((MainActivity) getActivity()).stop_all_service();  // останавливаем все сервисы
                        }
                    }

                    if (mode_for_button_sting.equals("observation")) {
                        if (touch_x < menu_button_left & touch_x > menu_button_right & touch_y < menu_button_bottom) {
                            pressed_targets = false;
                            select_target();
                            //    показываем диалог выбора цели
                        }
                    }


            }
            // Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
            return true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            drawThread = new radarFragment.DrawView.DrawThread(getHolder());
            drawThread.setRunning(true);
            drawThread.start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            // join waits until the draw loop sees running as false and posts its last canvas, so
            // nothing draws to the surface after this callback returns. An interrupt only retries
            // the join.
            drawThread.setRunning(false);
            boolean retry = true;
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }


        class DrawThread extends Thread {
            private boolean running = false;
            private SurfaceHolder surfaceHolder;

            public DrawThread(SurfaceHolder surfaceHolder) {
                this.surfaceHolder = surfaceHolder;
            }

            public void setRunning(boolean running) {
                this.running = running;
            }

            @Override
            public void run() {

                Canvas canvas;

                // Each pass locks the whole surface, sleeps 100 ms, draws a full frame and posts
                // it in finally. A null canvas, meaning the surface is not ready, skips the pass
                // without unlocking anything.
                while (running) {
                    canvas = null;
                    try {
                        canvas = surfaceHolder.lockCanvas(null);
                        if (canvas == null)
                            continue;



                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.getLocalizedMessage();
                            }

                            // Status lines in this view start 40 px down and step 40 px per line.
                            PixelBottomTextint = 40;

                            SatellitesVisibility = ((MainActivity) getActivity()).SatellitesVisibility;
                            SatellitesInFix = ((MainActivity) getActivity()).SatellitesInFix;
                            Azimuth = ((MainActivity) getActivity()).Azimuth;

                            // The canvas geometry is copied to fields every frame because the
                            // touch handler and the projection code read it from there.
                            radius = canvas.getWidth() / 2;
                            centerX = canvas.getWidth() / 2;
                            centerY = canvas.getHeight() / 2;
                            canvas_x = canvas.getWidth();
                            canvas_y = canvas.getHeight();

                            canvas.drawColor(fonColor);
                            canvas.drawCircle(centerX, centerY, radius, paint);
                            // With fewer than three satellites in the fix the sky plot replaces
                            // the map, and the map, target and way are not drawn.
                            if (SatellitesInFix < 3) {
                                try {
                                    SatellitElevationList = ((MainActivity) getActivity()).SatellitElevationList;
                                    SatellitAzimuthList = ((MainActivity) getActivity()).SatellitAzimuthList;
                                    SatellitPNRList = ((MainActivity) getActivity()).SatellitPNRList;


                                    int size = SatellitElevationList.size();
                                    for (int i = 0; i < size; i++) {
                                        // расстояние спутника от центра по углу возвышения
                                        int sat_radius = (int) ((canvas.getWidth() / 2 - 50) * Math.cos(Math.toRadians(SatellitElevationList.get(i))));

                                        double radians = SatellitAzimuthList.get(i) * Math.PI / 180.0;
                                        int x_satellit = (int) (centerX + (sat_radius * Math.cos(radians)));
                                        int y_satellit = (int) (centerY + (sat_radius * Math.sin(radians)));

                                        canvas.drawPoint(x_satellit, y_satellit, paint);
                                        canvas.drawBitmap(bitmap, x_satellit - 20, y_satellit - 20, paint);
                                        canvas.drawText(String.valueOf(SatellitPNRList.get(i)), x_satellit, y_satellit, paintText);
                                    }

                                    canvas.drawText(getString(R.string.Waiting_for_satellites), ((canvas.getWidth() / 2)), (canvas.getHeight() / 2), p);
                                    // The rectangle is stroked with paint, so it outlines the
                                    // whole canvas.
                                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                                    canvas.drawText(getString(R.string.mode_search_for_satellites), 10, PixelBottomTextint, paintText);
                                    PixelBottomTextint = PixelBottomTextint + 40;

                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            } else {
                                try {

                                // шкала масштаба справа
                                canvas.drawLine(canvas.getWidth() - (canvas.getWidth() / 20), 20, canvas.getWidth() - (canvas.getWidth() / 20), canvas.getHeight() - 20, paint);
                                canvas.drawLine(canvas.getWidth() - (canvas.getWidth() / 20) - 20, 40, canvas.getWidth() - (canvas.getWidth() / 20), 20, paint);
                                canvas.drawLine(canvas.getWidth() - (canvas.getWidth() / 20) + 20, 40, canvas.getWidth() - (canvas.getWidth() / 20), 20, paint);


                                canvas.drawPoint(touch_x, touch_y, paint);

                                // The knob height comes from ZoomSharedPreferences and defaults to
                                // mid-height. zoom_1000 maps it to a range of 0 to 60.
                                y_zooma = canvas.getHeight() / 2;
                                if (prefs.contains("position_y")) {
                                    y_zooma = prefs.getInt("position_y", canvas.getHeight() / 2);
                                }

                                zoom_1000 = ((canvas_y - y_zooma) * 60) / canvas_y;
                                zoom = zoom_1000 * 1000;


                                if (!drag) {
                                    canvas.drawCircle(canvas.getWidth() - (canvas.getWidth() / 20), y_zooma, canvas.getWidth() / 20, button_paint);
                                }
                                if (drag) {
                                    if (touch_x > canvas.getWidth() - (canvas.getWidth() / 8)) {
                                        canvas.drawCircle(canvas.getWidth() - (canvas.getWidth() / 20), touch_y, canvas.getWidth() / 20, button_paint_blue);
                                        canvas.drawText("ZOOM x " + zoom_1000, canvas.getWidth() - (canvas.getWidth() / 4), touch_y, p);
                                        savePreferences("position_y", (int) touch_y);
                                    } else {
                                        canvas.drawCircle(canvas.getWidth() - (canvas.getWidth() / 20), y_zooma, canvas.getWidth() / 20, button_paint);
                                    }


                                }


                                // The current target is read again on every frame, so a target
                                // chosen in select_target appears without restarting the fragment.
                                Current_target_Cursor = mDbHelper.fetch_Current_target();

                                canvas.save();
                                canvas.rotate(-Azimuth, centerX, centerY);

                                if (Current_target_Cursor.getCount() == 0) {
                                    Current_target_name = getString(R.string.Not_current_target);
                                    Current_target_id = 0;
                                    Current_target_is_way = "not";
                                } else {
                                    Current_target_Cursor.moveToPosition(0);
                                    Current_target_name = Current_target_Cursor.getString(0);
                                    Current_target_id = Current_target_Cursor.getInt(1);
                                    Current_target_is_way = Current_target_Cursor.getString(2);

                                    // The way cursor and the target point are fetched again only
                                    // when the target id changes. The open way cursor is then
                                    // walked on later frames without a new query.
                                    Boolean value_is_not_map = (Current_target_id != Current_target_id_old);
                                    if (Current_target_is_way.equals("way") & value_is_not_map) {
                                        if (Current_Way_Cursor != null) {
                                            Current_Way_Cursor.close();
                                        }
                                        Current_Way_Cursor = mDbHelper.fetch_Current_way(Current_target_id);

                                        Current_target_id_old = Current_target_id;
                                        Current_target_is_way_old = Current_target_is_way;
                                        Log.w("Current_Way_Cursor = ", "Получаю Current_Way_Cursor");


                                        Current_target_Cursor_point = mDbHelper.fetch_Current_target_point();
                                        Current_target_Cursor_point.moveToFirst();
                                        LAT_point_key_from_position = Current_target_Cursor_point.getDouble(3);
                                        LON_point_key_from_position = Current_target_Cursor_point.getDouble(4);
                                        Current_target_Cursor_point.close();


                                    }


                                    Boolean point_is_not_map = (Current_target_id != Current_target_id_old);
                                    if (Current_target_is_way.equals("point") & point_is_not_map) {
                                        if (Current_Way_Cursor != null) {
                                            Current_Way_Cursor.close();
                                        }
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



                                latitude = ((MainActivity) getActivity()).latitude;
                                longitude = ((MainActivity) getActivity()).longitude;

                                Cursor cursor = mDbHelper.fetchAllNotesTempTable();

                                X_Sdvig = 0;
                                Y_Sdvig = 0;


                                    // This view needs at least two rows in the temp track table
                                    // before it draws the track.
                                    if (cursor.getCount() > 1) {


                                        int count_point = 0;
                                        // Rows are read from the last one backwards, so the last
                                        // row is the one placed at the centre. With more than 1000
                                        // rows only 999 are read, while exactly 1000 rows are all
                                        // read.
                                        cursor.moveToLast();

                                        getLAT_first = cursor.getFloat(0);
                                        getLON_first = cursor.getFloat(1);


                                        count_point = cursor.getCount();
                                        if (count_point > 1000) {
                                            count_point = 999;
                                        }


                                        for (int col = 0; col < count_point; col++) {
                                            double LAT = cursor.getFloat(0);
                                            double LON = cursor.getFloat(1);

                                            // проекция Меркатора с учётом масштаба
                                            double x, y;
                                            // Here canvas.getWidth() / 360 is an integer division,
                                            // giving 3 pixels per degree on a 1080 px wide canvas
                                            // before zoom is applied.
                                            x = (LON + 180) * (canvas.getWidth() / 360) * zoom;
                                            y = (canvas.getHeight() / 2 - canvas.getWidth() * Math.log(Math.tan(LAT * Math.PI / 180 / 2 + Math.PI / 4)) / (2 * Math.PI)) * zoom;

                                            // первая точка трека помещается в центр холста
                                            if (X_Sdvig == 0 ){
                                                X_Sdvig = (canvas.getWidth() / 2) - x;
                                            }
                                            if (Y_Sdvig == 0 ){
                                            Y_Sdvig = (canvas.getHeight() / 2) - y;
                                            }
                                            x = (x + X_Sdvig);
                                            y = (y + Y_Sdvig);

                                            // Only points within a radius of width/2 from the
                                            // centre are drawn, which clips the map to the radar
                                            // circle.
                                            if ((Math.pow(x - (canvas.getWidth() / 2), 2) + Math.pow(y - (canvas.getHeight() / 2), 2)) < (Math.pow((canvas.getWidth() / 2), 2))) {
                                                canvas.drawPoint((float) x, (float) y, paint_Mercator);
                                            }

                                            cursor.getColumnCount();


                                            cursor.moveToPrevious();
                                        }

                                    }


                                cursor.close();


                                latitudeOLD = latitude;

                                longitudeOLD = longitude;


                                // The target is drawn as a dot with two 10 px ticks, one right and
                                // one down in the rotated frame.
                                if (LAT_point_key_from_position !=0) {

                                    double x, y;
                                    x = (LON_point_key_from_position + 180) * (canvas.getWidth() / 360) * zoom + X_Sdvig;
                                    y = (canvas.getHeight() / 2 - canvas.getWidth() * Math.log(Math.tan(LAT_point_key_from_position * Math.PI / 180 / 2 + Math.PI / 4)) / (2 * Math.PI)) * zoom + Y_Sdvig;

                                    if ((Math.pow(x - (canvas.getWidth() / 2), 2) + Math.pow(y - (canvas.getHeight() / 2), 2)) < (Math.pow((canvas.getWidth() / 2), 2))) {
                                        canvas.drawPoint((float) x, (float) y, paint_Mercator_Point);

                                        canvas.drawLine((float) x, (float) y, (float) x, (float) (y + 10), paint_Mercator_Point);
                                        canvas.drawLine((float) x, (float) y, (float) (x + 10), (float) y, paint_Mercator_Point);

                                    }

                                }


                                if (Current_Way_Cursor != null) {
                                    if (Current_Way_Cursor.getCount() > 0) {
                                        Current_Way_Cursor.moveToFirst();


                                        for (int col = 0, count =Current_Way_Cursor.getCount(); col < count; col++) {
                                            double LAT = Current_Way_Cursor.getFloat(0);
                                            double LON = Current_Way_Cursor.getFloat(1);

                                            double x, y;
                                            x = (LON + 180) * (canvas.getWidth() / 360) * zoom + X_Sdvig;
                                            y = (canvas.getHeight() / 2 - canvas.getWidth() * Math.log(Math.tan(LAT * Math.PI / 180 / 2 + Math.PI / 4)) / (2 * Math.PI)) * zoom + Y_Sdvig;

                                            if ((Math.pow(x - (canvas.getWidth() / 2), 2) + Math.pow(y - (canvas.getHeight() / 2), 2)) < (Math.pow((canvas.getWidth() / 2), 2))) {
                                                canvas.drawPoint((float) x, (float) y, paint_Mercator_Way);
                                            }

                                            Current_Way_Cursor.moveToNext();
                                        }

                                    }

                                }

                                canvas.restore();


                                canvas.drawText(mode, 10, PixelBottomTextint, paintText);
                                PixelBottomTextint = PixelBottomTextint + 40;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                                canvas.drawText(SatellitesVisibility, 10, PixelBottomTextint, paintText);
                                PixelBottomTextint = PixelBottomTextint + 40;

                                canvas.drawText(getString(R.string.Current_target) + " " + Current_target_name, 10, PixelBottomTextint, paintText);
                                PixelBottomTextint = PixelBottomTextint + 40;

                                // The version line sits 20 px above the bottom edge, apart from
                                // the status lines.
                                canvas.drawText(getString(R.string.app_name) + " " + version, 10, canvas.getHeight() - 20, paintText);


                                // Rec has the same width as go and is placed 20 px to its right.
                                // The target button here is set relative to rec.
                                int_go_button_left = 20;
                                int_go_button_top = canvas_y - (canvas_y / 7);
                                int_go_button_right = canvas_x / 5;
                                int_go_button_bottom = canvas_y - (canvas_y / 17);

                                x_text_go = (int_go_button_right - int_go_button_left) / 2 + int_go_button_left;
                                y_text_go = (int_go_button_bottom - int_go_button_top) / 2 + int_go_button_top + 10;

                                int_rec_button_left = int_go_button_right - int_go_button_left + 40;
                                int_rec_button_top = int_go_button_top;
                                int_rec_button_right = int_go_button_right + 20 + (int_go_button_right - int_go_button_left);
                                int_rec_button_bottom = int_go_button_bottom;

                                x_text_rec = (int_rec_button_right - int_rec_button_left) / 2 + int_rec_button_left;
                                y_text_rec = (int_rec_button_bottom - int_rec_button_top) / 2 + int_rec_button_top + 10;


                                if (mode_for_button_sting.equals("observation")) {

                                    canvas.drawRect(int_go_button_left + 4, int_go_button_top + 4, int_go_button_right + 4, int_go_button_bottom + 4, paint);

                                    if (!pressed_go) {
                                        canvas.drawRect(int_go_button_left, int_go_button_top, int_go_button_right, int_go_button_bottom, button_paint);
                                    }
                                    canvas.drawText(getString(R.string.button_go), x_text_go, y_text_go, p_red);


                                    canvas.drawRect(int_rec_button_left + 4, int_rec_button_top + 4, int_rec_button_right + 4, int_rec_button_bottom + 4, paint_red);

                                    if (!pressed_rec) {
                                        canvas.drawRect(int_rec_button_left, int_rec_button_top, int_rec_button_right, int_rec_button_bottom, button_paint_red);
                                    }
                                    canvas.drawText(getString(R.string.button_rec), x_text_rec, y_text_rec, p);

                                } else {

                                    canvas.drawRect(int_go_button_left + 4, int_go_button_top + 4, int_go_button_right + 4, int_go_button_bottom + 4, paint_blue);

                                    if (!pressed_stop) {
                                        canvas.drawRect(int_go_button_left, int_go_button_top, int_go_button_right, int_go_button_bottom, button_paint_blue);
                                    }
                                    canvas.drawText(getString(R.string.button_stop), x_text_go, y_text_go, p);

                                }

                                menu_button_left = int_rec_button_left + 40;
                                menu_button_top = int_rec_button_top;
                                menu_button_right = int_rec_button_right + 40;
                                menu_button_bottom = int_rec_button_bottom;

                                x_text_menu = (menu_button_right - menu_button_left) / 2 + menu_button_left;
                                y_text_menu = (menu_button_bottom - menu_button_top) / 2 + menu_button_top + 10;

                                if (mode_for_button_sting.equals("observation")) {

                                    canvas.drawRect(menu_button_left + 4, menu_button_top + 4, menu_button_right + 4, menu_button_bottom + 4, paint_grey);

                                    if (!pressed_targets) {
                                        canvas.drawRect(menu_button_left, menu_button_top, menu_button_right, menu_button_bottom, button_paint_grey);
                                    }
                                    canvas.drawText(getString(R.string.button_target), x_text_menu, y_text_menu, p);
                                }

            } finally {
                // Posting in finally hands over the frame even when drawing throws, so the surface
                // lock is released on every pass.
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
    }
    }

    /**
     * The radar view returned by onCreateView. Each onDraw ends by posting mInvalidator after
     * TIME_DELAY, so frames repeat about 25 times a second (1000 / 25 = 40 ms). All database and
     * projection work is done inside each frame on the thread that draws.
     */
    public class DrawView3 extends View {
        private boolean runAnimation;
        Bitmap bitmap_prepare;


        private final Runnable mInvalidator = new Runnable() {
            @Override
            public final void run() {
                invalidate();
            }
        };

        private static final long FPS = 25;
        private static final long TIME_DELAY = 1000 / FPS;
        Random r = new Random();


        {
            runAnimation = true;
        }

        public DrawView3(final Context context) {
            super(context);
        }

        public DrawView3(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        public DrawView3(final Context context, final AttributeSet attrs, final int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public DrawView3(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.d(LOG_TAG, "FragmentRadar onTouchEvent");


            float x = event.getX();
            float y = event.getY();
            // The hit test checks only left, right and top. Any point below a button's top edge,
            // between its left and right edges, counts as on the button, and the buttons sit near
            // the bottom of the canvas.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drag = true;
                    touch_x = x;
                    touch_y = y;
                    Log.d(LOG_TAG, "onTouchEvent х = " + touch_x + " y = " + touch_y);
                    if (mode_for_button_sting.equals("observation")) {
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_go = true;
                        }
                        if (touch_x > int_rec_button_left & touch_x < int_rec_button_right & touch_y > int_rec_button_top) {
                            pressed_rec = true;
                        }
                    } else {
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_stop = true;
                        }
                    }
                    if (mode_for_button_sting.equals("observation")){
                        // The target button lies to the right of rec (see onDraw) and uses the
                        // same left, right and top test.
                        if (touch_x > menu_button_left & touch_x < menu_button_right & touch_y > menu_button_top) {
                            pressed_targets = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (drag) {
                        touch_x = x;
                        touch_y = y;

                        if (mode_for_button_sting.equals("observation")) {
                            if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                                pressed_go = true;
                            } else {
                                pressed_go = false;
                            }
                            if (touch_x > int_rec_button_left & touch_x < int_rec_button_right & touch_y > int_rec_button_top) {
                                pressed_rec = true;
                            } else {
                                pressed_rec = false;
                            }
                        } else {
                            if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                                pressed_stop = true;
                            } else {
                                pressed_stop = false;
                            }
                        }
                        if (mode_for_button_sting.equals("observation")) {
                            if (touch_x > menu_button_left & touch_x < menu_button_right & touch_y > menu_button_top) {
                                pressed_targets = true;
                            } else {
                                pressed_targets = false;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    drag = false;
                    touch_x = x;
                    touch_y = y;
                    if (mode_for_button_sting.equals("observation")) {
                        // If the fix has fewer than three satellites, releasing over go or rec
                        // shows MainActivity's alert instead of starting anything.
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_go = false;
                            if (SatellitesInFix < 3) {
                                ((MainActivity) getActivity()).buildAlertMessageNoSatellitesInFix();
                            } else {
                                ((MainActivity) getActivity()).check_and_starting_servis_go_home();    //    запустим проверку и запуск сервиса для наведения на метку
                            }


                        }
                        if (touch_x > int_rec_button_left & touch_x < int_rec_button_right & touch_y > int_rec_button_top) {
                            pressed_rec = false;
                            if (SatellitesInFix < 3) {
                                ((MainActivity) getActivity()).buildAlertMessageNoSatellitesInFix();
                            } else {
                                ((MainActivity) getActivity()).press_rec_button();  // запишем свои координаты в треклог
                            }
                        }
                    } else {
                        if (touch_x > int_go_button_left & touch_x < int_go_button_right & touch_y > int_go_button_top) {
                            pressed_stop = false;
                            ((MainActivity) getActivity()).stop_all_service();  // останавливаем все сервисы
                        }
                    }

                    if (mode_for_button_sting.equals("observation")) {
                        if (touch_x > menu_button_left & touch_x < menu_button_right & touch_y > menu_button_top) {
                            pressed_targets = false;
                            // select_target opens the chooser. The choice is written to the
                            // database, and the next frame loads its geometry.
                            select_target();
                            //    показываем диалог выбора цели
                        }
                    }


            }
            return true;
        }

        // считаем экранные координаты трека, маршрута и цели из базы SQLite
        private void run_prepare_bitmap () {
            try {
                // The Runnable's run() is called directly, so the database reads and the
                // projection finish on the calling thread before onDraw draws the arrays in the
                // same frame. The pass refreshes the current target, reloads the way or point when
                // the id changes, and builds the distance label. It then fills the track arrays,
                // target_x and target_y, and the way arrays, using canvas_x, canvas_y and zoom
                // from the frame being drawn.
                new Thread(new Runnable() {

                    @Override
                    public void run() {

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

                            // A new way target reopens the way cursor. It also reads latitude and
                            // longitude (columns 3 and 4) from fetch_Current_target_point for the
                            // distance label and the marker.
                            if (Current_target_id != Current_target_id_old & Current_target_is_way.equals("way")) {
                                if (Current_Way_Cursor != null) {
                                    Current_Way_Cursor.close();
                                }
                                Current_Way_Cursor = mDbHelper.fetch_Current_way(Current_target_id);

                                Current_target_id_old = Current_target_id;
                                Current_target_is_way_old = Current_target_is_way;
                                Log.w("Current_Way_Cursor = ", "Получаю Current_Way_Cursor");


                                Current_target_Cursor_point = mDbHelper.fetch_Current_target_point();
                                Current_target_Cursor_point.moveToFirst();
                                LAT_point_key_from_position = Current_target_Cursor_point.getDouble(3);
                                LON_point_key_from_position = Current_target_Cursor_point.getDouble(4);
                                Current_target_Cursor_point.close();

                            }


                            // A point target drops any open way cursor and takes the name, id,
                            // kind and coordinates from the point cursor, in columns 0 to 4.
                            if (Current_target_id != Current_target_id_old & Current_target_is_way.equals("point")) {
                                if (Current_Way_Cursor != null) {
                                    Current_Way_Cursor.close();
                                    Current_Way_Cursor = null;
                                }
                                // The previous way is no longer drawn.
                                WayPointArrayX = null;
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
                        // The current-target cursor is closed here on every pass, and a new one is
                        // fetched on the next frame.
                        Current_target_Cursor.close();

                        try {

                            latitude = ((MainActivity) getActivity()).latitude;
                            longitude = ((MainActivity) getActivity()).longitude;


                            // The distance runs from the fix held in MainActivity to the target
                            // coordinates loaded above; both Location objects carry only a
                            // latitude and a longitude.
                            Location startPoint = new Location("");
                            startPoint.setLatitude(latitude);
                            startPoint.setLongitude(longitude);


                            Location endPoint = new Location("");
                            endPoint.setLatitude(LAT_point_key_from_position);
                            endPoint.setLongitude(LON_point_key_from_position);


                            distanceInMeters = startPoint.distanceTo(endPoint);


                            // distanceTo returns metres. Only results from 0 up to 90,000 km to a
                            // loaded target are shown (a latitude of 0 counts as none, as for the
                            // marker below); anything else blanks the label.
                            if (distanceInMeters > -1 & distanceInMeters < 90000000 & LAT_point_key_from_position != 0) {
                                // Example: 5000 m gives 5000 / 1000 / 1.609344 ≈ 3.107 miles,
                                // shown as 3 miles and 188 yards (0.107 × 1760). Both parts are
                                // truncated, not rounded.
                                if (imperial_units_key) {
                                    double distans_miles_full = distanceInMeters / 1000 / 1.609344;
                                    int distans_miles = (int) distans_miles_full;
                                    int distans_yard = (int) ((distans_miles_full - distans_miles) * 1760);
                                    string_distance = getString(R.string.Speak_distans) + " " + String.valueOf(distans_miles) + " " + getString(R.string.miles) + " " + String.valueOf(distans_yard) + " " + getString(R.string.yards);
                                } else {
                                    // Metric example: 2414.7 m truncates to 2414 and is shown as 2
                                    // km and 414 m.
                                    int distans_m = (int) (distanceInMeters);
                                    int distans_km = distans_m / 1000;
                                    int distans_metr = distans_m - (distans_km * 1000);
                                    string_distance = getString(R.string.Speak_distans) + " " + String.valueOf(distans_km) + " " + getString(R.string.km) + " " + String.valueOf(distans_metr) + " " + getString(R.string.meter);
                                }
                            } else {
                                string_distance = " ";
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Cursor cursor = mDbHelper.fetchAllNotesTempTable();

                        X_Sdvig = 0;
                        Y_Sdvig = 0;
                        // At least one row is needed. With no row the arrays from the previous
                        // pass are kept and the shift stays 0, so the target and way below are
                        // projected without centring.
                        if (cursor.getCount() > 0) {

                            int count_point = 0;
                            cursor.moveToLast();

                            getLAT_first = cursor.getFloat(0);
                            getLON_first = cursor.getFloat(1);


                            count_point = cursor.getCount();
                            if (count_point > 1000) {
                                count_point = 999;
                            }

                            // The arrays are replaced only when there are rows, sized to the
                            // capped count. Slots whose points fall outside the circle stay 0.
                            TempWayPointArrayX = new int[count_point];
                            TempWayPointArrayY = new int[count_point];


                            for (int col = 0; col < count_point; col++) {
                                double LAT = cursor.getFloat(0);
                                double LON = cursor.getFloat(1);

                                // проекция Меркатора с учётом масштаба
                                double x, y;
                                // Worked numbers for a 1080 px wide canvas with zoom 30000: one
                                // degree is 3.0 × 30000 = 90000 px, so a point 0.0001° east of the
                                // first lands 9 px to the right of centre. The y term uses the
                                // Mercator log-tan, scaled by width / 2π.
                                x = (LON + 180) * (canvas_x / 360.0) * zoom;
                                y = (canvas_y / 2 - canvas_x * Math.log(Math.tan(LAT * Math.PI / 180 / 2 + Math.PI / 4)) / (2 * Math.PI)) * zoom;

                                // первая точка трека помещается в центр холста
                                if (X_Sdvig == 0) {
                                    X_Sdvig = (canvas_x / 2) - x;
                                }
                                if (Y_Sdvig == 0) {
                                    Y_Sdvig = (canvas_y / 2) - y;
                                }
                                x = (x + X_Sdvig);
                                y = (y + Y_Sdvig);

                                // Проверка находится ли значение в радиусе круга холста
                                if ((Math.pow(x - (canvas_x / 2), 2) + Math.pow(y - (canvas_y / 2), 2)) < (Math.pow((canvas_x / 2), 2))) {
                                    TempWayPointArrayX[col] = (int) x;
                                    TempWayPointArrayY[col] = (int) y;
                                }

                                cursor.getColumnCount();


                                cursor.moveToPrevious();
                            }

                        }


                        cursor.close();


                        latitudeOLD = latitude;

                        longitudeOLD = longitude;


                        // The marker uses the same offsets as the track, so it stays in its place
                        // next to the track at any zoom.
                        if (LAT_point_key_from_position != 0) {

                            double x, y;
                            x = (LON_point_key_from_position + 180) * (canvas_x / 360.0) * zoom + X_Sdvig;
                            y = (canvas_y / 2 - canvas_x * Math.log(Math.tan(LAT_point_key_from_position * Math.PI / 180 / 2 + Math.PI / 4)) / (2 * Math.PI)) * zoom + Y_Sdvig;


                            if ((Math.pow(x - (canvas_x / 2), 2) + Math.pow(y - (canvas_y / 2), 2)) < (Math.pow((canvas_x / 2), 2))) {
                                show_target = true;
                                target_x = x;
                                target_y = y;

                            } else {
                                show_target = false;
                            }

                        }

                        try {
                            if (Current_Way_Cursor != null) {
                                if (Current_Way_Cursor.getCount() > 0) {
                                    Current_Way_Cursor.moveToFirst();

                                    // The way arrays are rebuilt on every frame from the open way
                                    // cursor, which is rewound with moveToFirst each time.
                                    int count = Current_Way_Cursor.getCount();
                                    WayPointArrayX = new int[count];
                                    WayPointArrayY = new int[count];
                                    for (int col = 0; col < count; col++) {
                                        double LAT = Current_Way_Cursor.getFloat(0);
                                        double LON = Current_Way_Cursor.getFloat(1);

                                        double x, y;
                                        x = (LON + 180) * (canvas_x / 360.0) * zoom + X_Sdvig;
                                        y = (canvas_y / 2 - canvas_x * Math.log(Math.tan(LAT * Math.PI / 180 / 2 + Math.PI / 4)) / (2 * Math.PI)) * zoom + Y_Sdvig;

                                        if ((Math.pow(x - (canvas_x / 2), 2) + Math.pow(y - (canvas_y / 2), 2)) < (Math.pow((canvas_x/ 2), 2))) {
                                            WayPointArrayX[col] = (int) x;
                                            WayPointArrayY[col] = (int) y;
                                        }

                                        Current_Way_Cursor.moveToNext();
                                    }

                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                }).run();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected final void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            // The size fields are set before anything else, because run_prepare_bitmap and the
            // touch hit tests read them from the fields and not from the canvas.
            canvas_x = canvas.getWidth();
            canvas_y = canvas.getHeight();
            radius = canvas.getWidth() / 2;
            centerX = canvas.getWidth() / 2;
            centerY = canvas.getHeight() / 2;
            PixelBottomTextint = 40;
            try {
                // drawer is a MainActivity field. While the start-side drawer is visible, only a
                // paused circle is drawn and no database work is done, but the invalidate loop
                // keeps running.
                if (((MainActivity) getActivity()).drawer.isDrawerVisible(Gravity.START)) {
                    // пока открыта боковая панель, радар не обновляем
                    canvas.drawColor(fonColor);
                    canvas.drawCircle(canvas_x / 2, canvas_y / 2, canvas_x / 2, paint);
                    canvas.drawText("pause", canvas_x / 2, canvas_y / 2, p);
                } else {

                canvas.drawColor(fonColor);




                SatellitesVisibility = ((MainActivity) getActivity()).SatellitesVisibility;
                SatellitesInFix = ((MainActivity) getActivity()).SatellitesInFix;
                Azimuth = ((MainActivity) getActivity()).Azimuth;
                SatellitElevationList = ((MainActivity) getActivity()).SatellitElevationList;
                SatellitAzimuthList = ((MainActivity) getActivity()).SatellitAzimuthList;
                SatellitPNRList = ((MainActivity) getActivity()).SatellitPNRList;


                // Three satellites in the fix is the threshold for drawing the map; with fewer,
                // the sky plot in the else branch is drawn instead.
                if (SatellitesInFix >= 3) {
                  try {


                    // шкала масштаба справа
                    canvas.drawLine(canvas.getWidth() - (canvas.getWidth() / 20), 20, canvas.getWidth() - (canvas.getWidth() / 20), canvas.getHeight() - 20, paint);
                    canvas.drawLine(canvas.getWidth() - (canvas.getWidth() / 20) - 20, 40, canvas.getWidth() - (canvas.getWidth() / 20), 20, paint);
                    canvas.drawLine(canvas.getWidth() - (canvas.getWidth() / 20) + 20, 40, canvas.getWidth() - (canvas.getWidth() / 20), 20, paint);


                    canvas.drawPoint(touch_x, touch_y, paint);

                    // The knob height comes from ZoomSharedPreferences and defaults to mid-height.
                    y_zooma = canvas.getHeight() / 2;
                    if (prefs.contains("position_y")) {
                        y_zooma = prefs.getInt("position_y", canvas.getHeight() / 2);
                    }

                    // zoom_1000 maps the knob height linearly to 0 to 60 using integer division.
                    // On a 1920 px canvas with the knob at 480, (1440 × 60) / 1920 = 45 and zoom
                    // is 45000; the top edge gives 60 and the bottom edge gives 0.
                    zoom_1000 = ((canvas_y - y_zooma) * 60) / canvas_y;
                    zoom = zoom_1000 * 1000;


                    if (!drag) {
                        canvas.drawCircle(canvas.getWidth() - (canvas.getWidth() / 20), y_zooma, canvas.getWidth() / 20, button_paint);
                    }
                    if (drag) {
                        // Only a drag in the rightmost eighth of the width (x > 945 on a 1080 px
                        // canvas) moves the knob. The new y is saved and read back as y_zooma on
                        // the next frame, so the zoom lags the knob by one frame.
                        if (touch_x > canvas.getWidth() - (canvas.getWidth() / 8)) {
                            canvas.drawCircle(canvas.getWidth() - (canvas.getWidth() / 20), touch_y, canvas.getWidth() / 20, button_paint_blue);
                            canvas.drawText("ZOOM x " + zoom_1000, canvas.getWidth() - (canvas.getWidth() / 4), touch_y, p);
                            savePreferences("position_y", (int) touch_y);
                        } else {
                            canvas.drawCircle(canvas.getWidth() - (canvas.getWidth() / 20), y_zooma, canvas.getWidth() / 20, button_paint);
                        }


                    }



                    // Line spacing is 20 dp: at a density of 3.0, each status line moves 60 px
                    // down from the first baseline at 40 px.
                    if (float_density == 0) {
                        float_density = getResources().getDisplayMetrics().density;// Get density
                    }



                    // Status lines from the top: mode, satellite text, current target, distance.
                    canvas.drawText(mode, 10, PixelBottomTextint, paintText);
                    PixelBottomTextint = PixelBottomTextint + (int)(20.0f * float_density);

                    canvas.drawText(SatellitesVisibility, 10, PixelBottomTextint, paintText);
                    PixelBottomTextint = PixelBottomTextint + (int)(20.0f * float_density);

                    canvas.drawText(getString(R.string.Current_target) + " " + Current_target_name, 10, PixelBottomTextint, paintText);
                    PixelBottomTextint = PixelBottomTextint + (int)(20.0f * float_density);

                    canvas.drawText(string_distance, 10, PixelBottomTextint, paintText);
                    PixelBottomTextint = PixelBottomTextint + (int)(20.0f * float_density);

                    canvas.drawText(getString(R.string.app_name) + " " + version, 10, canvas.getHeight() - 20, paintText);


                    // On a 1080 × 1920 canvas, go spans (20, 1646) to (216, 1808) and its label is
                    // centred at (118, 1737). Rec spans 236 to 432, the same width and 20 px
                    // further right.
                    int_go_button_left = 20;
                    int_go_button_top = canvas_y - (canvas_y / 7);
                    int_go_button_right = canvas_x / 5;
                    int_go_button_bottom = canvas_y - (canvas_y / 17);

                    x_text_go = (int_go_button_right - int_go_button_left) / 2 + int_go_button_left;
                    y_text_go = (int_go_button_bottom - int_go_button_top) / 2 + int_go_button_top + 10;

                    int_rec_button_left = int_go_button_right - int_go_button_left + 40;
                    int_rec_button_top = int_go_button_top;
                    int_rec_button_right = int_go_button_right + 20 + (int_go_button_right - int_go_button_left);
                    int_rec_button_bottom = int_go_button_bottom;

                    x_text_rec = (int_rec_button_right - int_rec_button_left) / 2 + int_rec_button_left;
                    y_text_rec = (int_rec_button_bottom - int_rec_button_top) / 2 + int_rec_button_top + 10;


                    if (mode_for_button_sting.equals("observation")) {

                        // Each button is an outline shifted 4 px down and right plus a filled face
                        // that is left out while pressed, so pressing leaves only the outline.
                        canvas.drawRect(int_go_button_left + 4, int_go_button_top + 4, int_go_button_right + 4, int_go_button_bottom + 4, paint);

                        if (!pressed_go) {
                            canvas.drawRect(int_go_button_left, int_go_button_top, int_go_button_right, int_go_button_bottom, button_paint);
                        }
                        canvas.drawText(getString(R.string.button_go), x_text_go, y_text_go, p_red);


                        canvas.drawRect(int_rec_button_left + 4, int_rec_button_top + 4, int_rec_button_right + 4, int_rec_button_bottom + 4, paint_red);

                        if (!pressed_rec) {
                            canvas.drawRect(int_rec_button_left, int_rec_button_top, int_rec_button_right, int_rec_button_bottom, button_paint_red);
                        }
                        canvas.drawText(getString(R.string.button_rec), x_text_rec, y_text_rec, p);

                    } else {

                        canvas.drawRect(int_go_button_left + 4, int_go_button_top + 4, int_go_button_right + 4, int_go_button_bottom + 4, paint_blue);

                        if (!pressed_stop) {
                            canvas.drawRect(int_go_button_left, int_go_button_top, int_go_button_right, int_go_button_bottom, button_paint_blue);
                        }
                        canvas.drawText(getString(R.string.button_stop), x_text_go, y_text_go, p);

                    }

                    // The target button starts 20 px to the right of rec and is a fifth of the
                    // width wide, for example x 452 to 668 on a 1080 px canvas.
                    menu_button_left = int_rec_button_right + 20;
                    menu_button_top = int_rec_button_top;
                    menu_button_right = menu_button_left + (canvas_x / 5) ;
                    menu_button_bottom = int_rec_button_bottom;

                    x_text_menu = (menu_button_right - menu_button_left) / 2 + menu_button_left;
                    y_text_menu = (menu_button_bottom - menu_button_top) / 2 + menu_button_top + 10;

                    if (mode_for_button_sting.equals("observation")) {

                        canvas.drawRect(menu_button_left + 4, menu_button_top + 4, menu_button_right + 4, menu_button_bottom + 4, paint_grey);

                        if (!pressed_targets) {
                            canvas.drawRect(menu_button_left, menu_button_top, menu_button_right, menu_button_bottom, button_paint_grey);
                        }

                        canvas.drawText(getString(R.string.button_target), x_text_menu, y_text_menu, p);

                    }
                    canvas.save();
                    // Everything drawn until restore is turned by minus the azimuth around the
                    // centre, so the map turns against the heading while the text and buttons,
                    // drawn before save, stay upright.
                    canvas.rotate(-Azimuth, centerX, centerY);


                    latitude = ((MainActivity) getActivity()).latitude;
                    longitude = ((MainActivity) getActivity()).longitude;

                    // Refreshes the target data and all screen coordinates before they are drawn
                    // below, inside the rotated frame.
                    run_prepare_bitmap();


                    try {
                        // While WayPointArrayX is null, either because no way is loaded or because
                        // the target is a point, reading length throws and the catch skips the way
                        // for this frame. The track array below behaves the same before its first
                        // load.
                        if (WayPointArrayX.length > 0) {
                            for (int i = 0; i < WayPointArrayX.length; i++) {
                                if (WayPointArrayX[i] > 0) {
                                    canvas.drawPoint(WayPointArrayX[i], WayPointArrayY[i], paint_Mercator_Way);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    try {
                        if (TempWayPointArrayX.length > 0) {
                            for (int i = 0; i < TempWayPointArrayX.length; i++) {
                                // Skips the slots left at 0 for points outside the circle, as for
                                // the way above.
                                if (TempWayPointArrayX[i] > 0) {
                                    canvas.drawPoint(TempWayPointArrayX[i], TempWayPointArrayY[i], paint_Mercator);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The marker is drawn as a dot with two 10 px ticks, one right and one down in
                    // the rotated frame.
                    if (show_target) {

                        canvas.drawPoint((float)target_x,(float) target_y, paint_Mercator_Point);

                        canvas.drawLine((float)target_x, (float) target_y, (float) target_x, (float) (target_y+ 10), paint_Mercator_Point);
                        canvas.drawLine((float)target_x, (float) target_y, (float) (target_x + 10), (float) target_y, paint_Mercator_Point);

                    }

                    canvas.restore();
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                } else {

                  try {
                    // The three satellite lists are read in parallel by index, so a shorter
                    // azimuth or PNR list throws, and the catch ends the plot for that frame.
                    // sat_radius is (width/2 − 50) × cos(elevation): on a 1080 px canvas, a
                    // satellite at 0° sits 490 px out, at 60° 245 px out, and at 90° on the
                    // centre.
                    int size = SatellitElevationList.size();

                    for (int i = 0; i < size; i++) {
                        // расстояние спутника от центра по углу возвышения
                        int sat_radius = (int) ((canvas.getWidth() / 2 - 50) * Math.cos(Math.toRadians(SatellitElevationList.get(i))));

                        // Azimuth 0 points right of the centre and grows clockwise, because screen
                        // y grows downward; azimuth 90 puts the satellite straight below the
                        // centre.
                        double radians = SatellitAzimuthList.get(i) * Math.PI / 180.0;
                        int x_satellit = (int) (centerX + (sat_radius * Math.cos(radians)));
                        int y_satellit = (int) (centerY + (sat_radius * Math.sin(radians)));

                        canvas.drawPoint(x_satellit, y_satellit, paint);
                        // The icon's top-left corner is placed 20 px up and left of the satellite
                        // point, and the satellite's number is drawn at the point itself.
                        canvas.drawBitmap(bitmap, x_satellit - 20, y_satellit - 20, paint);
                        canvas.drawText(String.valueOf(SatellitPNRList.get(i)), x_satellit, y_satellit, paintText);
                    }
                    canvas.drawText(getString(R.string.Waiting_for_satellites), (canvas.getWidth() / 2), (canvas.getHeight() / 2), p);
                    canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);


                    // The sky plot shows only two status lines: the search mode and the satellite
                    // text.
                    canvas.drawText(getString(R.string.mode_search_for_satellites), 10, PixelBottomTextint, paintText);
                    if (float_density == 0) {
                        float_density = getResources().getDisplayMetrics().density;// Get density
                    }
                    PixelBottomTextint = PixelBottomTextint + (int)(20.0f * float_density);

                    canvas.drawText(SatellitesVisibility, 10, PixelBottomTextint, paintText);

                  } catch (Exception e) {
                      e.printStackTrace();
                  }

                }
                // The outer ring is drawn last, over whatever the map or sky plot drew.
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The post sits outside the try, so the redraw loop continues even when a frame
            // throws. Each call queues one more invalidate, TIME_DELAY (40 ms) later.
            postDelayed(mInvalidator, TIME_DELAY);

        }

    }



    /**
     * AsyncTask that paints test pixels into a new RGB_565 bitmap the size of the last drawn
     * canvas off the main thread. onPostExecute, on the main thread, stores the value returned by
     * doInBackground in threadBitmap.
     */
    public class BitmapTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            // createBitmap throws on a width or height of 0, and canvas_x and canvas_y hold 0
            // until onDraw has run. This call is outside the try.
            Bitmap bitmap = Bitmap.createBitmap(canvas_x, canvas_y, Bitmap.Config.RGB_565);
            try {
                bitmap.setPixel(20, 20, Color.RED);
                bitmap.setPixel(70, 50, Color.RED);
                bitmap.setPixel(30, 80, Color.RED);
                int[] pixels = new int[150];
                Arrays.fill(pixels, 0, 150, Color.GREEN);
                // setPixels copies a 10 × 15 block at (40, 40) with a stride of 10, so the 150
                // entries exactly cover width × height. A canvas narrower than 71 px or lower than
                // 81 px makes one of these calls throw, and the catch skips the rest.
                bitmap.setPixels(pixels, 0, 10, 40, 40, 10, 15);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return radarFragment.this.bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            threadBitmap = result;
        }
    }



    /**
     * Colours come from the default SharedPreferences, with defaults of green text and lines on
     * black, a red passed way, a blue track and a yellow destination. Stroke paints draw outlines
     * and lines, fill paints draw the button faces, and the text paints share the font_size
     * dimension.
     */
    private void getAllPaint() {
        SharedPreferences SettingPreference;
        SettingPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        textColor = SettingPreference.getInt("default_color_text", Color.GREEN);
        lineColor = SettingPreference.getInt("default_color_line", Color.GREEN);
        fonColor = SettingPreference.getInt("default_color_fon", Color.BLACK);
        int PassedWayColor = SettingPreference.getInt("default_color_passed_way", Color.RED);
        int TrackColor = SettingPreference.getInt("default_color_track", Color.BLUE);
        int TargetColor = SettingPreference.getInt("default_color_destination", Color.YELLOW);

        final  int mTextSize = getResources().getDimensionPixelSize(R.dimen.font_size);
        paint_ANTI_ALIAS_FLAG = new Paint(Paint.ANTI_ALIAS_FLAG);


        // Задаем параметры отображения
        paint = new Paint();
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);


        paint_red = new Paint();
        paint_red.setColor(PassedWayColor);
        paint_red.setStyle(Paint.Style.STROKE);
        paint_red.setStrokeWidth(3);
        paint_red.setAntiAlias(true);

        paint_blue = new Paint();
        paint_blue.setColor(TrackColor);
        paint_blue.setStyle(Paint.Style.STROKE);
        paint_blue.setStrokeWidth(3);
        paint_blue.setAntiAlias(true);

        paint_grey = new Paint();
        paint_grey.setColor(Color.GRAY);
        paint_grey.setStyle(Paint.Style.STROKE);
        paint_grey.setStrokeWidth(3);
        paint_grey.setAntiAlias(true);

        paintLEFTtext = new Paint();
        paintLEFTtext.setColor(textColor);
        paintLEFTtext.setStyle(Paint.Style.STROKE);
        paintLEFTtext.setStrokeWidth(3);
        paintLEFTtext.setAntiAlias(true);
        paintLEFTtext.setTextAlign(Paint.Align.LEFT);
        paintLEFTtext.setTextSize(mTextSize);




        p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(mTextSize);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);

        p_red = new Paint();
        p_red.setAntiAlias(true);
        p_red.setTextSize(mTextSize);
        p_red.setColor(Color.RED);
        p_red.setTextAlign(Paint.Align.CENTER);

        paintText = new Paint();
        paintText.setTextSize(mTextSize);
        paintText.setStrokeWidth(2);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setAntiAlias(true);

        paintText.setColor(textColor);
        paintFon = new Paint();
        paintFon.setColor(fonColor);



        // paint_Mercator draws the recorded track in the passed-way colour, paint_Mercator_Point
        // the target in the destination colour, and paint_Mercator_Way the way in the track
        // colour. The stroke width of 6 sets the dot size for drawPoint.
        paint_Mercator = new Paint();
        paint_Mercator.setAntiAlias(true);
        paint_Mercator.setStrokeWidth(6);
        paint_Mercator.setColor(PassedWayColor);

        paint_Mercator_Point = new Paint();
        paint_Mercator_Point.setAntiAlias(true);
        paint_Mercator_Point.setStrokeWidth(6);
        paint_Mercator_Point.setColor(TargetColor);


        paint_Mercator_Way = new Paint();
        paint_Mercator_Way.setAntiAlias(true);
        paint_Mercator_Way.setStrokeWidth(6);
        paint_Mercator_Way.setColor(TrackColor);


        // Button faces use fixed colours whatever the colour settings say.
        button_paint = new Paint();
        button_paint.setColor(Color.GREEN);
        button_paint.setStyle(Paint.Style.FILL);

        button_paint_red = new Paint();
        button_paint_red.setColor(Color.RED);
        button_paint_red.setStyle(Paint.Style.FILL);

        button_paint_blue = new Paint();
        button_paint_blue.setColor(Color.BLUE);
        button_paint_blue.setStyle(Paint.Style.FILL);

        button_paint_grey = new Paint();
        button_paint_grey.setColor(Color.GRAY);
        button_paint_grey.setStyle(Paint.Style.FILL);

    }


    /**
     * Shows a list of point names from fetchPoints (column 1). A tap passes the list index to
     * write_as_current_selected_target, which queries fetchPoints again and moves to the same
     * position, so both queries must return rows in the same order. With no rows the dialog shows
     * only the title and the cancel button.
     */
    private void select_target() {


        nCursorNameTrak = mDbHelper.fetchPoints();
        dimension_array = nCursorNameTrak.getCount();
        String[] mTargetList = new String[dimension_array];


        int i = 0;
        // moveToNext from the start position visits each row once, so i ends equal to
        // dimension_array.
        while (nCursorNameTrak.moveToNext()) {
            mTargetList[i] = nCursorNameTrak.getString(1);
            i++;
        }
        nCursorNameTrak.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // обработать нажатие
                dialog.cancel();
            }
        });


        builder.setItems(mTargetList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                mChosenTarget = mTargetList[i];
                write_as_current_selected_target(i);
            }
        });
        // With cancelable set to false, back and outside taps do not close the dialog; only the
        // cancel button or a chosen item does.
        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Stops both guiding services first, then replaces the current target with the chosen point
     * and reloads the label fields. Column 0 is parsed as an int id, so a non-numeric value throws
     * NumberFormatException. The drawing pass then sees the new id differ from
     * Current_target_id_old and loads its coordinates.
     */
    private void write_as_current_selected_target(int i) {

        getActivity().stopService(new Intent(getActivity(), Go_home_way_service.class));
        getActivity().stopService(new Intent(getActivity(), Go_home_point_service.class));


        int CURRENT_id_NameTrak;
        String CURRENT_Target_Name;
        double CURRENT_LAT_NameTrak;
        double CURRENT_LON_NameTrak;

        Cursor NameTrakCursor = mDbHelper.fetchPoints();
        NameTrakCursor.moveToPosition(i);
        CURRENT_id_NameTrak = Integer.parseInt(NameTrakCursor.getString(0));
        CURRENT_Target_Name = NameTrakCursor.getString(1);
        CURRENT_LAT_NameTrak = NameTrakCursor.getDouble(2);
        CURRENT_LON_NameTrak = NameTrakCursor.getDouble(3);

        mDbHelper.DeleteFromCurrentTarget(CURRENT_id_NameTrak);
        mDbHelper.InsertFromCurrentTargetPoints(CURRENT_id_NameTrak, CURRENT_Target_Name, CURRENT_LAT_NameTrak, CURRENT_LON_NameTrak);

        NameTrakCursor.close();

        Cursor CurrentTargetCursor = mDbHelper.fetch_Current_target();
        if (CurrentTargetCursor.getCount() == 0) {
            Current_target_name = getString(R.string.Not_current_target);
            Current_target_id = 0;
            Current_target_is_way = "not";
        } else {
            CurrentTargetCursor.moveToPosition(0);
            Current_target_name = CurrentTargetCursor.getString(0);
            Current_target_id = CurrentTargetCursor.getInt(1);
            Current_target_is_way = CurrentTargetCursor.getString(2);
        }
        CurrentTargetCursor.close();
    }

    /**
     * Moves a point around the circle of radius about the centre in 2° steps. For example, degree
     * 90 with radius 540 and centre (540, 960) gives (540, 1500). The angles used are 0, 2, …,
     * 358, because 360 is reset to 0 before use.
     */
    private void calculateSinus() {
        if (degree == 360) degree = 0;

        double r1 = radius;
        // Точки, расположенные под углом на расстоянии r1 от центра
        double radians = degree * Math.PI / 180;
        x = (int) (centerX + (r1 * Math.cos(radians)));
        y = (int) (centerY + (r1 * Math.sin(radians)));
        degree = degree + 2;
    }

    private void calculate_rotate(int calculate_azimuth) {
        oldAzimuth = Azimuth;


    }

    /**
     * Sets mode and mode_for_button_sting from the running services, checked in this order: a
     * point or way guiding service gives "run", the track recording service gives "rec", and none
     * gives "observation". When a guiding service and the recording service both run, "run" wins.
     * An exception leaves both values as they were.
     */
    private void get_data_for_radar() {
        try {
            if (isServiceRunning(PACKAGE_NAME_STRING + ".Go_home_point_service")) {
                mode = getString(R.string.mode_run_to_target);
                mode_for_button_sting = "run";
            } else {
                if (isServiceRunning(PACKAGE_NAME_STRING + ".Go_home_way_service")) {
                    mode = getString(R.string.mode_run_to_target);
                    mode_for_button_sting = "run";
                } else {
                    if (isServiceRunning(PACKAGE_NAME_STRING + ".GPS_reck_track_service")) {
                        mode = getString(R.string.mode_rec_track);
                        mode_for_button_sting = "rec";
                    } else {
                        mode = getString(R.string.mode_undefined);
                        mode_for_button_sting = "observation";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Scans every running service the ActivityManager reports and compares its class name exactly
     * with the given fully qualified name. Any exception, such as getActivity() returning null
     * once the fragment is detached, gives false.
     */
    private boolean isServiceRunning(String serviceClassName) {
        try {
            ActivityManager manager = (ActivityManager) getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                service.service.getClassName();
                if (service.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }





    /**
     * apply updates the in-memory values at once and writes to disk in the background, so the next
     * frame's prefs.getInt already sees the new knob position.
     */
    private void savePreferences(String key, int value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, value);
        ed.apply();
    }



}
