/*
 * Edits one stored point. onStart opens the database adapter and loads the point picked by the
 * "tag" argument into the name and coordinate fields. Save parses those fields, writes them
 * through UpdatePoint and insertToFireBase, then swaps in the points list; Cancel swaps it in
 * without writing. onCreateView must have found the widgets before fetch_data_from_bd fills them,
 * and the adapter opened in onStart is closed again in onStop.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class update_point_Fragment extends Fragment {
    final String LOG_TAG = "update_point_Fragment";

    FloatingActionButton fab;

    private NotesDbAdapter mDbHelper;

    EditText edit_latitude, edit_longitude;
    Button buttonrecpoint;
    Button button_cancel;
    TextView TextView_lat_auto, TextView_lon_auto;
    AutoCompleteTextView mAutoComplete;
    Cursor For_Update_point_Cursor;
    int dimension_array = 0,
            Current_target_id;
    View view;

    LinearLayout LinearLayout_coordinats, LinearLayout_coordinats_auto;

    String Current_target_name;

    Button buttonrecktrak;
    CheckBox checkBox_manually;

    double LAT_point_key_from_position, LON_point_key_from_position;

    String Text_lat, Text_lon;
    /**
     * The *_manually pair holds the last values parsed from the edit fields on Save.
     */
    double latitude, longitude, altitude, accuracy, latitude_manually = 0.0, longitude_manually = 0.0;
    int SatellitesInFix = 0;

    /**
     * Key handed to fetchPointsForUpdate; it stays 0 when the fragment has no arguments.
     */
    Integer recieveInfo = 0;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "update_point_Fragment onCreate");
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG_TAG, "update_point_Fragment onActivityCreated");

    }


    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "update_point_Fragment onStart");
        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();

        // Copied once per start from MainActivity and not refreshed while the fragment is visible.
        SatellitesInFix = ((MainActivity) getActivity()).SatellitesInFix;
        Bundle b = this.getArguments();

        if (b != null) {
            // Bundle.getInt yields 0 when the arguments lack "tag", so a missing key looks up key
            // 0.
            recieveInfo = b.getInt("tag");
        }
        fetch_data_from_bd();

    }

    private void fetch_data_from_bd() {
        For_Update_point_Cursor = mDbHelper.fetchPointsForUpdate(recieveInfo);
        // Only the first row is read, so the code relies on the query returning at least one row.
        // Columns are taken as 0 id, 1 name, 2 latitude, 3 longitude.
        For_Update_point_Cursor.moveToPosition(0);
        Current_target_id = For_Update_point_Cursor.getInt(0);
        Current_target_name = For_Update_point_Cursor.getString(1);
        LAT_point_key_from_position = For_Update_point_Cursor.getDouble(2);
        LON_point_key_from_position = For_Update_point_Cursor.getDouble(3);
        // Shows the stored doubles as text, e.g. 55.75 becomes "55.75"; Save parses this text
        // back, so untouched fields keep their stored values.
        edit_latitude.setText(String.valueOf(LAT_point_key_from_position));
        edit_longitude.setText(String.valueOf(LON_point_key_from_position));
        mAutoComplete.setText(Current_target_name);
        // The cursor can be closed at once because the needed values are already copied into
        // fields.
        For_Update_point_Cursor.close();
    }


    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "update_point_Fragment onResume");
    }


    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "update_point_Fragment onPause");
    }


    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "update_point_Fragment onStop");
        // Each onStart opens a fresh adapter, so database calls from the Save button depend on
        // running between onStart and onStop.
        mDbHelper.close();
    }


    public void onDestroyView() {
        super.onDestroyView();
        Log.d(LOG_TAG, "update_point_Fragment onDestroyView");
    }


    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "update_point_Fragment onDestroy");
    }


    public void onDetach() {
        super.onDetach();
        Log.d(LOG_TAG, "update_point_Fragment onDetach");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_update_point, container, false);

        buttonrecpoint = (Button) view.findViewById(R.id.onepoints);
        button_cancel = (Button) view.findViewById(R.id.button_cansel);
        edit_latitude = (EditText) view.findViewById(R.id.edit_latitude);
        edit_longitude = (EditText) view.findViewById(R.id.edit_longitude);
        LinearLayout_coordinats = (LinearLayout) view.findViewById(R.id.LinearLayout_coordinats);
        LinearLayout_coordinats_auto = (LinearLayout) view.findViewById(R.id.LinearLayout_coordinats_auto);
        mAutoComplete = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextView1);
        TextView_lat_auto = (TextView) view.findViewById(R.id.edit_latitude_auto);
        TextView_lon_auto = (TextView) view.findViewById(R.id.edit_longitude_auto);

        buttonrecpoint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A length under 2 means the name is empty or a single character.
                String target_name = mAutoComplete.getText().toString();

                // Names shorter than two characters are replaced by the current date and time
                if (target_name.length() < 2) {
                    SimpleDateFormat formatter;

                    // The result gives hour:minute, day, full month name, year and full weekday,
                    // worded in the device locale.
                    formatter = new SimpleDateFormat("HH:mm dd MMMM yyyy EEEE", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    Date today = calendar.getTime();
                    target_name = formatter.format(today);

                }
                //////////////** get data from manually coordinats **//////

                try {
                    // Empty or non-numeric text stops the save and shows why, so the point keeps
                    // its coordinates; the same rule applies to longitude below.
                    latitude_manually = Double.parseDouble(edit_latitude.getText().toString());
                } catch (NumberFormatException e) {
                    // The parser's own message is shown, and returning here skips both writes and
                    // the navigation.
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    longitude_manually = Double.parseDouble(edit_longitude.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                // Rewrites the row whose id was read in fetch_data_from_bd, so a point can be
                // renamed and moved in one step.
                mDbHelper.UpdatePoint(Current_target_id,target_name, latitude_manually, longitude_manually);
                // Sends the same name and coordinates again, with 0.0 for the last two values.
                mDbHelper.insertToFireBase(target_name, latitude_manually, longitude_manually,0.0,0.0);

                // Navigation runs only after both writes have been issued.
                GoTopointFragmetn();
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GoTopointFragmetn();
            }
        });

        return view;
    }

    private void hideSoftKeyboard() {
        // Uses the inflated view's context and window token, so it works only after onCreateView
        // has set view.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void updateTextView() {
        // Reads MainActivity's current latitude and longitude fields and shows them as plain text
        // in the auto views.
        Text_lat = String.valueOf(((MainActivity) getActivity()).latitude);
        TextView_lat_auto.setText(Text_lat);
        Text_lon = String.valueOf(((MainActivity) getActivity()).longitude);
        TextView_lon_auto.setText(Text_lon);
    }

    private void GoToRadarFragment() {
        // Closes the adapter before leaving, whereas GoTopointFragmetn leaves the closing to
        // onStop.
        mDbHelper.close();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        radarFragment nextFragment = new radarFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frgmCont, nextFragment);
        fragmentTransaction.commit();
        fab.show();
    }

    /**
     * Hides the keyboard first so it does not stay open over the list. It then replaces the
     * container's content without adding to the back stack, so Back does not return to this
     * editor.
     */
    private void GoTopointFragmetn() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        pointsFragment nextFragment = new pointsFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.frgmCont, nextFragment);
        fragmentTransaction.commit();

    }
}
