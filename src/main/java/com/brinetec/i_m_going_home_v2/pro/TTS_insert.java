/*
 * Shows one dialog and ties this activity's life to it. onCreate builds a non-cancelable list of
 * two speech-engine choices plus Cancel, and each choice starts another activity. Once the dialog
 * is dismissed, the activity finishes, so it never shows a screen of its own.
 */
package com.brinetec.i_m_going_home_v2.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by the guidance services when speech has no voice. Offers the same choices as
 * pointsFragment.TTS_not_work; closing the dialog finishes the activity.
 */
public class TTS_insert extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The order of this array decides what each choice does: the click handler acts by
        // position, 0 for settings and 1 for the store search.
        final String[] items = new String[]{getString(R.string.get_setting_tts), getString(R.string.get_find_tts)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_setting_tts));
        builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        if (item == 0) {
                            Intent i = new Intent();
                            // Opens the speech synthesizer settings.
                            i.setAction("com.android.settings.TTS_SETTINGS");
                            // The settings screen is started with the new-task flag.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        if (item == 1) {
                            Intent tts_intent = new Intent(Intent.ACTION_VIEW);
                            tts_intent.setData(Uri.parse("market://search?q=tts engine speech synthesizer"));
                            startActivity(tts_intent);
                        }
                    }
                }
        );
        // Being non-cancelable, Back or a touch outside does not close the dialog, so only a list
        // item or Cancel can end the activity.
        builder.setCancelable(false).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Cancelling also dismisses the dialog, which runs the dismiss listener below.
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        // A chosen item or Cancel dismisses the dialog, and the activity goes with it.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alert.show();
    }
}
