/*
 * Shows a map that draws saved points, saved tracks and a temporary track from the local database,
 * follows the device's GPS fixes with a red line, and can turn the map to the compass heading.
 * onCreateView inflates the MapView, asks for the map, starts GPS updates and wires three toggle
 * buttons whose states live in the default shared preferences. onMapReady then fills the map and
 * installs the long-press, info-window and camera listeners. Tapping a marker's info window and
 * confirming writes that marker as the current target and restarts one of two tracking services.
 * onResume and onPause register the orientation sensor and a 500 ms timer that applies the azimuth
 * as the camera bearing while the camera is still.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is its own map-ready, sensor and camera listener. The four camera callbacks only
 * flip moving_or_touch_in_map, which RotationMapIfNeed reads so that it holds off compass turns
 * while the camera is moving.
 */
public class mapsFragment extends Fragment implements OnMapReadyCallback, SensorEventListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

    private GoogleMap googleMap;
    /**
     * googleMap_Loc is the map handed to onMapReady. The GPS listener, the compass timer, the
     * toggle buttons and the dialogs all draw on it, and it stays null until the map is ready.
     */
    GoogleMap googleMap_Loc;
    MapView mMapView;


    Cursor Current_target_Cursor;
    Cursor Current_Way_Cursor;
    Cursor For_Update_point_Cursor;
    Cursor All_point_Cursor;
    private Cursor All_track_Cursor;
    private Cursor Point_Track_Cursor;
    private Cursor All_temp_point_Cursor;

    private NotesDbAdapter mDbHelper;
    /**
     * flag and flag2 start at 0 and become 1 after their first use. This makes prev (the GPS line)
     * and prev2 (the current way) take a start point only once per fragment instance.
     */
    int flag, flag2,Current_target_id,Number_Current_Way;
    double LAT_TEMP, LON_TEMP, LonOldTabl, LatOldTabl, double_latitude, double_longitude, LAT_point_key_from_position, LON_point_key_from_position,LatMarker,LngMarker;

    private double LatTrack, LonTrack;
    String SnippetMarker, NameMarker;

    /**
     * lastLocation is the newest GPS fix, kept so that switching the compass toggle back on can
     * recenter on it. It is null until the first fix arrives.
     */
    LatLng lastLocation;
    LatLng prev, prev3;
    LatLng MovCamLatLng;
    LatLng current2, prev2, current3;

    /**
     * Current_target_is_way holds the third column of the current target row. drawCurrentWay
     * compares it with "way" and "point"; the initial "not" matches neither.
     */
    String Current_target_is_way="not";
    String Current_target_name;
    String NameNewPoint;
    private String Name_entered;

    private int Key_Id_Track;
    private String Key_Name_Track;

    SharedPreferences preferencesCompassRotation;

    private SensorManager sensorManager;


    LocationManager mlocManager; //Объект системной службы геолокации
    LocationListener mlocListener; //Наш локатор (слушатель)

    ImageButton user_rotation_maps_button, user_navigation_maps_button, user_typ_maps_button;

    /**
     * moving_or_touch_in_map is true from the start of a camera move until the camera is idle or
     * the move is cancelled. The two toggles mirror the preferences user_rotation_maps and
     * user_navigation_maps, and both default to true.
     */
    boolean  moving_or_touch_in_map = false, user_rotation_maps = true, user_navigation_maps = true;
    int countcirkl;

    /**
     * myAzimuth holds the orientation sensor's first value rounded to whole degrees, and
     * RotationMapIfNeed uses it as the camera bearing.
     */
    private float myAzimuth = 0.0f;
    private float myPitch = 0.0f;
    private float myRoll = 0.0f;

    double LineLatitude=0;
    double LineLongitude=0;


    private Timer MoveCamIfNeedTimer;
    private Timer RotationMapIfNeedTimer;
    /**
     * These are the name of a private preferences file and the key in it that records whether the
     * first-run tour of the map screen is still owed.
     */
    public static final String EDUCATION_PREFERENCES = "EDUCATION_SETTING";
    public static final String EDUCATION_PREFERENCES_MAP = "EDUCATION_PREFERENCES_MAP";
    SharedPreferences EducationSettings;
    boolean Need_Education = true;
    /**
     * SatellitesInFix is copied from MainActivity when the user confirms a target. Fewer than 2
     * satellites blocks the start of tracking.
     */
    int SatellitesInFix;
    private static final String TAG = "mapsFragment";

    /**
     * Runs once the MapView's map exists. It adds a marker for each saved point, a start marker
     * plus a randomly colored line for each saved track, and red lines for the temporary track,
     * then frames what was added. Every position that should be framed goes into one bounds
     * builder, so a single moveCamera call can show them all with 10 px padding. Each drawing
     * section has its own try, so a database error in one still lets the others and the listener
     * setup run.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {


        // This helper is used later by the info-window dialog and is closed in onDestroy. The one
        // opened when the map was ready before, for an earlier view, is closed first.
        if (mDbHelper != null) mDbHelper.close();
        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();

        // Kept in a field because the GPS listener, the timer and the dialogs outside this method
        // need the map.
        googleMap_Loc = googleMap;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        googleMap_Loc.setOnCameraIdleListener(this);
        googleMap_Loc.setOnCameraMoveStartedListener(this);
        googleMap_Loc.setOnCameraMoveListener(this);
        googleMap_Loc.setOnCameraMoveCanceledListener(this);

        try {
            //Делаем все точки
            All_point_Cursor = mDbHelper.fetchPoints();

            // moveToFirst already returns false on an empty cursor, so the count check and the
            // second moveToFirst below change nothing. The do-while then visits every row once.
            if (All_point_Cursor.moveToFirst()) {
                if (All_point_Cursor.getCount() != 0) {
                    All_point_Cursor.moveToFirst();
                    do {
                        // fetchPoints columns are read by position: column 0 becomes the snippet,
                        // which is later parsed as the point id, 1 the title, 2 the latitude and 3
                        // the longitude.
                        SnippetMarker = All_point_Cursor.getString(0);
                        NameMarker = All_point_Cursor.getString(1);
                        LatMarker = All_point_Cursor.getDouble(2);
                        LngMarker = All_point_Cursor.getDouble(3);

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(LatMarker, LngMarker))
                                .title(NameMarker)
                                .snippet(SnippetMarker));

                        builder.include(new LatLng(LatMarker, LngMarker));

                    }
                    while (All_point_Cursor.moveToNext());
                }

            }

        } catch (Exception ex) {
            Log.e("mapfgagment_err", "Error " + ex.getMessage());
        }


        //Делаем все  треки
        try {

            // For each track row (column 0 the id, column 1 the name) its points are fetched and
            // drawn. A track with no points gets neither a marker nor a line.
            All_track_Cursor = mDbHelper.fetchNameAndDateTrack();

            if (All_track_Cursor.moveToFirst()) {
                if (All_track_Cursor.getCount() != 0) {
                    All_track_Cursor.moveToFirst();
                    do {
                        Key_Id_Track = All_track_Cursor.getInt(0);
                        Key_Name_Track = All_track_Cursor.getString(1);

                        Point_Track_Cursor = mDbHelper.fetch_Current_way(Key_Id_Track);
                        if (Point_Track_Cursor.moveToFirst()) {

                            if (Point_Track_Cursor.getCount() != 0) {

                                LatTrack = 0;
                                LonTrack = 0;

                                LatTrack = Point_Track_Cursor.getDouble(0);
                                LonTrack = Point_Track_Cursor.getDouble(1);

                                // Only a track's first point goes into the camera bounds and
                                // carries the start marker. The "way" prefix on its snippet tells
                                // check_and_starting_servis_go_home that the marker is a track:
                                // track 12 gets the snippet "way12".
                                builder.include(new LatLng(LatTrack, LonTrack));

                                //Рисуем начальный маркер
                                googleMap.addMarker(new MarkerOptions()
                                        .position(new LatLng(LatTrack, LonTrack))
                                        .title(Key_Name_Track)
                                        .snippet("way" + String.valueOf(Key_Id_Track)));

                                prev2 = new LatLng(LatTrack, LonTrack);
                                // One random opaque color per track: each channel is 0 to 255,
                                // alpha is fixed at 255, and every segment of that track reuses
                                // it.
                                Random rnd = new Random();
                                int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                                // Each later row is joined to the row before it by its own
                                // two-point polyline, so a track of n points becomes n−1 segments.
                                while (Point_Track_Cursor.moveToNext()) {
                                    LatTrack = Point_Track_Cursor.getDouble(0);
                                    LonTrack = Point_Track_Cursor.getDouble(1);
                                    current2 = new LatLng(LatTrack, LonTrack);
                                    //Добавляем линию в промежутке между двумя счтиваниями
                                    googleMap.addPolyline(new PolylineOptions().add(prev2, current2).width(6).color(color).visible(true));

                                    prev2 = current2;
                                    current2 = null;
                                }
                            }

                        }
                        // Closed after each track, so only one point cursor is open at a time.
                        Point_Track_Cursor.close();

                    }
                    while (All_track_Cursor.moveToNext());
                }

            }

        } catch (Exception ex) {
            Log.e("mapfgagment_err", "Error " + ex.getMessage());
        }


        // Делаем все временные ТРЕКИ
        try {
            // The temporary track is drawn in red, segment by segment. A row whose latitude and
            // longitude are both 0 never ends a segment. When the row before had either coordinate
            // at 0, the current row becomes the new start point instead.
            All_temp_point_Cursor = mDbHelper.fetchAllNotesTempTable();
            if (All_temp_point_Cursor.moveToFirst()) {
                if (All_temp_point_Cursor.getCount() != 0) {
                    All_temp_point_Cursor.moveToFirst();
                    LAT_TEMP = All_temp_point_Cursor.getDouble(0);
                    LON_TEMP = All_temp_point_Cursor.getDouble(1);
                    if (LAT_TEMP != 0 || LON_TEMP != 0) {
                        prev3 = new LatLng(LAT_TEMP, LON_TEMP);
                    }

                    // Example with the rows (0,0), (55.1,37.2), (55.2,37.3): the first row leaves
                    // prev3 unset. At the second row LAT_TEMP is 0, so prev3 becomes the second
                    // row and a zero-length segment is drawn. At the third row a segment from the
                    // second row to the third is drawn.
                    while (All_temp_point_Cursor.moveToNext()) {

                        if (LAT_TEMP == 0 || LON_TEMP == 0) {
                            LAT_TEMP = All_temp_point_Cursor.getDouble(0);
                            LON_TEMP = All_temp_point_Cursor.getDouble(1);
                            prev3 = new LatLng(LAT_TEMP, LON_TEMP);

                        }

                        LAT_TEMP = All_temp_point_Cursor.getDouble(0);
                        LON_TEMP = All_temp_point_Cursor.getDouble(1);
                        current3 = new LatLng(LAT_TEMP, LON_TEMP);
                        if (LAT_TEMP != 0 || LON_TEMP != 0) {

                            googleMap.addPolyline(new PolylineOptions()
                                    .add(prev3, current3)
                                    .width(6).color(Color.RED)
                                    .visible(true));

                        }
                        prev3 = current3;
                        current3 = null;

                    }
                }

            }

        } catch (Exception ex) {
            Log.e("mapfgagment_err", "Error " + ex.getMessage());
        }


        // With no points and no tracks, the builder has nothing included and build() throws
        // IllegalStateException, so the catch leaves the camera at its default position.
        try {
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngBounds(builder.build(), 10));
        } catch (Exception ex) {
            Log.e("mapfgagment_err", "Error " + ex.getMessage());
        }


        //Обрабатываем долгое нажатие на карту
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

            // A long press offers to save the pressed spot as a point, with the reverse-geocoded
            // address as the suggested name. If the geocoder throws, for example without a
            // network, or finds no address so that get(0) throws, NameNewPoint stays empty and the
            // dialog opens with an empty field.
            @Override
            public void onMapLongClick(LatLng point) {
                NameNewPoint = "";

                try {
                    // Locale.getDefault() makes the address text follow the device language. At
                    // most one result is asked for, and up to three of its address lines are
                    // joined with commas.
                    Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(
                            point.latitude, point.longitude, 1);

                    Address obj = addresses.get(0);
                    String add = obj.getAddressLine(0);
                    // Only the lines the address has are joined.
                    if (obj.getAddressLine(1) != null) add = add + ", " + obj.getAddressLine(1);
                    if (obj.getAddressLine(2) != null) add = add + ", " + obj.getAddressLine(2);
                    Log.e("IGA", "Address" + add);
                    NameNewPoint = add;


                }
                catch (Exception e) {
                    e.printStackTrace();

                }

                CreatNewPoint(point.latitude, point.longitude, NameNewPoint);
            }
        });

        //Нажатие на инфо окно маркера
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            // The marker's data is copied into fields because the dialog's button handler runs
            // later and reads it from there.
            @Override
            public void onInfoWindowClick(Marker marker) {


                SnippetMarker = marker.getSnippet();
                NameMarker = marker.getTitle();
                LatLng position = marker.getPosition();
                double_latitude = position.latitude;
                double_longitude = position.longitude;

                marker.hideInfoWindow();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Кнопка ОК!
                builder.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The count is read when the button is pressed, not when the dialog opens,
                        // so it is the value MainActivity holds at that moment.
                        SatellitesInFix = ((MainActivity) getActivity()).SatellitesInFix;
                        if (SatellitesInFix < 2) {
                            buildAlertMessageNoSatellitesInFix();
                        } else {
                            check_and_starting_servis_go_home(SnippetMarker, NameMarker, double_latitude, double_longitude);
                        }
                    }
                });
                // Кнопка Отмена!
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setTitle(marker.getTitle());
                builder.setIcon(R.drawable.ic_go_button);
                builder.setMessage(R.string.go_target);
                AlertDialog dialog = builder.create();
                dialog.show();

            }

        });

        //Содержимое инфо окна маркера
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning null from getInfoWindow keeps the default window frame, and
            // getInfoContents supplies only what goes inside it.
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }


            @Override
            public View getInfoContents(Marker marker) {
                // A view is inflated each time a marker's window opens. The title, latitude and
                // longitude come from the marker itself, not from the database.
                View v = getActivity().getLayoutInflater().inflate(R.layout.markerlayout, null);

                LatLng latLng = marker.getPosition();

                TextView tvTitle = (TextView) v.findViewById(R.id.tv_name);
                TextView tvLatLng = (TextView) v.findViewById(R.id.tv_lat);
                TextView tvSnippet = (TextView) v.findViewById(R.id.tv_lng);


                tvTitle.setText(marker.getTitle());
                tvLatLng.setText(getString(R.string.latitude) + ": " + latLng.latitude);
                tvSnippet.setText(getString(R.string.longitude) + ": " + latLng.longitude);

                return v;
            }
        });

        //Читаем тип карты и выставляем
        String typ =  preferencesCompassRotation.getString("user_typ_maps", "hybrid");

        // preferencesCompassRotation is set in onCreateView, before this callback runs. contains()
        // is used, so the stored values "normal", "satellite" and "terrain" pick their type, and
        // anything else, including the default "hybrid", gives hybrid.
        if (typ.contains("normal")){
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        } else if (typ.contains("satellite")){
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        }else if (typ.contains("terrain")){
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        }else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }


        // Rotate gestures and the built-in compass are off, so the bearing changes only through
        // the app's own camera calls: the compass timer and the resets to north.
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);

        //Проверка разрешений
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission the my-location layer stays off. The cursors
            // below are closed either way.
        } else {
            // setMyLocationEnabled needs fine or coarse location to be granted, which the check
            // above ensures.
            googleMap.setMyLocationEnabled(true);
        }




        //закрываем курсоры
        try {
            // Point_Track_Cursor was already closed inside the track loop. The isClosed checks
            // skip any cursor that is already closed, and the fields keep their closed cursors.
            if (All_track_Cursor != null && !All_track_Cursor.isClosed()) {
                All_track_Cursor.close();
            }
            if (Point_Track_Cursor != null && !Point_Track_Cursor.isClosed()) {
                Point_Track_Cursor.close();
            }
            if (All_point_Cursor != null && !All_point_Cursor.isClosed()) {
                All_point_Cursor.close();
            }
            if (All_temp_point_Cursor != null && !All_temp_point_Cursor.isClosed()) {
                All_temp_point_Cursor.close();
            }
        } catch (Exception ex) {
            Log.e("mapfgagment_err", "Error " + ex.getMessage());
        }

    }

    /**
     * Asks for a name for a new point at bufLat, bufLon, with the field prefilled with ss. On OK,
     * a non-empty name is stored through InsertToOldTable and through insertToFireBase with the
     * fixed values 1.0 and 0.0, and the new marker is drawn. An empty name only shows a toast.
     */
    private void CreatNewPoint(final double bufLat, final double bufLon, final String ss) {

        // The OK handler reads these fields when it is clicked, not the method's parameters.
        LatOldTabl = bufLat;
        LonOldTabl = bufLon;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.save_geo_point);
        alert.setMessage(R.string.enter_name_geo_point);


        // Создаем EditText для ввода
        final EditText input = new EditText(getActivity());

        // Подставляем найденный адрес как имя по умолчанию
        input.setText(ss);
        // Формируем лэйаут для этого EditText контрола
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);

        alert.setIcon(R.mipmap.ic_map_pin);

        // Устанавливаем кнопку для подтверждения
        alert.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Получаем строку ввода с EditText
                        String value = input.getText().toString();

                        if (value != null && !value.isEmpty()) {
                            // The helper is closed and a new one is opened before writing. The new
                            // one stays in mDbHelper and is the one onDestroy closes.
                            mDbHelper.close();
                            mDbHelper = new NotesDbAdapter(getActivity());
                            mDbHelper.open();
                            Log.w(TAG, "InsertToOldTable " + value);
                            mDbHelper.InsertToOldTable(value, LatOldTabl, LonOldTabl);

                            mDbHelper.insertToFireBase(value, LatOldTabl, LonOldTabl, 1.0, 0.0);

                            //Add in map
                            All_point_Cursor = mDbHelper.fetchPoints();

                            if (All_point_Cursor.moveToFirst()) {
                                if (All_point_Cursor.getCount() != 0) {

                                    // The last row of fetchPoints is taken to be the point just
                                    // inserted. Only that one marker is added, so the markers
                                    // already on the map are not drawn twice.
                                    All_point_Cursor.moveToLast();

                                    SnippetMarker = All_point_Cursor.getString(0);
                                    NameMarker = All_point_Cursor.getString(1);
                                    LatMarker = All_point_Cursor.getDouble(2);
                                    LngMarker = All_point_Cursor.getDouble(3);

                                    googleMap_Loc.addMarker(new MarkerOptions()
                                            .position(new LatLng(LatMarker, LngMarker))
                                            .title(NameMarker)
                                            .snippet(SnippetMarker));



                                }

                            }
                            All_point_Cursor.close();
                        } else {
                            Toast.makeText(getActivity(), R.string.empty_name, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // Ну и отмена действия
        alert.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Отмеяем диалоговое окно
                        dialog.cancel();
                    }
                });

        // Показываем наш Alert (Диалоговое окно)
        alert.show();


    }




    /**
     * Makes the tapped marker the current target and restarts tracking. A snippet starting with
     * "way" is a track, so "way7" gives id 7. Any other snippet is parsed as a point id, and that
     * point's row is read again from the database. Both branches stop both services first, so
     * afterwards only the service matching the target's kind is running.
     */
    private void check_and_starting_servis_go_home(String SnippetMarker, String NameMarker, double double_latitude, double double_longitude) {

        if (SnippetMarker.startsWith("way")) { // тогда это путь!

            String way_id = SnippetMarker.replaceFirst("way", "");
            int id = 0;
            try {
                // A remainder that is not a number leaves id at 0.
                id = Integer.parseInt(way_id);
            } catch (NumberFormatException nfe) {
            }

            // The delete runs before the insert. For a track, the stored position is the marker's,
            // which is the track's first point.
            mDbHelper.DeleteFromCurrentTarget(id);
            mDbHelper.InsertFromCurrentTarget(id, NameMarker, double_latitude, double_longitude);

            //Останавливаем сервис если он работает
            getActivity().stopService(new Intent(getActivity(), Go_home_way_service.class));
            getActivity().stopService(new Intent(getActivity(), Go_home_point_service.class));
            //И снова запускаем, но уже с новыми параметрами
            getActivity().startService(new Intent(getActivity(), Go_home_way_service.class));


        } else { // это точка!!!

            int id = 0; //id выбраной точки
            try {
                id = Integer.parseInt(SnippetMarker);
            } catch (NumberFormatException nfe) {
            }
            // The point branch stores the database's id, name and coordinates (columns 0 to 3 of
            // the first row of fetchPointsForUpdate) rather than the marker's values.
            For_Update_point_Cursor = mDbHelper.fetchPointsForUpdate(id);
            For_Update_point_Cursor.moveToPosition(0);
            Current_target_id = For_Update_point_Cursor.getInt(0);
            Current_target_name = For_Update_point_Cursor.getString(1);
            LAT_point_key_from_position = For_Update_point_Cursor.getDouble(2);
            LON_point_key_from_position = For_Update_point_Cursor.getDouble(3);

            mDbHelper.DeleteFromCurrentTarget(id);
            mDbHelper.InsertFromCurrentTargetPoints(Current_target_id, Current_target_name, LAT_point_key_from_position, LON_point_key_from_position);

            //А теперь запускаем слежение

            //Останавливаем сервис если он работает
            getActivity().stopService(new Intent(getActivity(), Go_home_way_service.class));
            getActivity().stopService(new Intent(getActivity(), Go_home_point_service.class));
            //И снова запускаем, но уже с новыми параметрами
            getActivity().startService(new Intent(getActivity(), Go_home_point_service.class));


            For_Update_point_Cursor.close();


        }

    }


    /**
     * Tells the user that the GPS fix has too few satellites. The dialog can't be dismissed by
     * back or by touching outside. OK replaces the frgmCont content with a new helpFragment, adds
     * it to the back stack and marks bottom bar item 5 active; Cancel just closes the dialog.
     */
    private void buildAlertMessageNoSatellitesInFix() {

        final helpFragment helpFrag = new helpFragment();


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.GPS_NO_FIX_SATTELITE)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {

                        // Переходим на фрагмент помощи
                                ((MainActivity)getActivity()).fTrans = getFragmentManager().beginTransaction();
                                ((MainActivity)getActivity()).fTrans.replace(R.id.frgmCont, helpFrag);
                                ((MainActivity)getActivity()).fTrans.addToBackStack(null);
                                ((MainActivity)getActivity()).fTrans.commit();
                                ((MainActivity)getActivity()).bottomBar.setItemActiveIndex(5);

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Orientation events are asked for about every 50000 µs, that is 50 ms, and the rate is only a
     * hint to the system. Each event updates myAzimuth in onSensorChanged.
     */
    void SensorRegister()
    {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 50000);
    }


    /**
     * Stops the orientation events and turns the camera back to bearing 0 over 100 ms, keeping its
     * target and zoom. Tilt is not set on the builder, so it returns to 0 as well.
     */
    void SensorUnRegister() {

        sensorManager.unregisterListener(this);
        // Before the map is ready there is no camera to turn.
        if (googleMap_Loc == null) return;
        //Возвращаем камеру на север
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(googleMap_Loc.getCameraPosition().target)
                .zoom(googleMap_Loc.getCameraPosition().zoom)
                .bearing(0)
                .build();
        googleMap_Loc.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition), 100, null);



    }




    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each value is rounded to a whole degree, so 123.6 becomes 124.0.
        myAzimuth = Math.round(sensorEvent.values[0]);
        myPitch = Math.round(sensorEvent.values[1]);
        myRoll = Math.round(sensorEvent.values[2]);


    }

    /**
     * The camera callbacks fire for the app's own animations as well as for user gestures, so the
     * compass timer also waits while its previous animation or a GPS follow move is running.
     */
    @Override
    public void onCameraIdle() {
        moving_or_touch_in_map = false;
    }

    @Override
    public void onCameraMoveCanceled() {
        moving_or_touch_in_map = false;
    }

    @Override
    public void onCameraMove() {
        moving_or_touch_in_map = true;
    }

    @Override
    public void onCameraMoveStarted(int i) {
        moving_or_touch_in_map = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MapFragment ", "onCreate");

    }

    /**
     * Builds the view: starts the MapView and asks for the map, registers GPS updates, and
     * restores the three buttons from the default shared preferences. Each button click writes its
     * new state back with apply().
     */
    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_maps, container, false);


        mMapView = v.findViewById(R.id.mapView);
        // MapView needs its host's lifecycle calls. This class forwards onCreate here, and
        // onResume, onPause, onDestroy and onLowMemory below.
        mMapView.onCreate(savedInstanceState);
        Log.d("mapsFragment", "onCreateView");

        // The map arrives later in onMapReady, which reads preferencesCompassRotation. That field
        // is assigned further down in this method, so it must be set before the callback runs.
        mMapView.getMapAsync(this);


        // GPS fixes come at most once per 1000 ms and only after 2 m of movement, and are
        // delivered to MyLocationListener. They are removed in onDestroy, not in onPause, so the
        // red line keeps growing while the fragment is paused.
        sensorManager = (SensorManager) getActivity()
                .getSystemService(Context.SENSOR_SERVICE);
        //Слышим датчик GPS
        // Ссылка на системный сервис локации
        mlocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The listener of an earlier view of this fragment stops before a new one is made.
        if (mlocListener != null) mlocManager.removeUpdates(mlocListener);
        // Создаем наш "Слушатель"
        mlocListener = new MyLocationListener();
        //Проверка разрешений
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission no updates are asked for.
        } else {
            //Подписываем наш "Слушатель" на сервис LocationManager.
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, (float) 2.0, mlocListener);
        }





        user_rotation_maps_button = v.findViewById(R.id.imageButtonCompass);

        user_navigation_maps_button = v.findViewById(R.id.imageButtonNavigation);

        user_typ_maps_button = v.findViewById(R.id.imageButtonsetMapType);


        //Читаем положение компаса
        preferencesCompassRotation = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both toggles default to true when they have never been saved.
        user_rotation_maps = preferencesCompassRotation.getBoolean("user_rotation_maps", true);
        if (user_rotation_maps == false) {
            user_rotation_maps_button.setImageResource(R.drawable.compassoff);
        } else {
            user_rotation_maps_button.setImageResource(R.drawable.compasson);
        }

        //Читаем положение навигации
        user_navigation_maps = preferencesCompassRotation.getBoolean("user_navigation_maps", true);
        if (user_navigation_maps == false) {
            user_navigation_maps_button.setImageResource(R.drawable.navigationoff);
        } else {
            user_navigation_maps_button.setImageResource(R.drawable.navigationon);
        }
        user_rotation_maps_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching rotation off saves false and then animates back to north over 500 ms.
                // Leaving tilt out of the builder also resets the 30° tilt that the timer applies.
                if (user_rotation_maps == true) {
                    SharedPreferences.Editor editor = preferencesCompassRotation.edit();
                    editor.putBoolean("user_rotation_maps", false);
                    editor.apply(); // не забываем подтвердить изменения
                    user_rotation_maps_button.setImageResource(R.drawable.compassoff);
                    user_rotation_maps = false;

                    //Подняться камеру если в 3Д режиме
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(googleMap_Loc.getCameraPosition().target)
                            .zoom(googleMap_Loc.getCameraPosition().zoom)
                            .bearing(0)
                            .build();
                    googleMap_Loc.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition), 500, null);


                } else {
                    // Switching rotation on recenters on the last GPS fix, if there is one. The
                    // timer resumes turning within 500 ms because it reads user_rotation_maps on
                    // each tick.
                    user_rotation_maps = true;
                    user_rotation_maps_button.setImageResource(R.drawable.compasson);
                    SharedPreferences.Editor editor = preferencesCompassRotation.edit();
                    editor.putBoolean("user_rotation_maps", true);
                    editor.apply(); // не забываем подтвердить изменения

                    try {
                        if (lastLocation != null) {
                            // передвигаем камеру к последнему положению
                            CameraUpdate center = CameraUpdateFactory
                                    .newLatLng(lastLocation);
                            // двигаем камеру
                            googleMap_Loc.animateCamera(center);
                        }
                    } catch (Exception ex) {
                        Log.e("mapfgagment_err", "Error " + ex.getMessage());
                    }
                }

            }
        });

        user_navigation_maps_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The navigation toggle only flips the flag and the saved value.
                // MyLocationListener reads the flag on each fix to decide whether the camera
                // follows.
                if (user_navigation_maps == true) {
                    SharedPreferences.Editor editor = preferencesCompassRotation.edit();
                    editor.putBoolean("user_navigation_maps", false);
                    editor.apply(); // не забываем подтвердить изменения
                    user_navigation_maps_button.setImageResource(R.drawable.navigationoff);
                    user_navigation_maps = false;


                } else {
                    user_navigation_maps = true;
                    user_navigation_maps_button.setImageResource(R.drawable.navigationon);
                    SharedPreferences.Editor editor = preferencesCompassRotation.edit();
                    editor.putBoolean("user_navigation_maps", true);
                    editor.apply(); // не забываем подтвердить изменения


                }

            }
        });

        //Ставим иконку кнопки по сохраненному типу карты
        String typ =  preferencesCompassRotation.getString("user_typ_maps", "hybrid");
        // The same contains() rules as in onMapReady are used, so the icon matches the map type
        // that onMapReady sets.
        if (typ.contains("normal")){
            user_typ_maps_button.setImageResource(R.drawable.earthnormal);
        } else if (typ.contains("satellite")){
            user_typ_maps_button.setImageResource(R.drawable.earthsatellite);

        }else if (typ.contains("terrain")){
            user_typ_maps_button.setImageResource(R.drawable.earthterrain);

        }else {
            user_typ_maps_button.setImageResource(R.drawable.earthhybrid);
        }


        user_typ_maps_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                StartDialogSelectTypMap();
            }
        });





        return v;
    }

    /**
     * Lists the four map types in the order hybrid, normal, satellite, terrain, and passes the
     * tapped index to select_map_typ, which relies on that same order. The dialog can't be
     * dismissed by back; only a choice or the Cancel button closes it.
     */
    private void StartDialogSelectTypMap() {

        final String[] items = new String[]{getString(R.string.hybrid), getString(R.string.normal), getString(R.string.satellite), getString(R.string.terrain)};

        final AlertDialog.Builder ADialog = new AlertDialog.Builder(getActivity());
        ADialog.setTitle(getString(R.string.kart_sloi_podval)).setIcon(R.drawable.earthhybrid).setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        select_map_typ(item);
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = ADialog.create();

        alert.show();
    }

    /**
     * Applies the chosen type to the map, saves its name under user_typ_maps for onMapReady and
     * onCreateView to read, and swaps the button icon. For example, index 2 gives satellite, and
     * any index beyond 3 falls back to hybrid.
     */
    private void select_map_typ(int item) {
        //Записываем в настройки

        SharedPreferences.Editor editor = preferencesCompassRotation.edit();
        if (item == 0) { //hybrid
            googleMap_Loc.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            editor.putString("user_typ_maps", "hybrid");
            editor.apply(); // не забываем подтвердить изменения
            user_typ_maps_button.setImageResource(R.drawable.earthhybrid);

        } else if (item == 1) { // normal
            googleMap_Loc.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            editor.putString("user_typ_maps", "normal");
            editor.apply(); // не забываем подтвердить изменения
            user_typ_maps_button.setImageResource(R.drawable.earthnormal);

        } else if (item == 2) { // sputnik
            googleMap_Loc.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            editor.putString("user_typ_maps", "satellite");
            editor.apply(); // не забываем подтвердить изменения
            user_typ_maps_button.setImageResource(R.drawable.earthsatellite);

        } else if (item == 3) { // ter
            googleMap_Loc.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            editor.putString("user_typ_maps", "terrain");
            editor.apply(); // не забываем подтвердить изменения
            user_typ_maps_button.setImageResource(R.drawable.earthterrain);

        } else {
            googleMap_Loc.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            editor.putString("user_typ_maps", "hybrid");
            editor.apply(); // не забываем подтвердить изменения
            user_typ_maps_button.setImageResource(R.drawable.earthhybrid);

        }
    }




    /**
     * Works like CreatNewPoint for a given LatLng, but the suggested name is the current time from
     * getDateTime, the labels are fixed strings, and no marker is added after saving.
     */
    protected void showDialogButton(final LatLng latLng) {

        LatOldTabl = latLng.latitude;
        LonOldTabl = latLng.longitude;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Сохранение точки");
        alert.setMessage("Введите имя точки");

// Создаем EditText для ввода
        final EditText input = new EditText(getActivity());

// По умолчанию имя точки - текущие время и дата
        input.setText(getDateTime());
// Формируем лэйаут для этого EditText контрола
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);

        alert.setIcon(R.drawable.ic_action_go);

// Устанавливаем кнопку для подтверждения
        alert.setPositiveButton("YES",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
// Получаем строку ввода с EditText
                        String value = input.getText().toString();

                        if (value != null && !value.isEmpty()) {
                            mDbHelper.close();
                            mDbHelper = new NotesDbAdapter(getActivity());
                            mDbHelper.open();
                            mDbHelper.InsertToOldTable(value, LatOldTabl, LonOldTabl);

                            mDbHelper.insertToFireBase(value, LatOldTabl, LonOldTabl, 1.0, 0.0);


                        } else {
                            Toast.makeText(getActivity(), "Empty name! Enter the name of the point.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

// Ну и отмена действия
        alert.setNegativeButton("NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
// Отмеяем диалоговое окно
                        dialog.cancel();
                    }
                });

// Показываем наш Alert (Диалоговое окно)
        alert.show();
    }


    private String getDateTime() {
        // The pattern gives hours:minutes:seconds, then day.month.year, in the default locale. The
        // trailing space becomes part of the suggested name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy ");
        Date date = new Date();
        return dateFormat.format(date);
    }



    /**
     * Opens a new helper into mDbHelper and adds a marker only for the first track's first point,
     * with the bare track id as its snippet. Without the "way" prefix,
     * check_and_starting_servis_go_home would parse that snippet as a point id.
     */
    private void drawAllWay() {

        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();
        All_track_Cursor = mDbHelper.fetchNameAndDateTrack();

        if (All_track_Cursor.moveToFirst()) {
            if (All_track_Cursor.getCount() != 0) {
                All_track_Cursor.moveToFirst();

                Key_Id_Track = All_track_Cursor.getInt(0);
                Key_Name_Track = All_track_Cursor.getString(1);

                Point_Track_Cursor = mDbHelper.fetch_Current_way(Key_Id_Track);
                if (Point_Track_Cursor.moveToFirst()) {

                    if (Point_Track_Cursor.getCount() != 0) {

                        LatTrack = 0;
                        LonTrack = 0;

                        LatTrack = Point_Track_Cursor.getDouble(0);
                        LonTrack = Point_Track_Cursor.getDouble(1);

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(LatTrack, LonTrack))
                                .title(Key_Name_Track)
                                .snippet(String.valueOf(Key_Id_Track)));

                    }


                }


            }

        }
    }


    /**
     * Draws the current target from fetch_Current_target. For a way, it draws a blue line walked
     * from the last stored point back to the first, with a blue "Strat" marker at the last point
     * and a "Finish" marker at the first. For a point, it draws just a "Finish" marker. In both
     * cases the camera then moves to zoom 15 near the target.
     */
    private void drawCurrentWay() {

        countcirkl = 0;

        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();
        //Создаем курсор с одной записью Current_target
        Current_target_Cursor = mDbHelper.fetch_Current_target();
        if (Current_target_Cursor.moveToFirst()) {
            if (Current_target_Cursor.getCount() != 0) {
                //Если курсор не пустой, тогда уже можно и читать
                Current_target_Cursor.moveToPosition(0);

                //Колонки: name, id, is_way, lat_point, lon_point
                Current_target_name  = Current_target_Cursor.getString(0);
                Current_target_id = Current_target_Cursor.getInt(1);
                Current_target_is_way  = Current_target_Cursor.getString(2);
                LAT_point_key_from_position = Current_target_Cursor.getDouble(3);
                LON_point_key_from_position = Current_target_Cursor.getDouble(4);

                //Если путь
                if (Current_target_is_way.equals("way")) {
                    //Читаем путь посредствам Current_target_id
                    Current_Way_Cursor = mDbHelper.fetch_Current_way(Current_target_id); //Номер пути
                    //Готовим полилайн идя в обратном направлении, с конца в начало



                    Current_Way_Cursor.moveToLast();

                    // The index of the last row: 4 rows give 3.
                    Number_Current_Way = Current_Way_Cursor.getCount() -1;
                    LineLatitude = Current_Way_Cursor.getDouble(0);
                    LineLongitude = Current_Way_Cursor.getDouble(1);
                    MarkerOptions markerOpts = new MarkerOptions().position(new LatLng(LineLatitude, LineLongitude)).title("Strat "+Current_target_name);
                    markerOpts.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                    Marker iGoHomeMarker = googleMap.addMarker(markerOpts);
                    iGoHomeMarker.showInfoWindow();

                    current2 = new LatLng(LineLatitude, LineLongitude);
                    if(flag2 == 0)
                    { prev2 = current2;
                        flag2 = 1;}

                    // Each pass draws from prev2 to current2, and current2 then becomes the next
                    // prev2. With rows r0..r3 and flag2 still 0, the first pass draws r3 to r3,
                    // the next r3 to r2 and the last r2 to r1. The loop stops at r0, where the
                    // Finish marker goes, and MovCamLatLng ends at r1.
                    while (!Current_Way_Cursor.isFirst()) {
                        countcirkl++;
                        current2 = new LatLng(LineLatitude, LineLongitude);

                        Current_Way_Cursor.moveToPrevious();

                        LineLatitude = Current_Way_Cursor.getDouble(0);
                        LineLongitude = Current_Way_Cursor.getDouble(1);




                        googleMap.addPolyline(new PolylineOptions().add(prev2, current2).width(6).color(Color.BLUE).visible(true));
                        MovCamLatLng = current2;
                        prev2 = current2;
                        current2 = null;

                    }

                    MarkerOptions markerOpts1 = new MarkerOptions().position(new LatLng(LineLatitude, LineLongitude)).title("Finish "+Current_target_name);
                    Marker iGoHomeMarker1 = googleMap.addMarker(markerOpts1);
                    iGoHomeMarker1.showInfoWindow();
                    //Также двигаем камеру
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(MovCamLatLng, 15);
                    // The camera is aimed at MovCamLatLng, the last segment end drawn, at zoom 15.
                    // moveCamera on the next line sets that position at once.
                    googleMap.animateCamera(center);
                    googleMap.moveCamera(center);


                }


                // This is a separate if, not an else-if. A target is drawn as a point only when
                // the column holds exactly "point", so a value other than "way" or "point" draws
                // nothing.
                if (Current_target_is_way.equals("point")) {
                    current2 = new LatLng(LAT_point_key_from_position, LON_point_key_from_position);
                    MarkerOptions markerOpts1 = new MarkerOptions().position(new LatLng(LAT_point_key_from_position, LON_point_key_from_position)).title("Finish "+Current_target_name);
                    Marker iGoHomeMarker1 = googleMap.addMarker(markerOpts1);
                    iGoHomeMarker1.showInfoWindow();
                    //Также двигаем камеру
                    CameraUpdate center = CameraUpdateFactory.newLatLngZoom(current2, 15);
                    googleMap.moveCamera(center);



                }
            }
        }

        //Текущий путь
        if (Current_target_Cursor.moveToFirst()) {
            // The cursors and the helper are closed only when a target row exists. The way cursor
            // is closed only for a way, because it is opened only in that branch.
            if (Current_target_Cursor.getCount() != 0) {
                //закрываем курсоры
                Current_target_Cursor.close();
                if(Current_target_is_way.equals("way")) { Current_Way_Cursor.close(); }
                mDbHelper.close();
            }
        }

    }









    /**
     * Shows the five-step tour once, until the app's data is cleared. The flag is cleared right
     * after step 1 opens, so leaving the tour midway does not bring it back.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("Fragment map", "onStart");


        //Читаем настройки с одноразовыми советами
        EducationSettings = getActivity().getSharedPreferences(EDUCATION_PREFERENCES, Context.MODE_PRIVATE);
        Need_Education = EducationSettings.getBoolean(EDUCATION_PREFERENCES_MAP, true);
        if (Need_Education) {
            instruction_step_1();
            SharedPreferences.Editor editor = EducationSettings.edit();
            editor.putBoolean(EDUCATION_PREFERENCES_MAP, false);
            editor.apply(); // не забываем подтвердить изменения
        }
    }

    /**
     * Each tour step is a full-screen, untitled dialog with a transparent background that can't be
     * cancelled. Only tapping its image closes it, and that tap opens the next step first, so the
     * steps follow from 1 to 5 without a gap.
     */
    private void instruction_step_1() {

        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.instruction_marker_touch);
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        ImageView yesButton = alertDialog.findViewById(R.id.dialog_marker_touch);

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                instruction_step_2();

                alertDialog.dismiss();
            }
        });

        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.show();
    }

    /**
     * Tour step 2: tapping its image opens step 3, then closes this dialog.
     */
    private void instruction_step_2() {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.instruction_marker_touch_2);
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        ImageView yesButton = alertDialog.findViewById(R.id.dialog_marker_touch_2);

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                instruction_step_3();

                alertDialog.dismiss();
            }
        });

        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.show();
    }
    /**
     * Tour step 3: tapping its image opens step 4, then closes this dialog.
     */
    private void instruction_step_3() {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.instruction_marker_touch_3);
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        ImageView yesButton = alertDialog.findViewById(R.id.dialog_marker_touch_3);

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                instruction_step_4();

                alertDialog.dismiss();
            }
        });

        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.show();
    }
    /**
     * Tour step 4: tapping its image opens step 5, then closes this dialog.
     */
    private void instruction_step_4() {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.instruction_marker_touch_4);
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        ImageView yesButton = alertDialog.findViewById(R.id.dialog_marker_touch_4);

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                instruction_step_5();

                alertDialog.dismiss();
            }
        });

        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.show();
    }
    /**
     * The last tour step: tapping its image only closes this dialog.
     */
    private void instruction_step_5() {
        final Dialog alertDialog = new Dialog(getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.instruction_marker_touch_5);
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(false);
        ImageView yesButton = alertDialog.findViewById(R.id.dialog_marker_touch_5);

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });

        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        alertDialog.show();
    }







    @Override
    public void onResume() {
        super.onResume();
        //  Активация слушателя сенсоров
        SensorRegister();


        // Stopping before starting means only one rotation timer is held, even if onResume runs
        // twice without an onPause in between.
        stopRotationTimer();
        StartTimerRotation();


        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    /**
     * Runs RotationMapIfNeed at once and then every 500 ms. The Timer thread can't touch the map,
     * so each tick posts the call to the UI thread through getActivity().
     */
    private void StartTimerRotation() {
        //Таймер поворота карты по компасу
        RotationMapIfNeedTimer = new Timer();
        RotationMapIfNeedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RotationMapIfNeed();
                    }
                });
            }
        }, 0, 500);
    }


    @Override
    public void onPause() {
        //  Деактивация слушателя сенсоров
        SensorUnRegister();

        // The timer is cancelled after the camera is sent back north, so later ticks don't turn it
        // away again while the fragment is paused.
        stopRotationTimer();


        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * The field is set to null after cancel, so a later stop does nothing. A cancelled Timer can't
     * be scheduled again, which is why StartTimerRotation creates a new one each time.
     */
    private void stopRotationTimer() {


        if (RotationMapIfNeedTimer != null) {
            RotationMapIfNeedTimer.cancel();
            RotationMapIfNeedTimer = null;

        }
    }

    /**
     * Without location permission the method returns before removeUpdates. With permission, the
     * GPS updates registered in onCreateView stop here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("mapsFragment", "onDestroy");
        // Closes the helper currently held in mDbHelper, which each replacement closes first. It
        // is null when the map never became ready.
        if (mDbHelper != null) mDbHelper.close();
        if (mMapView != null) {
            mMapView.onDestroy();
        }

        //Отключаем GPS датчик

        //Проверка разрешений
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            mlocManager.removeUpdates(mlocListener);
        }


    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }


    /**
     * Applies the compass azimuth as the bearing with a 30° tilt over 500 ms, keeping the target
     * and zoom, but only when rotation is on and the camera is not moving. An azimuth of 0, which
     * covers readings under 0.5° after rounding, is skipped. Because its own animation sets
     * moving_or_touch_in_map, a tick during that animation does nothing.
     */
    private void RotationMapIfNeed() {
        if (user_rotation_maps == true && moving_or_touch_in_map == false) {

            try {
                if (myAzimuth > 0) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(googleMap_Loc.getCameraPosition().target)
                            .zoom(googleMap_Loc.getCameraPosition().zoom)
                            .bearing(myAzimuth)
                            .tilt(30)
                            .build();
                    googleMap_Loc.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition), 500, null);
                }
            } catch (Exception ex) {
                // Before the map is ready googleMap_Loc is null, so the call throws and the
                // exception is logged here.
                Log.e("mapfgagment_err", "Error " + ex.getMessage());
            }

        }

    }



    /* Ожидание с индикатором загрузки*/
    class Wait_map extends AsyncTask<Integer, Integer, Void>{

        /**
         * Adds a centered, large, indeterminate spinner inside a full-size RelativeLayout to the
         * activity's root view, hidden at first. show and hide only switch the spinner's
         * visibility, so the layout stays in the view tree.
         */
        public class ProgressBarHandler {
            private ProgressBar mProgressBar;

            public ProgressBarHandler(Context c) {
                mContext = c;
                ViewGroup layout = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content).getRootView();
                mProgressBar = new ProgressBar(c, null, android.R.attr.progressBarStyleLarge);
                mProgressBar.setIndeterminate(true);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout rl = new RelativeLayout(c);
                rl.setGravity(Gravity.CENTER);
                rl.addView(mProgressBar);
                layout.addView(rl, params);
                hide();
            }

            public void show() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            public void hide() {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            private Context mContext;
        }
        /**
         * Built when a Wait_map is constructed, so construction needs an attached activity and the
         * UI thread, because it adds views.
         */
        ProgressBarHandler mProgressBarHandler =  new ProgressBarHandler(getActivity());
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressBarHandler.show();

        }

        @Override
        protected Void doInBackground(Integer... params) {

            try {
                // Blocks the background thread for 100000 ms, that is 100 s, between onPreExecute
                // showing the spinner and onPostExecute hiding it.
                TimeUnit.MILLISECONDS.sleep(100000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            mProgressBarHandler.hide();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }
        private void getFloor(int i) throws InterruptedException {
            TimeUnit.SECONDS.sleep(1);
        }
    }




    /* Слушатель GPS*/
    public class MyLocationListener implements LocationListener {
        /**
         * Records the fix, follows it with the camera when navigation is on, and draws a red
         * segment from the previous fix. The first fix is its own previous point, so the first
         * segment has zero length. prev is set before the map check but advances only after it, so
         * fixes that arrive before the map is ready leave the first drawn segment starting at the
         * very first fix.
         */
        @Override
        public void onLocationChanged(Location loc){
            LatLng coordinates = new LatLng(loc.getLatitude(),loc.getLongitude());
            //Сохраняем вне функции

            lastLocation = coordinates;

            if(flag == 0)
            {prev = coordinates;
                flag = 1; }

            // Until the map is ready there is nothing to move or draw on.
            if (googleMap_Loc == null) return;


            if (user_navigation_maps ==true) {
                // передвигаем камеру к новому положению

                CameraUpdate center = CameraUpdateFactory.newLatLng(coordinates);
                // двигаем камеру
                googleMap_Loc.animateCamera(center);
            }

                googleMap_Loc.addPolyline(new PolylineOptions()
                        .add(prev, coordinates)
                        .width(6).color(Color.RED)
                        .visible(true));
                prev = coordinates;

        }
        @Override
        public void onProviderDisabled(String provider){
            // These toasts appear when the GPS provider is switched off or on.
            Toast.makeText( getActivity().getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT ).show();
        }
        @Override
        public void onProviderEnabled(String provider){
            Toast.makeText( getActivity().getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){

        }
    }/* Конец класса MyLocationListener*/




}
