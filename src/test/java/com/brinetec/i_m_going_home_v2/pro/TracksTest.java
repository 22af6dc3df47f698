/*
 * Robolectric tests of track recording and the tracks list, driven through MainActivity as a user
 * would. REC on the new point screen starts the recording service, which the test then runs by
 * hand while ShadowGpsLocationManager feeds it fixes. Both tests record a track named Walk through
 * record and read the results back through NotesDbAdapter. The second test also uses the list's
 * item dialog through choose, first to make the track the target and then to delete it.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Jobs 6 and 10: recording a track from the new point screen, and the tracks list. */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started app and its own
     * open database.
     */
    private final MainActivity main = TestApp.startMain();
    private final NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();

    @Test
    public void recStoresTheTrackAndItsServiceRecordsEachFixUntilStopped() {
        int id = record("Walk");
        Cursor points = db.fetch_Current_way(id);
        // record sends four fixes, and only the two sent while the service runs are stored. The
        // fix at 55.74 comes before the service starts and the one at 55.77 after it is destroyed,
        // so the first stored latitude is 55.75.
        assertEquals(2, points.getCount());
        points.moveToFirst();
        assertEquals(55.75, points.getDouble(0), 0);

        ListFragment list = (ListFragment) TestApp.open(main, 3);
        ListView view = list.getListView();
        // The adapter builds the row for position 0 directly, and that row is read as a TextView
        // showing the track name.
        assertEquals("Walk", ((TextView) view.getAdapter().getView(0, null, view)).getText().toString());
    }

    @Test
    public void goTargetsTheFirstPointOfTheTrackAndDeleteRemovesItAll() {
        int id = record("Walk");
        ShadowGpsLocationManager.get().sendSatellites(ShadowGpsLocationManager.satellites(4, 2));
        ListFragment list = (ListFragment) TestApp.open(main, 3);

        choose(list, 0);
        assertEquals(Go_home_way_service.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        Cursor current = db.fetch_Current_target();
        current.moveToFirst();
        // The target must be the track's first stored point, 55.75, 37.61, under the track name,
        // with way in its third column.
        assertEquals("Walk way 55.75 37.61", current.getString(0) + " " + current.getString(2) + " "
                + current.getDouble(3) + " " + current.getDouble(4));

        choose(list, 1);
        // Delete must clear the track, its points and the target that Go set, and leave the list
        // with no rows.
        assertEquals(0, db.fetchNameAndDateTrack().getCount());
        assertEquals(0, db.fetch_Current_way(id).getCount());
        assertEquals(0, db.fetch_Current_target().getCount());
        assertEquals(0, list.getListView().getCount());
    }

    /** REC on the new point screen, then the started service records two fixes and is stopped. */
    private int record(String name) {
        ShadowGpsLocationManager gps = ShadowGpsLocationManager.get();
        // This fix is sent before the service exists, so it never becomes a track point.
        gps.sendFix(55.74, 37.60, 5);
        target_Fragment target = (target_Fragment) TestApp.open(main, 4);
        ((TextView) target.getView().findViewById(R.id.autoCompleteTextView1)).setText(name);
        target.getView().findViewById(R.id.recktrak).performClick();
        TestApp.idle();

        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(GPS_reck_track_service.class.getName(), started.getComponent().getClassName());
        // Robolectric does not create started services by itself, so the intent is run here with
        // flags 0 and start id 1.
        ServiceController<GPS_reck_track_service> service =
                Robolectric.buildService(GPS_reck_track_service.class, started).create().startCommand(0, 1);
        // the service asks for a fix at most once a second
        gps.sendFix(55.75, 37.61, 5);
        // Idling the main looper for a second also moves the clock that sendFix stamps, so the
        // next fix is not dropped as too soon after this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gps.sendFix(55.76, 37.62, 5);
        TestApp.idle();
        // After destroy the service must stop recording. The fix at 55.77 below tests this,
        // because the tests expect only 2 stored points.
        service.destroy();
        gps.sendFix(55.77, 37.63, 5);

        Cursor tracks = db.fetchNameAndDateTrack();
        // The last row is taken as the new track, and its column 0 is returned as the id that
        // fetch_Current_way takes.
        tracks.moveToLast();
        assertEquals(name, tracks.getString(1));
        return tracks.getInt(0);
    }

    /** Taps the first track, then dialog item {@code item} (0 Go, 1 Delete). */
    private static void choose(ListFragment list, int item) {
        ListView view = list.getListView();
        // The tap always goes to row 0, so choose acts only on the first track.
        view.performItemClick(view.getChildAt(0), 0, 0);
        // The tap must open a list dialog, and clicking its item runs Go or Delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        TestApp.idle();
    }
}
