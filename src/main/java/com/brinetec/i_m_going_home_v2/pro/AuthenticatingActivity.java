package com.brinetec.i_m_going_home_v2.pro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Launcher. The first run opens the intro (MyIntro), whose Done/Skip comes back here; later runs
 * sign in when nobody is signed in and open MainActivity. Either way this activity finishes.
 */
public class AuthenticatingActivity extends AppCompatActivity {

    public static final String EDUCATION_PREFERENCES = "EDUCATION_SETTING";
    public static final String EDUCATION_PREFERENCES_INTRO = "EDUCATION_PREFERENCES_INTRO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intro is shown once; the flag is cleared as it opens
        SharedPreferences EducationSettings = getSharedPreferences(EDUCATION_PREFERENCES, Context.MODE_PRIVATE);
        if (EducationSettings.getBoolean(EDUCATION_PREFERENCES_INTRO, true)) {
            SharedPreferences.Editor editor = EducationSettings.edit();
            editor.putBoolean(EDUCATION_PREFERENCES_INTRO, false);
            editor.apply();
            startActivity(new Intent(this, MyIntro.class));
        } else {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            if (mAuth.getCurrentUser() == null) {
                mAuth.signInAnonymously();
            }
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
