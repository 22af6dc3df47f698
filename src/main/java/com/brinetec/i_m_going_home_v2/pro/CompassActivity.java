/*
 * Points an on-screen arrow toward a stored target and shows the distance to it and the current
 * speed, using GPS fixes and the phone's accelerometer and magnetometer. onCreate requests a GPS
 * fix each second, builds the inner Compass sensor listener, plays a satellite-wait animation, and
 * then getpref loads the current target and the saved hint preference. Each GPS fix updates the
 * speed, swaps the waiting animation for the dial on the first fix, and recomputes distance and
 * bearing_current_way. Each sensor event turns the arrow by the heading minus that bearing, and
 * SelectMagneticDirection counts sector changes to decide when calibration is done. If location
 * permission is missing, onCreate returns early and the later setup, including the compass, is
 * skipped.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.felipecsl.gifimageview.library.GifImageView;

import java.io.IOException;
import java.io.InputStream;

public class CompassActivity extends AppCompatActivity implements LocationListener {
    TextView NameText;
    TextView DistanceText;
    TextView SpeedText;
    RelativeLayout NoMagnitLayout;
    RelativeLayout NoDestinationLayout;
    ImageView Circle;
    private Compass compass;
    public float lat;
    public float lon;
    /**
     * Target coordinates loaded by getpref; a domlat of 0 stands for no target in getpref and
     * onLocationChanged.
     */
    public float domlat;
    public float domlon;
    /**
     * Private preferences file that holds the not_show_gif flag written by update_gif_show_pref
     * and read by getpref.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.brinetec.settings";
    public static final String NAMEDOM = "namedomIN";
    public static final String LATITUDEIN = "latitudeIN";
    public static final String LONGITUDEIN = "longitudeIN";
    String nemedom;
    Cursor Current_target_Cursor;
    private NotesDbAdapter mDbHelper;
    int Current_target_id;
    String Current_target_is_way;
    String Current_target_name;
    /**
     * Last heading relative to the target, in 0..360, written by adjustArrow and read by
     * SelectMagneticDirection.
     */
    float Correct_magnetic_direction_int = 0;
    /**
     * Bearing from the latest fix to the target in degrees east of north, as given by
     * Location.bearingTo (-180..180). It stays 0 until a fix arrives with a target set, so until
     * then the arrow shows the plain magnetic heading.
     */
    float bearing_current_way = 0;
    private static final String TAG = "CompassActivity";
    LocationManager lm2;
    SharedPreferences preferences;
    /**
     * Set on the first GPS fix so SetGifAnimation runs only once per activity instance.
     */
    boolean connection_sattelit = false;
    CheckBox checkBoxg;
    GifImageView gifView;
    GifImageView gifViewTwist;
    /**
     * Current and previous sector labels; SelectMagneticDirection compares them so that it counts
     * only changes.
     */
    String Correct_magnetic_direction_string = "NN";
    String old_orrect_magnetic_direction_string = "NN";

    /**
     * Mirrors the saved preference; true means the calibration hint and its checkbox stay hidden.
     */
    Boolean not_show_gif;
    /**
     * True once calibration is counted as done or the hint was switched off; only then does
     * Calculate_distance write the distance text.
     */
    boolean twisted_two_eights = false;
    /**
     * Counts entries into the NN and SS sectors, capped at 4 each.
     */
    int Number_of_changes_NN = 0;
    int Number_of_changes_SS = 0;
    int good_compass_accuracy = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getRotationMatrix is used without remapping axes, so the heading follows the device's
        // default portrait frame; a fixed orientation keeps the arrow consistent with it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_compass);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        checkBoxg = (CheckBox) findViewById(R.id.checkBoxgif);

        NoDestinationLayout = (RelativeLayout) findViewById(R.id.NoDestinationRelativeLayout);
        // Both overlays start visible; getpref hides the destination overlay when a target exists,
        // and onAccuracyChanged hides the sensor overlay.
        NoDestinationLayout.setVisibility(View.VISIBLE);

        NoMagnitLayout = (RelativeLayout) findViewById(R.id.NoMagnitRelativeLayout);
        NoMagnitLayout.setVisibility(View.VISIBLE);

        preferences.getBoolean("key_isPersonalized", false);
        lm2 = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        // With neither fine nor coarse permission the method stops here, so the text views,
        // compass and animations below are never set up; the lifecycle methods check compass for
        // null because of this.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Minimum time 1000 ms and minimum distance 0, so fixes keep arriving while standing
        // still.
        lm2.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);

        NameText = (TextView) findViewById(R.id.NameTextView);
        DistanceText = (TextView) findViewById(R.id.CalculatedTextView);
        SpeedText = (TextView) findViewById(R.id.SpeedTextView);

        // Placeholder text until the first fix replaces it.
        DistanceText.setText(getResources().getString(R.string.nosp));

        compass = new Compass(this);
        compass.arrowView = findViewById(R.id.main_image_hands);
        Circle = findViewById(R.id.main_image_dial);

        gifView = findViewById(R.id.gifImageView2);
        gifViewTwist = findViewById(R.id.gifImageView3);

       // Checking the box hides the hint now and stores true so getpref hides it on later
       // launches; unchecking stores false. The fields not_show_gif and twisted_two_eights are not
       // changed here.
       checkBoxg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (checkBoxg.isChecked()) {
                    checkBoxg.setVisibility(View.GONE);
                    gifViewTwist.setVisibility(View.GONE);
                    update_gif_show_pref("true");
                } else {
                    // The box was unchecked
                    update_gif_show_pref("false");
                }

            }
        });


        try {
            // Loads the satellite animation bytes into gifView, where they play until
            // SetGifAnimation stops them on the first fix.
            InputStream inputStream = getAssets().open("satellite.gif");
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            gifView.setBytes(bytes);
            gifView.startAnimation();
        }
        catch (IOException ex) {
            // A failed asset read only shows the error text; setup continues without the
            // animation.
            ex.printStackTrace();
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();

        }
        // Runs last because it writes to NameText, checkBoxg and gifViewTwist, which are found
        // above.
        getpref();

    }
    /**
     * Boolean.parseBoolean yields true only for "true" (case-insensitive); any other string stores
     * false. apply() writes in the background.
     */
    private void update_gif_show_pref(String chekit){
        SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("not_show_gif",Boolean.parseBoolean(chekit));
        editor.apply();
    }
    /**
     * Loads the current target from the first row of fetch_Current_target: column 0 name, 1 id, 2
     * way flag, 3 latitude, 4 longitude. The defaults are set first, so an empty result or any
     * exception leaves the placeholder name and coordinates 0,0.
     */
    private void getpref() {


        SharedPreferences pref = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        domlon = 0;
        domlat = 0;
        nemedom = getString(R.string.Not_current_target);

        try {


            mDbHelper = new NotesDbAdapter(this);
            mDbHelper.open();

            Current_target_Cursor = mDbHelper.fetch_Current_target();

            // No current target row: the coordinates stay 0, so no distance is computed later.
            if (Current_target_Cursor.getCount() == 0) {

                nemedom = getString(R.string.Not_current_target);
                Current_target_id = 0;
                Current_target_is_way = "not";
                domlon = 0;
                domlat = 0;
            } else {

                // Only the first row is read, even if the query returns several.
                Current_target_Cursor.moveToPosition(0);
                nemedom = Current_target_Cursor.getString(0);
                Current_target_id = Current_target_Cursor.getInt(1);
                Current_target_is_way = Current_target_Cursor.getString(2);

                domlon = Current_target_Cursor.getFloat(4);
                domlat = Current_target_Cursor.getFloat(3);

            }

            Current_target_Cursor.close();
            mDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        NameText.setText(nemedom);

        // Defaults to false, so the hint shows until the user opts out.
        not_show_gif = pref.getBoolean("not_show_gif", false);
        if (not_show_gif) {
            checkBoxg.setVisibility(View.GONE);
            gifViewTwist.setVisibility(View.GONE);
            // Opting out counts as calibrated, so distance text appears from the first fix.
            twisted_two_eights = true;
        }

        // A target lying exactly on latitude 0 is also treated as no target here.
        if (domlat != 0) {
            NoDestinationLayout.setVisibility(View.GONE);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow acts like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                // up button in action bar clicked; go back
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Low-pass filters accelerometer and magnetometer readings, turns them into a 0..360 heading,
     * and rotates arrowView by that heading relative to the target bearing.
     */
    public class Compass implements SensorEventListener {
        private static final String TAG = "Compass";
        private SensorManager sensorManager;
        private Sensor gsensor;
        private Sensor msensor;

        // тригонометричні поля для позначення положення смартфону
        private float[] mGravity = new float[3]; // вектор напрямку гравітації Землі в системі координат смартфона
        private float[] mGeomagnetic = new float[3]; // вектор напрямку магнітного поля Землі в системі координат смартфона
        private float azimuth = 0f; // кут напрямку від Північноо полюса в площині Землі від 0 до 360 градусів
        private float currectAzimuth = 0;  // попередній кут стрілки, з якого починається анімація повороту

        public ImageView arrowView = null; // стрілка (читай фон) наружного циферблата

        /**
         * Uses the device's default accelerometer and magnetometer; no sensor is registered until
         * start().
         */
        public Compass(Context context) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        /**
         * SENSOR_DELAY_GAME gives a fairly fast event rate, so the arrow gets many small animation
         * updates.
         */
        public void start() {
            sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_GAME);
        }

        /**
         * Unregisters this listener from both sensors in one call.
         */
        public void stop() {
            sensorManager.unregisterListener(this);
        }

        /**
         * Rewrites azimuth in place to be relative to bearing_current_way, stores it for
         * SelectMagneticDirection, and animates the arrow from the previous angle. The next sensor
         * event recomputes azimuth from scratch, so the rewrite does not build up across events.
         */
        private void adjustArrow() {
            if (arrowView == null) {
                Log.i(TAG, "arrow view is not set");
                return;
            }
            Log.i(TAG, "will set rotation from " + currectAzimuth + " to "
                    + azimuth);

            // поворот стрелки относительно направления на цель
            if (azimuth - bearing_current_way < 0) {
                // The heading is made relative to the target bearing and wrapped into 0..360. For
                // example, azimuth 10 with bearing 30 gives 340, azimuth 50 with bearing 30 gives
                // 20, and azimuth 300 with bearing -90 gives 30.
                azimuth = azimuth - bearing_current_way + 360;
            } else {
                azimuth = (azimuth - bearing_current_way) % 360;

            }

            // Both angles are negated so the image turns against the phone's heading, and the
            // pivot is the image centre (0.5, 0.5 relative to itself).
            Animation an = new RotateAnimation(-currectAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            Correct_magnetic_direction_int = azimuth;


            currectAzimuth = azimuth;


            // Each 500 ms animation is replaced by the next sensor event's animation; setFillAfter
            // keeps the final angle once it ends.
            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);

            arrowView.startAnimation(an);


        }

        // коэффициент сглаживания фильтра нижних частот
        static final float ALPHA = 0.97f;
        // тригонометричні поля
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Both filtered arrays and the heading are updated under the Compass instance lock.
            synchronized (this) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                    // Exponential smoothing: each reading adds 3% and keeps 97% of the old value.
                    // From 0 with a steady reading of 10, the filtered value is 0.3 after one
                    // event and about 2.6 after ten, so the heading settles over many events.
                    mGravity[0] = ALPHA * mGravity[0] + (1 - ALPHA) * event.values[0];
                    mGravity[1] = ALPHA * mGravity[1] + (1 - ALPHA) * event.values[1];
                    mGravity[2] = ALPHA * mGravity[2] + (1 - ALPHA) * event.values[2];

                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    mGeomagnetic[0] = ALPHA * mGeomagnetic[0] + (1 - ALPHA) * event.values[0];
                    mGeomagnetic[1] = ALPHA * mGeomagnetic[1] + (1 - ALPHA) * event.values[1];
                    mGeomagnetic[2] = ALPHA * mGeomagnetic[2] + (1 - ALPHA) * event.values[2];
                }

                // getRotationMatrix returns false while gravity or the magnetic vector is still
                // near zero, as at start-up, and then the arrow is not moved.
                float[] R = new float[9];
                float[] I = new float[9];
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // orientation[0] is the azimuth in radians (-π..π); for example -90 degrees
                    // becomes (−90+360)%360 = 270.
                    azimuth = (float) Math.toDegrees(orientation[0]); // orientation
                    azimuth = (azimuth + 360) % 360; // переводим -180..180 в 0..360 градусов
                    adjustArrow();
                }


            }
            // Runs after every event, even when no new matrix was computed, and then reuses the
            // last stored heading.
            SelectMagneticDirection();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // good_compass_accuracy ranks the magnetometer's states from 5 (high) down to 1
            // (unreliable). The overlay is shown only for no contact and unreliable.
            if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) return;
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    NoMagnitLayout.setVisibility(View.GONE);
                    good_compass_accuracy = 5;
                    Log.i("onAccuracyChanged", "accuracy:ACCURACY_HIGH");
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    NoMagnitLayout.setVisibility(View.GONE);
                    good_compass_accuracy = 4;
                    Log.i("onAccuracyChanged", "accuracy:ACCURACY_MEDIUM");
                    // The medium and low states also show a toast with the calibration text.
                    Toast.makeText(CompassActivity.this, getResources().getString(R.string.compass_is_calibrated), Toast.LENGTH_LONG).show();
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    NoMagnitLayout.setVisibility(View.GONE);
                    good_compass_accuracy = 3;
                    Log.i("onAccuracyChanged", "accuracy:ACCURACY_LOW");
                    Toast.makeText(CompassActivity.this, getResources().getString(R.string.compass_is_calibrated), Toast.LENGTH_LONG).show();
                    break;
                case SensorManager.SENSOR_STATUS_NO_CONTACT:
                    NoMagnitLayout.setVisibility(View.VISIBLE);
                    good_compass_accuracy = 2;
                    Log.i("onAccuracyChanged", "accuracy:NO_CONTACT");
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    NoMagnitLayout.setVisibility(View.VISIBLE);
                    good_compass_accuracy = 1;
                    Log.i("onAccuracyChanged", "accuracy:UNRELIABLE");
                    break;
            }
        }

    }

    // Without location permission onCreate returns before the compass is made, so there is
    // nothing to start or stop.
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "start compass");
        if (compass != null) compass.start();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (compass != null) compass.stop();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (compass != null) compass.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "stop compass");
        if (compass != null) compass.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the GPS updates requested in onCreate.
        lm2.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {

        // getSpeed() is in m/s and both values are truncated; 5.9 m/s shows as 5 m/s and
        // (int)(5.9*3.6) = 21 km/h.
        int Skorr_ms = (int) location.getSpeed();
        int Skorr = (int) (location.getSpeed() * 3600 / 1000); // km/h

        SpeedText.setText(getResources().getString(R.string.skorr) + " " + Skorr + " " + getResources().getString(R.string.kmh) + " (" + Skorr_ms + " " + getResources().getString(R.string.ms) + ")");

        // Only the first fix switches the screen from waiting to compass mode.
        if (!connection_sattelit) {
            connection_sattelit = true;
            SetGifAnimation();
        }
        // Distance and bearing are computed only when getpref found a target with a nonzero
        // latitude.
        if (domlat != 0) {

            Calculate_distance(location);
        }
    }

    /**
     * Stops and hides the satellite animation and shows the dial. Unless the hint was switched off
     * or calibration is already done, it then shows the figure-eight hint with its checkbox and
     * puts the calibration message in place of the distance text.
     */
    private void SetGifAnimation() {

        if (gifView.isAnimating()) {
            gifView.stopAnimation();
            gifView.clear();
            gifView.setVisibility(View.GONE);
        }
        Circle.setVisibility(View.VISIBLE);


        if (not_show_gif) {
            checkBoxg.setVisibility(View.GONE);
            gifViewTwist.setVisibility(View.GONE);
        }
        if (!not_show_gif && !twisted_two_eights) {
            checkBoxg.setVisibility(View.VISIBLE);
            gifViewTwist.setVisibility(View.VISIBLE);
            DistanceText.setText(getResources().getString(R.string.compass_is_calibrated));
            try {
                gifViewTwist.setVisibility(View.VISIBLE);
                InputStream inputStream = getAssets().open("movegif.gif");
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                inputStream.close();
                gifViewTwist.setBytes(bytes);

                gifViewTwist.startAnimation();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * distanceTo gives metres and bearingTo gives the bearing that adjustArrow subtracts. The
     * bearing is updated on every fix, while the text is written only once twisted_two_eights is
     * true.
     */
    private void Calculate_distance(Location location) {

        Location currentLocation = new Location("");
        currentLocation.setLatitude(location.getLatitude());
        currentLocation.setLongitude(location.getLongitude());

        Location domicLocation = new Location("");
        domicLocation.setLatitude(domlat);
        domicLocation.setLongitude(domlon);
        int distance = (int) (currentLocation.distanceTo(domicLocation));
        bearing_current_way = currentLocation.bearingTo(domicLocation);

        // distance / 1000 is integer division before Math.round, so 12345 m gives 12 km and 12345
        // − 12000 = 345 m.
        int out_text_distance_km = Math.round(distance / 1000);

        int out_text_distance_meter = distance - out_text_distance_km * 1000;

        String update_string_Text_1 = out_text_distance_km + getResources().getString(R.string.km) + " " + out_text_distance_meter + getResources().getString(R.string.meter);
        if (twisted_two_eights) {

            DistanceText.setText(update_string_Text_1);
        }

    }


    /**
     * Maps the target-relative heading to one of eight 45-degree sectors, with NN covering values
     * below 22 and from 337 up, so NN means the phone faces the target. Once the heading has
     * entered NN at least twice and SS at least twice, calibration counts as done and the hint is
     * removed.
     */
    private void SelectMagneticDirection() {


        if ((Correct_magnetic_direction_int < 22)) //ot 0 g do 22
        {
            Correct_magnetic_direction_string = "NN";
        } else if ((Correct_magnetic_direction_int >= 22) && (Correct_magnetic_direction_int < 67)) // 22 do 67
        {
            Correct_magnetic_direction_string = "NE";
        } else if ((Correct_magnetic_direction_int >= 67) && (Correct_magnetic_direction_int < 112)) // 67 do 112
        {
            Correct_magnetic_direction_string = "EE";
        } else if ((Correct_magnetic_direction_int >= 112) && (Correct_magnetic_direction_int < 157)) // 112 do 157
        {
            Correct_magnetic_direction_string = "SE";

        } else if ((Correct_magnetic_direction_int >= 157) && (Correct_magnetic_direction_int < 202)) // 157 do 202
        {
            Correct_magnetic_direction_string = "SS";
        } else if ((Correct_magnetic_direction_int >= 202) && (Correct_magnetic_direction_int < 247)) // 202 do 247
        {
            Correct_magnetic_direction_string = "SW";
        } else if ((Correct_magnetic_direction_int >= 247) && (Correct_magnetic_direction_int < 292)) // 247 do 292
        {
            Correct_magnetic_direction_string = "WW";
        } else if ((Correct_magnetic_direction_int >= 292) && (Correct_magnetic_direction_int < 337)) // 292 do 337
        {
            Correct_magnetic_direction_string = "NW";
        } else if (Correct_magnetic_direction_int >= 337) // 337 do 360
        {
            Correct_magnetic_direction_string = "NN";
        } else {
            Correct_magnetic_direction_string = "NN";
        }
        // Only a change of sector counts. The previous label starts as "NN", so an opening reading
        // in NN adds nothing. Two full turns, such as NE…SS(1)…NN(1)…SS(2)…NN(2), meet the
        // threshold.
        if (!Correct_magnetic_direction_string.equals(old_orrect_magnetic_direction_string)) {
            // Записываем как часто возникают НН, SS

            if (Correct_magnetic_direction_string.equals("NN")) {
                if (Number_of_changes_NN < 4) {
                    Number_of_changes_NN++;
                }
            }

            if (Correct_magnetic_direction_string.equals("SS")) {
                if (Number_of_changes_SS < 4) {
                    Number_of_changes_SS++;
                }
            }

            // Если направление несколько раз сменилось на NN и SS,
            // считаем компас откалиброванным и убираем GIF


            if ((Number_of_changes_NN > 1) && (Number_of_changes_SS > 1)) {
                // The flag is set even if the hint is not animating, and from the next fix on
                // Calculate_distance writes the distance text.
                if (!twisted_two_eights) {
                    twisted_two_eights = true;
                    if (gifViewTwist.isAnimating()) {
                        gifViewTwist.stopAnimation();
                        gifViewTwist.clear();
                        gifViewTwist.setVisibility(View.GONE);
                        checkBoxg.setVisibility(View.GONE);
                    }
                }
            }


        }


        // Saved on every call so the next call can detect a change.
        old_orrect_magnetic_direction_string = Correct_magnetic_direction_string; // remember last MagneticDirection

    }


    /**
     * These LocationListener callbacks do nothing; only onLocationChanged drives this screen.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
