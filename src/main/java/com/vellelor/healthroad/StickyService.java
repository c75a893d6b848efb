/*
 * A started, unbound service: each start calls refreshWalkingState, and START_STICKY asks the
 * system to recreate it after the process dies.
 */
package com.vellelor.healthroad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the user is logged in. Being sticky, the system restarts it after killing the
 * process, and each start brings the tracking back in line with the "pref_onoff" setting, so a
 * walk that was on goes on in MainMapService.
 */
public class StickyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start it, never bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyApplication.refreshWalkingState();
        return START_STICKY;
    }
}
