/*
 * Robolectric tests of the map fragment opened from MainActivity's bottom bar (tab 1): drawing of
 * saved points, tracks and the passed way, camera fitting, long-press saving with a geocoded name,
 * starting guidance from an info window, the map-type, rotation and follow toggles, and the
 * one-time tutorial. Data is seeded through NotesDbAdapter, and GPS goes through
 * ShadowGpsLocationManager. The cloud copy of points is read from the Firebase path
 * Waypoint/<uid>/MyWayPoint. openMap marks the tutorial as seen before opening so that its dialogs
 * stay out of the way; only the tutorial test opens the map without it.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Job 13: the map screen over the Google Maps stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsTest.AddressGeocoder.class)
public class MapsTest {

    /** Robolectric's geocoder answers per instance; the map makes a new one on each long press. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Static so that every Geocoder the map creates returns the same list; tests assign it
         * before a long press, and an empty list means no address is found.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored; the list is returned as it is.
            return addresses;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cached by openMap so a second call reuses the same activity; tests that must change
     * permissions first start it themselves.
     */
    private MainActivity main;

    private NotesDbAdapter db() {
        // Each call opens a new adapter, and the caller closes it.
        return new NotesDbAdapter(app).open();
    }

    /** Opens the map from the bottom bar, the tutorial already seen. */
    private mapsFragment openMap() {
        if (main == null) main = TestApp.startMain();
        // The flag is committed synchronously so it is stored before the fragment reads it on
        // opening.
        app.getSharedPreferences(mapsFragment.EDUCATION_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(mapsFragment.EDUCATION_PREFERENCES_MAP, false).commit();
        return (mapsFragment) TestApp.open(main, 1);
    }

    private static int icon(ImageButton button) {
        // Resource id the button's current drawable was created from; the toggle tests use it to
        // check which icon is shown.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void assertAt(double latitude, double longitude, LatLng point) {
        assertEquals(latitude, point.latitude, 1e-9);
        assertEquals(longitude, point.longitude, 1e-9);
    }

    /** The user's points in the cloud, oldest first. */
    private static List<Object> cloudPoints() {
        // Throws if no user is signed in or nothing is stored. The TreeMap orders entries by key,
        // so the last element is the newest push.
        Map<?, ?> points = (Map<?, ?>) FirebaseDatabase.getInstance().getReference("Waypoint")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("MyWayPoint").getValue();
        return new ArrayList<>(new TreeMap<>(points).values());
    }

    private static int count(Cursor c) {
        // Reads the count and closes the cursor, so a query can be counted inline.
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * One saved point, a three-point track named Walk and two passed-way points are seeded before
     * the map opens.
     */
    @Test
    public void drawsSavedPointsTracksAndPassedWayAndFitsTheCamera() {
        NotesDbAdapter db = db();
        long point = db.InsertToOldTable("Home", 55.70, 37.50);
        long track = db.insertNewNameTrack("Walk");
        db.InsertNewPoint((int) track, 55.80, 37.60, 5, 0, "Walk");
        db.InsertNewPoint((int) track, 55.81, 37.61, 5, 0, "Walk");
        db.InsertNewPoint((int) track, 55.82, 37.62, 5, 0, "Walk");
        db.InsertToTempTable(55.75, 37.55, 5, 0);
        db.InsertToTempTable(55.76, 37.56, 5, 0);
        db.close();

        GoogleMap map = openMap().googleMap_Loc;

        List<Marker> markers = map.getMarkers();
        // One marker per saved point and one per track: the point's snippet is its row id, while
        // the track's snippet is "way" plus its id and its marker sits on the first track point.
        assertEquals(2, markers.size());
        assertEquals("Home", markers.get(0).getTitle());
        assertEquals(String.valueOf(point), markers.get(0).getSnippet());
        assertEquals("Walk", markers.get(1).getTitle());
        assertEquals("way" + track, markers.get(1).getSnippet());
        assertAt(55.80, 37.60, markers.get(1).getPosition());
        List<PolylineOptions> lines = map.getPolylines();
        // Three lines: the first two share a colour, and the third is red and runs through the
        // passed-way points, with the last inserted point, 55.76, 37.56, second.
        assertEquals(3, lines.size());
        assertEquals(lines.get(0).getColor(), lines.get(1).getColor());
        assertEquals(Color.RED, lines.get(2).getColor());
        assertAt(55.76, 37.56, lines.get(2).getPoints().get(1));
        CameraPosition camera = map.getCameraPosition();
        // The camera centres on the first passed-way point and zooms in past level 5.
        assertAt(55.75, 37.55, camera.target);
        assertTrue(camera.zoom > 5);
    }

    @Test
    public void withoutLocationTheMapOpensAndItCanBeLeftBeforeItIsReady() {
        main = TestApp.startMain();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With location denied, the map still opens and gets its GoogleMap.
        assertNotNull(openMap().googleMap_Loc);

        // a fix comes before the map is ready, and the user leaves at once
        TestApp.open(main, 0);
        // The map tab is clicked and its transaction is run at once, then a fix is delivered
        // before the map is ready and the user leaves. The radar fragment must end up in the
        // container without a failure.
        main.bottomBar.getChildAt(1).performClick();
        main.getFragmentManager().executePendingTransactions();
        mapsFragment map = (mapsFragment) main.getFragmentManager().findFragmentById(R.id.frgmCont);
        map.mlocListener.onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        main.bottomBar.getChildAt(0).performClick();
        main.getFragmentManager().executePendingTransactions();
        TestApp.idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof radarFragment);
    }

    @Test
    public void withNothingSavedTheCameraKeepsItsDefault() {
        GoogleMap map = openMap().googleMap_Loc;
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolylines().isEmpty());
        // With nothing to fit, the camera keeps its initial target of 0, 0.
        assertAt(0, 0, map.getCameraPosition().target);
    }

    @Test
    public void longPressSavesThePointNamedByTheGeocoderAndRefusesAnEmptyName() {
        GoogleMap map = openMap().googleMap_Loc;
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setAddressLine(1, "Springfield");
        address.setAddressLine(2, "USA");
        AddressGeocoder.addresses = Collections.singletonList(address);

        map.performMapLongClick(new LatLng(40.1, -75.2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        // The dialog offers the geocoder's address lines joined with ", " as the name.
        assertEquals("1 Main St, Springfield, USA", name.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        NotesDbAdapter db = db();
        // The point is saved with the name in column 1 and the latitude in column 2; the new
        // marker's snippet is the row id from column 0.
        Cursor points = db.fetchPoints();
        assertEquals(1, points.getCount());
        points.moveToFirst();
        assertEquals("1 Main St, Springfield, USA", points.getString(1));
        assertEquals(40.1, points.getDouble(2), 1e-9);
        Marker marker = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals(points.getString(0), marker.getSnippet());
        points.close();
        // The cloud copy stores the latitude as the string "40.1", not as a number.
        Map<?, ?> copy = (Map<?, ?>) cloudPoints().get(cloudPoints().size() - 1);
        assertEquals("1 Main St, Springfield, USA", copy.get("name"));
        assertEquals("40.1", copy.get("lat"));
        int copies = cloudPoints().size();

        // With no address the name field starts empty; confirming it shows the empty_name toast
        // and saves nothing locally or in the cloud.
        AddressGeocoder.addresses = new ArrayList<>();
        map.performMapLongClick(new LatLng(41, -75));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", ((EditText) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(app.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(db.fetchPoints()));
        assertEquals(copies, cloudPoints().size());
        db.close();
    }

    private void goFromInfoWindow(GoogleMap map, Marker marker) {
        map.performInfoWindowClick(marker);
        AlertDialog go = ShadowAlertDialog.getLatestAlertDialog();
        // The info window opens a dialog whose positive button is labelled go; it is clicked to
        // start guidance.
        assertEquals(app.getString(R.string.go), go.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        go.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test
    public void infoWindowGoTargetsThePointOrTrackWithAFixElseShowsTheNoFixDialog() {
        NotesDbAdapter db = db();
        long point = db.InsertToOldTable("Home", 55.70, 37.50);
        long track = db.insertNewNameTrack("Walk");
        db.InsertNewPoint((int) track, 55.80, 37.60, 5, 0, "Walk");
        GoogleMap map = openMap().googleMap_Loc;
        Marker home = map.getMarkers().get(0), walk = map.getMarkers().get(1);

        // With no satellites reported yet, GO shows the no-fix dialog and writes no current
        // target.
        goFromInfoWindow(map, home);
        assertEquals(app.getString(R.string.GPS_NO_FIX_SATTELITE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, count(db.fetch_Current_target()));

        // Five satellites with three in the fix allow GO; the started-services list is cleared so
        // the next start recorded is the guidance service.
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(5, 3));
        shadowOf(app).clearStartedServices();
        goFromInfoWindow(map, home);
        // The target row holds the name, the source id and the type, "point" here.
        Cursor target = db.fetch_Current_target();
        target.moveToFirst();
        assertEquals("Home", target.getString(0));
        assertEquals(point, target.getLong(1));
        assertEquals("point", target.getString(2));
        target.close();
        assertEquals(Go_home_point_service.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        goFromInfoWindow(map, walk);
        target = db.fetch_Current_target();
        // Choosing the track replaces the target rather than adding one, with type "way", and
        // starts the way service.
        assertEquals(1, target.getCount());
        target.moveToFirst();
        assertEquals(track, target.getLong(1));
        assertEquals("way", target.getString(2));
        target.close();
        assertEquals(Go_home_way_service.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        db.close();
    }

    @Test
    public void mapTypeIsKeptAndItsIconFollowsAfterReopening() {
        mapsFragment maps = openMap();
        maps.user_typ_maps_button.performClick();
        // Item 2 of the map-type list selects satellite, stored as "satellite" in the default
        // preferences.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        TestApp.idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, maps.googleMap_Loc.getMapType());
        assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(app).getString("user_typ_maps", null));

        // Reopening applies the stored type and shows the matching icon.
        maps = openMap();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, maps.googleMap_Loc.getMapType());
        assertEquals(R.drawable.earthsatellite, icon(maps.user_typ_maps_button));
    }

    @Test
    public void rotationAndFollowTogglesAreKeptAndAFixDrawsAndFollows() {
        mapsFragment maps = openMap();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both toggles default to on, as the true and false defaults in the preference reads show;
        // each click stores false and switches the icon to its off form.
        maps.user_rotation_maps_button.performClick();
        assertFalse(prefs.getBoolean("user_rotation_maps", true));
        assertEquals(R.drawable.compassoff, icon(maps.user_rotation_maps_button));
        maps.user_navigation_maps_button.performClick();
        assertFalse(prefs.getBoolean("user_navigation_maps", true));
        assertEquals(R.drawable.navigationoff, icon(maps.user_navigation_maps_button));

        GoogleMap map = maps.googleMap_Loc;
        // With follow off, the fix draws a line but the camera does not move to latitude 10.
        ShadowGpsLocationManager.get().sendFix(10, 20, 5);
        TestApp.idle();
        assertEquals(1, map.getPolylines().size());
        assertNotEquals(10, map.getCameraPosition().target.latitude, 1e-9);

        maps.user_navigation_maps_button.performClick();
        assertTrue(prefs.getBoolean("user_navigation_maps", false));
        assertEquals(R.drawable.navigationon, icon(maps.user_navigation_maps_button));
        // The main looper clock advances 2 s before the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowGpsLocationManager.get().sendFix(10.001, 20.001, 5);
        TestApp.idle();
        // The second line is red and starts at the previous fix; with follow on, the camera
        // centres on the new fix.
        PolylineOptions segment = map.getPolylines().get(1);
        assertEquals(Color.RED, segment.getColor());
        assertAt(10, 20, segment.getPoints().get(0));
        assertAt(10.001, 20.001, map.getCameraPosition().target);
    }

    @Test
    public void theFiveStepTutorialShowsOnce() {
        main = TestApp.startMain();
        // Opened directly, without the seen flag, so the tutorial runs. Each of the five steps
        // closes when its image is tapped, and the next dialog then becomes the latest one.
        TestApp.open(main, 1);
        int[] images = {R.id.dialog_marker_touch, R.id.dialog_marker_touch_2, R.id.dialog_marker_touch_3,
                R.id.dialog_marker_touch_4, R.id.dialog_marker_touch_5};
        for (int i = 0; i < images.length; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("step " + (i + 1), dialog.isShowing());
            dialog.findViewById(images[i]).performClick();
            TestApp.idle();
            assertFalse(dialog.isShowing());
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clears the dialog record; no dialog after reopening means the tutorial was stored as
        // shown.
        ShadowDialog.reset();
        TestApp.open(main, 1);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
