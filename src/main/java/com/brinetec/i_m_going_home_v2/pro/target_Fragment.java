/*
 * Lets the user pick a new destination point or start recording a named track, then always returns
 * to the radar screen. onCreateView builds the views and wires the buttons. onStart opens the
 * database helper, which onStop closes, and reads the "tag" argument. onResume runs after both and
 * uses their results to choose manual or automatic coordinate mode. Saving a point writes a
 * Firebase copy, then a history row, then replaces the current target with that row's id.
 * Coordinates are read from the fields MainActivity keeps updated.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class target_Fragment extends Fragment {
    /**
     * Root view from onCreateView; GoToRadarFragment and hideSoftKeyboard take their window token
     * from it, so they need onCreateView to have run.
     */
    View view ;
    /**
     * Container of the editable coordinate fields, shown only in manual mode.
     */
    LinearLayout LinearLayout_coordinats;
    /**
     * Container of the read-only current coordinates, shown only in automatic mode.
     */
    LinearLayout LinearLayout_coordinats_auto;

    Button  buttonrecktrak,buttonrecpoint,button_cancel;
    CheckBox checkBox_manually;
    EditText edit_latitude,edit_longitude;
    AutoCompleteTextView mAutoComplete;

    TextView TextView_lat_auto,TextView_lon_auto;

    private NotesDbAdapter mDbHelper;
    String Text_lat, Text_lon;

    int dimension_array =0;
    final String LOG_TAG = "TargetFragment";
    /**
     * Last values parsed from the manual fields; stays 0 until a manual save parses successfully.
     */
    double latitude_manually = 0 ,longitude_manually = 0;
    int SatellitesInFix = 0;

    /**
     * Copied from the "tag" argument in onStart; the value 1 forces manual mode in
     * checkBoxGetisChecked.
     */
    Integer recieveInfo= 0 ;
    double latitude ;
    double longitude ;
    double accuracy;
    double altitude;

    FirebaseAuth mAuth;
    FirebaseUser user;
    FirebaseDatabase database;
    DatabaseReference myRef;

    public target_Fragment() {
        // Обязательный пустой конструктор
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "Fragment2 onCreate");

        mAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "Fragment2 onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "Fragment2 onStart");
        // The helper opened here is used by the button handlers and closed in onStop, so clicks
        // are expected only between onStart and onStop.
        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();

        //получаем значение про наличие покрытия из MainActivity
        SatellitesInFix = ((MainActivity) getActivity()).SatellitesInFix;

        // Берем данные из бандла
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 when "tag" is absent, which leaves automatic mode as the
            // default.
            recieveInfo = bundle.getInt("tag");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "Fragment2 onResume");
        // Clearing the box first means each resume starts in automatic mode unless recieveInfo is
        // 1, in which case the next call checks it again.
        checkBox_manually.setChecked(false);
        checkBoxGetisChecked();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "Fragment2 onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "Fragment2 onStop");
        mDbHelper.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(LOG_TAG, "Fragment2 onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "Fragment2 onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(LOG_TAG, "Fragment2 onDetach");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // The third argument is false because the fragment manager attaches the returned view to
        // the container itself.
        view = inflater.inflate(R.layout.fragment_target, container, false);

        buttonrecktrak = (Button) view.findViewById(R.id.recktrak);
        buttonrecpoint = (Button) view.findViewById(R.id.onepoints);
        button_cancel = (Button) view.findViewById(R.id.button_cansel);
        checkBox_manually = (CheckBox) view.findViewById(R.id.checkBox_manually);
        edit_latitude = (EditText) view.findViewById(R.id.edit_latitude);
        edit_longitude = (EditText) view.findViewById(R.id.edit_longitude);
        LinearLayout_coordinats = (LinearLayout) view.findViewById(R.id.LinearLayout_coordinats);
        LinearLayout_coordinats_auto = (LinearLayout) view.findViewById(R.id.LinearLayout_coordinats_auto);
        mAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextView1);

        TextView_lat_auto = (TextView)  view.findViewById(R.id.edit_latitude_auto);
        TextView_lon_auto = (TextView) view.findViewById(R.id.edit_longitude_auto);


        checkBox_manually.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBoxGetisChecked();
            }
        });
        buttonrecktrak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // записываем имя трека в базу и запускаем запись трека
                String name_track;
                name_track = mAutoComplete.getText().toString();

                // Empty or one-letter names are replaced by the current time in the device locale,
                // with the hour and minutes, day, full month name, year and weekday name, so every
                // track still gets a readable name.
                if (name_track.length() < 2) {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm dd MMMM yyyy EEEE", Locale.getDefault());
                    Date date1 = Calendar.getInstance().getTime();
                    name_track = sdf1.format(date1);
                }

                // The name row is written before the service is started.
                mDbHelper.insertNewNameTrack(name_track);

                // Any running recorder is asked to stop before the new start, so the recording is
                // not just handed to an instance that is already running.
                getActivity().stopService(new Intent(getActivity(), GPS_reck_track_service.class));
                getActivity().startService(new Intent(getActivity(), GPS_reck_track_service.class));
                GoToRadarFragment();
            }
        });

        buttonrecpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String target_name;
                target_name = mAutoComplete.getText().toString();

                // Uses the same timestamp fallback as the track button when the name has fewer
                // than two characters.
                if (target_name.length() < 2) {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm dd MMMM yyyy EEEE", Locale.getDefault());
                    Date date1 = Calendar.getInstance().getTime();
                    target_name = sdf1.format(date1);
                }

                // In manual mode an empty or unparsable field saves nothing and shows why. For
                // example, "abc" as latitude with "37.6" as longitude stays on this screen.
                if (checkBox_manually.isChecked()) {

                    try {
                        latitude_manually = Double.parseDouble(edit_latitude.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        longitude_manually = Double.parseDouble(edit_longitude.getText().toString());
                       } catch (NumberFormatException e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Manual points have no measured accuracy or altitude, so 0 is passed for
                    // both.
                    mDbHelper.insertToFireBase(target_name,latitude_manually,longitude_manually,0,0);
                    long rowId = mDbHelper.InsertToOldTable(target_name, latitude_manually, longitude_manually);

                    // Both branches write the same sequence: the Firebase copy, then the history
                    // table, then the current-target entry under the new point's row id, which
                    // replaces the previous target.
                    mDbHelper.DeleteFromCurrentTarget(0);
                    mDbHelper.InsertFromCurrentTargetPoints((int) rowId,target_name, latitude_manually, longitude_manually);
                    GoToRadarFragment();
                } else {
                    // получаем текущие координаты
                    latitude = ((MainActivity) getActivity()).latitude;
                    longitude = ((MainActivity) getActivity()).longitude;
                    int accInt = ((MainActivity) getActivity()).accInt;
                    int altInt = ((MainActivity) getActivity()).altInt;
                    // записываем координаты в базу
                    mDbHelper.insertToFireBase(target_name,latitude,longitude,accInt,altInt);
                    long rowId = mDbHelper.InsertToOldTable(target_name, latitude, longitude);
                    mDbHelper.DeleteFromCurrentTarget(0);
                    mDbHelper.InsertFromCurrentTargetPoints((int) rowId,target_name, latitude, longitude);
                    GoToRadarFragment();
                }
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel saves nothing and goes straight back to the radar screen.
                GoToRadarFragment();
            }
        });


        return view;
    }

    /**
     * Only a signed-in user gets a write. The data goes to Waypoint/<uid>/MyWayPoint under a new
     * push key, with name, lat and lon stored as strings. keepSynced keeps that branch cached
     * locally. Without a user, a toast is shown and nothing is written.
     */
    private void insertToFireBase(String nameTrack,double lat,double lon){

        if (mAuth.getCurrentUser() !=null) {

            user = mAuth.getCurrentUser();

            myRef = database.getReference("Waypoint").child(user.getUid()).child("MyWayPoint");
            myRef.keepSynced(true);

            // push() generates a new unique child key on the client, so repeated saves with the
            // same name add separate entries instead of overwriting each other.
            String s = myRef.push().getKey();

            DatabaseReference childRef = myRef.child(s);
            Map<String, String> valuePostallData = new HashMap<String, String>();
            valuePostallData.put("name", nameTrack);
            valuePostallData.put("lat", String.valueOf(lat));
            valuePostallData.put("lon", String.valueOf(lon));

            childRef.setValue(valuePostallData);
            Toast.makeText(getActivity().getApplicationContext(), valuePostallData.toString(), Toast.LENGTH_SHORT).show();
        }else {Toast.makeText(getActivity().getApplicationContext(), "пользователь не авторизирован", Toast.LENGTH_SHORT).show();}
    }


    /**
     * HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Copies MainActivity's latest latitude and longitude into the automatic-mode labels.
     */
    private void updateTextView() {
        Text_lat = String.valueOf(((MainActivity) getActivity()).latitude);
        TextView_lat_auto.setText(Text_lat);
        Text_lon = String.valueOf(((MainActivity) getActivity()).longitude);
        TextView_lon_auto.setText(Text_lon);
    }


    /**
     * The keyboard is hidden first, so it does not stay open over the radar screen.
     */
    private void GoToRadarFragment()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

        radarFragment nextFragment = new radarFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // The replace is not added to the back stack, so Back does not return to this form.
        // Bottom-bar item 0 is then highlighted to match the radar screen.
        fragmentTransaction.replace(R.id.frgmCont, nextFragment);
        fragmentTransaction.commit();
        ((MainActivity) getActivity()).bottomBar.setItemActiveIndex(0);
    }

    /**
     * Toggles between the two modes and refreshes the coordinate text in both. While recieveInfo
     * is 1, a tap that unchecks the box is undone here, so the screen stays in manual mode.
     */
    private void checkBoxGetisChecked(){
        if (recieveInfo ==1){
            checkBox_manually.setChecked(true);}

        if (checkBox_manually.isChecked()) {
            LinearLayout_coordinats.setVisibility(View.VISIBLE);
            buttonrecktrak.setVisibility(View.GONE);
            LinearLayout_coordinats_auto.setVisibility(View.GONE);
            // Turning manual mode on overwrites anything typed earlier with MainActivity's current
            // position, so the user starts from the live fix.
            Text_lat = String.valueOf(((MainActivity) getActivity()).latitude);
            edit_latitude.setText(Text_lat);
            Text_lon = String.valueOf(((MainActivity) getActivity()).longitude);
            edit_longitude.setText(Text_lon);
        } else {
            LinearLayout_coordinats.setVisibility(View.GONE);
            buttonrecktrak.setVisibility(View.VISIBLE);
            LinearLayout_coordinats_auto.setVisibility(View.VISIBLE);
            Text_lat = String.valueOf(((MainActivity) getActivity()).latitude);
            TextView_lat_auto.setText(Text_lat);
            Text_lon = String.valueOf(((MainActivity) getActivity()).longitude);
            TextView_lon_auto.setText(Text_lon);
        }
    }
}
