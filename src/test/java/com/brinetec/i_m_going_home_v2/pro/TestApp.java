package com.brinetec.i_m_going_home_v2.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a user does after the intro, and drives MainActivity's screens. */
public final class TestApp {
    private TestApp() {
    }

    /** Location granted, intro already seen: the launcher signs in and opens MainActivity. */
    public static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.getSharedPreferences(AuthenticatingActivity.EDUCATION_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(AuthenticatingActivity.EDUCATION_PREFERENCES_INTRO, false).commit();
        AuthenticatingActivity launcher = Robolectric.buildActivity(AuthenticatingActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    /** Taps bottom bar item {@code index} and returns the screen it opened. */
    public static Fragment open(MainActivity main, int index) {
        main.bottomBar.getChildAt(index).performClick();
        idle();
        return main.getFragmentManager().findFragmentById(R.id.frgmCont);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
