package com.brinetec.i_m_going_home_v2.pro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelreno.lemuroid.BuildConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Hosts every screen (android.app.Fragment) in R.id.frgmCont, starting on the radar. It owns the
 * GPS and orientation listeners whose last values the fragments read from the public fields, and
 * the radar's GO / REC / STOP actions.
 */
public class MainActivity extends AppCompatActivity implements BottomBar.OnItemSelectedListener {

    // Last GPS fix
    public double latitude, longitude;
    public int accInt, altInt;
    // Satellites, from the GpsStatus listener
    public int SatellitesInFix = 0;
    public String SatellitesVisibility;
    public ArrayList<Integer> SatellitElevationList = new ArrayList<Integer>();
    public ArrayList<Integer> SatellitAzimuthList = new ArrayList<Integer>();
    public ArrayList<Integer> SatellitPNRList = new ArrayList<Integer>();
    public int Azimuth = 0; // heading from the orientation sensor
    public String version = BuildConfig.VERSION_NAME;

    public FragmentTransaction fTrans;
    public BottomBar bottomBar;
    public DrawerLayout drawer;

    private NotesDbAdapter mDbHelper;
    private LocationManager mlocManager;
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();
        // Go_home_way_service reads the voice settings rows, so they must exist
        mDbHelper.insert_setting();

        SatellitesVisibility = getString(R.string.SatellitesNull);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.drawer_compass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(Gravity.START);
                startActivity(new Intent(MainActivity.this, CompassActivity.class));
            }
        });

        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.setOnItemSelectedListener(this);
        onItemSelected(0);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(mSensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 50000);

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission no GPS listener is registered
            return;
        }
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2, mlocListener);
        mlocManager.addGpsStatusListener(gpsListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Points, tracks and settings may have changed: MyBackupAgent's files are to be backed up
        MyBackupAgent.requestBackup(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(mSensorListener);
        mlocManager.removeUpdates(mlocListener);
        mlocManager.removeGpsStatusListener(gpsListener);
        mDbHelper.close();
    }

    // A bottom bar tap shows that item's screen
    @Override
    public void onItemSelected(int index) {
        Fragment fragment;
        switch (index) {
            case 1: fragment = new mapsFragment(); break;
            case 2: fragment = new pointsFragment(); break;
            case 3: fragment = new trackFragment(); break;
            case 4: fragment = new target_Fragment(); break;
            case 5: fragment = new helpFragment(); break;
            default: fragment = new radarFragment(); break;
        }
        fTrans = getFragmentManager().beginTransaction();
        fTrans.replace(R.id.frgmCont, fragment);
        fTrans.commit();
        bottomBar.setItemActiveIndex(index);
    }

    private final LocationListener mlocListener = new LocationListener() {
        public void onLocationChanged(Location loc) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
            accInt = (int) loc.getAccuracy();
            altInt = (int) loc.getAltitude();
            // Stored as the passed way
            mDbHelper.InsertToTempTable(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getAltitude());
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    // Counts visible and used satellites and keeps their positions for the radar's sky plot
    private final GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS
                    || event == GpsStatus.GPS_EVENT_FIRST_FIX) {

                GpsStatus status = mlocManager.getGpsStatus(null);
                Iterator<GpsSatellite> satI = status.getSatellites().iterator();

                // New lists are built and then swapped in, so a reader never sees a half-filled one
                ArrayList<Integer> elevations = new ArrayList<Integer>();
                ArrayList<Integer> azimuths = new ArrayList<Integer>();
                ArrayList<Integer> prns = new ArrayList<Integer>();
                int Satellites = 0;
                int inFix = 0;
                while (satI.hasNext()) {
                    GpsSatellite sat = satI.next();
                    if (sat.usedInFix()) {
                        inFix++;
                    }
                    Satellites++;
                    elevations.add((int) sat.getElevation());
                    azimuths.add((int) sat.getAzimuth());
                    prns.add(sat.getPrn());
                }
                SatellitElevationList = elevations;
                SatellitAzimuthList = azimuths;
                SatellitPNRList = prns;
                SatellitesInFix = inFix;
                SatellitesVisibility = getString(R.string.SatellitesShow) + " " + Integer.toString(Satellites) + ", " + getString(R.string.SatellitesUse)
                        + " " + Integer.toString(SatellitesInFix) + " " + getString(R.string.Satellites);
            }
        }
    };

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Rounded as Widget44UpdateService does: down to a multiple of 10, 90 and 270 moved by 1
            Azimuth = Math.round(event.values[0]);
            Azimuth = Math.round(Azimuth / 10);
            Azimuth = Azimuth * 10;
            if (Azimuth == 90) Azimuth = 91;
            if (Azimuth == 270) Azimuth = 270 + 1;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    // No-fix dialog, the same as the fragments show
    public void buildAlertMessageNoSatellitesInFix() {
        final helpFragment helpFrag = new helpFragment();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.GPS_NO_FIX_SATTELITE).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            // Yes opens the help screen on the back stack and marks bottom-bar item 5
            public void onClick(final DialogInterface dialog, final int id) {
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, helpFrag);
                fTrans.addToBackStack(null);
                fTrans.commit();
                bottomBar.setItemActiveIndex(5);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Radar GO: guidance to the current target, a way or a point
    public void check_and_starting_servis_go_home() {
        check_and_starting_servis_go_home(this, mDbHelper);
    }

    // Also the widget's GO
    static void check_and_starting_servis_go_home(Context context, NotesDbAdapter mDbHelper) {
        Cursor Current_target_Cursor = mDbHelper.fetch_Current_target();
        if (Current_target_Cursor.getCount() == 0) {
            Toast.makeText(context, R.string.Not_current_target, Toast.LENGTH_SHORT).show();
        } else {
            Current_target_Cursor.moveToPosition(0);
            String Current_target_is_way = Current_target_Cursor.getString(2);
            // Both guidance services are stopped first
            context.stopService(new Intent(context, Go_home_way_service.class));
            context.stopService(new Intent(context, Go_home_point_service.class));
            // then the one for the target's kind is started
            if (Current_target_is_way.equals("way")) {
                context.startService(new Intent(context, Go_home_way_service.class));
            } else if (Current_target_is_way.equals("point")) {
                context.startService(new Intent(context, Go_home_point_service.class));
            }
        }
        Current_target_Cursor.close();
    }

    // Radar REC: a new track named by the date-time (as target_Fragment names short names), then recording
    public void press_rec_button() {
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm dd MMMM yyyy EEEE", Locale.getDefault());
        mDbHelper.insertNewNameTrack(sdf1.format(Calendar.getInstance().getTime()));
        stopService(new Intent(this, GPS_reck_track_service.class));
        startService(new Intent(this, GPS_reck_track_service.class));
    }

    // Radar STOP: stops guidance and recording
    public void stop_all_service() {
        stopService(new Intent(this, Go_home_way_service.class));
        stopService(new Intent(this, Go_home_point_service.class));
        stopService(new Intent(this, GPS_reck_track_service.class));
    }
}
