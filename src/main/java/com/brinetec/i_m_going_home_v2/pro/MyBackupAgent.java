/*
 * Hooks the app into Android's key/value backup: when the system creates the agent, onCreate
 * registers one file helper under key "data" and one shared-preferences helper under key "prefs".
 * The two static helpers are for app code to call. requestBackup only tells BackupManager that
 * data changed. requestRestore asks for a restore and logs the observer's start and finish
 * callbacks.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.util.Log;

public class MyBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        // FileBackupHelper resolves names against the app's files directory, so the "../" prefix
        // reaches the sibling databases directory and backs up the file "data" there.
        FileBackupHelper dbAddressFile = new FileBackupHelper(this, "../databases/data");
        // The key labels this helper's entity in the backup set, so renaming it stops earlier
        // backups from being matched on restore.
        addHelper("data", dbAddressFile);
        // Each name is a shared-preferences file to include; the last one builds the default
        // preferences file name from the package name.
        SharedPreferencesBackupHelper prefs =
                new SharedPreferencesBackupHelper(this, "com.brinetec.settings", "EDUCATION_SETTING", "ZoomSharedPreferences",getPackageName() + "_preferences");
        addHelper("prefs", prefs);
    }

    public static void requestBackup(Context context){
        Log.d("MyBackupAgent", "requestBackup");
        BackupManager bm = new BackupManager(context);
        // This only marks the data as changed; the backup itself runs later, when the system
        // schedules it.
        bm.dataChanged();
    }
    public static void requestRestore(Context context) {
        Log.d("MyBackupAgent", "requestRestore");
        BackupManager bm = new BackupManager(context);
        bm.requestRestore(new RestoreObserver() {
            @Override
            public void restoreStarting(int numPackages) {
                Log.d("MyBackupAgent", "restoreStarting: "+numPackages);
                super.restoreStarting(numPackages);
            }
            @Override
            public void onUpdate(int nowBeingRestored, String currentPackage) {
                super.onUpdate(nowBeingRestored, currentPackage);
            }
            @Override
            public void restoreFinished(int error) {
                // An error value of 0 means the restore succeeded.
                Log.d("MyBackupAgent", "restoreFinished: "+error);
                super.restoreFinished(error);
            }
        });

    }
}
