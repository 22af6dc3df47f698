package com.brinetec.i_m_going_home_v2.pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen widget. Widget44UpdateService draws it while at least one widget exists. GO and
 * STOP send explicit broadcasts back to this provider, handled in onReceive.
 */
public class Widget44 extends AppWidgetProvider
{
    static final String ACTION_GO = "com.brinetec.i_m_going_home_v2.pro.WIDGET_GO";
    static final String ACTION_STOP = "com.brinetec.i_m_going_home_v2.pro.WIDGET_STOP";

    @Override
    public void onEnabled(Context context) {
        context.startService(new Intent(context, Widget44UpdateService.class));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, Widget44UpdateService.class));
        appWidgetManager.updateAppWidget(appWidgetIds, views(context));
    }

    /** The widget's layout with GO and STOP wired; every update pushes it, so a rebuilt widget keeps them. */
    static RemoteViews views(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget44);
        views.setOnClickPendingIntent(R.id.button_go_Widget, PendingIntent.getBroadcast(context, 0,
                new Intent(context, Widget44.class).setAction(ACTION_GO), 0));
        views.setOnClickPendingIntent(R.id.button_stop_Widget, PendingIntent.getBroadcast(context, 1,
                new Intent(context, Widget44.class).setAction(ACTION_STOP), 0));
        return views;
    }

    @Override
    public void onDisabled(Context context) {
        // The last widget was removed.
        context.stopService(new Intent(context, Widget44UpdateService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (ACTION_GO.equals(intent.getAction())) {
            // The same GO as the radar's
            NotesDbAdapter mDbHelper = new NotesDbAdapter(context);
            mDbHelper.open();
            MainActivity.check_and_starting_servis_go_home(context, mDbHelper);
            mDbHelper.close();
        }

        if (ACTION_STOP.equals(intent.getAction())) {
            context.stopService(new Intent(context, Go_home_way_service.class));
            context.stopService(new Intent(context, Go_home_point_service.class));
        }
    }
}
