package com.brinetec.i_m_going_home_v2.pro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Route;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.danlew.android.joda.JodaTimeAndroid;

import org.xmlpull.v1.XmlPullParserException;

// -------------класс активити Фрагмента Список точек-----------------------------------//
public class pointsFragment extends Fragment {
    RadioButton ByDateRadioButton, AlphabeticallyRadioButton;

    Button buttonrecpoint_manually;

    ListView listView;

    Cursor nCursorNameTrak;
    CustomAdapter adapter;
    int dimension_array = 0; // размерность массивов - сколько у нас точек в списке
    /**
     * Set on each row click, then read by the dialog actions, sharePosition and
     * check_and_starting_servis_go_home.
     */
    int number_trak_key_from_position; // номер точки
    String name_trak_key_from_position; // название точки
    double LAT_point_key_from_position; // Lat точки
    double LON_point_key_from_position; // Lon точки

    boolean arrow_visible = false;
    /**
     * Copied from MainActivity on each timer tick. Latitude 0 means no position.
     */
    double latitude=0, longitude=0;
    float bearing_current_way=0;
    // итоговое значение азимута
    float Correct_magnetic_direction_int = 0;

    /**
     * Stays 0 until onAccuracyChanged reports; getView draws arrows only at 4 or more.
     */
    int good_compass_accuracy=0;

    // таймер, периодически обновляющий расстояния и стрелки в списке точек
    private Timer mTimer=null;
    // частота обновления
    public long NOTIFY_INTERVAL = 1000;
    // число на которое будет вращаться элементы списка точек
    public int rotation_for_position_list_compass = 0;
    // будет запускать mTimerTask от основного Timer
    private Handler mHandler = new Handler();

    // компас
    private Compass compass;

    String[] data = {"one", "two", "three", "four"};
    // экземпляр БД
    private NotesDbAdapter mDbHelper;
    SimpleCursorAdapter dataAdapter;

    private TextToSpeech tts;
    private ProgressDialog pDialog;

    boolean imperial_units_key = false; // ключ единиц расстояния: метры или мили
    boolean tts_ready = false; // готовность работы синтезатора речи
    SharedPreferences SettingPreference;
    int SatellitesInFix = 0; //хранит кол-во спутников найденное в данный момент
    SharedPreferences prefs;
    //------------------------ переменные для GPX ----------------------------//
    private ShareActionProvider mShareActionProvider;
    private static final String TAG = "point frag"; // для лога
    private static final int GPX_FILE_REQUEST_CODE = 12;

    // константы для запроса доступ к записи на карту
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    Button button_import_GPX;

    // ---------------------- для реализации импорта ----------------------------//
    private File mPath = new File(Environment.getExternalStorageDirectory() + "//raus_gpx//"); // путь к папке с gpx
    private static final String FTYPE = ".gpx"; // расширение GPX файлов
    private String mChosenFile;
    private String[] mFileList;

    // ---------------------- для реализации импорта ----------------------------//
    // для хранения всех точек, взятых из GPX файла
    private List<WayPoint> ListWayPoints; // Waypoints
    private List<Route> ListRootPoints; // Routes
    private List<Track> ListTrackPoints; // Tracks

    public ProgressDialog mProgressDialog;

    // координаты импортируемой точки для вставки в БД
    private double LatDouble = 0;
    /**
     * Hold the waypoint being parsed across lines and are reset to 0 after each insert.
     */
    private double LonDouble = 0;
    //----------------------

    boolean if_alphabetically = false;// если тру - то порядок данных алфавитный иначе по дате вставки



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //Этот метод вызывается, когда activity с которой связан данный фрагмент закончила выполнение метода onCreate().
        super.onActivityCreated(savedInstanceState);
        // The database must be open before filldata runs. onCreateView has already run at this
        // point, so listView exists.
        mDbHelper = new NotesDbAdapter(getActivity());
        mDbHelper.open();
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
    public void onStop() {
        super.onStop();
        compass.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Fragment point", "onResume");
        // Also started in onStart, and stopped in both onPause and onStop.
        compass.start();
        SettingPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imperial_units_key = SettingPreference.getBoolean("imperial_units_key", false);
        //---- запрос наличия доступа на андроиде более 23 версии сразу ----//
        try { // запрос наличия доступа на андроиде более 23 версии
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The permission request is asynchronous, and onResume continues without waiting
                // for the answer.
                verifyStoragePermissions(getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        //------------- таймер для элементов списка точек ---------------------//
        try {
            // A cancelled java.util.Timer can't take new tasks, so a fresh one is made on every
            // resume.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = new Timer();
            } else mTimer = new Timer();
            try {
                // The first run is one interval after resume, then one every NOTIFY_INTERVAL ms
                // (1000).
                mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), NOTIFY_INTERVAL, NOTIFY_INTERVAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //-------------------------------------------------------------------//

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "PointFragment: onPause()");

        compass.stop();
        //-------- таймер для элементов списка точек ----------//
        try {
            if (mTimer != null) {
                // Stops the periodic list refresh while the fragment is paused; onResume makes a
                // new Timer.
                mTimer.cancel();
            }
            // A refresh the timer already posted would run after the fragment has left its activity
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onStart, onResume, onPause and onStop all call it.
        compass = new Compass(getActivity());


        // Sets up Joda-Time, which the GPX parser uses for waypoint timestamps.
        JodaTimeAndroid.init(getActivity()); // -- для работы с датами при парсинге GPX

    }

    @Override
    public void onStart() {
        super.onStart();
        compass.start();
    }

    // печать форм на странице ----------------------------------------------------//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Подготовка макета на выдачу
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_points2, container, false);

        buttonrecpoint_manually = (Button) ll.findViewById(R.id.button_enter_coordinates_manually);
        button_import_GPX = (Button) ll.findViewById(R.id.id_button_import_gpx);

        listView = (ListView) ll.findViewById(R.id.listView2);


        buttonrecpoint_manually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //----- описание действия для кнопки ручной ввод данных -----//
                GoToAddPointFragment();

            }
        });
        button_import_GPX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //------- import GPX ---------------------//
                try {
                    // KitKat and later use the system document picker. Older versions list the
                    // raus_gpx folder on external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //для версий ОС 4.4 и выше
                        open_document(); // вызываем новый метод
                    } else check_mPath_mkdirs(); // для старых версий
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //--- radiobuttons ---//
        ByDateRadioButton = (RadioButton) ll.findViewById(R.id.radioButtonByDate);
        // устанавливаем обработчик нажатия - по дате
        ByDateRadioButton.setChecked(true);

        ByDateRadioButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Переменная if_alphabetically определяет как сортировать вых данные
                        if (ByDateRadioButton.isChecked()) {
                            // Re-queries in the chosen order and rebuilds the adapter.
                            if_alphabetically = false;
                            filldata();
                        }
                    }
                });

        AlphabeticallyRadioButton = (RadioButton) ll.findViewById(R.id.radioButtonAlphabetically);
        // Устанавливаем обработчик нажатия - по-алфавиту
        AlphabeticallyRadioButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Переменная if_alphabetically определяет как сортировать вых данные
                        if (AlphabeticallyRadioButton.isChecked()) {
                            if_alphabetically = true;
                            filldata();
                        }
                    }
                });


        return ll;
    }




    //  -------- подгрузка из GPX файла ----------------------------//
    // Invoke the Storage Access Framework intent
    private void open_document() {
        // Пока не определяем тип возвращаемого файла, а то не отображаются файлы без расширения. "*/*" -
        String EXTRA_MIME_TYPES = "*/*";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //для версий ОС 4.4 и выше
            // инициируем интенцию (Storage Access Framework)
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any type is accepted so files without a .gpx extension still appear in the picker.
            intent.setType(EXTRA_MIME_TYPES);  // открываем любые файлы
            startActivityForResult(intent, GPX_FILE_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {

        switch (requestCode) {
            case GPX_FILE_REQUEST_CODE:
                // убеждаемся что файл выбран
                if (resultCode == Activity.RESULT_OK) {
                    // берем URI
                    Uri uri = null;
                    if (resultData != null) {
                        uri = resultData.getData();
                        Log.d(TAG, "Got GPX file URI: " + uri);
                        // переходим к парсингу, если файл есть
                        if (uri != null)
                            parseGpx(uri);
                        else Toast.makeText(getActivity(), getString(R.string.invalid_gpx), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    // парсит GPX файл, достаёт точки с помощью библиотеки android-gpx-parser
    private void parseGpx(Uri data_gpx) {
        // инстанцируем парсер
        GPXParser p = new GPXParser();
        ContentResolver resolver = getActivity().getContentResolver();

        if (resolver != null) {
            try {
                InputStream inputStream = resolver.openInputStream(data_gpx); // открываем поток для чтения GPX
                if (inputStream != null) {
                    Gpx parsedGpx = p.parse(inputStream);
                    //достаем Waypoints
                    ListWayPoints = parsedGpx.getWayPoints();
                    //достаем Routes
                    ListRootPoints = parsedGpx.getRoutes();
                    //достаем Tracks
                    ListTrackPoints = parsedGpx.getTracks();

                    // Routes and tracks are read and logged, but only waypoints are stored.
                    int way_size = ListWayPoints.size();

                    Log.d(TAG, "ListWayPoints.size = " + ListWayPoints.size());
                    Log.d(TAG, "ListRootPoints.size = " + ListRootPoints.size());
                    Log.d(TAG, "ListTrackPoints.size = " + ListTrackPoints.size());

                    // обязательно нужно проверить на колличество точек - вставляем пока только Waypoints
                    if (way_size>0){
                        insert_way_point();
                    } else Toast.makeText(getActivity(), getString(R.string.no_point_gpx), Toast.LENGTH_LONG).show();

                }
            } catch (XmlPullParserException | IOException e) {
                // A malformed file or a read error ends the import with the invalid-file toast,
                // and nothing is inserted.
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.invalid_gpx), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void insert_way_point() { // для вставки WayPoint
        // вставка выполняется в отдельном потоке
        InsertListWayClass insertListWayClass = new InsertListWayClass(); // создаем класс
        // Insertion runs off the UI thread; the list is refreshed in onPostExecute.
        insertListWayClass.execute(); //запускаем AsyncTask
    }

    class InsertListWayClass extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.import_gpx_success), Toast.LENGTH_LONG).show();
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Reads the ListWayPoints field, so it inserts the waypoints of the most recent parse.
            insert_point();
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgressDialog();
            filldata();

        }
    }
    private void insert_point() {
        String insert_name;
        Double insert_lat;
        Double insert_lon;

            // ------ в цикле переносим точки из GPX в базу ------ //
            for (int i = 0; i < ListWayPoints.size(); i++) {
                //Public Double getLatitude()
                insert_lat = ListWayPoints.get(i).getLatitude();
                //Public Double getLongitude()
                insert_lon = ListWayPoints.get(i).getLongitude();
                //Public String getName()
                insert_name = ListWayPoints.get(i).getName();

                // Each waypoint goes to both stores with the same name and coordinates, and the
                // last two arguments are 0.0.
                mDbHelper.InsertToOldTable(insert_name, insert_lat, insert_lon);
                mDbHelper.insertToFireBase(insert_name, insert_lat, insert_lon,0.0,0.0);

            }

    }

    //---- запрос наличия доступа на андроиде более 23 версии  ----//
    public static void verifyStoragePermissions(Activity activity) {

        // проверяем есть ли у приложения разрешение на запись
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only write access is checked, but both storage permissions are requested together.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // У нас нет прав, тогда запрашиваем их у пользователя
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    private void GoToAddPointFragment() {
        target_Fragment target_fragment = new target_Fragment();
        Bundle transfer_to_fragmentAddPoint = new Bundle(); // создаем передатчик данных
        // This is the same "tag" key the edit screen receives a point id under; here it carries 1.
        transfer_to_fragmentAddPoint.putInt("tag", 1); // помещаем данные
        target_fragment.setArguments(transfer_to_fragmentAddPoint); // устанавливаем данные в наш фрагмент

        getFragmentManager()
                .beginTransaction()
                // замена фрагмента
                .replace(R.id.frgmCont, target_fragment)
                .addToBackStack(null)
                // подтверждение всех изменений
                .commit();
    }

    // нажатие на элемент списка
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Same steps as the item-click listener set in filldata.
        nCursorNameTrak.moveToPosition(position);
        // получаем номер точки по которой мы щелкнули
        number_trak_key_from_position = Integer.parseInt(nCursorNameTrak.getString(0));
        // получаем название точки по которой мы щелкнули
        name_trak_key_from_position = nCursorNameTrak.getString(1);
        // получаем LAT точки по которой мы щелкнули
        LAT_point_key_from_position = nCursorNameTrak.getDouble(2);
        // получаем LON точки по которой мы щелкнули
        LON_point_key_from_position = nCursorNameTrak.getDouble(3);

        String[] items = new String[]{getString(R.string.go), getString(R.string.delete), getString(R.string.share), getString(R.string.edit), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select));
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        //------------GO on TRACK_GPS ------------------------//
                        if (item == 0) {
                            SatellitesInFix = ((com.brinetec.i_m_going_home_v2.pro.MainActivity) getActivity()).SatellitesInFix;
                            if (SatellitesInFix < 2) {
                                buildAlertMessageNoSatellitesInFix(); // Диалог - нет фикса спутников
                            } else
                                check_and_starting_servis_go_home();
                        }
                        //----------------------udalenie, check if target in current = target from data then delete current target
                        if (item == 1) {
                            nCursorNameTrak.close();
                            mDbHelper.DeletePointTablet(number_trak_key_from_position);

                            filldata();
                            // проверяем - если данная точка выше удалена была то нужно удалить ее и в таблице с текущей точкой
                            mDbHelper.DeleteFromCurrentTarget_if_target_is_current(number_trak_key_from_position);
                        }

                        //------------share position -----------------//
                        if (item == 2) {
                            sharePosition();
                        }

                        //----------------edit--------------------//
                        if (item == 3) {
                            update_point_Fragment update_point_fragment = new update_point_Fragment();
                            Bundle transfer_to_fragmentAddPoint = new Bundle(); // создаем передатчик данных
                            transfer_to_fragmentAddPoint.putInt("tag", number_trak_key_from_position); // помещаем данные
                            update_point_fragment.setArguments(transfer_to_fragmentAddPoint); // устанавливаем данные в наш фрагмент

                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frgmCont, update_point_fragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                }
        );
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    private void sharePosition() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // ссылка на точку в картах
        String message = getString(R.string.waypoint) + ": " + name_trak_key_from_position + " https://www.google.ru/maps/place/"
                + LAT_point_key_from_position + "," + LON_point_key_from_position + " "
                + getString(R.string.sent_from) + ": "+getString(R.string.app_name)+"!";
        // The point name becomes the subject. The text holds the name, a map link with lat,lon and
        // the app name.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, name_trak_key_from_position);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    // сообщение что нет фикса - диалог
    private void buildAlertMessageNoSatellitesInFix() {
        // заполняем нашу форму фрагментом
        helpFragment helpFrag = new helpFragment();
        /**
         * Создаём новый AlertDialog, применяя ранее созданный AlertDialog.Builder
         */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.GPS_NO_FIX_SATTELITE).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            // Yes opens the help fragment through MainActivity's transaction field and highlights
            // bottom-bar item 5.
            public void onClick(final DialogInterface dialog, final int id) {
                // лезем в активити и смотрим фрагтранс
                ((com.brinetec.i_m_going_home_v2.pro.MainActivity) getActivity()).fTrans = getFragmentManager().beginTransaction();
                // замена фрагмента
                ((MainActivity) getActivity()).fTrans.replace(R.id.frgmCont, helpFrag);
                ((MainActivity) getActivity()).fTrans.addToBackStack(null);
                ((MainActivity) getActivity()).fTrans.commit();
                (((com.brinetec.i_m_going_home_v2.pro.MainActivity) getActivity())).bottomBar.setItemActiveIndex(5);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // -------- Верификация синтезатора речи .............................//
    private void Verifying_text_to_speech() {
        pDialog = ProgressDialog.show(getActivity().getApplicationContext(), "check TTS...", "Please wait", true, false);

        tts = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                Log.w("TTS", "This Language ready to work");

                // If init succeeds and the default-locale language is supported, guidance starts;
                // otherwise the TTS help dialog opens.
                if (status == TextToSpeech.SUCCESS) {

                    int result = tts.setLanguage(Locale.getDefault());

                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                        tts_ready = false;
                        pDialog.dismiss();
                        TTS_not_work(); // Диалог - Что делать при не рабочем синтезаторе
                    } else {
                        Log.w("TTS", "This Language is  supported!!!");
                        tts_ready = true;
                        pDialog.dismiss();
                        // язык поддерживается - можно запускать службу
                        check_and_starting_servis_go_home();
                    }

                } else {
                    Log.e("TTS", "Initilization Failed!");
                    tts_ready = false;
                    pDialog.dismiss();
                    TTS_not_work(); // Диалог - Что делать при не рабочем синтезаторе
                }

            }
        });
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            Log.d("TTS", "TTS Destroyed");
        }
    }


    private void check_and_starting_servis_go_home() {
        // текущая точка хранится в отдельной таблице - заменяем её выбранной
        mDbHelper.DeleteFromCurrentTarget(number_trak_key_from_position);
        // это действие записывает в базу новую текущую точку
        mDbHelper.InsertFromCurrentTargetPoints(number_trak_key_from_position, name_trak_key_from_position, LAT_point_key_from_position, LON_point_key_from_position);
        // сначала останавливаем, а потом запускаем сервис
        getActivity().stopService(new Intent(getActivity(), Go_home_way_service.class));
        getActivity().stopService(new Intent(getActivity(), Go_home_point_service.class));

        // service - два разных класса Go_home_way_service и Go_home_point_service
        getActivity().startService(new Intent(getActivity(), Go_home_point_service.class));

    }

    private void TTS_not_work() {
        final String[] items = new String[]{getString(R.string.get_setting_tts), getString(R.string.get_find_tts)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity().getApplicationContext());
        builder.setTitle(getString(R.string.dialog_setting_tts));
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (item == 0) {
                            Intent i = new Intent();
                            //------------ открываем настройки синтезатора речи ---------------------//
                            i.setAction("com.android.settings.TTS_SETTINGS");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        // Opens a store search for speech engines.
                        if (item == 1) { //---- Выбор - поиск голосовых движков TTS в маркете
                            Intent tts_intent = new Intent(Intent.ACTION_VIEW);
                            tts_intent.setData(Uri.parse("market://search?q=tts engine speech synthesizer"));
                            startActivity(tts_intent);
                        }

                    }
                }
        );
        builder.setCancelable(false).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    //show records
    void displayListView() {
        Cursor cursor = mDbHelper.fetchNameAndDateTrack();
        // The desired columns to be bound
        String[] columns = new String[]{
                "_id", "key_name_track", "key_date_track"
        };

        // the XML defined views which the data will be bound to
        int[] to = new int[]{R.id.code, R.id.name, R.id.continent
        };

        // create the adapter using the cursor pointing to the desired data
        // as well as the layout information
        dataAdapter = new SimpleCursorAdapter(getActivity(), R.layout.database_list, cursor, columns, to, 0);
    }

    private void get_data_for_list() {
        latitude = ((com.brinetec.i_m_going_home_v2.pro.MainActivity) getActivity()).latitude;
        longitude = ((com.brinetec.i_m_going_home_v2.pro.MainActivity) getActivity()).longitude;
        Log.w("get_data_for_list", "latitude = " + latitude );
        Log.w("get_data_for_list", "longitude = " + longitude );
        // Latitude exactly 0 is taken as no position yet, so no distances are computed until
        // MainActivity has one.
        if (latitude !=0) {
            double LATdouble_target, LONGdouble_target;
            // ЗАГОТОВКА ДЛЯ РАСЧЕТА РАССТОЯНИЯ И УГЛА МЕЖДУ ТЕКУЩЕЙ ПОЗИЦИЕЙ И ТОЧКОЙ
            Location current_target = new Location("");
            Location current_target_Text_to_speech = new Location("");

            float distanceFromCurrentToTarget = 0;
            float true_directin_azimuth_Target = 0;

            //получаем видимые позиции
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            //вычисляем послднюю видимую позицию
            int lastVisiblePosition = listView.getLastVisiblePosition();
            //смотрим количество эллементов списка
            int numberOfItems = listView.getCount();
            Log.w("get_data_for_list", "firstVisiblePosition = " + firstVisiblePosition);
            Log.w("get_data_for_list", "lastVisiblePosition = " + lastVisiblePosition);
            //задаем цикл на количество видимых строчек.
            //используем переменную cikl, так как нам не нужна вся база, а только видимые строки
            int cikl;
            // Only rows on screen are refreshed. With rows 3 to 9 visible this is 7 passes; an
            // empty list reports last position -1, giving 0 passes.
            cikl = lastVisiblePosition - firstVisiblePosition + 1;
            Log.w("get_data_for_list", "cikl = " + cikl);
            // делаем расчет для каждой текущей точке
            for (int i = 0; i < cikl; i++) {
                int currentposition = firstVisiblePosition + i;
                Log.w("get_data_for_list", "i  = " + i);
                Log.w("get_data_for_list", "currentposition = " + currentposition);
                // получаем данные в зависимоти от позиции в списке
                nCursorNameTrak.moveToPosition(currentposition);
                LATdouble_target = nCursorNameTrak.getDouble(2);
                LONGdouble_target = nCursorNameTrak.getDouble(3);
                // текущая позиция
                current_target.setLatitude(latitude);
                current_target.setLongitude(longitude);
                // here we set Lat and Lon of target
                current_target_Text_to_speech.setLatitude(LATdouble_target);
                current_target_Text_to_speech.setLongitude(LONGdouble_target);
                // расстояние от текущей позиции до точки в метрах.
                distanceFromCurrentToTarget = current_target.distanceTo(current_target_Text_to_speech);
                // пеленг (направление на цель)
                true_directin_azimuth_Target = current_target.bearingTo(current_target_Text_to_speech);//Возвращает приблизительный начальный пеленг от текущего местоположения к точке.
                // The value also goes to the field that Compass.adjustArrow subtracts from its
                // heading. After the loop it holds the bearing of the last visible row.
                bearing_current_way = true_directin_azimuth_Target; // пробиваем наверх для таймера

                String Speak_distans;
                // Distances outside 0 to 90 000 km are shown as a blank.
                if (distanceFromCurrentToTarget > -1 && distanceFromCurrentToTarget < 90000000) {
                    if (!imperial_units_key) {
                        // The cast applies before the division, so 12345.6 m gives 12 km and 345
                        // m, and the fraction of a meter is dropped.
                        int kilometrov = (int) distanceFromCurrentToTarget / 1000;
                        int metrov = (int) distanceFromCurrentToTarget - (kilometrov * 1000);
                        Speak_distans = getString(R.string.Speak_distans) + " " + (kilometrov) + " " + getString(R.string.km) + " " + (metrov) + " " + getString(R.string.meter);
                    } else {
                        //вычисляем сколько там миль
                        double milesmilimetr = (distanceFromCurrentToTarget / 1000.0F) / 1.609344;
                        int milii = (int) milesmilimetr;
                        double milliM = milesmilimetr - milii;
                        //определяем остаток в ярдах
                        int yardov = (int) (milliM * 1760);
                        Speak_distans = getString(R.string.Speak_distans) + " " + (milii) + " " + getString(R.string.miles) + " " + (yardov) + " " + getString(R.string.yards);
                    }
                } else {
                    Speak_distans = " ";
                }


                // The raw bearing is stored, not the heading-corrected angle. getView subtracts
                // the phone heading when it draws the arrow.
                adapter.updDistance(currentposition, Speak_distans, (int) bearing_current_way);

            }
        }
    }


    void filldata() {
        // Get all of the notes from the database and create the item list / заполняем данные из БД
        if (nCursorNameTrak != null) nCursorNameTrak.close();
        if(!if_alphabetically)   nCursorNameTrak = mDbHelper.fetchPoints();
        else  nCursorNameTrak = mDbHelper.fetchPointsAlphabetically();

        dimension_array = nCursorNameTrak.getCount(); // колличество точек
        Log.w("!!! dimension_array = ", String.valueOf(dimension_array));
        // A new adapter on each call resets every distance to the placeholder and every arrow to
        // the circle until the next timer tick.
        adapter = new CustomAdapter();
        //-------- заполнение элементов строки listview -------------//
        // Rows are added in cursor order, so adapter position n is cursor row n.
        while (nCursorNameTrak.moveToNext()) {
            String name = nCursorNameTrak.getString(1); // название точки
            // помещаем элемент в список
            adapter.addItem(name);
        }

//----------------------

        //сеттим адаптер
        listView.setAdapter(adapter);
        //сеттим листенер
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                //Переходим на курсор в ту позицию, куда мы кликнули
                nCursorNameTrak.moveToPosition(position);
                // получаем номер точки по которой мы щелкнули
                number_trak_key_from_position = Integer.parseInt(nCursorNameTrak.getString(0));
                // получаем название точки по которой мы щелкнули
                name_trak_key_from_position = nCursorNameTrak.getString(1);
                // получаем LAT точки по которой мы щелкнули
                LAT_point_key_from_position = nCursorNameTrak.getDouble(2);
                // получаем LON точки по которой мы щелкнули
                LON_point_key_from_position = nCursorNameTrak.getDouble(3);

                // Item indexes drive the branches below: 0 go, 1 delete, 2 share, 3 edit. Index 4
                // (cancel) has no branch and only closes the dialog.
                String[] items = new String[]{getString(R.string.go), getString(R.string.delete), getString(R.string.share), getString(R.string.edit), getString(R.string.cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.select));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                //------------GO on TRACK_GPS ------------------------//
                                if (item == 0) {
                                    // MainActivity must report at least 2 satellites to start
                                    // guidance. Otherwise the no-satellite dialog offers the help
                                    // page.
                                    SatellitesInFix = ((com.brinetec.i_m_going_home_v2.pro.MainActivity) getActivity()).SatellitesInFix;
                                    if (SatellitesInFix < 2) {
                                        buildAlertMessageNoSatellitesInFix(); // Диалог - нет фикса спутников
                                    } else
                                        check_and_starting_servis_go_home();
                                }
                                //----------------------udalenie
                                if (item == 1) {
                                    // close the Database Cursor to free the memory
                                    nCursorNameTrak.close();
                                    // The old cursor is closed before filldata replaces it. The id
                                    // was saved above, so clearing the current target afterwards
                                    // still refers to the deleted point.
                                    mDbHelper.DeletePointTablet(number_trak_key_from_position);
                                    //refilling the list to show new data
                                    filldata();
                                    // проверяем - если данная точка выше удалена была то нужно удалить ее и в таблице с текущей точкой
                                    mDbHelper.DeleteFromCurrentTarget_if_target_is_current(number_trak_key_from_position);

                                }
                                //------------share position -----------------//
                                if (item == 2) {
                                    sharePosition();
                                }
                                //----------------edit--------------------//
                                if (item == 3) {
                                    update_point_Fragment update_point_fragment = new update_point_Fragment();
                                    Bundle transfer_to_fragmentAddPoint = new Bundle(); // создаем передатчик данных
                                    // The edit screen receives the point id under "tag".
                                    transfer_to_fragmentAddPoint.putInt("tag", number_trak_key_from_position); // помещаем данные
                                    update_point_fragment.setArguments(transfer_to_fragmentAddPoint); // устанавливаем данные в наш фрагмент

                                    getFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.frgmCont, update_point_fragment)
                                            .addToBackStack(null)
                                            .commit();
                                }
                            }
                        }
                );
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }



    private void check_mPath_mkdirs() {
        try {
            mPath.mkdirs();
        } catch (SecurityException e) {
            Log.e(TAG, "unable to write on the sd card " + e.toString());
            Toast.makeText(getActivity().getApplicationContext(), "unable to write on the sd card", Toast.LENGTH_SHORT).show();
        }

        // проверяем есть ли что нибудь в папке, если пусто, то скопировать файлы из assets в нужную папку на карте
        if (mPath.exists()) {
            // If the folder is empty, the bundled sample files are copied first, and CopyFileTask
            // then opens the chooser itself.
            if ((mPath.listFiles()).length > 0) {
                // если в папке не пусто, открываем выбор файла
                try {
                    metod_import_gpx();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // если в папке пусто - копируем файлы из assets
                new CopyFileTask().execute();
            }
        }
    }


    private void metod_import_gpx() {
        try {
            mPath.mkdirs();
        } catch (SecurityException e) {
            Log.e(TAG, "unable to write on the sd card " + e.toString());
            Toast.makeText(getActivity().getApplicationContext(), "unable to write on the sd card", Toast.LENGTH_SHORT).show();
        }
        // после этого открываем список для выбора нужных файлов
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File sel = new File(dir, filename);
                // The match is case-sensitive, so "track.GPX" is not listed. Subfolders are listed
                // as well.
                return filename.endsWith(FTYPE) || sel.isDirectory();
            }
        }; // Проверяем есть ли GPX файлы
        if (mPath.exists())
            mFileList = mPath.list(filter);
        else
            mFileList = new String[0];


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("SD/raus_gpx/");

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // With no matching files the dialog shows only the cancel button.
        builder.setItems(mFileList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mChosenFile = mFileList[item];
                try {
                    import_gpx_step2(mChosenFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    class CopyFileTask extends AsyncTask<Integer, Integer, Void> {
        //Анимация загрузки на фоне
        ProgressBarHandler mProgressBarHandler = new ProgressBarHandler(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Запрещаем прикасаться к элементам на странице.
            button_import_GPX.setClickable(false);
            buttonrecpoint_manually.setClickable(false);
            mProgressBarHandler.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                AssetManager assetManager = getActivity().getAssets();

                String[] files = null;
                try {
                    files = assetManager.list("gpx_file");
                } catch (IOException e) {
                    Log.e("tag", "Failed to get asset file list.", e);
                }
                if (files != null) {
                    // Each file under assets/gpx_file is copied into raus_gpx under the same name,
                    // replacing any file of that name. A failed file is logged and the loop moves
                    // on to the next one.
                    for (String filename : files) {
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = assetManager.open("gpx_file/" + filename);
                            String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/raus_gpx/";
                            out = new FileOutputStream(new File(directoryPath, filename));
                            copyFile(in, out);
                        } catch (IOException e) {
                            Log.e("tag", "Failed to copy asset file: " + filename, e);
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    // NOOP
                                }
                            }
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    // NOOP
                                }
                            }
                        }
                    }
                }

                TimeUnit.MILLISECONDS.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //Разрешаем прикасаться к элементам на странице.
            button_import_GPX.setClickable(true);
            buttonrecpoint_manually.setClickable(true);
            //--После окончания работы убираем анимацию----
            mProgressBarHandler.hide();
            // The overlay added for this task is taken off the root view again.
            View overlay = (View) mProgressBarHandler.mProgressBar.getParent();
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            //---после копирования сразу открываем выбор файла
            metod_import_gpx();


        }

        public class ProgressBarHandler {
            private ProgressBar mProgressBar;

            public ProgressBarHandler(Context context) {
                mContext = context;

                // The overlay is added over the activity's root view until the task ends. show and
                // hide only switch its visibility.
                ViewGroup layout = (ViewGroup) ((Activity) context).findViewById(android.R.id.content).getRootView();

                mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
                mProgressBar.setIndeterminate(true);


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                RelativeLayout rl = new RelativeLayout(context);

                rl.setGravity(Gravity.CENTER);
                rl.addView(mProgressBar);

                layout.addView(rl, params);
                hide();
            }

            public void show() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            public void hide() {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            private Context mContext;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        private void getFloor(int res) throws InterruptedException {
            TimeUnit.SECONDS.sleep(1);
        }



    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream, and only the bytes actually read are written. The
        // caller closes both streams.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public void showProgressDialog() {
        // One dialog is created on first use and reused for later imports.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void import_gpx_step2(String mChosenFile) throws IOException {
        String res_name = "";
        int i = 0; //---- колличество импортированных точек после парсинга
        int j = 1;
        String res_lat = "";
        String res_lon = "";


        // The parameter shadows the field of the same name. The file is read from the raus_gpx
        // folder.
        String Adress = mPath + "/" + mChosenFile;
        FileInputStream fis = new FileInputStream(Adress);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String myString = "";


        // Waypoints are found line by line, not with an XML parser. A waypoint counts only when
        // `<wpt lat="..." lon="...">` is on one line with lat before lon, its `<name>...</name>`
        // is on one line, and `</wpt>` is on a line. Values carry across lines in res_lat, res_lon
        // and res_name.
        while ((myString = reader.readLine()) != null) {

            // проверяем есть ли точка, если есть координаты, то запоминаем их

            if (myString.contains("<wpt lat=\"") &&
                    myString.contains("\" lon=\"") &&
                    myString.contains("\">")
                    ) {
                // ----- строки нужны для парсинга ------- //
                res_lat = myString.substring(myString.indexOf("lat=\"") + 5);
                // The offset 5 is the length of lat=" and the cut ends at " lon=". So <wpt
                // lat="55.75" lon="37.61"> gives res_lat 55.75.
                res_lat = res_lat.substring(0, res_lat.indexOf("\" lon=\""));
                // The offset 7 is the length of " lon=" and the cut ends at ">. So the same line
                // gives res_lon 37.61.
                res_lon = myString.substring(myString.indexOf("\" lon=\"") + 7);
                res_lon = res_lon.substring(0, res_lon.indexOf("\">"));
            }

            // A name is taken only while coordinates are pending. A name line before the first
            // waypoint, such as the file's metadata name, is not stored.
            if (myString.contains("<name>") &&
                    myString.contains("</name>") &&
                    res_lat != ""
            ) {
                // ----- строки нужны для парсинга ------- //
                res_name = myString.substring(myString.indexOf("<name>") + 6);
                res_name = res_name.substring(0, res_name.indexOf("</name>"));
                // An empty name element gets a running number instead. The first unnamed waypoint
                // becomes "1" and the next "2"; named waypoints don't advance j.
                if (res_name.isEmpty()) {
                    res_name = String.valueOf(j);
                    j++;
                }
            }

            if (myString.contains("</wpt>") && res_lat != ""
            ) {
                // передаем данные в базу
                try {
                    // A coordinate that fails to parse becomes NaN, and that waypoint is skipped.
                    LonDouble =  Double.parseDouble(res_lon);
                } catch (NumberFormatException ignored) {
                    LonDouble = Double.NaN;
                }
                try {
                    LatDouble =  Double.parseDouble(res_lat);
                } catch (NumberFormatException ignored) {
                    LatDouble = Double.NaN;
                }

                if (!Double.isNaN(LatDouble) && !Double.isNaN(LonDouble)) {
                    mDbHelper.InsertToOldTable(res_name, LatDouble, LonDouble);
                    mDbHelper.insertToFireBase(res_name, LatDouble, LonDouble,0.0,0.0);
                    i++;
                }
                // Reset after every insert so the next waypoint can't inherit coordinates or a
                // name from this one.
                LatDouble =  0;
                LonDouble =  0;
                res_lat = "";
                res_lon = "";
                res_name = "";
            }

        }
        reader.close();
        //---оповещение пользователя сколько точек было добавлено
        Toast.makeText(getActivity().getApplicationContext(), "A successful import of " + i + "  points", Toast.LENGTH_LONG).show();
        // Refresh so imported points show at once. i counts every inserted row.
        filldata();
    }

    //-----------------Класс компаса - по акселерометру и магнитометру вычисляет азимут-----------------//
    public class Compass implements SensorEventListener{
        private SensorManager sensorManager;
        private Sensor gsensor; // акселерометр
        private Sensor msensor; // магнитометр

        /**
         * Filtered sensor vectors, which are zero until events arrive.
         */
        private float[] mGravity = new float[3];
        private float[] mGeomagnetic = new float[3];
        private float azimuth = 0f;
        private float currectAzimuth = 0; // прошлое значение азимута

        private static final String TAG = "Compass";
        public ImageView arrowView = null;
        public Compass(Context context) {
            sensorManager = (SensorManager) context
                    .getSystemService(Activity.SENSOR_SERVICE); // *SENSOR_SERVICE используется для получения датчиков, доступных на устройстве
            // getDefaultSensor returns null on a device without that sensor.
            gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); // Акселерометр
            msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);// Это тип датчика - магнитное поле.
        }
        public void start() {
            sensorManager.registerListener(this, gsensor,
                    SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, msensor,
                    SensorManager.SENSOR_DELAY_GAME);
        }
        public void stop() {
            sensorManager.unregisterListener(this);
        }
        // метод для вращения элемента по расчитанным Азимутам
        private void adjustArrow() {
            // arrowView stays null unless it is assigned from outside, and then no rotation is
            // attempted.
            if (arrowView == null) {
                Log.i(TAG, "arrow view is not set");
                return;
            }

            Log.i(TAG, "will set rotation from " + currectAzimuth + " to "
                    + azimuth);

            // азимут относительно направления на цель
            float true_directin_azimuth = azimuth - bearing_current_way;
            // Heading relative to the target bearing, folded into 0..360. Heading 10 and bearing
            // 30 give -20, which is stored as 340. This overwrites azimuth until onSensorChanged
            // sets it again on the next event.
            azimuth = true_directin_azimuth < 0 ? true_directin_azimuth + 360 : true_directin_azimuth;

            // Angles are negated so the image turns opposite to the phone's rotation.
            Animation an = new RotateAnimation(-currectAzimuth, -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            // Переменная в которой хранится итоговое данные о Азимуте
            Correct_magnetic_direction_int = azimuth;
            // Kept so the next animation starts where this one ended.
            currectAzimuth = azimuth;

            an.setDuration(500);
            an.setRepeatCount(0);
            an.setFillAfter(true);
            arrowView.startAnimation(an);
        }
        @Override
        public void onSensorChanged(SensorEvent event) {
            synchronized (this) {
                // Low-pass weight: each reading adds 3% and the old value keeps 97%. Starting from
                // zero, one gravity reading of 9.8 gives 0.294, so the heading settles only after
                // many events.
                final float alpha = 0.97f;
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // low-pass filter
                    mGravity[0] = alpha * mGravity[0] + (1 - alpha)
                            * event.values[0];
                    mGravity[1] = alpha * mGravity[1] + (1 - alpha)
                            * event.values[1];
                    mGravity[2] = alpha * mGravity[2] + (1 - alpha)
                            * event.values[2];
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    // low-pass filter
                    mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha)
                            * event.values[0];
                    mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha)
                            * event.values[1];
                    mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha)
                            * event.values[2];
                }
                // getRotationMatrix returns false while the filtered gravity is too small. That
                // includes the first events, when both arrays are still near zero, and in that
                // case the heading keeps its last value.
                float R[] = new float[9];
                float I[] = new float[9];
                //Вычисляем матрицу вращения с учетом того, как телефон ориентирован в
                // пространстве
                boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                        mGeomagnetic);
                //Если успешно, вычисляем текущее положение
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // getOrientation gives the azimuth in radians, from -π to π.
                    azimuth = (float) Math.toDegrees(orientation[0]); // переводим радианы в градусы
                    // Folds -180..180 into 0..360, so -90 becomes 270.
                    azimuth = (azimuth + 360) % 360;
                    // Truncated to whole degrees for the list arrows. getView treats exactly 0 as
                    // no reading.
                    rotation_for_position_list_compass = (int) azimuth;

                }

            }
        }


        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Maps the magnetometer's accuracy onto a 1..5 scale: UNRELIABLE 1, NO_CONTACT 2, LOW 3,
            // MEDIUM 4, HIGH 5. Any other value leaves the previous level in place.
            if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) return;
            switch (accuracy){
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    good_compass_accuracy = 5;
                    Log.i("onAccuracyChanged","accuracy:"+"ACCURACY_HIGH");
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    good_compass_accuracy = 3;
                    Log.i("onAccuracyChanged","accuracy:"+"ACCURACY_LOW");
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    good_compass_accuracy = 4;
                    Log.i("onAccuracyChanged","accuracy:"+"ACCURACY_MEDIUM");
                    break;
                case SensorManager.SENSOR_STATUS_NO_CONTACT:
                    good_compass_accuracy = 2;
                    Log.i("onAccuracyChanged","accuracy:"+"NO_CONTACT");
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    good_compass_accuracy = 1;
                    Log.i("onAccuracyChanged","accuracy:"+"UNRELIABLE");
                    break;
            }
        }

    }

    //------ TimerTask для обновления элементов списка точек-----------------------//
    class TimeDisplayTimerTask extends TimerTask {

        /**
         * Timer tasks run on the timer's own thread. mHandler was created on the main thread, so
         * posting through it moves the list update to the thread that may touch views.
         */
        @Override
        public void run() {
            // запустить в основном потоке
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    get_data_for_list();

                }

            });

        }

    }
    //----------------- класс адаптера, в котором хранятся данные для стрелки и позиция видимых элементов  -----------------//
    private class CustomAdapter extends BaseAdapter {

        private ArrayList<String> mData = new ArrayList<String>();  // for names
        private ArrayList<String> mDistance = new ArrayList<String>();  // for distance
        ArrayList<Integer> array_image_rotation = new ArrayList<Integer>(); // azimut rotation (current)
        /**
         * The last angle each row was animated to; the next animation starts there.
         */
        ArrayList<Integer> array_image_rotation_old = new ArrayList<Integer>(); // azimut rotation old (for logic)
        /**
         * 0 means the row shows circle2, 1 means it shows arrowup.
         */
        ArrayList<Integer> array_image_verson = new ArrayList<Integer>(); // 0 - circle2, 1 - arrowup
        private LayoutInflater mInflater;

        public CustomAdapter(){
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final String item) {
            mData.add(item);
            // A new row starts with a placeholder distance, angle 0 and the circle image.
            mDistance.add(getString(R.string.Speak_distans)+": - ");
            array_image_rotation.add(0);
            array_image_rotation_old.add(0);
            array_image_verson.add(0);    // circle2
            notifyDataSetChanged();
        }

        public void updItem(final int position, final String item) {
            mData.set(position, item);
            notifyDataSetChanged();
        }

        public void updDistance(final int position, final String item, final int true_directin_azimuth_Target) {
            mDistance.set(position, item); // item - is text distance
            array_image_rotation.set(position, true_directin_azimuth_Target);

            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            System.out.println("getView " + position + " " + convertView);

            ViewHolder holder; // хранит ссылки на элементы строки списка
            // Rows are recycled, and ViewHolder saves repeated findViewById calls on reused rows.
            if (convertView == null) {
                // элемент строки нового списка
                convertView = mInflater.inflate(R.layout.list, null);
                holder = new ViewHolder();
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
                holder.ImageStrelka = (ImageView) convertView.findViewById(R.id.imageViewIcon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textViewName.setText(mData.get(position));
            holder.textViewDistance.setText(mDistance.get(position));
            //----------------//
            int rotation_for_position_list_compass_local = rotation_for_position_list_compass;
            // A heading of exactly 0 is treated as no compass reading yet, since 0 is the field's
            // start value. A real heading that truncates to 0 also shows the circle for that pass.
            if (rotation_for_position_list_compass_local==0) {
                holder.ImageStrelka.setImageResource(R.drawable.circle2);
                array_image_verson.set(position, 0);
            }
            //----- проверка качества компаса - при низкой точности стрелку не рисуем ---------//
            else if (good_compass_accuracy < 4) {
                holder.ImageStrelka.setImageResource(R.drawable.circle2);
                array_image_verson.set(position, 0);
            }
            //----- если нет текущих координат - стрелку не рисуем ---------//
            else if (latitude ==0) {
                // Latitude 0 means no position from MainActivity yet, so no arrow is drawn.
                holder.ImageStrelka.setImageResource(R.drawable.circle2);
                array_image_verson.set(position, 0);
            }

            else {
                // если стрелка еще не установлена - ставим её
                if (array_image_verson.get(position) == 0){
                    holder.ImageStrelka.setImageResource(R.drawable.arrowup);
                    array_image_verson.set(position, 1);
                }

                int array_image_rotation_old_local = array_image_rotation_old.get(position); // прошлое число - градус поворота стрелки


                // The arrow turns by bearing minus phone heading. A point at bearing 90 with the
                // phone facing 30 gives 60 degrees right of the top. The animation runs from the
                // old bearing to the new one, both corrected by the current heading.
                int array_image_rotation_local = array_image_rotation.get(position); // текущее число - градус поворота стрелки

                // получаем текущий азимут телефона
                int current_rotation_for_position_list_compass_local = rotation_for_position_list_compass_local;

                // поворачиваем стрелку от прошлого пеленга к текущему с учетом азимута телефона
                Animation an = new RotateAnimation(array_image_rotation_old_local - current_rotation_for_position_list_compass_local,
                        array_image_rotation_local - current_rotation_for_position_list_compass_local, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                // Saved so the next pass starts from here; fill-after keeps the final angle on
                // screen.
                array_image_rotation_old.set(position, array_image_rotation_local);

                // Each turn lasts 5 seconds, and each timer refresh of the row starts a new one
                // from the stored old angle.
                an.setDuration(5000);
                an.setRepeatCount(0);
                an.setFillAfter(true);
                holder.ImageStrelka.startAnimation(an);
            }
            return convertView;
        }
    }

    public static class ViewHolder {
        public TextView textView;
        public TextView textViewName;
        public TextView textViewDistance;
        public ImageView ImageStrelka; // картинка

    }



}
