package com.brinetec.i_m_going_home_v2.pro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the Go_home_way_service notification tap: stops that guidance service, then itself.
 */
public class stop_GPS_go_home_way_service extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        stopService(new Intent(this, Go_home_way_service.class));
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
