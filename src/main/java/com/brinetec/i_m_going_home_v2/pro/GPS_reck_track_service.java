package com.brinetec.i_m_going_home_v2.pro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Records a track: every GPS fix is stored as a point of the newest track (the highest id in the
 * track names table) until the service is stopped.
 */
public class GPS_reck_track_service extends Service
{
    LocationManager mlocManager;
    LocationListener mlocListener;
    int id_track = 0;
    String name_track;
    private NotesDbAdapter mDbHelper;

    @Override
    public void onCreate()
    {
        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();

        // Rows are name, id in no order, so the newest track is found by the highest id.
        Cursor NameTrackCursor = mDbHelper.extract_max_int_name_track();
        for (NameTrackCursor.moveToFirst(); !NameTrackCursor.isAfterLast(); NameTrackCursor.moveToNext()) {
            if (NameTrackCursor.getInt(1) > id_track) {
                id_track = NameTrackCursor.getInt(1);
                name_track = NameTrackCursor.getString(0);
            }
        }
        NameTrackCursor.close();

        mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();

        // Without either location permission nothing is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS only, at most every second and at least 1 m of movement.
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mlocListener);
    }

    public class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location loc)
        {
            mDbHelper.InsertNewPoint(id_track, loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getAltitude(), name_track);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    public void onDestroy()
    {
        // Updates stop before the database closes, so no fix is written to a closed database.
        mlocManager.removeUpdates(mlocListener);
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
