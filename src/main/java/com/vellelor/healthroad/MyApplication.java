/*
 * Keeps process-wide walk tracking state in static fields and offers static helpers that start or
 * stop MainMapService to match the "pref_onoff" preference. Every static helper dereferences the
 * instance set in onCreate, so none of them may run before the Application is created.
 * refreshWalkingState copies the preference into trackingEnabled. It then either starts the
 * service and arms the GPS timeout through setGpsActive, or calls stop. stop clears the flag,
 * cancels the alarm and stops the service. setGpsActive alone owns timeoutIntent and cancels any
 * pending alarm before it arms a new one.
 */
package com.vellelor.healthroad;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.vellelor.healthroad.pedometer.MainMapService;
import com.vellelor.healthroad.pedometer.TimeoutReceiver;

/**
 * Holds the walk tracking state shared by MainMapService, its receivers and the activities, and
 * starts or stops MainMapService after the "pref_onoff" setting.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * The running MainMapService; the service sets it in onCreate and clears it in onDestroy.
     */
    public static MainMapService mainMapService;

    /**
     * Whether walks are tracked. MainMapService stops itself instead of searching when false.
     */
    public static boolean trackingEnabled = false;

    /**
     * Seconds from a failed GPS search (GPS off or timed out) to the next try through
     * MainMapReceiver.
     */
    public static int wakeupDelaySeconds = 60;

    /**
     * Seconds the GPS may deliver no location before TimeoutReceiver ends the search.
     */
    public static int gpsTimeout = 120;

    /**
     * The pending TimeoutReceiver alarm, or null when no timeout is armed; only setGpsActive
     * changes it.
     */
    private PendingIntent timeoutIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The app's default preferences, holding "pref_onoff".
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * Reads "pref_onoff": when on, starts MainMapService (or makes the running one search again);
     * when off, stops tracking.
     */
    public static void refreshWalkingState() {
        // The default is false, so a preference never written means tracking stays off.
        trackingEnabled = getPreferences().getBoolean("pref_onoff", false);
        if (trackingEnabled)
            startTracking();
        else
            instance.stop();
    }

    /**
     * Saves trackingEnabled as "pref_onoff", so a later refreshWalkingState keeps it.
     */
    public void prepareTracking() {
        getPreferences().edit().putBoolean("pref_onoff", trackingEnabled).apply();
    }

    /**
     * Starts MainMapService, whose onStartCommand begins a GPS search, and arms the search
     * timeout.
     */
    public static void startTracking() {
        instance.startService(new Intent(instance, MainMapService.class));
        // Armed here so the search ends after gpsTimeout seconds even if the service never
        // receives a location.
        setGpsActive(true);
    }

    /**
     * Turns tracking off, cancels the search timeout and stops MainMapService, which saves the
     * walk when it is destroyed.
     */
    public void stop() {
        trackingEnabled = false;
        setGpsActive(false);
        stopService(new Intent(this, MainMapService.class));
    }

    /**
     * While the GPS is active an alarm fires TimeoutReceiver gpsTimeout seconds after the last
     * call with true; each such call restarts that wait. False cancels the alarm.
     */
    public static void setGpsActive(boolean active) {
        AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first keeps at most one timeout alarm pending, which is how each call with
        // true restarts the wait instead of adding a second alarm.
        if (instance.timeoutIntent != null) {
            alarmManager.cancel(instance.timeoutIntent);
            instance.timeoutIntent = null;
        }
        if (active) {
            instance.timeoutIntent = PendingIntent.getBroadcast(instance, 0,
                    new Intent(instance, TimeoutReceiver.class), 0);
            // gpsTimeout is in seconds, and multiplying by 1000L gives milliseconds in long
            // arithmetic; with the default 120 the alarm fires 120000 ms from now, and RTC_WAKEUP
            // wakes a sleeping device for it.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + gpsTimeout * 1000L,
                    instance.timeoutIntent);
        }
    }

    /**
     * No font file ships with the app, so these are the platform fonts.
     */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getMenuTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
