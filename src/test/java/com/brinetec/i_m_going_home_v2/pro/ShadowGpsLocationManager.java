package com.brinetec.i_m_going_home_v2.pro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's LocationManager shadow refuses GpsStatus above API 30; a phone running this app
 * (target 30) accepts it. This shadow keeps the GpsStatus listeners and answers getGpsStatus from
 * the last GnssStatus that a test sends with {@link #sendSatellites}.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();
    private GnssStatus lastGnssStatus = new GnssStatus.Builder().build();

    /** A phone refuses location updates to an app that has neither location permission. */
    @Implementation
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        Context app = RuntimeEnvironment.getApplication();
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no location permission");
        }
        super.requestLocationUpdates(provider, minTime, minDistance, listener);
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(lastGnssStatus, 0);
    }

    /** Stores the satellites and tells every GpsStatus listener, as a phone does on a status. */
    public void sendSatellites(GnssStatus status) {
        lastGnssStatus = status;
        for (GpsStatus.Listener listener : new ArrayList<>(gpsStatusListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }

    /** A status of {@code visible} GPS satellites, the first {@code inFix} of them used in the fix. */
    public static GnssStatus satellites(int visible, int inFix) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < visible; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 10f * i, 30f * i,
                    true, true, i < inFix, false, 0f, false, 0f);
        }
        return builder.build();
    }

    /** This shadow of the app's LocationManager. */
    public static ShadowGpsLocationManager get() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Sends a GPS fix to every location listener. */
    public void sendFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // The shadow drops a fix sooner than the listener's minimum interval after the last, timed by this.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        simulateLocation(fix);
    }
}
