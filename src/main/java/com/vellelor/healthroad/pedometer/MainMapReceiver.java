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
        // Fired by the alarm from scheduleWakeup; starts a new GPS search in the service, which
        // schedules the next wakeup again if the GPS is still off.
        MainMapService mainMapService = MyApplication.mainMapService;
        mainMapService.startTracking();
    }

}
