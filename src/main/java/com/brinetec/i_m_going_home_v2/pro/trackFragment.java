/*
 * Lists saved track names and lets the user either follow a track home or delete it.
 * onActivityCreated opens the database helper and fills the list from a cursor that stays open.
 * onListItemClick uses that cursor to map a tapped row to the track's key and name. Following a
 * track requires at least two satellites in MainActivity's fix; otherwise it offers the help
 * screen. onDestroyView closes the cursor and the helper.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class trackFragment extends ListFragment {

    SimpleCursorAdapter dataAdapter;
    private NotesDbAdapter mDbHelper;
    /**
     * Name and key of the last tapped track, read in onListItemClick and used later by the dialog
     * actions.
     */
    String name_trak_key_from_position;
    int number_trak_key_from_position;
    /**
     * Kept open after filldata so that list positions can be turned back into rows on click.
     */
    Cursor nCursorNameTrak;
    int dimension_array =0;
    String[] data = {"one", "two", "three", "four"};

    int SatellitesInFix = 0;

    private TextToSpeech tts;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);

// инициализируем БД
        mDbHelper = new NotesDbAdapter(getActivity()); //создаем экземпляр класса НотесДБАдаптер для доступа к функциям баз данных
        mDbHelper.open(); //открываем соединение с базой

        filldata();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onActivityCreated opens a new helper and list cursor for each new view.
        nCursorNameTrak.close();
        mDbHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // обязательно задаем, чтобы меню появилось
        setHasOptionsMenu(true);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_track, container, false);

        return view;
    }

     @Override public void onListItemClick(
            ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

         // Positions match cursor rows because filldata builds the list in cursor order.
         nCursorNameTrak.moveToPosition(position);
        // Column 0 holds the track key as text, and it is parsed to int for the helper calls.
        number_trak_key_from_position = Integer.parseInt(nCursorNameTrak.getString(0));
        name_trak_key_from_position = nCursorNameTrak.getString(1);


        final String[] items = {getString(R.string.go), getString(R.string.delete), getString(R.string.cancel)};

        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog,int item){

                if (item ==0) {
                    /**
                     * запускаем сервис
                     */
                    // узнаем о количестве спутников
                    SatellitesInFix = ((MainActivity) getActivity()).SatellitesInFix;
                    // With fewer than two satellites, the user is offered the help screen instead
                    // of starting navigation.
                    if (SatellitesInFix <2){
                        buildAlertMessageNoSatellitesInFix();
                    }else {
                        check_and_starting_servis_go_home();
                    }
                }
                if (item ==1) {
                     // The cursor is closed before filldata replaces it with a fresh query.
                     nCursorNameTrak.close();
                    // The name row is deleted before the list is rebuilt, so the refreshed list no
                    // longer shows this track. Its points and any current-target entry are removed
                    // afterwards.
                    mDbHelper.DeleteTrakName(number_trak_key_from_position);
                    filldata();
                    mDbHelper.DeleteTrakPoint(number_trak_key_from_position);
                    mDbHelper.DeleteFromCurrentTarget_if_target_is_current(number_trak_key_from_position);
                }

            }

        });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    private void check_and_starting_servis_go_home() {

        // Clears the current-target entry, passing this track's key, before the track's first
        // point is inserted as the new target.
        mDbHelper.DeleteFromCurrentTarget(number_trak_key_from_position);
        /**
         * вносим точку цели
         */
        Cursor cursor = mDbHelper.fetch_Current_way(number_trak_key_from_position);
        // An empty track keeps 0, 0 here; the way service then finds no points and stops itself.
        double latitudde = 0;
        double longitude = 0;
        if (cursor.moveToFirst()) {
            // Column 0 is latitude and column 1 is longitude of the first row only.
            latitudde = cursor.getDouble(0);
            longitude = cursor.getDouble(1);
        }
        cursor.close();
        mDbHelper.InsertFromCurrentTarget(number_trak_key_from_position ,name_trak_key_from_position,latitudde,longitude);

        // Both go-home services are stopped before the way service starts, so the point and way
        // services do not run together.
        getActivity().stopService(new Intent(getActivity(), Go_home_way_service.class));
        getActivity().stopService(new Intent(getActivity(), Go_home_point_service.class));
        getActivity().startService(new Intent(getActivity(), Go_home_way_service.class));


    }

    /**
     * Yes opens the help screen on the back stack, so Back returns here, and highlights bottom-bar
     * item 5. Cancel only closes the dialog.
     */
    private void buildAlertMessageNoSatellitesInFix() {

        final helpFragment helpFrag = new helpFragment();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.GPS_NO_FIX_SATTELITE)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        ((MainActivity) getActivity()).fTrans = getFragmentManager().beginTransaction();
                        ((MainActivity) getActivity()).fTrans.replace(R.id.frgmCont, helpFrag);
                        ((MainActivity) getActivity()).fTrans.addToBackStack(null);
                        ((MainActivity) getActivity()).fTrans.commit();
                        ((MainActivity) getActivity()).bottomBar.setItemActiveIndex(5);

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                })
        ;
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a cursor adapter that binds the _id, name and date columns to the code, name and
     * continent views of database_list, and stores it in dataAdapter. The flag 0 registers no
     * content observer.
     */
    void displayListView() {

        Cursor cursor = mDbHelper.fetchNameAndDateTrack();

        // the desired columns to be bound
        String[] columns = new String[] {
                "_id",
                "key_name_track",
                "key_date_track"
        };

        // the XML defined views which the data will be bound to
        int[] to = new int[]
                {
                        R.id.code,
                        R.id.name,
                        R.id.continent,
                };

        // create the adapter using the cursor pointing to the desired data
        dataAdapter = new SimpleCursorAdapter(
                getActivity(), R.layout.database_list,
                cursor,
                columns,
                to,
                0);
    }

    /**
     * Queries the tracks again and copies column 1 of each row into a new adapter. An empty table
     * gives a zero-length array and an empty list.
     */
    void filldata() {

        nCursorNameTrak =mDbHelper.fetchNameAndDateTrack();

        dimension_array = nCursorNameTrak.getCount();
        String[] data = new String[dimension_array];
        Log.w("!!! dimension_array = ", String.valueOf(dimension_array));


        int i = 0;
        // A fresh cursor starts before the first row, so moveToNext visits every row starting from
        // row 0.
        while (nCursorNameTrak.moveToNext()) {
            data[i] = nCursorNameTrak.getString(1);
            i = i + 1;

        }
        setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_item_data_base, data));
    }
}
