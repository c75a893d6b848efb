package com.vellelor.healthroad.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellelor.healthroad.MyApplication;

public class MainMapReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //pass the alarm event to the service to restart tracking
        MainMapService mainMapService = MyApplication.getMainMapService();
        // Fired by the alarm from scheduleWakeup; re-requests GPS updates at the service's current
        // interval.
        mainMapService.startLocationUpdates();
    }

}
