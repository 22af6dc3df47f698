/*
 * Robolectric tests that drive the guidance services end to end. Each test makes a target through
 * NotesDbAdapter, presses GO (radar or tracks list), and runs the service that was queued. It then
 * completes TextToSpeech init by hand, feeds GPS fixes and checks the spoken phrases. The helpers
 * share main, db and app, and each run() consumes one queued service start in order. speechReady
 * must follow the service's creation, because it takes the newest TextToSpeech instance.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ListFragment;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/** Jobs 11 and 12: voice guidance along a recorded track and to a saved point. */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    /**
     * Every walk runs along this meridian, so each 0.0001 degree of latitude is about 11.1 m; five
     * fixes 0.0001 apart give the 44 m traveled asserted below.
     */
    private static final double LON = 37.0;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private NotesDbAdapter db;

    @Before
    public void start() {
        main = TestApp.startMain();
        db = new NotesDbAdapter(app).open();
        // Makes the device language available to the shadow engine; without it the services take
        // the no-voice path.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(6, 5));
    }

    @Test
    public void wayGuidanceSpeaksAlongTheTrackAndStopsOnArrival() {
        Go_home_way_service way = goAlongTrack().get();
        TextToSpeech tts = speechReady();
        closeApp();
        // Walking south from 55.0020 to 55.0016 covers 0.0004 degrees, about 44 m, toward the
        // way's first point at 55.0.
        walk(55.0020, 55.0019, 55.0018, 55.0017, 55.0016);
        way.calculate_triangulation_2(); // what the timer runs at each interval

        // 167 m of legs left down to the first point of the way, plus 11 m to the way
        assertSpoken(tts, "Go to target Home way", "right way", "distance 178 meters", "speed 0 km/h",
                "distance traveled 44 meters", "time passed", "time remaining");
        // While walking along the way, "right way" is spoken and no turn in degrees.
        assertFalse(spoken(tts).contains("degrees"));

        walk(55.0012, 55.0008, 55.0004);
        // 55.00005 is about 5.6 m north of the first way point, near enough to count as arrival.
        fix(55.00005, LON);
        assertEquals("You have arrived at Home way", shadowOf(tts).getLastSpokenText().trim());
        // Arrival is spoken first; the service stops itself only once five seconds of main-looper
        // time have passed.
        assertFalse(shadowOf(way).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(way).isStoppedBySelf());
    }

    @Test
    public void aShakeSpeaksTheSummary() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        db.UpdateSettingPreference("shake_key", "true");
        goAlongTrack();
        TextToSpeech tts = speechReady();
        walk(55.0020, 55.0019, 55.0018);

        // 9.8 is about gravity at rest and must not count as a shake; 22 does, and brings the
        // toast and the spoken summary.
        shake(sensors, accelerometer, 9.8f);
        assertFalse(spoken(tts).contains("distance"));
        shake(sensors, accelerometer, 22f);
        assertEquals("Device has shaken.", ShadowToast.getTextOfLatestToast());
        // no way point within 20 m yet: the distance runs from the last one
        assertSpoken(tts, "distance 244 meters", "distance traveled 22 meters");
    }

    @Test
    public void goOnAnEmptyTrackStopsWayGuidance() {
        // A track name with no points under it.
        db.insertNewNameTrack("Nothing recorded");
        goOnLastTrack();

        // On a track without points the way service starts stop_GPS_go_home_way_service, and
        // running that service stops the way service.
        run(stop_GPS_go_home_way_service.class);
        assertEquals(Go_home_way_service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theNotificationTapStopsGuidance() throws Exception {
        Go_home_way_service way = goAlongTrack().get();
        // The foreground notification's content intent starts the matching stop service, which
        // run() then creates.
        shadowOf(way).getLastForegroundNotification().contentIntent.send();
        run(stop_GPS_go_home_way_service.class);
        assertEquals(Go_home_way_service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Point guidance has its own stop service, and each stop service stops only its own
        // guidance.
        Go_home_point_service point = goToPoint("Well", 55.001, LON).get();
        shadowOf(point).getLastForegroundNotification().contentIntent.send();
        run(stop_GPS_go_home_point_service.class);
        assertEquals(Go_home_point_service.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pointGuidanceSpeaksTowardThePointAndStopsOnArrival() {
        Go_home_point_service point = goToPoint("Well", 55.0004, 37.0030).get();
        TextToSpeech tts = speechReady();
        closeApp();
        // Walking north along 37.0 ends at the point's latitude, with the point 0.003 degrees of
        // longitude to the east.
        walk(55.0000, 55.0001, 55.0002, 55.0003, 55.0004);
        point.calculate_triangulation_point();

        // walking north, the point is due east, 191 m away
        assertSpoken(tts, "Go to target Well", "turn right 90 degrees", "distance 191 meters", "speed 0 km/h",
                "distance traveled 44 meters", "time passed", "time remaining");

        // 37.0029 is 0.0001 degree, about 6.4 m at this latitude, west of the point, which counts
        // as arrival.
        fix(55.0004, 37.0029);
        assertEquals("You have arrived at Well", shadowOf(tts).getLastSpokenText().trim());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(point).isStoppedBySelf());
    }

    @Test
    public void withoutSpeechTtsInsertOpensAndOffersSettingsOrAnEngine() {
        ServiceController<Go_home_way_service> way = goAlongTrack();
        // An ERROR init status makes the way service stop itself and open TTS_insert.
        speechReady(TextToSpeech.ERROR);
        assertTrue(shadowOf(way.get()).isStoppedBySelf());
        Intent ttsInsert = shadowOf(app).getNextStartedActivity();
        assertEquals(TTS_insert.class.getName(), ttsInsert.getComponent().getClassName());

        ShadowTextToSpeech.reset(); // no voice for the device's language
        ServiceController<Go_home_point_service> point = goToPoint("Well", 55.001, LON);
        // Init succeeds, but with no voice for the language the point service likewise stops and
        // opens TTS_insert.
        speechReady(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(point.get()).isStoppedBySelf());
        assertEquals(TTS_insert.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Both choices are made on a TTS_insert built from the intent the way service started.
        assertEquals("com.android.settings.TTS_SETTINGS", choose(ttsInsert, 0).getAction());
        assertEquals("market://search?q=tts engine speech synthesizer", choose(ttsInsert, 1).getDataString());
    }

    @Test
    public void intervalRowIsInSecondsAndANonNumberIsAMinute() throws Exception {
        Go_home_way_service seeded = goAlongTrack().get();
        // 50 000 ms is the interval the seeded settings give.
        assertEquals(50_000, seeded.NOTIFY_INTERVAL);
        db.UpdateSettingPreference("Speak_interval_key", "often");
        seeded.calculate_triangulation_2();
        // NOTIFY_INTERVAL is re-read from the settings on each calculation, so the new row shows
        // after one call.
        assertEquals(60_000, seeded.NOTIFY_INTERVAL);

        // "1" is one second, so the 1.5 s sleep lets the timer fire once.
        db.UpdateSettingPreference("Speak_interval_key", "1");
        main.check_and_starting_servis_go_home();
        ServiceController<Go_home_way_service> quick = run(Go_home_way_service.class);
        TextToSpeech tts = speechReady();
        Thread.sleep(1500); // the timer runs on its own thread and posts to the main thread
        TestApp.idle();
        quick.destroy();
        // No fix arrives after the start, so the distance traveled is 0.
        assertSpoken(tts, "distance traveled 0 meters");
    }

    @Test
    public void turnSideAndClockFaceFromTheWalkingAndTargetBearings() {
        // the settings rows are read by position: row 1 turns the clock-face hint on, row 0 (degrees) goes off below
        db.UpdateSettingPreference("Speak_hours_key", "true");
        // The point lies 0.003 degrees east of the walker's last fix, so after walking north it is
        // 90 degrees right, three o'clock.
        Go_home_point_service east = goToPoint("East", 55.0004, 37.0030).get();
        walk(55.0000, 55.0001, 55.0002, 55.0003, 55.0004); // walking north
        TextToSpeech tts = speechReady();
        east.calculate_triangulation_point();
        assertSpoken(tts, "turn right 90 degrees", "turn to three o'clock");

        // a way whose next point is 32 m west of the walker
        Go_home_way_service west = wayThrough("West way", 36.9990, 36.9995, 37.0);
        // The walker is still at 55.0004, 37.0; the way's next point, 36.9995, is 0.0005 degrees
        // west, about 0.0005 × 111320 m × cos 55° ≈ 32 m.
        tts = speechReady();
        west.calculate_triangulation_2();
        assertSpoken(tts, "turn left 90 degrees", "turn to nine o'clock");

        // With degrees off, the next calculation adds no "degrees", so the count stays at the one
        // from the first call.
        db.UpdateSettingPreference("Speak_degrees_key", "false");
        west.calculate_triangulation_2();
        assertEquals(1, count(spoken(tts), "degrees"));

        // the mirror way, 32 m east: the right-hand hint is spoken as a phrase of its own
        Go_home_way_service eastWay = wayThrough("East way", 37.0010, 37.0005, 37.0);
        tts = speechReady();
        eastWay.calculate_triangulation_2();
        // On failure the message shows all spoken text.
        assertTrue(spoken(tts), shadowOf(tts).getSpokenTextList().stream().anyMatch(t -> t.trim().equals("turn to three o'clock")));
    }

    @Test
    public void wayGuidanceStoppedWithoutLocationPermissionStillReleasesTheWakeLock() {
        ServiceController<Go_home_way_service> way = goAlongTrack();
        // Permissions are revoked only after the service has started, so onDestroy runs without
        // them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        way.destroy();
        // The wake lock taken for guidance must be released even so.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void remainingTimeByTheRuleOfThree() {
        Go_home_point_service point = goToPoint("Well", 55.00271, LON).get();
        TextToSpeech tts = speechReady();
        // 0.0009 degrees is about 100 m; the point at 55.00271 lies 0.00181 degrees, about 201 m,
        // beyond the last fix.
        walk(55.0000, 55.0003, 55.0006, 55.0009); // 100 m walked, 201 m left
        // Moving the start time back ten minutes: 100 m in 10 minutes gives 201 m in about 20
        // minutes.
        point.GoingTime -= 10 * 60 * 1000; // as if the walk took ten minutes
        point.calculate_triangulation_point();
        assertSpoken(tts, "time passed 10 minutes", "time remaining 20 minutes");
    }

    /** Records a five-point track north of home and starts way guidance from the tracks list. */
    private ServiceController<Go_home_way_service> goAlongTrack() {
        long track = db.insertNewNameTrack("Home way");
        // Five points 0.0005 degrees, about 56 m, apart, from 55.0 north to 55.002.
        for (int i = 0; i <= 4; i++) {
            db.InsertNewPoint((int) track, 55.0 + 0.0005 * i, LON, 3, 100, "Home way");
        }
        return goOnLastTrack();
    }

    /** A way through these longitudes at the walker's latitude, made the target; radar GO starts it. */
    private Go_home_way_service wayThrough(String name, double... longitudes) {
        long track = db.insertNewNameTrack(name);
        for (double lon : longitudes) {
            db.InsertNewPoint((int) track, 55.0004, lon, 3, 0, name);
        }
        // Replaces the current target with this way, its first point as the target position.
        db.DeleteFromCurrentTarget(0);
        db.InsertFromCurrentTarget((int) track, name, 55.0004, longitudes[0]);
        main.check_and_starting_servis_go_home();
        return run(Go_home_way_service.class).get();
    }

    /** Go on the last track of the tracks list. */
    private ServiceController<Go_home_way_service> goOnLastTrack() {
        ListFragment tracks = (ListFragment) TestApp.open(main, 3);
        // Clicks the last row, the track just inserted; item 0 of the dialog that opens is GO.
        tracks.getListView().performItemClick(null, tracks.getListAdapter().getCount() - 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return run(Go_home_way_service.class);
    }

    /** Saves a point, makes it the current target (as radar TARGETS does) and presses radar GO. */
    private ServiceController<Go_home_point_service> goToPoint(String name, double lat, double lon) {
        long id = db.InsertToOldTable(name, lat, lon);
        // Replaces the current target with the point just saved.
        db.DeleteFromCurrentTarget((int) id);
        db.InsertFromCurrentTargetPoints((int) id, name, lat, lon);
        main.check_and_starting_servis_go_home();
        return run(Go_home_point_service.class);
    }

    /** Back out of the app: MainActivity is destroyed and stops taking fixes. */
    private void closeApp() {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
    }

    private <T extends Service> ServiceController<T> run(Class<T> service) {
        // The assertion fails if another service was queued first.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Built from the captured intent so its extras reach the service; create runs before
        // onStartCommand as on a device.
        return Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    private static TextToSpeech speechReady() {
        return speechReady(TextToSpeech.SUCCESS);
    }

    private static TextToSpeech speechReady(int status) {
        // Robolectric never completes TextToSpeech init by itself, so the newest engine's listener
        // is called by hand with the chosen status.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        return tts;
    }

    /** Fixes along the meridian LON, two seconds apart. */
    private static void walk(double... latitudes) {
        for (double lat : latitudes) {
            fix(lat, LON);
            // Two seconds of main-looper time between fixes let time-based values such as speed
            // and elapsed time advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    private static void fix(double lat, double lon) {
        // Each fix is reported with 3 m accuracy.
        ShadowGpsLocationManager.get().sendFix(lat, lon, 3f);
        TestApp.idle();
    }

    private static void shake(SensorManager sensors, Sensor accelerometer, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).build());
        TestApp.idle();
    }

    private static Intent choose(Intent ttsInsert, int item) {
        // setup() runs onCreate, which shows the dialog.
        Activity screen = Robolectric.buildActivity(TTS_insert.class, ttsInsert).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestApp.idle();
        // Choosing an item dismisses the dialog, and TTS_insert's dismiss listener finishes the
        // activity.
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String spoken(TextToSpeech tts) {
        // Runs of spaces are collapsed, so a phrase assembled with double spaces still matches
        // contains().
        return String.join(" | ", shadowOf(tts).getSpokenTextList()).replaceAll(" +", " ");
    }

    private static void assertSpoken(TextToSpeech tts, String... phrases) {
        String all = spoken(tts);
        for (String phrase : phrases) {
            assertTrue("'" + phrase + "' in: " + all, all.contains(phrase));
        }
    }

    private static int count(String text, String word) {
        // Limit -1 keeps trailing empty strings, so a match at the end counts: "a degrees" splits
        // into two parts, giving 1.
        return text.split(word, -1).length - 1;
    }
}
