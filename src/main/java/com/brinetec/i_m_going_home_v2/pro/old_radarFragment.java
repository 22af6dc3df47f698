/*
 * Draws a radar on a SurfaceView from a background thread about ten times a second. While fewer
 * than three satellites are in the fix it shows a sky plot of the reported satellites; otherwise
 * it shows a Mercator plot of the recorded track, the current target point and any stored way,
 * rotated by the azimuth. A Timer started in onResume posts a one-second poll to the UI thread,
 * and the poll sets the mode from whichever services are running. Touch handling reads that mode
 * and the button rectangles that each frame computes. It then asks MainActivity to start or stop
 * services, or opens a dialog that rewrites the current target in the database.
 */
package com.brinetec.i_m_going_home_v2.pro;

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
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class old_radarFragment extends Fragment
{
    /**
     * Satellite icon, decoded once in onCreate and drawn at each satellite's position in the sky
     * plot.
     */
    Bitmap bitmap;
    Cursor nCursorNameTrak;
    private NotesDbAdapter mDbHelper;
    private String mChosenTarget;

    final String LOG_TAG = "RadarFragment";
    // Handler для выполнения задач таймера в UI-потоке
    private Handler mHandler = new Handler();
    // Таймер периодического обновления режима работы
    private Timer mTimer = null;
    private Timer zoomTimer = null;
    // Интервал  1 секунда
    public long NOTIFY_INTERVAL = 1 * 1000;
    // Интервал  0,1 секунда
    public long ZOOM_INTERVAL = 1 * 100;
    int coundsecond = 0;
    /**
     * Last touch position, written by the touch handler on the UI thread and read by the draw
     * thread, which draws a dot there and moves the zoom knob to touch_y; 100,100 holds until the
     * first touch.
     */
    float touch_x = 100;
    float touch_y = 100;
    int side = 100;
    /**
     * True from ACTION_DOWN until ACTION_UP; the draw thread uses it to decide whether the zoom
     * knob follows the finger, and ACTION_MOVE ignores moves while it is false.
     */
    boolean drag = false;
    float dragX = 0.f;
    float dragY = 0.f;
    /**
     * Private "ZoomSharedPreferences" file opened in onStart; here it holds only the zoom knob's
     * "position_y".
     */
    SharedPreferences prefs;
    boolean Chek_if_savePreferences = false;

    /**
     * Map scale multiplier; each satellite-fixed frame overwrites it with zoom_1000 * 1000, so the
     * 30 here holds only before that.
     */
    int zoom = 30;

    Paint p, p_red;
    Paint paint, paintFon, paint_red, paint_blue, paint_grey, paint_big_circle;
    Paint paintLEFTtext;
    Paint button_paint, button_paint_red, button_paint_blue, button_paint_grey ;
    Paint paint_Mercator, paint_Mercator_Point, paint_Mercator_Way;
    Paint	paintText;


    /**
     * Baseline of the next left-hand status line; it is reset to 40 every frame and raised by 40
     * after each line, so lines stack at 40, 80, 120 pixels.
     */
    int PixelBottomTextint = 0;
    int degree    = 0;
    /**
     * Half the canvas width, set every frame; calculateSinus combines it with centerX and centerY.
     */
    private int radius = 0;
    /**
     * These are copied from MainActivity at the start of every frame; SatellitesInFix below 3
     * switches both the drawing and the GO/REC taps to the no-fix path.
     */
    String SatellitesVisibility = "null";
    int SatellitesInFix = 0;
    double latitude = 0.0;
    double longitude = 0.0;
    double latitudeOLD = 0.0;
    double longitudeOLD = 0.0;
    /**
     * Coordinates of the newest track row, read each frame before the track is plotted.
     */
    double getLAT_first = 0.0;
    double getLON_first = 0.0;
    int Azimuth = 0;

    int centerX;
    int centerY;
    int x_Azimuth = 0;
    int y_Azimuth = 0;
    int canvas_x;
    int canvas_y;
    /**
     * Pixel offsets that put the newest track point at the canvas centre; reset to 0 each frame,
     * filled by the first point drawn, then reused for the target marker and the way so all three
     * share one frame.
     */
    double X_Sdvig;
    double Y_Sdvig;

    /**
     * Latitude and longitude of the current target point, copied when the target id changes; a
     * latitude of exactly 0 means no target marker is drawn.
     */
    double LAT_point_key_from_position = 0.0;
    double LON_point_key_from_position = 0.0;

    /**
     * Text of the current mode, set to a loading message in onStart and replaced by each
     * one-second poll.
     */
    String mode = " ";
    /**
     * Button state: "run", "rec" or "observation" after the first poll. Until then it stays "not",
     * so for about a second STOP is drawn and hit-tested in place of GO and REC.
     */
    String mode_for_button_sting = "not";

    // Таймерная задача
    class TimeDisplayTimerTask extends TimerTask
    {
        /**
         * Runs on the Timer's own thread; posting to mHandler, which was created with the fragment
         * on the main thread, moves the service lookup and the getString calls onto the UI thread.
         */
        @Override
        public void run()
        {
            // запускаем в UI-потоке
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    get_data_for_radar();

                }
            });
        }
    }

    /**
     * Prefix for service class names, because isServiceRunning compares full class names.
     */
    String PACKAGE_NAME_STRING;
    /**
     * Number of saved points found by the last select_target call, used as the size of the
     * dialog's list.
     */
    int dimension_array;
    /**
     * Zoom level shown beside the knob, from 0 with the knob at the bottom of the screen to 60 at
     * the top.
     */
    int zoom_1000 = 30;
    String version;
    int x, y;
    /**
     * Vertical pixel position of the zoom knob, read from prefs each frame and defaulting to
     * mid-height.
     */
    int y_zooma;
    int textColor = Color.GREEN ;
    int lineColor = Color.GREEN ;
    int fonColor = Color.BLACK;
    /**
     * Current_Way_Cursor stays open across frames and is replaced only when the target id changes;
     * the other two cursors are opened and closed within a single step.
     */
    Cursor Current_target_Cursor,Current_target_Cursor_point, Current_Way_Cursor;
    /**
     * The current target id and the id whose way or point was last loaded; the draw thread
     * compares them so that it reloads only when the target changes.
     */
    int Current_target_id, Current_target_id_old;
    String  Current_target_name;
    /**
     * Target kind from column 2 of the current-target row: "way", "point", or "not" when no target
     * is set.
     */
    String  Current_target_is_way, Current_target_is_way_old;
    /**
     * Satellite data, replaced in each no-fix frame by the activity's lists; indexes line up, so
     * entry i of each list describes one satellite.
     */
    private ArrayList<Integer> SatellitElevationList = new ArrayList<Integer>();
    private ArrayList<Integer> SatellitAzimuthList = new ArrayList<Integer>();
    private ArrayList<Integer> SatellitPNRList = new ArrayList<Integer>();

    /**
     * Button rectangles computed by the draw thread every frame from the canvas size and read by
     * onTouchEvent; until the first frame they are all 0, so no tap can hit them.
     */
    int int_go_button_bottom, int_go_button_right, int_go_button_top, int_go_button_left;
    int int_rec_button_bottom, int_rec_button_right, int_rec_button_top, int_rec_button_left;
    int menu_button_bottom, menu_button_right, menu_button_top, menu_button_left;

    /**
     * Label anchor points at the middle of each button; the +10 lowers the baseline so the centred
     * text sits near the rectangle's vertical middle.
     */
    int x_text_go, y_text_go;
    int x_text_rec, y_text_rec;
    int x_text_menu, y_text_menu;

    /**
     * Set while a finger is inside a button; the draw thread then leaves out that button's face so
     * only its shadow shows, which gives it a pushed look.
     */
    boolean pressed_go = false;
    boolean pressed_rec = false;
    boolean pressed_stop = false;
    boolean pressed_targets = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Decoded here rather than in the draw loop, so every frame reuses one bitmap.
        bitmap= BitmapFactory.decodeResource(getResources(), R.drawable.satellite);

    }



    /**
     * Reads the package name and the app version from the host, then starts the one-second mode
     * poll; the first poll runs one interval after this, not at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, " FragmentRadar onResume");
        try {
            PACKAGE_NAME_STRING = getActivity().getApplicationContext().getPackageName();

            // The host must be MainActivity; version is drawn at the bottom of every frame.
            MainActivity activity = (MainActivity)getActivity();
            version      = activity.version;


            // A cancelled Timer cannot be scheduled again, so any previous one is cancelled and a
            // fresh Timer is made on both paths.
            if (mTimer != null)
            {
                mTimer.cancel();
                mTimer = new Timer();
            }
            else
            {
                // создать объект таймера
                mTimer = new Timer();
            }

            // Установить временной интервал обновления режима

            try {
                // Fixed-rate scheduling: the first run comes after NOTIFY_INTERVAL (1000 ms), then
                // one runs every 1000 ms, each posting get_data_for_radar to the UI thread.
                mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), NOTIFY_INTERVAL, NOTIFY_INTERVAL);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    } // end of OnResume()

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling and drops a poll already posted; onResume makes a new timer.
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view and its draw thread are gone by now, so the helper and the way can be closed.
        if (Current_Way_Cursor != null) Current_Way_Cursor.close();
        if (mDbHelper != null) mDbHelper.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "FragmentRadar onStart");
        // Opened on every start; the draw thread reads the zoom knob position from it and
        // savePreferences writes to it.
        prefs = getActivity().getSharedPreferences("ZoomSharedPreferences", Context.MODE_PRIVATE);
        // создание и открытие БД

        // The database opened by the first start is used by the draw thread on every frame, and
        // is closed in onDestroy.
        if (mDbHelper == null) {
            mDbHelper = new NotesDbAdapter(getActivity());
            mDbHelper.open();
        }


        // получить курсор с данными текущей цели
        Current_target_Cursor = mDbHelper.fetch_Current_target();

        // Если в базе нет записей из таблицы с целью, то никаких действий по построению пути
        // к цели не выполняем.
        if (Current_target_Cursor.getCount() == 0) {
            Current_target_name = getString(R.string.Not_current_target);
            Current_target_id = 0;
            Current_target_is_way = "not";
        } else {
            // Only the first row is used: column 0 is the name, 1 the id, 2 the kind. The cursor
            // is closed right away so none stays open across the stop.
            Current_target_Cursor.moveToPosition(0);
            Current_target_name = Current_target_Cursor.getString(0);
            Current_target_id = Current_target_Cursor.getInt(1);
            Current_target_is_way = Current_target_Cursor.getString(2);
        }
        Current_target_Cursor.close();

        // Shown as the mode until the first one-second poll replaces it.
        mode = getString(R.string.Loading_wait);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paints are built before the view exists, so they are ready when its surface is created
        // and the draw thread starts.
        getAllPaint();
        // The returned SurfaceView registers itself for surface callbacks, which start and stop
        // the draw thread.
        return new DrawView(getActivity());
    }

    //создание объектов Paint с цветами из настроек
    private void getAllPaint() {
        // Line, text, background, passed-way, track and destination colours come from the default
        // preferences, with the defaults given here when a key is missing; button fills and the
        // white and red label fonts are fixed.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        textColor  = sp.getInt("default_color_text", Color.GREEN );    //GREEN
        lineColor  = sp.getInt("default_color_line", Color.GREEN );     // GREEN
        fonColor = sp.getInt("default_color_fon", Color.BLACK);      //BLACK
        int passed_way_color = sp.getInt("default_color_passed_way", Color.RED);      //RED
        int track_color = sp.getInt("default_color_track", Color.BLUE);      //BLUE
        int destination_color = sp.getInt("default_color_destination", Color.YELLOW);      //YELLOW


        // A single pixel size from resources is shared by every text paint, so labels scale with
        // screen density.
        int font_size = getResources().getDimensionPixelSize(R.dimen.font_size);


        // устанавливаем цвета и стилей линий для разных объектов
        paint = new Paint();
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);

        //по умолчанию красный - цвет пройденного пути
        paint_red = new Paint();
        paint_red.setColor(passed_way_color);
        paint_red.setStyle(Paint.Style.STROKE);
        paint_red.setStrokeWidth(3);
        paint_red.setAntiAlias(true);

        //по умолчанию синий - цвет трека
        paint_blue = new Paint();
        paint_blue.setColor(track_color);
        paint_blue.setStyle(Paint.Style.STROKE);
        paint_blue.setStrokeWidth(3);
        paint_blue.setAntiAlias(true);

        //серый цвет не настраивается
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
        paintLEFTtext.setTextSize(font_size);

        // шрифт всегда белый, независимо от настроек
        p = new Paint();
        p.setAntiAlias(true);
        p.setTextSize(font_size);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);

        // красный шрифт по центру
        p_red = new Paint();
        p_red.setAntiAlias(true);
        p_red.setTextSize(font_size);
        p_red.setColor(Color.RED);
        p_red.setTextAlign(Paint.Align.CENTER);


        paintText = new Paint();
        paintText.setTextSize(font_size);
        paintText.setStrokeWidth(2.0f);
        paintText.setStyle(Paint.Style.FILL);
        paintText.setAntiAlias(true);
        paintText.setColor(textColor);

        paintFon = new Paint();
        paintFon.setColor(fonColor);


        // The Mercator paints draw single points, and stroke width sets the point size, so the
        // target (6) shows larger than track and way points (4).
        paint_Mercator = new Paint();
        paint_Mercator.setAntiAlias(true);
        paint_Mercator.setStrokeWidth(4);
        //по умолчанию красный - цвет пройденного пути
        paint_Mercator.setColor(passed_way_color);

        paint_Mercator_Point = new Paint();
        paint_Mercator_Point.setAntiAlias(true);
        paint_Mercator_Point.setStrokeWidth(6);
        //по умолчанию желтый - цвет конечной цели
        paint_Mercator_Point.setColor(destination_color);


        paint_Mercator_Way = new Paint();
        paint_Mercator_Way.setAntiAlias(true);
        paint_Mercator_Way.setStrokeWidth(4);
        //по умолчанию синий - цвет пути к цели
        paint_Mercator_Way.setColor(track_color);

        // Button faces are filled, while the stroked paints above serve as their offset shadows.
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
     * Lists saved point names (column 1 of fetchPoints) in a dialog. On a pick, the list index
     * goes to write_as_current_selected_target, which reruns the same query and moves to that
     * index, so both queries must return rows in the same order.
     */
    private void select_target() {
        // получить курсор со списком точек

        nCursorNameTrak =  mDbHelper.fetchPoints();

        // The array is sized from getCount and filled in row order, since moveToNext starts before
        // the first row; with no points the dialog shows only its title and Cancel.
        dimension_array = nCursorNameTrak.getCount();
        String[] mTargetList = new String[dimension_array];
        int TempIndex = 0;
        while (nCursorNameTrak.moveToNext()) {
            mTargetList[TempIndex] = nCursorNameTrak.getString(1);
            TempIndex++;
        }

        nCursorNameTrak.close();

        final String[] mTarget = mTargetList;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select);

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setItems(mTarget, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mChosenTarget = mTarget[item];

                write_as_current_selected_target(item);
            }
        });

        // Back presses and outside taps do not close the dialog, so it ends only through Cancel or
        // a pick.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Stops both go-home services before the current target is rewritten, then copies the chosen
     * point into the current-target table and rereads it into the fields the draw thread shows.
     */
    private void write_as_current_selected_target(int id) {
        getActivity().stopService(new Intent(getActivity(), Go_home_way_service .class));
        getActivity().stopService(new Intent(getActivity(), Go_home_point_service.class));


        Cursor SelectCursor = mDbHelper.fetchPoints();
        // id is a position in the dialog list, not a database id; column 0 holds the row id as
        // text, hence parseInt, and columns 2 and 3 hold latitude and longitude.
        SelectCursor.moveToPosition(id);
        //записываю выбранную точку в CurrentTarget
        int TargetId    = Integer.parseInt(SelectCursor.getString(0));
        String TargetName   = SelectCursor.getString(1);
        double TargetLat  = SelectCursor.getDouble(2);
        double TargetLon = SelectCursor.getDouble(3);
        // After this write, the draw thread sees the changed id on its next frame and reloads the
        // point or way for it.
        mDbHelper.DeleteFromCurrentTarget(TargetId);
        mDbHelper.InsertFromCurrentTargetPoints(TargetId, TargetName, TargetLat, TargetLon);
        // закрыть курсор
        SelectCursor.close();

        // получить курсор из CurrentTarget
        Cursor CurrentTargetCursor = mDbHelper.fetch_Current_target();

        // Если в базе нет записей из таблицы с целью, то никаких действий по построению пути
        // к цели не выполняем.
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
     * Steps a point around a circle of radius radius about (centerX, centerY), 2 degrees per call.
     * With degree 90 the angle is pi/2, so x = centerX and y = centerY + radius, which is below
     * the centre because canvas y grows downward.
     */
    private void calculateSinus() {
        // degree grows by even steps from 0, so it reaches 360 exactly and is reset before use;
        // the angles used run from 0 to 358.
        if (degree == 360)// update the degree and redraw the canvas.
        {
            degree = 0;
        }

        //точка на окружности радиуса radius под углом degree
        double angle = (degree * Math.PI) / 180;
        x = (int) (centerX + radius * Math.cos(angle));
        y = (int) (centerY + radius * Math.sin(angle));

        degree += 2; //увеличиваем угол

    }

    /**
     * Runs on the UI thread every second and checks services in a fixed order, so when a go-home
     * service and the recorder both run, the mode reads as heading to the target.
     */
    private void get_data_for_radar () {
        try {
            // Either go-home service, point or way, gives "run", which leaves only STOP for the
            // touch handler to offer.
            if (isServiceRunning(PACKAGE_NAME_STRING + ".Go_home_point_service")) {

                mode = getString(R.string.mode_run_to_target);
                mode_for_button_sting = "run";
            } else if (isServiceRunning(PACKAGE_NAME_STRING + ".Go_home_way_service")) {

                mode = getString(R.string.mode_run_to_target);
                mode_for_button_sting = "run";
            } else if (isServiceRunning(PACKAGE_NAME_STRING + ".GPS_reck_track_service")) {

                mode = getString(R.string.mode_rec_track);
                mode_for_button_sting = "rec";
            } else {

                // With none of the known services running, "observation" lets the user press GO,
                // REC and Targets.
                mode = getString(R.string.mode_undefined);
                mode_for_button_sting = "observation";
            }
        } catch (Exception e) {
            e.printStackTrace();

        }// end of catch
    }

    /**
     * Compares the full class name with each running service reported by ActivityManager; any
     * exception, for example from a null activity, yields false.
     */
    private boolean isServiceRunning(String serviceClassName){
        try
        {
            final ActivityManager activityManager = (ActivityManager) getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service rather than a capped list.
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Ties the draw thread's lifetime to surface callbacks and turns touches into button presses,
     * reading and writing the fragment's fields directly.
     */
    class DrawView extends SurfaceView implements SurfaceHolder.Callback {

        private DrawThread drawThread;

        public DrawView(Context context) {
            super(context);

            getHolder().addCallback(this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Log.d(LOG_TAG, "FragmentRadar onTouchEvent");
            // DOWN marks which button is under the finger, MOVE keeps that in step as it slides,
            // and UP acts only if the release lands on a button, so sliding off before lifting
            // cancels the press.
            float touchX = event.getX();
            float touchY = event.getY();
            int event_action = event.getAction();
            switch (event_action) {
                case MotionEvent.ACTION_DOWN:
                    drag = true;

                    // Stored before the tests so that the draw thread's dot and zoom knob follow
                    // the latest touch.
                    touch_x = touchX;
                    touch_y = touchY;

                    if (mode_for_button_sting.equals("observation")) {
                        //слушаем нажатие на кнопку GO
                        if (touch_x > int_go_button_left && touch_x < int_go_button_right && touch_y > int_go_button_top) {
                            pressed_go = true;
                        }
                        // слушаем нажатие на кнопку REC
                        if (touch_x > int_rec_button_left && touch_x < int_rec_button_right && touch_y > int_rec_button_top) {
                            pressed_rec = true;
                        }
                    } else {
                        //слушаем нажатие на кнопку STOP
                        if (touch_x > int_go_button_left && touch_x < int_go_button_right && touch_y > int_go_button_top) {
                            pressed_stop = true;
                        }
                    } // end of if mode observation

                    if (mode_for_button_sting.equals("observation")) {
                        //слушаем нажатие на кнопку Targets - обратите внимание что это правая кнопка
                        if (touch_x < menu_button_left && touch_x > menu_button_right && touch_y < menu_button_bottom) {
                            pressed_targets = true;
                        }
                    } // end of if mode observation

                    // Returning true for DOWN is what makes the view receive the later MOVE and UP
                    // events.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // While dragging, each pressed flag follows whether the finger is still inside
                    // its button.
                    if (drag) {
                        touch_x = touchX;
                        touch_y = touchY;
                        if (mode_for_button_sting.equals("observation")) {
                            if (touch_x > int_go_button_left && touch_x < int_go_button_right && touch_y > int_go_button_top) {
                                pressed_go = true;
                            } else {
                                pressed_go = false;
                            }

                            if (touch_x > int_rec_button_left && touch_x < int_rec_button_right && touch_y > int_rec_button_top) {
                                pressed_rec = true;
                            } else {
                                pressed_rec = false;
                            }
                        } else {
                            if (touch_x > int_go_button_left && touch_x < int_go_button_right && touch_y > int_go_button_top) {
                                pressed_stop = true;
                            } else {
                                pressed_stop = false;
                            }
                        } // end of if mode observation

                        if (mode_for_button_sting.equals("observation")) {
                            if (touch_x < menu_button_left && touch_x > menu_button_right && touch_y < menu_button_bottom) {
                                pressed_targets = true;
                            } else {
                                pressed_targets = false;
                            }
                        } // end of if mode observation
                    }// end of if drag in ACTION_MOVE
                    return true;
                case MotionEvent.ACTION_UP:
                    // Clearing drag here makes the next frame draw the zoom knob back at its saved
                    // position.
                    drag = false;
                    touch_x = touchX;
                    touch_y = touchY;

                    if (mode_for_button_sting.equals("observation")) {
                        //слушаем нажатие на кнопку GO
                        if (touch_x > int_go_button_left && touch_x < int_go_button_right && touch_y > int_go_button_top) {
                            pressed_go = false;
                            // With fewer than three satellites in the fix, the activity shows its
                            // no-fix message instead of starting anything.
                            if (SatellitesInFix < 3) {
                                //Здесь переходим в MainActivity - которая является владельцем LocationManager-a
                                ((MainActivity) getActivity()).buildAlertMessageNoSatellitesInFix();
                            } else {

                                //Здесь переходим в MainActivity - которая является владельцем LocationManager-a
                                ((MainActivity) getActivity()).check_and_starting_servis_go_home();
                            }
                        }
                        // слушаем нажатие на кнопку REC
                        if (touch_x > int_rec_button_left && touch_x < int_rec_button_right && touch_y > int_rec_button_top) {
                            pressed_rec = false;
                            if (SatellitesInFix < 3) {
                                //Здесь переходим в MainActivity - которая является владельцем LocationManager-a
                                ((MainActivity) getActivity()).buildAlertMessageNoSatellitesInFix();
                            } else {
                                //Здесь переходим в MainActivity - которая является владельцем LocationManager-a
                                // стартуем сервис записи GPS  трека
                                ((MainActivity) getActivity()).press_rec_button();

                            }
                        }
                    } else {
                        //слушаем нажатие на кнопку STOP
                        if (touch_x > int_go_button_left && touch_x < int_go_button_right && touch_y > int_go_button_top) {
                            // This handler does not change the buttons; they switch back only when
                            // a later poll finds none of the services running.
                            pressed_stop = false;

                            ((MainActivity) getActivity()).stop_all_service();
                        }
                    }

                    if (mode_for_button_sting.equals("observation")) {
                        //слушаем нажатие на кнопку Targets - обратите внимание что это правая кнопка
                        if (touch_x < menu_button_left && touch_x > menu_button_right && touch_y < menu_button_bottom) {
                            // onTouchEvent runs on the UI thread, which the dialog shown by
                            // select_target needs.
                            pressed_targets = false;

                            //Здесь выводим диалоговое окно с выбором целей
                            select_target();
                        }
                    } // end of if mode observation
                    return true;
            } // end of switch event.getAction()
            return true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A new thread is made for each surface, since a finished Thread cannot be started
            // again; surfaceDestroyed ends the previous one.
            drawThread = new DrawThread(getHolder());
            drawThread.setRunning(true);
            drawThread.start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Blocks the UI thread until the draw thread leaves its loop, retrying if interrupted,
            // so no frame touches the surface, the cursors or the database after this returns.
            boolean retry = true;
            drawThread.setRunning(false);
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }

        class DrawThread extends Thread {

            /**
             * volatile so that the loop sees setRunning(false) called from the UI thread.
             */
            private volatile boolean running = false;
            private SurfaceHolder surfaceHolder;

            public DrawThread(SurfaceHolder surfaceHolder) {
                this.surfaceHolder = surfaceHolder;

            }

            public void setRunning(boolean running) {
                this.running = running;

            }

            /**
             * Each pass locks the canvas, sleeps 100 ms, redraws everything from the fragment's
             * fields and the database, and posts the canvas in finally, so an exception mid-frame
             * still releases it.
             */
            @Override
            public void run() {

                Canvas canvas;

                while (running) {
                    canvas = null;
                    try {
                        try {
                            canvas = surfaceHolder.lockCanvas(null);
                            // lockCanvas returns null when the surface is not ready; continue
                            // skips the frame, and finally sees canvas as null and posts nothing.
                            if (canvas == null)
                                continue;
                            try {
                                // The sleep caps drawing at about ten frames a second, and it
                                // happens while the canvas is locked.
                                Thread.sleep(100);
                            } catch (Exception ignore) {
                                ignore.getLocalizedMessage();
                            }
                            PixelBottomTextint = 40;
                            // The host activity is read from this background thread; satellite
                            // counts, azimuth, satellite lists and position all come from
                            // MainActivity's fields.
                            MainActivity activity = (MainActivity)getActivity();

                            SatellitesVisibility        = activity.SatellitesVisibility;
                            SatellitesInFix             = activity.SatellitesInFix;
                            Azimuth                     = activity.Azimuth;

                            //рисуем круг

                            radius = canvas.getWidth() / 2;
                            // The radar circle's radius is half the width and it is centred on the
                            // canvas, so on a portrait screen it spans the full width.
                            centerX = canvas.getWidth() / 2;
                            centerY = canvas.getHeight() / 2;
                            canvas_x = canvas.getWidth();
                            canvas_y = canvas.getHeight();

                            canvas.drawColor (fonColor);//BLACK
                            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, paint);


                            // Without a fix, a sky plot of the satellites the activity reports is
                            // drawn in place of the map.
                            if (SatellitesInFix < 3) {

                                try {

                                    //Получим и отрисуем данные о спутниках
                                    SatellitElevationList = activity.SatellitElevationList;
                                    SatellitAzimuthList = activity.SatellitAzimuthList;
                                    SatellitPNRList = activity.SatellitPNRList;

                                    // Вычислим число значений в SatellitElevationList
                                    int countSatellitAzimuthList = SatellitElevationList.size();
                                    //рисуем каждый спутник
                                    for (int i = 0; i < countSatellitAzimuthList; i++) {

                                        // Distance from the centre is (width/2 - 50) *
                                        // cos(elevation), so an overhead satellite sits at the
                                        // centre and one on the horizon 50 px inside the ring.
                                        // Width 1000: 450 px at elevation 0, 225 px at 60, 0 at
                                        // 90.
                                        int int_L_stolb = canvas.getWidth() / 2 - 50;
                                        int Math_angle_elevat = (int) (int_L_stolb * Math.cos(Math.toRadians(SatellitElevationList.get(i))));

                                        //положение спутника на радаре по азимуту и углу места
                                        int x_satellit = (int) (centerX + Math_angle_elevat * Math.cos(SatellitAzimuthList.get(i) * Math.PI / 180));
                                        // Azimuth 0 points right and grows clockwise because
                                        // canvas y runs downward; no azimuth rotation is applied
                                        // to this plot.
                                        int y_satellit = (int) (centerY + Math_angle_elevat * Math.sin(SatellitAzimuthList.get(i) * Math.PI / 180));

                                        canvas.drawPoint(x_satellit, y_satellit, paint);

                                        // The icon is drawn 20 px up and left of the point, with
                                        // the satellite's number at the point itself.
                                        canvas.drawBitmap(bitmap, (x_satellit - 20), (y_satellit - 20), paint);
                                        canvas.drawText(String.valueOf(SatellitPNRList.get(i)), x_satellit, (y_satellit), paintText);

                                    }

                                    canvas.drawText(getString(R.string.Waiting_for_satellites), canvas.getWidth() / 2, canvas.getHeight() / 2, p);

                                    canvas.drawRect (0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                                    canvas.drawText(getString(R.string.mode_search_for_satellites), 10, (PixelBottomTextint), paintText);
                                    PixelBottomTextint = PixelBottomTextint + 40;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                //шкала зума справа по всей высоте экрана
                                canvas.drawLine(canvas.getWidth() - canvas.getWidth() / 20 , 20, canvas.getWidth() - canvas.getWidth() / 20, canvas.getHeight() - 20, paint);
                                // The zoom scale is a vertical line at x = width - width/20,
                                // running from y 20 to height - 20, with an arrowhead at the top.
                                canvas.drawLine(canvas.getWidth() - canvas.getWidth() / 20 - 20 , 40, canvas.getWidth() - canvas.getWidth() / 20, 20, paint);
                                canvas.drawLine(canvas.getWidth() - canvas.getWidth() / 20 + 20 , 40, canvas.getWidth() - canvas.getWidth() / 20, 20, paint);

                                canvas.drawPoint(touch_x,touch_y , paint);

                                // The knob position falls back to mid-height until a drag has
                                // saved one.
                                y_zooma = canvas.getHeight()/2;
                                if (prefs.contains("position_y")){
                                    y_zooma = prefs.getInt("position_y", canvas.getHeight()/2);
                                }
                                // Integer arithmetic: zoom_1000 = (height - knob y) * 60 / height.
                                // Height 2000 with the knob at 1000 gives 30, so zoom is 30000;
                                // the knob at the bottom gives 0 and at the top 60.
                                zoom_1000 = (((canvas_y-y_zooma)*60)/canvas_y);
                                zoom = zoom_1000 * 1000;
                                // The knob follows the finger only while the drag is inside the
                                // right eighth of the screen; otherwise it stays at the saved y.
                                if(!drag) {
                                    canvas.drawCircle(canvas.getWidth() - canvas.getWidth() / 20, y_zooma, canvas.getWidth()/20, button_paint);
                                }
                                if (drag) {

                                    // если касание в правой 1/8 части экрана, то двигаем кнопку зума
                                    if (touch_x > canvas.getWidth() - canvas.getWidth()/8) {
                                        canvas.drawCircle(canvas.getWidth() - canvas.getWidth() / 20, touch_y, canvas.getWidth() / 20, button_paint_blue);
                                        canvas.drawText("ZOOM x " + zoom_1000, canvas.getWidth() - canvas.getWidth() / 4, (touch_y), p);
                                        // Saved on every dragging frame; the next frame reads it
                                        // back as y_zooma, so the scale follows the finger.
                                        savePreferences("position_y", (int)(touch_y));
                                    } else {
                                        // все остается как было
                                        canvas.drawCircle(canvas.getWidth() - canvas.getWidth() / 20, y_zooma, canvas.getWidth()/20, button_paint);
                                    }
                                }



                                // Reread every frame, so a target changed through the dialog shows
                                // up on the next frame.
                                Current_target_Cursor = mDbHelper.fetch_Current_target();


                                // поворачиваем  Canvas для вывода на экран изображения масштаба c учетом Азимута
                                canvas.save();
                                // Everything drawn up to restore, meaning the track, target marker
                                // and way, is rotated by minus the azimuth about the centre; text
                                // and buttons drawn after restore are not rotated.
                                canvas.rotate(- Azimuth, centerX, centerY);

                                // Если в базе нет записей из таблицы с целью, то никаких действий по построению пути
                                // к цели не выполняем.
                                if (Current_target_Cursor.getCount() == 0) {
                                    //цель не выбрана
                                    Current_target_name = getString(R.string.Not_current_target);
                                    Current_target_id = 0;
                                    Current_target_is_way = "not";

                                } else {
                                    // переходим на самую первую строку в курсоре Cursor
                                    Current_target_Cursor.moveToPosition(0);
                                    Current_target_name = Current_target_Cursor.getString(0);
                                    Current_target_id = Current_target_Cursor.getInt(1);
                                    Current_target_is_way = Current_target_Cursor.getString(2);

                                    // True when the target changed since its way or point was last
                                    // loaded, including the first frame of a new fragment, when
                                    // the old id is still 0.
                                    boolean new_Track = Current_target_id != Current_target_id_old ? true : false;

                                    // For a way target, the way cursor is replaced and kept open
                                    // for later frames, and the marker coordinates come from
                                    // columns 3 and 4 of the current target point.
                                    if (Current_target_is_way.equals("way") & new_Track)
                                    {
                                        // если значение курсора  не нулл, то закрываем курсор
                                        if (Current_Way_Cursor != null) { Current_Way_Cursor.close(); }

                                        Current_Way_Cursor = mDbHelper.fetch_Current_way(Current_target_id);
                                        // Recording the id here also makes new_Point below false,
                                        // so each change loads in only one branch.
                                        Current_target_id_old = Current_target_id;
                                        Current_target_is_way_old = Current_target_is_way;
                                        Log.w("Current_Way_Cursor = ", "Получаю Current_Way_Cursor");

                                        Current_target_Cursor_point = mDbHelper.fetch_Current_target_point();
                                        Current_target_Cursor_point.moveToFirst();

                                        LAT_point_key_from_position = Current_target_Cursor_point.getDouble(3);
                                        LON_point_key_from_position = Current_target_Cursor_point.getDouble(4);
                                        Current_target_Cursor_point.close();
                                    }

                                    //здесь обработка нового курсора в случае цели как точка Current_target_is_way = "point"
                                    boolean new_Point = Current_target_id != Current_target_id_old ? true : false;

                                    // For a point target, any way cursor left from an earlier way
                                    // target is closed and set to null, so no way is drawn.
                                    if (Current_target_is_way.equals("point") & new_Point)
                                    {
                                        if (Current_Way_Cursor != null) { Current_Way_Cursor.close(); Current_Way_Cursor = null; }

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
                                } // end of if reading Curso "Current_target_cursor"
                                Current_target_Cursor.close();

                                latitude = activity.latitude;
                                longitude = activity.longitude;




// действия для отрисовки точек трека
                                Cursor currentTrackCursor = mDbHelper.fetchAllNotesTempTable();
                                // сбрасываем смещение, оно задается по первой отрисованной точке
                                X_Sdvig = 0;
                                Y_Sdvig = 0;

                                if(currentTrackCursor.getCount() > 0) {
                                    // Перейти в курсоре к последней точке, если данных в курсоре больше 1000 -
                                    // то рисуем только 999 точек
                                    currentTrackCursor.moveToLast(); // переходим к последней строке курсора

                                    getLAT_first = currentTrackCursor.getFloat(0);

                                    getLON_first = currentTrackCursor.getFloat(1);

                                    // Plots from newest to oldest using moveToPrevious; a track of
                                    // more than 1000 rows is cut to its newest 999, while a track
                                    // of exactly 1000 rows is drawn in full.
                                    int all_rows = currentTrackCursor.getCount();
                                    if (all_rows > 1000) {all_rows = 999;}
                                    //пробегаем по курсору и рисуем каждую точку
                                    for (int i = 0; i < all_rows; i++) {

                                        // получить данные для прорисовки текущей точки (долгота по X, широта по Y)
                                        double x_TrakPoint_from_Cursor = currentTrackCursor.getFloat(1);
                                        // Longitude becomes x and latitude becomes y.
                                        double y_TrakPoint_from_Cursor = currentTrackCursor.getFloat(0);
                                        double Mercator_in_Pixel_Y, x_TrakPoint, y_TrakPoint;

                                        // градусы долготы в пиксели
                                        x_TrakPoint = (x_TrakPoint_from_Cursor+180)*(canvas.getWidth()/360.0);

                                        // широта в пиксели по проекции Меркатора
                                        double Mercator = Math.log(Math.tan(Math.PI / 4 + y_TrakPoint_from_Cursor * Math.PI / 180 / 2));

                                        // Mercator projection onto a world one canvas-width
                                        // across: x = (lon + 180) * width / 360 and y = height/2 -
                                        // width * ln(tan(pi/4 + lat/2)) / (2 pi). At lon 0, lat 0
                                        // the point lands at (width/2, height/2) before zoom.
                                        Mercator_in_Pixel_Y = (canvas.getHeight()/2) - (canvas.getWidth()*Mercator)/(2*Math.PI);

                                        //вот здесь зум пошел!!!
                                        x_TrakPoint = (x_TrakPoint* zoom);
                                        // Scaling by zoom before shifting makes small moves
                                        // visible: with zoom 30000 on a 1000 px canvas, one degree
                                        // of longitude is about 83,000 px, so 0.0001 degree is
                                        // about 8 px.
                                        y_TrakPoint = Mercator_in_Pixel_Y* zoom;

                                        // первая отрисованная точка (последняя в треке) выводится в центр экрана
                                        if (X_Sdvig == 0) { X_Sdvig = canvas.getWidth()/2 - x_TrakPoint; }
                                        // The first point drawn is the newest row, so the offsets
                                        // put it at the centre and every later point is placed
                                        // relative to it.
                                        if (Y_Sdvig == 0) { Y_Sdvig =  canvas.getHeight()/2 - y_TrakPoint; }

                                        x_TrakPoint = x_TrakPoint + X_Sdvig;
                                        y_TrakPoint = y_TrakPoint + Y_Sdvig;

                                        // Only points strictly inside the radar circle of radius
                                        // width/2 are drawn.
                                        if (Math.pow((x_TrakPoint - canvas.getWidth()/2),2) + Math.pow((y_TrakPoint - canvas.getHeight()/2),2) < Math.pow((canvas.getWidth()/2),2)) {
                                            canvas.drawPoint( (float) x_TrakPoint, (float) y_TrakPoint, paint_Mercator);
                                        }
                                        currentTrackCursor.moveToPrevious();
                                    }
                                }

                                currentTrackCursor.close();



                                latitudeOLD = latitude;
                                longitudeOLD = longitude;

                                //рисуем точку цели - точку назначения
                                if (LAT_point_key_from_position != 0) {

                                    double x_TrakPoint = LON_point_key_from_position;
                                    double y_TrakPoint = LAT_point_key_from_position;


                                    x_TrakPoint = (x_TrakPoint + 180) * (canvas.getWidth() / 360.0);

                                    double Mercator = Math.log(Math.tan(Math.PI / 4 + y_TrakPoint * Math.PI / 180 / 2));

                                    double Mercator_in_Pixel_Y = (canvas.getHeight() / 2) - (canvas.getWidth() * Mercator) / (2 * Math.PI);
                                    //вот здесь зум пошел!!!
                                    x_TrakPoint = (x_TrakPoint * zoom);
                                    y_TrakPoint = Mercator_in_Pixel_Y * zoom;

                                    x_TrakPoint = x_TrakPoint + X_Sdvig;
                                    y_TrakPoint = y_TrakPoint + Y_Sdvig;

                                    if (Math.pow((x_TrakPoint - canvas.getWidth() / 2), 2) + Math.pow((y_TrakPoint - canvas.getHeight() / 2), 2) < Math.pow((canvas.getWidth() / 2), 2)) {
                                        // Drawn as a point with two 10 px strokes, one down and
                                        // one to the right, in the destination colour.
                                        canvas.drawPoint((float) x_TrakPoint, (float) y_TrakPoint, paint_Mercator_Point);
                                        canvas.drawLine((float) x_TrakPoint, (float) y_TrakPoint, (float) x_TrakPoint, (float) (y_TrakPoint + 10), paint_Mercator_Point);
                                        canvas.drawLine((float) x_TrakPoint, (float) y_TrakPoint, (float) (x_TrakPoint + 10), (float) y_TrakPoint, paint_Mercator_Point);

                                    }
                                }
                                //после рисования путей получаем доступ к данным курсора и рисуем пути к целям
                                if (Current_Way_Cursor != null && Current_Way_Cursor.getCount() > 0) {
                                    Current_Way_Cursor.moveToFirst();
                                    int way_row_count = Current_Way_Cursor.getCount();


                                    // пробегаем по курсору и рисуем каждую точку пути
                                    for (int j = 0; j < way_row_count; j++) {

                                        // долгота по X, широта по Y
                                        double x_TrakPoint_from_Cursor = Current_Way_Cursor.getFloat(1);
                                        double y_TrakPoint_from_Cursor = Current_Way_Cursor.getFloat(0);

                                        double x_TrakPoint = x_TrakPoint_from_Cursor;
                                        double y_TrakPoint = y_TrakPoint_from_Cursor;


                                        x_TrakPoint = (x_TrakPoint + 180) * (canvas.getWidth() / 360.0);

                                        double Mercator = Math.log(Math.tan(Math.PI / 4 + y_TrakPoint * Math.PI / 180 / 2));

                                        double Mercator_in_Pixel_Y = (canvas.getHeight() / 2) - (canvas.getWidth() * Mercator) / (2 * Math.PI);
                                        x_TrakPoint = (x_TrakPoint * zoom);
                                        y_TrakPoint = Mercator_in_Pixel_Y * zoom;

                                        x_TrakPoint = x_TrakPoint + X_Sdvig;
                                        y_TrakPoint = y_TrakPoint + Y_Sdvig;

                                        if (Math.pow((x_TrakPoint - canvas.getWidth() / 2), 2) + Math.pow((y_TrakPoint - canvas.getHeight() / 2), 2) < Math.pow((canvas.getWidth() / 2), 2)) {
                                            canvas.drawPoint((float) x_TrakPoint, (float) y_TrakPoint, paint_Mercator_Way);
                                        }
                                        Current_Way_Cursor.moveToNext();
                                    }
                                }

                                //Востанавливаем canvas для отрисовки любых элементов экрана
                                canvas.restore();

                                // рисуем поле с текущим режимом
                                canvas.drawText(mode, 10, PixelBottomTextint, paintText);
                                PixelBottomTextint = PixelBottomTextint + 40;
                            } // end of if SatellitesInFix >= 3

                        } catch (Exception e) {
                            // An exception in the drawing above is printed and the frame carries
                            // on, so the status lines and buttons are still drawn and the canvas
                            // is still posted.
                            e.printStackTrace();
                        }

                        // рисуем поле SatellitesVisibility
                        canvas.drawText(SatellitesVisibility, 10, PixelBottomTextint, paintText);
                        PixelBottomTextint = PixelBottomTextint + 40;

                        // рисуем поле с именем текущей цели
                        canvas.drawText(getString(R.string.Current_target) + " " + Current_target_name, 10, PixelBottomTextint, paintText);
                        PixelBottomTextint = PixelBottomTextint + 40;

                        // рисуем поле с версией
                        canvas.drawText(getString(R.string.app_name) + " " + version, 10, canvas.getHeight() - 20, paintText);

                        // рисуем кнопки управления движением

                        //GO
                        //Рисуем квадрат GO
                        //initRect GO

                        int_go_button_left = 20;
                        // Button geometry comes from this frame's canvas_x and canvas_y. On a 1000
                        // x 2000 canvas: GO spans x 20..200 and y 1715..1883, REC spans x 220..400
                        // at the same height, and Targets spans x 730..930 and y 20..200.
                        int_go_button_top = canvas_y - canvas_y / 7;
                        int_go_button_right = canvas_x / 5;
                        int_go_button_bottom = canvas_y - canvas_y / 17;


                        x_text_go = (int_go_button_right - int_go_button_left)/2 + int_go_button_left;
                        y_text_go = (int_go_button_bottom - int_go_button_top)/2+int_go_button_top + 10;
                        //initRect REC
                        int_rec_button_left = int_go_button_right - int_go_button_left + 40;
                        int_rec_button_top = int_go_button_top;
                        int_rec_button_right = int_go_button_right + 20 + (int_go_button_right - int_go_button_left);
                        int_rec_button_bottom = int_go_button_bottom;

                        x_text_rec = (int_rec_button_right - int_rec_button_left)/2 + int_rec_button_left;
                        y_text_rec = (int_rec_button_bottom - int_rec_button_top)/2+int_rec_button_top + 10;

                        // In observation mode GO and REC are drawn; in any other mode, including
                        // "not" before the first poll, the GO slot shows STOP instead.
                        if (mode_for_button_sting.equals("observation")) {
//Если  mode  "наблюдение" - рисуем зеленую кнопку - то есть выбрать режим можем из наблюдения

                            // рисуем квадрат GO -  Рисуем искусственную 3D тень за кнопками
                            canvas.drawRect (int_go_button_left+4, int_go_button_top+4, int_go_button_right+4, int_go_button_bottom+4, paint);
                            //если кнопка не нажата, тогда рисуем квадрат GO
                            if(!pressed_go) {
                                canvas.drawRect (int_go_button_left, int_go_button_top, int_go_button_right, int_go_button_bottom, button_paint);
                            }
                            // и на нем разместим надпись старта движжения
                            canvas.drawText(getString(R.string.button_go), x_text_go, y_text_go, p_red);

                            ///REC
                            canvas.drawRect (int_rec_button_left+4, int_rec_button_top+4, int_rec_button_right+4, int_rec_button_bottom+4, paint_red);
                            if (!pressed_rec) {
                                canvas.drawRect(int_rec_button_left, int_rec_button_top, int_rec_button_right, int_rec_button_bottom, button_paint_red);
                            }
                            canvas.drawText(getString(R.string.button_rec), x_text_rec, y_text_rec, p);

                        } else {
//                                    Если пользователь уже двигается к цели - кнопка управления меняется - перед вами кнопка "стоп" - теперь user может только остановить движение - которое идет...
                            // рисуем искусственную 3D тень за кнопками
                            canvas.drawRect (int_go_button_left+4, int_go_button_top+4, int_go_button_right+4, int_go_button_bottom+4, paint_blue);
                            //если кнопка не нажата, тогда рисуем квадрат STOP
                            if(!pressed_stop) {
                                canvas.drawRect (int_go_button_left, int_go_button_top, int_go_button_right, int_go_button_bottom, button_paint_blue);
                            }
                            // и на нем разместим надпись остановки движения
                            canvas.drawText(getString(R.string.button_stop), x_text_go, y_text_go, p);
                        }// end of if mode observation

                        //Target
                        //Рисуем квадрат targets
                        //initRect Targets
                        menu_button_left = canvas_x - 70;
                        menu_button_top = 20;
                        menu_button_right = canvas_x - canvas_x / 5 - 70;
                        menu_button_bottom = canvas_y / 10;


                        x_text_menu = (menu_button_right - menu_button_left)/2 + menu_button_left;
                        y_text_menu = (menu_button_bottom - menu_button_top)/2+menu_button_top + 10;

                        if (mode_for_button_sting.equals("observation")) {

                            // рисуем квадрат - Рисуем искусственную 3D тень за кнопками
                            canvas.drawRect (menu_button_left+4, menu_button_top+4, menu_button_right+4, menu_button_bottom+4, paint_grey);
                            //если кнопка не нажата, тогда рисуем квадрат Targets
                            if(!pressed_targets) {
                                canvas.drawRect (menu_button_left, menu_button_top, menu_button_right, menu_button_bottom, button_paint_grey);
                            }
                            // и на нем разместим надпись выбора цели
                            canvas.drawText(getString(R.string.button_target), x_text_menu, y_text_menu, p);

                        } // end of if mode observation

                    } finally
                    {
                        if (canvas != null) {
                            // отрисовка выполнена. Выводим результат на экран
                            surfaceHolder.unlockCanvasAndPost(canvas);

                        }
                    }
                }
            }
        }
    }

    /*
     * Создаем механизм сохранения настроек
     */
    private void savePreferences(String key, int value) {
        // получаем объект класса editor
        SharedPreferences.Editor editor = prefs.edit();
        // в putInt передаем ключ и значение
        editor.putInt(key, value);
        // применение изменений
        editor.apply();
    }



}
