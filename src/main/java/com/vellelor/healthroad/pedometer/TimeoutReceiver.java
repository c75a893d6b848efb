package com.vellelor.healthroad.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellelor.healthroad.MyApplication;

/*
 * Called when a location search times out. Stops the search in the running service, if any,
 * and broadcasts the timeout for logging.
 */
public class TimeoutReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The service may not be running; then only the log broadcast goes out.
        if(MyApplication.mainMapService != null)
        {
            MyApplication.mainMapService.onGpsTimeout();
        }

        // Sent whether or not a service handled the timeout.
        Intent gpsTimeOutLogIntent = new Intent("com.example.cytronix.myapplication.MY_ON_TIME_OUT_GPS_LOG");
        context.sendBroadcast(gpsTimeOutLogIntent);
    }
}
