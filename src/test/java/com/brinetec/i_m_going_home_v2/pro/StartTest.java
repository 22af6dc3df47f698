/*
 * Robolectric tests of the app's start. One test covers a first launch that goes to the intro,
 * then a later launch that signs in, opens the radar and leaves the settings table filled. The
 * other covers a version-1 database whose saved point must still be listed after the app takes it
 * over. Robolectric gives each test a fresh application, so the two launches in the first test
 * share state only within that test.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOpensIntroThenLaterRunsOpenRadarSignedInWithSettingsSeeded() {
        // No preference or permission is set up here, so this launch meets the app as never run
        // and must open MyIntro and finish itself.
        AuthenticatingActivity first = Robolectric.buildActivity(AuthenticatingActivity.class).setup().get();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(MyIntro.class.getName(), intro.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The test changes nothing between the two launches, so whatever makes this second launch
        // open MainActivity was stored by the first launch.
        AuthenticatingActivity later = Robolectric.buildActivity(AuthenticatingActivity.class).setup().get();
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Idling runs the work posted during setup, such as fragment commits, before the fragment
        // container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof radarFragment);
        assertEquals("5", activity.version);

        NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor settings = db.fetchSetting();
        // The settings table must hold eleven seeded rows, and the first row the cursor returns
        // must have the key checked below.
        assertEquals(11, settings.getCount());
        settings.moveToFirst();
        assertEquals("Speak_degrees_key", settings.getString(0));
        settings.close();
        db.close();
    }

    @Test
    public void aVersionOneDatabaseGetsTheNewTablesAndKeepsItsPoints() {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh test application has no databases folder yet, and opening a database by File
        // needs its parent folder to exist.
        app.getDatabasePath("data").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("data"), null);
        old.execSQL("create table notes (_id integer primary key autoincrement, "
                + "title text not null, keylon text not null, keylat text not null);");
        old.execSQL("insert into notes (title, keylon, keylat) values (?, ?, ?)", new Object[]{"Dacha", "37.6", "55.7"});
        // Storing version 1 marks the file as the old schema, which the app must bring up to date
        // without losing the row inserted above.
        old.setVersion(1);
        old.close();

        MainActivity main = TestApp.startMain();
        // Bottom bar item 2 opens the points screen, where the old row must appear as the first
        // entry.
        ListView points = TestApp.open(main, 2).getView().findViewById(R.id.listView2);
        assertEquals("Dacha", ((TextView) points.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
    }
}
