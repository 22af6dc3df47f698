/*
 * Runs a twelve-slide lesson intro and asks for location permissions when it starts. In onCreate,
 * if the needed permission is missing, a dialog the user cannot cancel appears; its yes button
 * calls requestPermissionForLocation, whose request set depends on the SDK level. On Android 11
 * and up, the foreground request uses code 1. When its result comes back,
 * onRequestPermissionsResult opens a second dialog that can request background location on its
 * own. Pressing done or skip leads to AuthenticatingActivity and closes the intro.
 */
package com.brinetec.i_m_going_home_v2.pro;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntroFragment;

public class MyIntro extends AppIntro2 {
    /**
     * checkLocationPermission uses this code; onRequestPermissionsResult does not act on it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code for the single combined request on Android 10 and for the fine-only request
     * below it.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 2;
    /**
     * Requested together under code 1 on Android 11 and up.
     */
    private static final String[] FOREGROUND_LOCATION_PERMISSIONS = {
            ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION,
    };
    /**
     * Requested alone, with code 19 from requestPermissionForLocation or code 18 from the
     * follow-up dialog.
     */
    private static final String[] BACKGROUND_LOCATION_PERMISSIONS = {ACCESS_BACKGROUND_LOCATION};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android 10, only the background grant is checked. Between Marshmallow and Android
        // 10 the coarse grant is checked instead, and below Marshmallow no dialog is shown.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            if(!checkPermissionsbackgroundLocation()){
                dialogPermissions();
            }
        }
        else if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                && (!MyIntro.this.checkPermissions())){
            dialogPermissions();
        }

        // Slides appear in the order they are added and all use the same background colour.
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_1), getString(R.string.lesson_description_1), R.drawable.im_lesson_1, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_2), getString(R.string.lesson_description_2), R.drawable.im_lesson_2, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_3), getString(R.string.lesson_description_3), R.drawable.im_lesson_3, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_4), getString(R.string.lesson_description_4), R.drawable.im_lesson_4, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_5), getString(R.string.lesson_description_5), R.drawable.im_lesson_5, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_6), getString(R.string.lesson_description_6), R.drawable.im_lesson_6, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_7), getString(R.string.lesson_description_7), R.drawable.im_lesson_7, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_8), getString(R.string.lesson_description_8), R.drawable.im_lesson_8, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_9), getString(R.string.lesson_description_9), R.drawable.im_lesson_9, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_10), getString(R.string.lesson_description_10), R.drawable.im_lesson_10, Color.parseColor("#00BFFF")));
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_11), getString(R.string.lesson_description_11), R.drawable.im_lesson_11, Color.parseColor("#00BFFF")));
        // The final slide reuses the string pattern but shows a different drawable.
        addSlide(AppIntroFragment.newInstance(getString(R.string.lesson_12), getString(R.string.lesson_description_12), R.drawable.cat_sleep, Color.parseColor("#00BFFF")));
    }
    private void dialogPermissions() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Because it cannot be cancelled and has only a yes button, the only way out is to
            // start the permission request.
            builder.setMessage(R.string.need_backgroundLocation)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    requestPermissionForLocation();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
    }

    public void requestPermissionForLocation() {
        // On Android 11 and up, the foreground and background requests go out back to back with
        // separate codes; the result for code 1 triggers the follow-up dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityCompat.requestPermissions(this, FOREGROUND_LOCATION_PERMISSIONS, 1);
            ActivityCompat.requestPermissions(this, BACKGROUND_LOCATION_PERMISSIONS, 19);

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10, fine and background location are asked for in one request.
            ActivityCompat.requestPermissions(this,
                    new String[]{ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            // Below Android 10 there is no background permission, so only fine location is
            // requested.
            ActivityCompat.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.d("DialogPermission", "Ho! Ho! Ho! requestCode = " + requestCode + " permissions = " + permissions.toString()+ " grantResults  = "+ grantResults);
        // The superclass call lets AppIntro2 handle permission results of its own.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The follow-up runs for any code 1 result on Android 11 and up, whatever the grant
        // results are.
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestPermissionForLocationAddroid11();
        }
    }

    /**
     * Cancel just closes the dialog. Yes requests background location with code 18, and
     * onRequestPermissionsResult does nothing further for that code.
     */
    private void requestPermissionForLocationAddroid11() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.need_backgroundLocation_android_11)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                ActivityCompat.requestPermissions(MyIntro.this, BACKGROUND_LOCATION_PERMISSIONS, 18);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Check the Location permissions
     */
    public boolean checkLocationPermission() {
        // Returns true only when fine location is already granted. Otherwise it issues the same
        // request under code 99 in both branches and returns false, because the user's answer
        // arrives later through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks only the coarse grant; onCreate uses it between Marshmallow and Android 10.
     */
    public boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * onCreate calls this only on Android 10 and up, where the background permission exists.
     */
    public boolean checkPermissionsbackgroundLocation() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Done and skip both end up in GoToMainActyvity, so the intro finishes the same way either
        // way.
        super.onDonePressed(currentFragment);
        GoToMainActyvity ();
    }
    private void GoToMainActyvity (){
        Intent intent = new Intent(this, AuthenticatingActivity.class);
        // CLEAR_TOP removes activities above an existing AuthenticatingActivity, and NEW_TASK
        // starts it as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing removes the intro from the back stack, so pressing back does not return to it.
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        GoToMainActyvity ();

    }

}
