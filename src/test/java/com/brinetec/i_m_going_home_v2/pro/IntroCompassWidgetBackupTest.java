/*
 * Robolectric tests that drive four areas of the app through real activities, services and a
 * backup agent: the first-run intro with sign-in, the compass screen, the home-screen widget and
 * backup registration. Every test works on the one application object, so permissions, preferences
 * and the notes database it changes are what the started components read. GPS input goes through
 * ShadowGpsLocationManager, and sensor input goes through the ShadowSensorManager that openCompass
 * fills. After each user action the test calls TestApp.idle so that work posted to the main looper
 * runs before anything is asserted. setTarget must run before a screen opens if that screen should
 * see the target, because the screen reads it when it is created.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.paolorotolo.appintro.AppIntro2;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 (intro and sign-in), 14 (compass), 15 (home-screen widget) and 17 (backup). */
@RunWith(RobolectricTestRunner.class)
public class IntroCompassWidgetBackupTest {
    /**
     * The application that every helper and started component shares; permissions granted or
     * denied on it take effect for whichever activity is opened next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // Job 1
    @Test
    public void firstRunIntroAsksForLocationShowsTwelveSlidesAndDoneSignsInToMain() {
        AuthenticatingActivity launcher = Robolectric.buildActivity(AuthenticatingActivity.class).setup().get();
        // The intro is built from the intent the launcher started, not created bare, so it
        // receives exactly what the first-run launch gave it.
        MyIntro intro = Robolectric.buildActivity(MyIntro.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        TestApp.idle();

        // The first dialog explains background location; its positive button leads to the first
        // runtime permission request, which Robolectric only records.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.need_backgroundLocation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertNotNull(shadowOf(intro).getLastRequestedPermission());
        // the foreground answer (request 1) leads through a second dialog to the background request
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric never answers permission requests by itself, so the test grants both
        // permissions and then delivers the result for request code 1 by hand, with both results 0
        // (PERMISSION_GRANTED).
        intro.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0, 0});
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.need_backgroundLocation_android_11), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // After the second dialog, background location is requested on its own under request code
        // 18.
        assertEquals(18, shadowOf(intro).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);

        // Walks through all twelve slides. Each slide's first child is its title, matched against
        // the string resource named lesson_N and looked up by name, so the fourth pass compares
        // with lesson_4; on the twelfth pass the NEXT click acts as done.
        for (int lesson = 1; lesson <= 12; lesson++) {
            ViewGroup slide = (ViewGroup) intro.getSupportFragmentManager().getFragments().get(0).getView();
            int title = app.getResources().getIdentifier("lesson_" + lesson, "string", app.getPackageName());
            assertEquals(app.getString(title), ((TextView) slide.getChildAt(0)).getText().toString());
            if (lesson == 12) {
                // Only the last slide's image is checked, by the resource id the drawable was
                // created from.
                assertEquals(R.drawable.cat_sleep,
                        shadowOf(((ImageView) slide.getChildAt(1)).getDrawable()).getCreatedFromResId());
            }
            intro.findViewById(AppIntro2.NEXT_BUTTON_ID).performClick();
            TestApp.idle();
        }
        assertTrue(intro.isFinishing());

        // Done returns to the launcher; built a second time, it goes straight to MainActivity with
        // a Firebase user already signed in.
        Intent back = shadowOf(intro).getNextStartedActivity();
        assertEquals(AuthenticatingActivity.class.getName(), back.getComponent().getClassName());
        AuthenticatingActivity again = Robolectric.buildActivity(AuthenticatingActivity.class, back).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // Job 14: target east of the phone; a fix with speed, the arrow, calibration by turning, then distance
    @Test
    public void compassFromDrawerShowsTargetSpeedArrowAndDistanceOnceCalibrated() {
        MainActivity main = TestApp.startMain();
        // The target is written before the compass opens, so the name text reads it at creation.
        setTarget();
        CompassActivity compass = openCompass(main);
        assertEquals("Home", compass.NameText.getText().toString());
        assertEquals(View.GONE, compass.NoDestinationLayout.getVisibility());

        // The fix lies 0.04 degrees of longitude west of the target at 55.75, 37.65. At latitude
        // 55.75 one degree of longitude is about 111.32 km × cos 55.75° ≈ 62.6 km, so the target
        // is about 2.5 km due east. That distance is what the last check expects.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setSpeed(5);
        ShadowGpsLocationManager.get().simulateLocation(fix);
        TestApp.idle();
        // Speed 5 m/s × 3.6 = 18 km/h; both values appear in the text.
        assertEquals(app.getString(R.string.skorr) + " 18 " + app.getString(R.string.kmh) + " (5 "
                + app.getString(R.string.ms) + ")", compass.SpeedText.getText().toString());
        // Until the phone has been turned, the distance field holds the calibration notice and the
        // don't-show checkbox is visible instead of a distance.
        assertEquals(app.getString(R.string.compass_is_calibrated), compass.DistanceText.getText().toString());
        assertEquals(View.VISIBLE, compass.checkBoxg.getVisibility());

        turn(0, 20);   // phone faces north, the target lies east: arrow at 270 degrees
        // The arrow's rotation end angle is read by reflection from the animation; a bearing of
        // 270 degrees appears as -270, within 1 degree.
        float to = ReflectionHelpers.getField(compass.findViewById(R.id.main_image_hands).getAnimation(), "mToDegrees");
        assertEquals(-270, to, 1);
        // Two round trips between opposite headings are what the screen takes as calibration,
        // after which the checkbox is hidden.
        for (int i = 0; i < 2; i++) {
            turn(-20, 0);   // facing the target (NN)
            turn(20, 0);    // facing away (SS)
        }
        assertEquals(View.GONE, compass.checkBoxg.getVisibility());
        // Both the wall-clock time and the elapsed-realtime stamp move forward 2 s, so the
        // repeated position arrives as a newer fix and the distance is drawn.
        fix.setTime(fix.getTime() + 2000);
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L);
        ShadowGpsLocationManager.get().simulateLocation(fix);
        TestApp.idle();
        // The pattern accepts the whole kilometre and a three-digit metre part, for example 2 km
        // 5xx m from the figure above; the actual text is the failure message.
        assertTrue(compass.DistanceText.getText().toString(), compass.DistanceText.getText().toString()
                .matches("2" + app.getString(R.string.km) + " \\d{3}" + app.getString(R.string.meter)));
    }

    // Job 14: no target keeps the overlay; the "don't show" box is kept and counts as calibrated next time
    @Test
    public void compassWithoutTargetKeepsOverlayAndKeepsTheDontShowBox() {
        MainActivity main = TestApp.startMain();
        CompassActivity compass = openCompass(main);
        assertEquals(app.getString(R.string.Not_current_target), compass.NameText.getText().toString());
        // With no target, the no-destination overlay stays visible.
        assertEquals(View.VISIBLE, compass.NoDestinationLayout.getVisibility());
        // Ticking the box stores not_show_gif=true in the compass preference file, which outlives
        // the activity.
        compass.checkBoxg.performClick();
        assertTrue(app.getSharedPreferences(CompassActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean("not_show_gif", false));

        setTarget();
        // Reopened with a target, the stored flag hides the checkbox at once, and the very first
        // fix already yields a distance without any turning.
        compass = openCompass(main);
        assertEquals(View.GONE, compass.checkBoxg.getVisibility());
        ShadowGpsLocationManager.get().sendFix(55.75, 37.61, 5);
        TestApp.idle();
        assertTrue(compass.DistanceText.getText().toString().startsWith("2" + app.getString(R.string.km)));
    }

    // Job 14: without location permission the screen still opens; leaving it ends its GPS updates
    @Test
    public void compassOpensWithoutLocationAndLeavingItStopsItsGpsUpdates() {
        MainActivity main = TestApp.startMain();
        // Permissions are denied only after MainActivity has started, so the compass is the first
        // screen that meets the denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(openCompass(main).isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CompassActivity compass = openCompass(main);
        // The activity registers itself as the GPS listener; destroying it has to remove that same
        // object.
        assertTrue(ShadowGpsLocationManager.get().getLocationUpdateListeners().contains(compass));
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(compass);
        assertFalse(ShadowGpsLocationManager.get().getLocationUpdateListeners().contains(compass));
    }

    /** A launcher applies updateAppWidget(ComponentName, ...) to that provider's widgets; Robolectric's shadow drops it. */
    @Implements(AppWidgetManager.class)
    public static class ShadowLauncherWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id update for every id created for that provider, so getViewFor
            // returns the new views; with no widgets the array is empty and nothing changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Legacy canvas that also writes the drawn text into its bitmap's description. */
    @Implements(Canvas.class)
    public static class ShadowTextCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            // Each string drawn is appended on its own line in drawing order, so frame() can
            // search the text and endsWith tests the last string drawn.
            appendDescription("\n" + text);
        }
    }

    // Job 15
    @Test
    @Config(shadows = {ShadowLauncherWidgets.class, ShadowTextCanvas.class})
    public void widgetDrawsWaitingThenMapWithGoStopAndSleepsWhenRemoved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setTarget();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider, which starts the update service; the test builds
        // that service from the recorded intent and gives it start id 1.
        int id = widgets.createWidget(Widget44.class, R.layout.widget44);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Widget44UpdateService.class.getName(), start.getComponent().getClassName());
        ServiceController<Widget44UpdateService> service =
                Robolectric.buildService(Widget44UpdateService.class, start).create().startCommand(0, 1);
        View widget = widgets.getViewFor(id);
        // The text view holds a clock in HH:MM:SS form.
        assertTrue(((TextView) widget.findViewById(R.id.textView)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(frame(widget).contains(app.getString(R.string.Waiting_for_satellites)));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.button_go_Widget).getVisibility());

        // Eight satellites are reported, six of them in the fix; the second number is what
        // SatellitesInFix keeps, as the last check of this test shows.
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(8, 6));
        ShadowGpsLocationManager.get().sendFix(55.75, 37.61, 5);
        // Polls for up to 50 × 100 ms = 5 s until the service's timer redraws, fetching the view
        // again each time because every update replaces it.
        for (int i = 0; i < 50 && frame(widget).contains(app.getString(R.string.Waiting_for_satellites)); i++) {
            Thread.sleep(100);   // until the next tick of the service's timer
            TestApp.idle();
            widget = widgets.getViewFor(id);
        }
        assertFalse(frame(widget).contains(app.getString(R.string.Waiting_for_satellites)));
        assertTrue(frame(widget).contains(app.getString(R.string.latitude) + " 55.75"));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.button_stop_Widget).getVisibility());

        // the target becomes a way, then a point, then none: each frame draws, and with none the old target is gone
        NotesDbAdapter db = new NotesDbAdapter(app).open();
        // The current target is changed to a track, then to a point, then to nothing. Each change
        // is followed by another startCommand with a new start id so that a frame is drawn from
        // it, and the old target is cleared with DeleteFromCurrentTarget(0) before each new one is
        // inserted.
        db.insertNewNameTrack("Old");
        int walk = (int) db.insertNewNameTrack("Walk");
        db.InsertNewPoint(walk, 55.7501, 37.61, 3, 0, "Walk");
        db.DeleteFromCurrentTarget(0);
        db.InsertFromCurrentTarget(walk, "Walk", 55.7501, 37.61);
        service.startCommand(0, 2);
        db.DeleteFromCurrentTarget(0);
        db.InsertFromCurrentTargetPoints(5, "Well", 55.76, 37.61);
        service.startCommand(0, 3);
        assertTrue(frame(widgets.getViewFor(id)).contains(app.getString(R.string.Current_target) + " Well"));
        db.DeleteFromCurrentTarget(0);
        service.startCommand(0, 4);
        // With no target, the service's stored target latitude is 0.
        assertEquals(0, service.get().LAT_point_key_from_position, 0);
        // A target is restored so that the GO button has something to start.
        setTarget();

        // the home screen rebuilds the widget from its last update (a rotation)
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        // The rebuilt view has to be fetched again; the old reference shows the state from before
        // the rotation.
        widget = widgets.getViewFor(id);
        // Services started earlier are cleared, so the next recorded start belongs to GO.
        shadowOf(app).clearStartedServices();
        widget.findViewById(R.id.button_go_Widget).performClick();
        TestApp.idle();
        assertEquals(Go_home_point_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Empties the queue of services that GO stopped, so the checks below see only the stops
        // made by STOP.
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stops GO makes before it starts the guidance
        }
        widget.findViewById(R.id.button_stop_Widget).performClick();
        TestApp.idle();
        // STOP ends the way service first, then the point service.
        assertEquals(Go_home_way_service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Go_home_point_service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the last widget removed: the system tells the provider
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, Widget44.class)));
        // The disabled broadcast makes the provider stop the update service; destroy() then runs
        // its teardown, which draws the sleep frame as the last text.
        TestApp.idle();
        assertEquals(Widget44UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        widget = widgets.getViewFor(id);
        assertTrue(frame(widget).endsWith(app.getString(R.string.sleep_widget)));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.button_go_Widget).getVisibility());
        // the stopped service no longer counts satellites
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(8, 0));
        // After destroy, satellite reports no longer reach the service, so the count stays at the
        // earlier 6.
        assertEquals(6, service.get().SatellitesInFix);
    }

    // Job 17
    @Test
    public void backupAgentIsRegisteredAndLeavingTheAppMarksDataChanged() throws Exception {
        ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0);
        // The agent class name comes from the application info, meaning the manifest registers it.
        assertEquals(MyBackupAgent.class.getName(), info.backupAgentName);
        MainActivity main = TestApp.startMain();
        // Starting MainActivity alone does not mark backup data as changed; stopping it does.
        assertFalse(shadowOf(new BackupManager(app)).isDataChanged());
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        // the helpers the system would run: the app's database file and its preference files
        new NotesDbAdapter(app).open().close();
        // The database is opened and closed first so its file exists. The agent is then created
        // through its controller, which sets up its helpers.
        MyBackupAgent agent = BackupAgentController.of(new MyBackupAgent()).create().get();
        // The helper map and its fields are private framework state, read by reflection: "data" is
        // a file helper whose first file must exist in its directory, and "prefs" lists preference
        // groups.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        File filesDir = ReflectionHelpers.getField(helpers.get("data"), "mFilesDir");
        String[] files = ReflectionHelpers.getField(helpers.get("data"), "mFiles");
        assertTrue(new File(filesDir, files[0]).isFile());
        List<String> prefs = Arrays.asList((String[]) ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups"));
        assertTrue(prefs.containsAll(Arrays.asList(CompassActivity.SHARED_PREFERENCES_NAME,
                AuthenticatingActivity.EDUCATION_PREFERENCES, "ZoomSharedPreferences")));
    }

    /**
     * Returns the description that ShadowTextCanvas built up on the widget's bitmap; this is
     * meaningful only in tests configured with that shadow.
     */
    private static String frame(View widget) {
        ImageView image = widget.findViewById(R.id.imageViewWidget);
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
    }

    private void setTarget() {
        NotesDbAdapter db = new NotesDbAdapter(app).open();
        // Stores a current target point with id 1, named Home, at 55.75, 37.65, about 2.5 km east
        // of the test fixes.
        db.InsertFromCurrentTargetPoints(1, "Home", 55.75, 37.65);
        db.close();
    }

    private static CompassActivity openCompass(MainActivity main) {
        ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
        // Sensors are added only the first time, since the manager keeps them; adding them twice
        // would leave duplicates, and turn() always uses the first sensor of each type.
        if (sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        }
        // Opening goes through the drawer entry, and the activity is then built from the intent
        // MainActivity started.
        main.findViewById(R.id.drawer_compass).performClick();
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestApp.idle();
        return compass;
    }

    /** A flat phone whose magnetic field has the horizontal part (x, y): (0, 20) faces north. */
    private void turn(float x, float y) {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Each of the 300 rounds sends a level phone (gravity along +z) followed by the magnetic
        // vector, so the screen gets one steady orientation many times over rather than a single
        // reading.
        for (int i = 0; i < 300; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
                    .setValues(new float[]{0, 0, 9.81f}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0))
                    .setValues(new float[]{x, y, -40}).build());
        }
    }
}
