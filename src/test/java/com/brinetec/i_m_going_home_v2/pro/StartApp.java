package com.brinetec.i_m_going_home_v2.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import com.github.paolorotolo.appintro.AppIntro2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (run with {@code mvn -B test -Dtest=StartApp}): the launcher, the
 * intro's Skip, the sign-in and MainActivity on the radar with a GPS fix, drawn to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a common phone's 1080x1920 px screen
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        Intent next = follow(Robolectric.buildActivity(AuthenticatingActivity.class).setup().get());
        Activity intro = Robolectric.buildActivity(MyIntro.class, next).setup().get();
        intro.findViewById(AppIntro2.SKIP_BUTTON_ID).performClick();
        next = follow(Robolectric.buildActivity(AuthenticatingActivity.class, follow(intro)).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        ShadowGpsLocationManager gps = ShadowGpsLocationManager.get();
        gps.sendSatellites(ShadowGpsLocationManager.satellites(8, 6));
        gps.sendFix(55.75, 37.61, 5);
        // the radar polls the running services once a second on its own timer
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // The radar sizes its picture by its canvas, as a phone gives each view one of its own
        // size; drawn with the screen, its canvas would be the whole screen, so it is drawn apart.
        View radar = main.getFragmentManager().findFragmentById(R.id.frgmCont).getView();
        Bitmap radarBitmap = Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888);
        radar.draw(new Canvas(radarBitmap));
        int[] at = new int[2];
        radar.getLocationInWindow(at);
        canvas.drawBitmap(radarBitmap, at[0], at[1], null);
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen (" + main.getFragmentManager().findFragmentById(R.id.frgmCont)
                .getClass().getSimpleName() + ") written to " + png.getAbsolutePath());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof radarFragment);
    }

    private static Intent follow(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
