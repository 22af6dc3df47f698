/*
 * Drives the points screens of MainActivity end to end under Robolectric: saving a fix or typed
 * coordinates as a point, the saved-points list with its sorting, distances and row dialog, the
 * edit screen, and GPX import from the document picker or the older folder route. Each test opens
 * a screen with TestApp.open, acts on its views, lets queued main-thread work run with
 * TestApp.idle, and then checks the notes table through rows(), the current target through
 * fetch_Current_target and the cloud copy through cloudPoint. GPS input comes from
 * ShadowGpsLocationManager, and the radar checks reuse RadarTest's pollServices, draw and texts
 * helpers.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 5, 7, 8 and 9: new point, points list, edit point, GPX import. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    private MainActivity main;
    /**
     * A second adapter on the app's notes database, opened here so each test can seed rows and
     * read back what the screens wrote.
     */
    private NotesDbAdapter db;

    @Before
    public void setUp() {
        // the GPX import inserts on an AsyncTask; run it at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The executor override must come before the activity starts, so every import started
        // during the test already uses it.
        main = TestApp.startMain();
        db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
    }

    @Test
    public void newPointSavesTheFixAsCurrentTargetWithItsCloudCopy() throws Exception {
        // The fix is sent before the target screen opens, so that screen already has these
        // coordinates to save when the button is pressed.
        ShadowGpsLocationManager.get().sendFix(55.75, 37.61, 5);
        // Index 4 of the bottom bar is the new-target screen and index 2 is the saved-points list,
        // as the bottom-bar test in RadarTest checks.
        Fragment target = TestApp.open(main, 4);
        ((TextView) target.getView().findViewById(R.id.autoCompleteTextView1)).setText("Home");
        target.getView().findViewById(R.id.onepoints).performClick();
        TestApp.idle();

        // Latitude and longitude come back through Cursor.getDouble and Double.toString, so they
        // print as 55.75 and not as the typed text.
        assertEquals("Home 55.75 37.61", rows().get(0));
        Cursor current = db.fetch_Current_target();
        current.moveToFirst();
        // Column 0 of the current target holds the name, column 2 the target kind and column 3 the
        // latitude.
        assertEquals("Home point 55.75", current.getString(0) + " " + current.getString(2) + " " + current.getDouble(3));
        // The cloud copy keeps the coordinates as strings, so they are compared as "55.75" and not
        // as doubles.
        Map<?, ?> cloud = cloudPoint("Home");
        assertEquals("55.75", cloud.get("lat"));
        assertEquals("37.61", cloud.get("lon"));
        // After a save the app returns to the radar, so the fragment in the container is expected
        // to be the radar.
        Fragment radar = main.getFragmentManager().findFragmentById(R.id.frgmCont);
        assertTrue(radar instanceof radarFragment);

        // 195.9 m north of the point, the radar measures to it (the distance shows in the next frame)
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(8, 6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Worked number: 55.75176 − 55.75 = 0.00176 degrees of latitude, and at about 111 km per
        // degree that is roughly 195 m, so the expected text reads 0 km and 195 meters.
        ShadowGpsLocationManager.get().sendFix(55.75176, 37.61, 5);
        RadarTest.pollServices();
        RadarTest.draw(radar.getView());
        assertTrue(RadarTest.texts(RadarTest.draw(radar.getView())).contains("Distance 0 km 195 meters"));
    }

    @Test
    public void manualEntryFromTheListRefusesABadCoordinateAndDatesShortNames() {
        // Pressing the manual-entry button on the list opens the target screen with its manual
        // checkbox already ticked.
        Fragment list = TestApp.open(main, 2);
        list.getView().findViewById(R.id.button_enter_coordinates_manually).performClick();
        TestApp.idle();
        Fragment target = main.getFragmentManager().findFragmentById(R.id.frgmCont);
        assertTrue(((CheckBox) target.getView().findViewById(R.id.checkBox_manually)).isChecked());
        ((TextView) target.getView().findViewById(R.id.autoCompleteTextView1)).setText("x");
        ((EditText) target.getView().findViewById(R.id.edit_latitude)).setText("north");
        ((EditText) target.getView().findViewById(R.id.edit_longitude)).setText("37.6");
        target.getView().findViewById(R.id.onepoints).performClick();
        TestApp.idle();
        // A latitude of "north" cannot be parsed, so nothing is saved and the target screen stays
        // open for the user to correct it.
        assertTrue(rows().isEmpty());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof target_Fragment);

        ((EditText) target.getView().findViewById(R.id.edit_latitude)).setText("55.7");
        target.getView().findViewById(R.id.onepoints).performClick();
        TestApp.idle();
        // The one-letter name "x" is not stored as typed: the expected row begins with a time, a
        // day, free text and a four-digit year, followed by the coordinates.
        String row = rows().get(0);
        assertTrue(row, row.matches("\\d\\d:\\d\\d \\d\\d .+ \\d{4} .+ 55\\.7 37\\.6"));
    }

    @Test
    public void listSortsByDateOrNameAndShowsDistancesAfterTheTick() throws Exception {
        // Tver is inserted first, so it heads the list in its default date order even though
        // Kremlin comes first by name.
        db.InsertToOldTable("Tver", 56.86, 35.90);
        db.InsertToOldTable("Kremlin", 55.752, 37.617);
        ShadowGpsLocationManager.get().sendFix(55.75, 37.61, 5);
        Fragment list = TestApp.open(main, 2);
        assertEquals("Tver", rowText(list, 0, R.id.textViewName));
        tick();
        // Row 1 is Kremlin, about half a kilometre from the fix, so the metric text shows 0 km and
        // some meters; distances only appear once the list's timer has ticked.
        String distance = rowText(list, 1, R.id.textViewDistance);
        assertTrue(distance, distance.matches("Distance 0 km \\d+ meters"));

        list.getView().findViewById(R.id.radioButtonAlphabetically).performClick();
        TestApp.idle();
        assertEquals("Kremlin", rowText(list, 0, R.id.textViewName));

        // The units preference is read when the list opens, so the list is reopened after it is
        // written.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("imperial_units_key", true).commit();
        list = TestApp.open(main, 2);
        tick();
        // Worked number: Tver is about 1.11 degrees north and 1.71 degrees west of the fix,
        // roughly 162 km or 101 miles, which matches "1xx miles". Kremlin would show 0 miles, so
        // row 0 being Tver means the reopened list is back in date order.
        distance = rowText(list, 0, R.id.textViewDistance);
        assertTrue(distance, distance.matches("Distance 1\\d\\d miles \\d+ yards"));
    }

    @Test
    public void goStartsPointGuidanceOnlyWithTwoSatellites() {
        db.InsertToOldTable("Car", 55.751, 37.618);
        Fragment list = TestApp.open(main, 2);
        // With no satellites reported, choosing Go shows the no-fix dialog and starts no service.
        choose(list, 0, 0);
        assertEquals(main.getString(R.string.GPS_NO_FIX_SATTELITE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        // Four satellites visible and two used are enough for Go from the list; the radar's own Go
        // button refuses two used satellites, as RadarTest shows.
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(4, 2));
        choose(list, 0, 0);
        assertEquals(Go_home_point_service.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        // Go also records the chosen row as the current target, with kind "point".
        Cursor current = db.fetch_Current_target();
        current.moveToFirst();
        assertEquals("Car point", current.getString(0) + " " + current.getString(2));
    }

    @Test
    public void deleteRemovesThePointAndClearsItAsCurrentTarget() {
        db.InsertToOldTable("Car", 55.751, 37.618);
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(4, 2));
        Fragment list = TestApp.open(main, 2);
        // Go is chosen first so the point becomes the current target, which the Delete choice must
        // then clear as well as remove the row.
        choose(list, 0, 0);
        choose(list, 0, 1);
        assertTrue(rows().isEmpty());
        assertEquals(0, db.fetch_Current_target().getCount());
        assertEquals(0, ((ListView) list.getView().findViewById(R.id.listView2)).getCount());
    }

    @Test
    public void shareSendsTheNameAndMapLink() {
        db.InsertToOldTable("Car", 55.751, 37.618);
        choose(TestApp.open(main, 2), 0, 2);
        // The app starts a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Car", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text body joins the point name with a map link built from its latitude and
        // longitude.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Car https://www.google.ru/maps/place/55.751,37.618 "));
    }

    @Test
    public void editShowsThePointAndSavesItOrCancelsUnchanged() {
        db.InsertToOldTable("Car", 55.751, 37.618);
        choose(TestApp.open(main, 2), 0, 3);
        Fragment edit = main.getFragmentManager().findFragmentById(R.id.frgmCont);
        assertTrue(edit instanceof update_point_Fragment);
        TextView name = edit.getView().findViewById(R.id.autoCompleteTextView1);
        EditText lat = edit.getView().findViewById(R.id.edit_latitude);
        assertEquals("Car 55.751 37.618", name.getText() + " " + lat.getText() + " "
                + ((EditText) edit.getView().findViewById(R.id.edit_longitude)).getText());
        name.setText("Parking");
        // Cancelling discards the typed name "Parking" and returns to the list with the row
        // unchanged.
        edit.getView().findViewById(R.id.button_cansel).performClick();
        TestApp.idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof pointsFragment);
        assertEquals("Car 55.751 37.618", rows().get(0));

        // The edit screen is opened again from the list fragment now in the container, because the
        // earlier list was replaced.
        choose(main.getFragmentManager().findFragmentById(R.id.frgmCont), 0, 3);
        edit = main.getFragmentManager().findFragmentById(R.id.frgmCont);
        ((TextView) edit.getView().findViewById(R.id.autoCompleteTextView1)).setText("Parking");
        ((EditText) edit.getView().findViewById(R.id.edit_latitude)).setText("55,8"); // a decimal comma is refused
        edit.getView().findViewById(R.id.onepoints).performClick();
        TestApp.idle();
        // The refused comma leaves both the stored row and the edit screen in place.
        assertEquals("Car 55.751 37.618", rows().get(0));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof update_point_Fragment);
        ((EditText) edit.getView().findViewById(R.id.edit_latitude)).setText("55.8");
        edit.getView().findViewById(R.id.onepoints).performClick();
        TestApp.idle();
        // A valid save updates the row in place (still row 0, no new row), updates its cloud copy
        // and returns to the list.
        assertEquals("Parking 55.8 37.618", rows().get(0));
        assertEquals("55.8", cloudPoint("Parking").get("lat"));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof pointsFragment);
    }

    @Test
    public void gpxFromThePickerAddsItsWaypoints() throws Exception {
        Fragment list = TestApp.open(main, 2);
        list.getView().findViewById(R.id.id_button_import_gpx).performClick();
        // The picker intent is only peeked here, so pick() can take it again and answer it.
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // Each waypoint's lat and lon attributes and its name element become one row, in file
        // order.
        pick(gpx("<wpt lat=\"1\" lon=\"2\"><name>A</name></wpt><wpt lat=\"3\" lon=\"4\"><name>B</name></wpt>"
                + "<wpt lat=\"5\" lon=\"6\"><name>C</name></wpt>"));
        assertEquals(List.of("A 1.0 2.0", "B 3.0 4.0", "C 5.0 6.0"), rows());
        // The list view reloads after the import, so all three rows show without reopening the
        // screen.
        assertEquals(3, ((ListView) list.getView().findViewById(R.id.listView2)).getCount());
    }

    @Test
    public void gpxWithoutWaypointsOrMalformedAddsNothing() throws Exception {
        TestApp.open(main, 2).getView().findViewById(R.id.id_button_import_gpx).performClick();
        // The waypoint element is never closed, so the XML cannot be parsed and the invalid-GPX
        // toast appears.
        pick(gpx("<wpt lat=\"1\" lon=\"2\"><name>A</name>"));
        assertEquals(main.getString(R.string.invalid_gpx), ShadowToast.getTextOfLatestToast());

        TestApp.open(main, 2).getView().findViewById(R.id.id_button_import_gpx).performClick();
        // A well-formed file that holds only a track and no waypoints gives the no-points toast
        // and adds no rows.
        pick(gpx("<trk><name>T</name></trk>"));
        assertEquals(main.getString(R.string.no_point_gpx), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void oldAndroidFolderImportCopiesTheSampleAndKeepsTheLineRules() throws Exception {
        Fragment list = TestApp.open(main, 2);
        // Android before 4.4: the import button takes this branch (the host here is newer)
        Method folder = pointsFragment.class.getDeclaredMethod("check_mPath_mkdirs");
        // The method is private, so reflection is needed to reach the branch that older platforms
        // take from the import button.
        folder.setAccessible(true);
        folder.invoke(list);
        TestApp.idle();
        // Item 0 of the file dialog picks the first offered file; after the first run this imports
        // the bundled sample file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.idle();
        // The sample file brings three named points with full-precision coordinates.
        assertEquals(List.of("Home 55.75393 37.620795", "Car 55.751244 37.618423", "Camp 55.760186 37.618711"), rows());

        // The file is written straight into raus_gpx, relying on the first run having left that
        // folder on external storage.
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "raus_gpx/a.gpx"))) {
            out.write("<gpx>\n<wpt lon=\"2\" lat=\"1\">\n<name>LonFirst</name>\n</wpt>\n"
                    + "<wpt lat=\"3\" lon=\"4\">\n<name></name>\n</wpt>\n</gpx>\n");
        }
        folder.invoke(list);
        TestApp.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.idle();
        // The folder import reads line by line: the waypoint with lon before lat adds no row, and
        // the waypoint with an empty name is stored under the name "1", so exactly one row is
        // added after the three sample rows.
        assertEquals("1 3.0 4.0", rows().get(3));
        assertEquals(4, rows().size());
    }

    /** Name, latitude and longitude of every notes row, in insertion order. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor c = db.fetchPoints();
        while (c.moveToNext()) {
            // Column 1 is the name and columns 2 and 3 are latitude and longitude; reading them as
            // doubles makes "1" print as 1.0.
            rows.add(c.getString(1) + " " + c.getDouble(2) + " " + c.getDouble(3));
        }
        c.close();
        return rows;
    }

    private static Map<?, ?> cloudPoint(String name) {
        // Reads the current user's MyWayPoint node under Waypoint as a map of child keys to point
        // maps.
        Map<?, ?> points = (Map<?, ?>) FirebaseDatabase.getInstance().getReference("Waypoint")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("MyWayPoint").getValue();
        // The child keys are not known to the test, so each point is matched by its name field
        // instead.
        for (Object point : points.values()) {
            if (name.equals(((Map<?, ?>) point).get("name"))) return (Map<?, ?>) point;
        }
        // Failing here instead of returning null makes a missing cloud copy show up as an
        // assertion failure naming the point.
        throw new AssertionError("no cloud copy of " + name);
    }

    /** Taps list row {@code row} and then dialog item {@code item} (0 Go, 1 Delete, 2 Share, 3 Edit). */
    private static void choose(Fragment list, int row, int item) {
        ListView view = list.getView().findViewById(R.id.listView2);
        // Position and id are both passed as the row index; the click opens the row's action
        // dialog, whose item is then tapped.
        view.performItemClick(view.getChildAt(row), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        TestApp.idle();
    }

    private static String rowText(Fragment list, int row, int id) {
        ListView view = list.getView().findViewById(R.id.listView2);
        return ((TextView) view.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The list's timer runs on its own thread once a second and posts to the main thread. */
    private static void tick() throws InterruptedException {
        // 1500 ms of real time lets the one-second timer fire at least once; the idle then runs
        // what it posted to the main thread.
        Thread.sleep(1500);
        TestApp.idle();
    }

    private Uri gpx(String body) throws Exception {
        // The same cache file is overwritten on each call, so only the latest body is ever picked.
        File file = new File(main.getCacheDir(), "picked.gpx");
        try (FileWriter out = new FileWriter(file)) {
            // The body is wrapped in an XML declaration and a gpx root, so a test passes only the
            // waypoint or track elements.
            out.write("<?xml version=\"1.0\"?><gpx version=\"1.1\">" + body + "</gpx>");
        }
        return Uri.fromFile(file);
    }

    private void pick(Uri uri) {
        // This takes the picker request off the queue, so each pick needs a fresh press of the
        // import button.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // A result of RESULT_OK with the file Uri as data stands for the user choosing that file
        // in the picker.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        TestApp.idle();
    }
}
