/*
 * Drives MainActivity's radar home screen and its controls under Robolectric, feeding it satellite
 * counts and fixes through ShadowGpsLocationManager and orientation through a shadow sensor.
 * Checks go through the activity's public GPS fields, the notes database and the radar's drawing:
 * draw renders the view onto a bitmap canvas, and texts reads back every string that frame drew.
 * Touches land on coordinates read from the radar's button bound fields, so they follow the layout
 * the radar last drew. Many results show only after the radar's one-second service poll, which
 * pollServices waits out; PointsTest reuses these helpers.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/** Jobs 2, 3, 4 and 16: the radar home screen and MainActivity's controls, fed from the GPS. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    /**
     * Every test reads and starts services through this one application object.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void gpsAndOrientationFeedRadarSkyPlotBelowThreeMapAndButtonsFromThree() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor must be registered before the activity starts, so the activity
        // finds it when it subscribes.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        MainActivity main = TestApp.startMain();
        View radar = radarFragmentOf(main).getView();
        ShadowGpsLocationManager gps = ShadowGpsLocationManager.get();

        // satellites(5, 2) reports five visible satellites with two used; the test expects PRNs 1
        // to 5, elevations in steps of 10 from 0 and azimuths in steps of 30 from 0.
        gps.sendSatellites(ShadowGpsLocationManager.satellites(5, 2));
        assertEquals(2, main.SatellitesInFix);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), main.SatellitPNRList);
        assertEquals(Arrays.asList(0, 10, 20, 30, 40), main.SatellitElevationList);
        assertEquals(Arrays.asList(0, 30, 60, 90, 120), main.SatellitAzimuthList);
        Canvas sky = draw(radar);
        // Each satellite in the sky plot draws one satellite drawable, so splitting the canvas
        // description on that name yields one more piece than the count of icons: here 5.
        assertEquals(5, shadowOf(sky).getDescription().split("drawable/satellite").length - 1);
        assertTrue(texts(sky).containsAll(Arrays.asList("Visible 5, used 2 satellites",
                main.getString(R.string.Waiting_for_satellites))));
        // With fewer than three satellites used, the radar shows the sky plot and the waiting text
        // and no Go button.
        assertFalse(texts(sky).contains(main.getString(R.string.button_go)));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{123.4f, 0, 0}).build());
        // The sensor's 123.4 degrees is stored as 120 in the activity's Azimuth.
        assertEquals(120, main.Azimuth);

        gps.sendSatellites(ShadowGpsLocationManager.satellites(8, 6));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        fix.setAccuracy(5.6f);
        fix.setAltitude(150.7);
        gps.simulateLocation(fix);
        TestApp.idle();
        assertEquals(55.75, main.latitude, 1e-9);
        assertEquals(37.61, main.longitude, 1e-9);
        // Accuracy 5.6 and altitude 150.7 are kept as whole numbers by cutting off the fraction,
        // giving 5 and 150.
        assertEquals(5, main.accInt);
        assertEquals(150, main.altInt);
        // Each fix is also written to the temporary table, which now holds one row starting with
        // this latitude.
        Cursor passed = db().fetchAllNotesTempTable();
        assertEquals(1, passed.getCount());
        passed.moveToFirst();
        assertEquals(55.75, passed.getDouble(0), 1e-9);
        passed.close();

        pollServices();
        draw(radar);
        // no target, no distance; with one the distance worked out in one frame shows in the next
        assertFalse(texts(draw(radar)).stream().anyMatch(t -> t.startsWith(main.getString(R.string.Speak_distans) + " ")));
        // A current point target lets the radar measure a distance; the two frames drawn after it
        // follow the rule in the comment above.
        db().InsertFromCurrentTargetPoints(1, "Home", 55.76, 37.61);
        draw(radar);
        List<String> map = texts(draw(radar));
        assertTrue(map.containsAll(Arrays.asList("Visible 8, used 6 satellites", main.getString(R.string.mode_undefined),
                main.getString(R.string.button_go), main.getString(R.string.button_rec), main.getString(R.string.button_target))));
        assertTrue(map.stream().anyMatch(t -> t.startsWith(main.getString(R.string.Speak_distans) + " ")));
        assertFalse(map.contains(main.getString(R.string.Waiting_for_satellites)));
    }

    @Test
    public void targetsListsSavedPointsAndTheChoiceBecomesTheCurrentPointTarget() throws Exception {
        MainActivity main = TestApp.startMain();
        NotesDbAdapter db = db();
        db.InsertToOldTable("Home", 55.76, 37.61);
        db.InsertToOldTable("Work", 55.70, 37.50);
        radarFragment radar = onMap(main);

        // Tapping the middle of the menu button's bounds opens a dialog listing the saved points
        // in insertion order.
        tap(radar, center(radar.menu_button_left, radar.menu_button_right), center(radar.menu_button_top, radar.menu_button_bottom));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertArrayEquals(new String[]{"Home", "Work"}, new String[]{items[0].toString(), items[1].toString()});
        shadowOf(dialog).clickOnItem(1);

        Cursor target = db.fetch_Current_target();
        assertEquals(1, target.getCount());
        target.moveToFirst();
        assertEquals("Work", target.getString(0));
        // Picking from this dialog makes the point the current target with kind "point".
        assertEquals("point", target.getString(2));
        target.close();
        assertTrue(texts(draw(radar.getView())).contains(main.getString(R.string.Current_target) + " Work"));
    }

    @Test
    public void aPointTargetAfterAWayDropsTheWayDrawn() throws Exception {
        MainActivity main = TestApp.startMain();
        NotesDbAdapter db = db();
        int walk = (int) db.insertNewNameTrack("Walk");
        // A track "Walk" with one point is made the current way target, so the radar loads one way
        // point to draw.
        db.InsertNewPoint(walk, 55.7501, 37.61, 3, 0, "Walk");
        db.InsertFromCurrentTarget(walk, "Walk", 55.7501, 37.61);
        radarFragment radar = onMap(main);
        assertEquals(1, radar.WayPointArrayX.length);

        // The way is taken off the current target before a point target is set, so only the point
        // remains as target.
        db.DeleteFromCurrentTarget(walk);
        db.InsertToOldTable("Work", 55.70, 37.50);   // the point's id then differs from the way's
        // insertNewNameTrack and InsertToOldTable return long row ids, which the target inserts
        // take as int.
        db.InsertFromCurrentTargetPoints((int) db.InsertToOldTable("Home", 55.76, 37.61), "Home", 55.76, 37.61);
        draw(radar.getView());
        // Once the current target is a point whose id is not the way's, the next frame clears the
        // stored way points to null.
        assertNull(radar.WayPointArrayX);
    }

    @Test
    public void goStartsGuidanceForTheTargetKindAndWithoutFixOffersHelp() throws Exception {
        MainActivity main = TestApp.startMain();
        NotesDbAdapter db = db();
        db.InsertFromCurrentTargetPoints(1, "Home", 55.76, 37.61);
        radarFragment radar = onMap(main);
        // The Go button's centre is read once; the later taps assume its bounds stay the same
        // across frames.
        float goX = center(radar.int_go_button_left, radar.int_go_button_right);
        float goY = center(radar.int_go_button_top, radar.int_go_button_bottom);

        tap(radar, goX, goY);
        // A point target starts the point-guidance service.
        assertEquals(Go_home_point_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        db.DeleteFromCurrentTarget(1);
        // A target set with InsertFromCurrentTarget is a way, so the same tap starts the
        // way-guidance service instead.
        db.InsertFromCurrentTarget((int) db.insertNewNameTrack("Walk"), "Walk", 55.76, 37.61);
        tap(radar, goX, goY);
        assertEquals(Go_home_way_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Eight visible but only two used satellites is below the radar's threshold of three; the
        // frame drawn next picks up that state before the tap.
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(8, 2));
        draw(radar.getView());
        tap(radar, goX, goY);
        AlertDialog noFix = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.GPS_NO_FIX_SATTELITE), shadowOf(noFix).getMessage().toString());
        assertEquals(null, shadowOf(app).getNextStartedService());
        // The dialog's positive button leads to the help screen, and the bottom bar marks item 5
        // white and item 0 gray.
        noFix.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof helpFragment);
        assertEquals(Color.WHITE, ((TextView) main.bottomBar.getChildAt(5)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) main.bottomBar.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void recRecordsADatedTrackAndStopShownWhileItRunsStopsAllServices() throws Exception {
        MainActivity main = TestApp.startMain();
        radarFragment radar = onMap(main);
        long before = System.currentTimeMillis();

        tap(radar, center(radar.int_rec_button_left, radar.int_rec_button_right),
                center(radar.int_rec_button_top, radar.int_rec_button_bottom));
        Cursor tracks = db().fetchNameTrack();
        assertEquals(1, tracks.getCount());
        tracks.moveToFirst();
        // The track name holds the time only to the minute, in this pattern and the default
        // locale, so parsing it gives the start of that minute.
        long named = new SimpleDateFormat("HH:mm dd MMMM yyyy EEEE", Locale.getDefault()).parse(tracks.getString(0)).getTime();
        tracks.close();
        // Because seconds are dropped, the parsed time can be up to 59.999 s before the tap; the
        // 60 000 ms margin allows for that.
        assertTrue(named > before - 60_000 && named <= System.currentTimeMillis());
        Intent rec = shadowOf(app).getNextStartedService();
        assertEquals(GPS_reck_track_service.class.getName(), rec.getComponent().getClassName());

        // the system now lists the started recorder among the running services
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = rec.getComponent();
        // Robolectric's ActivityManager reports only the services set here, so the recorder must
        // be listed for the radar's poll to see it running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        pollServices();
        List<String> drawn = texts(draw(radar.getView()));
        // While recording, the Go position shows Stop and the mode text switches to recording; Go
        // is not drawn.
        assertTrue(drawn.containsAll(Arrays.asList(main.getString(R.string.button_stop), main.getString(R.string.mode_rec_track))));
        assertFalse(drawn.contains(main.getString(R.string.button_go)));

        // Drains earlier stop records, so the set below gathers only what the Stop tap stops.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        tap(radar, center(radar.int_go_button_left, radar.int_go_button_right),
                center(radar.int_go_button_top, radar.int_go_button_bottom));
        HashSet<String> stopped = new HashSet<>();
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(stop.getComponent().getClassName());
        }
        // Stop stops all three guidance and recording service classes, whichever is running.
        assertEquals(new HashSet<>(Arrays.asList(Go_home_way_service.class.getName(),
                Go_home_point_service.class.getName(), GPS_reck_track_service.class.getName())), stopped);
    }

    @Test
    public void zoomSliderDragStoresPositionAndChangesTheZoomDrawn() throws Exception {
        MainActivity main = TestApp.startMain();
        radarFragment radar = onMap(main);
        View view = radar.getView();
        int zoomBefore = radar.zoom;
        // The drag runs near the right edge, 4 px in from it, from half the height up to one fifth
        // of the height.
        float x = view.getWidth() - 4, y = view.getHeight() / 5f;

        touch(view, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        draw(view);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // On release the knob's y position is saved, cut to an int, under position_y in its own
        // preferences file.
        assertEquals((int) y, main.getSharedPreferences("ZoomSharedPreferences", Context.MODE_PRIVATE).getInt("position_y", -1));

        ShadowCanvas after = shadowOf(draw(view));
        assertTrue(radar.zoom > zoomBefore);
        boolean knobAtDrag = false;
        for (int i = 0; i < after.getCirclePaintHistoryCount(); i++) {
            // A circle centred at the saved y is taken as the slider knob drawn where the drag
            // ended.
            knobAtDrag |= after.getDrawnCircle(i).centerY == (int) y;
        }
        assertTrue(knobAtDrag);
    }

    @Test
    public void bottomBarOpensEachScreenAndDrawerOpensCompass() {
        MainActivity main = TestApp.startMain();
        // The radar's private Timer is captured before leaving the radar, so the check after the
        // loop can see whether it was cancelled.
        Timer polling = ReflectionHelpers.getField(radarFragmentOf(main), "mTimer");
        Class<?>[] screens = {radarFragment.class, mapsFragment.class, pointsFragment.class, trackFragment.class,
                target_Fragment.class, helpFragment.class};
        for (int i = 0; i < screens.length; i++) {
            // Bottom-bar index i opens screens[i], and the chosen label turns white.
            assertEquals(screens[i], TestApp.open(main, i).getClass());
            assertEquals(Color.WHITE, ((TextView) main.bottomBar.getChildAt(i)).getCurrentTextColor());
        }
        ViewGroup lessons = (ViewGroup) ((ViewGroup) main.getFragmentManager().findFragmentById(R.id.frgmCont).getView()).getChildAt(0);
        // The help screen's first child holds 24 views, the last being the text of lesson 12.
        assertEquals(24, lessons.getChildCount());
        assertEquals(main.getString(R.string.lesson_description_12), ((TextView) lessons.getChildAt(23)).getText().toString());
        // the radar left stopped polling: its timer takes no more tasks
        assertThrows(IllegalStateException.class, () -> polling.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));

        main.findViewById(R.id.drawer_compass).performClick();
        assertEquals(CompassActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Satellites in fix and a fix, the service poll done, one frame drawn: the radar shows its map and buttons. */
    private radarFragment onMap(MainActivity main) throws InterruptedException {
        // Six used satellites is above the radar's threshold of three, so after the poll and one
        // frame the map and buttons are laid out and their bounds can be read.
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(8, 6));
        ShadowGpsLocationManager.get().sendFix(55.75, 37.61, 5);
        pollServices();
        radarFragment radar = radarFragmentOf(main);
        draw(radar.getView());
        return radar;
    }

    private static radarFragment radarFragmentOf(MainActivity main) {
        return (radarFragment) main.getFragmentManager().findFragmentById(R.id.frgmCont);
    }

    /** The radar's java.util.Timer polls the running services every second and posts to the main looper. */
    static void pollServices() throws InterruptedException {
        // 2100 ms of real time covers two ticks of the one-second timer, so at least one poll has
        // finished before the idle runs what it posted.
        Thread.sleep(2100);
        TestApp.idle();
    }

    static Canvas draw(View view) {
        // A bitmap the size of the view gives a canvas whose shadow records every circle, text and
        // drawable drawn, in order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    static List<String> texts(Canvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            // Texts are collected in drawing order, including repeats.
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return texts;
    }

    private static float center(int from, int to) {
        // Midpoint of a bound pair as a float, for example 100 and 200 give 150.0.
        return (from + to) / 2f;
    }

    private static void tap(radarFragment radar, float x, float y) {
        touch(radar.getView(), MotionEvent.ACTION_DOWN, x, y);
        // A down and an up at the same point make a tap, with queued work run after each.
        touch(radar.getView(), MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both event times are now and meta state is 0, and the touch goes through the view's
        // normal dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        TestApp.idle();
    }

    private NotesDbAdapter db() {
        // A new adapter is opened on each call and is not closed here.
        return new NotesDbAdapter(app).open();
    }
}
