package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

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
        AuthenticatingActivity first = Robolectric.buildActivity(AuthenticatingActivity.class).setup().get();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(MyIntro.class.getName(), intro.getComponent().getClassName());
        assertTrue(first.isFinishing());

        AuthenticatingActivity later = Robolectric.buildActivity(AuthenticatingActivity.class).setup().get();
        Intent main = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof radarFragment);
        assertEquals("5", activity.version);

        NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor settings = db.fetchSetting();
        assertEquals(11, settings.getCount());
        settings.moveToFirst();
        assertEquals("Speak_degrees_key", settings.getString(0));
        settings.close();
        db.close();
    }
}
