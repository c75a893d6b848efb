/*
 * Foreground service that tracks a walk by GPS and reports it through package-scoped broadcasts
 * and TripData's static fields. onCreate publishes the instance in MyApplication.mainMapService
 * for the wakeup and timeout receivers, posts the notification and builds the listener.
 * onStartCommand calls startTracking, which requests GPS updates or, with GPS off, schedules an
 * alarm that retries it. The first fix with accuracy 15 or better starts the trip, and each later
 * accurate fix is measured against the previous one. The interval follows accuracy, and onDestroy
 * saves a long enough walk.
 */
package com.vellelor.healthroad.pedometer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.MyApplication;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.calls.WalkingHistorySender;
import com.vellelor.healthroad.model.TripData;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.view.activity.MainActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MainMapService extends Service
{
    /**
     * Time of the last accurate fix in ms, set by the first fix and moved forward by each
     * broadcastLocationUpdate; null before the first fix and after tracking is turned off.
     */
    private Long startTime ;
    private Long nowTime   ;
    /**
     * Previous accurate fix, the starting point of the next distance step.
     */
    private Location oldLocation;
    private Location lastLocation;
    /**
     * First accurate fix of the trip; it does not move and is sent as old_location.
     */
    private Location startLocation;
    private Long elapsedTime ;
    /**
     * Accuracy in whole metres after truncation, so 0.7 becomes 0 and takes the timeout branch.
     */
    private int accuracy;

    /**
     * Time of the last accurate fix, or of onCreate; once more than 900000 ms (15 minutes) pass,
     * each inaccurate fix sends the no-GPS broadcast.
     */
    private long lastChangeTime;



    protected static final String MY_LOCATION_UPDATED = "com.example.cytronix.myapplication.MY_LOCATION_UPDATED";

    /*
     * The notification settings.
     */
    protected Notification notification;
    protected Notification.Builder notificationBuilder;
    protected long stateChangeTime = 0; // Time the current motion state (moving / still) started
    /**
     * State last shown in the notification, compared in updateNotification to detect a flip.
     */
    private boolean moving = false;

    /*
     * Bind context for the service
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Started only, not bound; null refuses binding.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // A new instance waits for a new first fix before measuring anything.
        firstFix =true;
        // Lets MainMapReceiver and TimeoutReceiver call the running service; onDestroy clears it.
        MyApplication.mainMapService = this;

        MainMapService.log("Service.onCreate");

        // Opens the 15-minute no-fix window at service creation.
        lastChangeTime = System.currentTimeMillis();

        this.locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        /*
         * Create the foreground service notification
         */

        updateNotification(false);
        // Must follow updateNotification, which builds the notification; the same id in
        // updateNotification makes its updates replace this one.
        startForeground(8383939, notification);

        this.locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(final Location location)
            {
                accuracy = (int) location.getAccuracy();
                // Kept so that a change of gpsInterval below re-requests updates.
                previousInterval = gpsInterval;

                /*
                 * Default action on each location update.
                 * Switch the update interval based on accuracy level.
                 */

                if(accuracy < 1)
                {
                    // Accuracy below 1 is treated as a timeout: the 2 s interval and a log
                    // broadcast.
                    gpsInterval = fallbackInterval;
                    Intent intent = new Intent("com.example.cytronix.myapplication.MY_ON_TIME_OUT_GPS_LOG");
                    sendBroadcast(intent);
                    MainMapService.log("time out");

                    // change interval  if new is different
                    if(gpsInterval != previousInterval)
                        startLocationUpdates();
                }

                else
                {
                    // A location arrived, so the GPS search has not timed out; restart its wait.
                    MyApplication.setGpsActive(true);
                    // Until an accuracy of 15 or better arrives, locations are only shown and
                    // logged; the trip has not begun.
                    if(firstFix)
                    {
                        // no accurate fix yet
                        if(accuracy > 15)
                        {
                            gpsInterval = fallbackInterval;
                            broadcastLocationChange(location);
                            broadcastLocationLog(location);

                            // E.g. created at 0 ms, an inaccurate fix at 900001 ms sends the
                            // broadcast.
                            if (System.currentTimeMillis() - lastChangeTime > 900000) {
                                broadCast15MinWithoutGps();
                            }

                        }
                        else
                        {
                            // First accurate fix: the trip starts here, and oldLocation and
                            // startTime seed the first step.
                            gpsInterval = fixInterval;

                            startTime = System.currentTimeMillis();
                            lastChangeTime = startTime;
                            Intent firstSuccessGPS = new Intent("com.example.cytronix.myapplication.MY_FIRST_GPS_SUCCESS_CONNECT");
                            // setPackage keeps the broadcast inside this app.
                            firstSuccessGPS.setPackage(getPackageName());
                            firstSuccessGPS.putExtra("acc", location.getAccuracy());
                            firstSuccessGPS.putExtra("lat", location.getLatitude());
                            firstSuccessGPS.putExtra("long", location.getLongitude());
                            firstSuccessGPS.putExtra("start_date", startTime);
                            sendBroadcast(firstSuccessGPS);

                            TripData.startTime = startTime;

                            MainMapService.log("startDate: " + String.valueOf(startTime));
                            oldLocation = location;
                            startLocation = location;

                            // Stored as "lat,lon", the same form broadcastLocationUpdate uses for
                            // endGeo.
                            TripData.startGeo = String.valueOf(startLocation.getLatitude()) + "," + String.valueOf(startLocation.getLongitude());

                            // From here on every location takes the trip branch below.
                            firstFix = false;

                        }
                    }

                    else if(!firstFix)
                    {
                        MainMapService.log("oldLocation: " + String.valueOf(oldLocation));
                        MainMapService.log("nowLocation: " + String.valueOf(location));
                        MainMapService.log("oldTime: " + String.valueOf(startTime));
                        MainMapService.log("nowTime: " + String.valueOf(System.currentTimeMillis()));

                        // Every location during a trip is shown and logged, whatever its accuracy.
                        broadcastLocationChange(location);
                        broadcastLocationLog(location);

                        if(accuracy > 15)
                        {
                            // Accuracy lost mid-trip: poll every 5 s instead of 10 s.
                            gpsInterval = searchInterval;
                            if (System.currentTimeMillis() - lastChangeTime > 900000) {
                                broadCast15MinWithoutGps();
                            }
                        }
                        else
                        {
                            gpsInterval = fixInterval;
                            // Only fixes of accuracy 15 or better add distance and time.
                            broadcastLocationUpdate(location);
                            updateNotification(true);
                            MainMapService.log(String.format(Locale.ENGLISH,
                                    "lat: %f lon: %f acc: %f provider: %s",
                                    location.getLatitude(), location.getLongitude(),
                                    location.getAccuracy(), location.getProvider()));
                        }

                    }

                    // change interval  if new is different
                    if(gpsInterval != previousInterval)
                        startLocationUpdates();
                }

            }

            @Override
            public void onStatusChanged(final String provider, final int status,
                                        final Bundle extras)
            {
                MainMapService.log(String.format(Locale.ENGLISH, "onStatusChanged: %s status: %d",
                        provider, status));
            }

            @Override
            public void onProviderEnabled(final String provider)
            {
                MainMapService.log(String.format("onProviderEnabled: %s", provider));
            }

            @Override
            public void onProviderDisabled(final String provider)
            {
                MainMapService.log(String.format("onProviderDisabled: %s", provider));
                // Shown each time the GPS provider is switched off.
                Toast.makeText(MainMapService.this, "لطفا GPS گوشی خود را روشن کنید.", Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void broadcastLocationChange(Location location) {
        Intent intent = new Intent("com.example.cytronix.myapplication.MY_ON_LOCATION_CHANGE");
        intent.setPackage(getPackageName());
        intent.putExtra("acc", location.getAccuracy());
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("long", location.getLongitude());
        sendBroadcast(intent);
    }

    private void broadcastLocationLog(Location location) {
        Intent intent = new Intent("com.example.cytronix.myapplication.MY_ON_LOCATION_CHANGE_LOG");
        intent.setPackage(getPackageName());
        intent.putExtra("acc", location.getAccuracy());
        intent.putExtra("lat", location.getLatitude());
        intent.putExtra("long", location.getLongitude());
        sendBroadcast(intent);
    }

    /**
     * Repeats on every inaccurate fix while the window stays exceeded, because lastChangeTime
     * moves only on accurate fixes.
     */
    private void broadCast15MinWithoutGps() {
        MainMapService.log("15 min with out any acc gps! ");
        Intent intent = new Intent("com.example.cytronix.myapplication.MY_ON_15_MIN_WITH_OUT_GPS");
        sendBroadcast(intent);
    }


    /**
     * Metres between the last two accurate fixes.
     */
    private float distance;

    public static void log(String message) {
        Log.d("MainMapService: >>> ", message);
    }


    /*
     * Location manager and listener
     */
    private LocationManager locationManager = null;
    /**
     * Built in onCreate; startTracking and startLocationUpdates pass this same instance, so a new
     * request replaces the running one instead of adding another.
     */
    private LocationListener locationListener;
    private boolean firstFix = true;
    private long gpsRequestTime;

    /*
     * GPS update intervals
     */
    private long gpsInterval = 10 * 1000; // 10 seconds
    /**
     * Interval in force before the current location was handled.
     */
    private long previousInterval= 10 * 1000; // 10 seconds

    /**
     * 0 means updates are limited only by time, not by distance.
     */
    private long minDistance = 0; // 0 meters

    /**
     * 10 s after an accurate fix, 5 s when accuracy drops mid-trip, and 2 s before the first fix
     * and on a timeout.
     */
    private int fixInterval = 10 * 1000; // 10 seconds
    private int searchInterval = 5 * 1000; // 5 seconds
    private int fallbackInterval = 2 * 1000; // 2 seconds

    /**
     * Kept so that stopGps can cancel a pending wakeup.
     */
    private PendingIntent alarmIntent;


    /*
     * Requests GPS updates if the GPS provider is on, otherwise schedules a wakeup.
     */
    public void startTracking()
    {
        // Fetched again because stopGps and onDestroy set it to null.
        this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            // Without either location permission nothing happens: no request and no wakeup.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        gpsInterval, minDistance, locationListener);
                gpsRequestTime = System.currentTimeMillis();
            }
        } else
        {
            log("GPS in OFF");
            // With GPS off the listener gets nothing, so an alarm retries startTracking later.
            scheduleWakeup();
            MyApplication.setGpsActive(false);
        }
    }



    /**
     * Re-issues the request with the current gpsInterval. With GPS off it does nothing, unlike
     * startTracking, which schedules a wakeup.
     */
    public void startLocationUpdates()
    {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    gpsInterval, minDistance, locationListener);
        }
    }


    /*
     * Send a broadcast that the current location has been captured
     */
    protected void broadcastLocationUpdate(Location location)
    {
        Intent intent = new Intent(MY_LOCATION_UPDATED);
        intent.setPackage(getPackageName());
        nowTime = System.currentTimeMillis();
        // An accurate fix resets the 15-minute window.
        lastChangeTime = nowTime;

        this.lastLocation = location;
        TripData.endGeo = String.valueOf(lastLocation.getLatitude()) + "," + String.valueOf(lastLocation.getLongitude());
        intent.putExtra("new_location", String.valueOf(lastLocation.getLatitude()) + " / " + String.valueOf(lastLocation.getLongitude()));

        // Step length in metres from the previous accurate fix; fixes 30 m apart give dis 30.0.
        distance = oldLocation.distanceTo(lastLocation);
        // Seconds since the previous accurate fix, truncated: 12500 ms gives 12.
        elapsedTime = (Math.abs(nowTime - startTime)) / (1000);

        intent.putExtra("dis" , distance);
        intent.putExtra("elapsed_time" , elapsedTime);
        // Carries startLocation, the trip's first fix, not the previous one.
        intent.putExtra("old_location" , String.valueOf(startLocation.getLatitude()) + "  /  " + String.valueOf(startLocation.getLongitude()));
        intent.putExtra("time_success" , this.nowTime);
        // Both ends advance, so the next call measures only the next step.
        oldLocation = lastLocation;
        startTime = nowTime;
        sendBroadcast(intent);
    }

    /*
     * Removes the periodical checker and all updates
     */
    public void stopGps()
    {
        gpsRequestTime = 0;
        // The alarm is cancelled first, so it goes even if the permission check ends the method
        // early.
        if(alarmIntent != null)
        {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }

        try
        {
            // With neither permission granted it returns here, leaving the listener registered and
            // locationManager set.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    )
            {
                return;
            }
        }
        catch (Exception e)
        {
            Log.d("ContentValues", "stopGPS: " + e.toString());
        }

        if (locationManager != null)
        {
            locationManager.removeUpdates(locationListener);
            // Nulling it makes startTracking fetch the manager again.
            locationManager = null;
        }

    }

    /*
     * Schedules an alarm for MainMapReceiver to restart the location updates,
     * or stops the service if tracking has been turned off.
     */
    public void scheduleWakeup()
    {
        if(!MyApplication.trackingEnabled)
        {
            MainMapService.log("Tracking has been toggled off. Not scheduling any more wakeup alarms");
            stopSelf();
            // Clearing the trip state makes a later start wait for a new first fix.
            oldLocation = null  ;
            startTime = null  ;
            lastLocation = null ;
            nowTime = null  ;
            firstFix = true;
            return;
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, MainMapReceiver.class);
        Calendar calendar = new GregorianCalendar();
        MainMapService.log(String.format(Locale.ENGLISH, "Waiting %d seconds",
                MyApplication.wakeupDelaySeconds));
        // The wakeup fires MyApplication.wakeupDelaySeconds from now; 60 gives one minute.
        calendar.add(Calendar.SECOND, MyApplication.wakeupDelaySeconds);
        // The same request code and intent give a matching PendingIntent each time, so a new set
        // replaces the pending alarm instead of adding one.
        this.alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // RTC_WAKEUP wakes the device at that wall-clock time to deliver to MainMapReceiver.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /*
     * Timeout during a gps search
     * Currently the strategy is just to stop searching and prepare for the next try.
     */
    public void onGpsTimeout()
    {
        MainMapService.log("GPS timeout");
        // Drops the listener and any alarm before scheduleWakeup sets a fresh alarm, or stops the
        // service if tracking is off.
        stopGps();
        scheduleWakeup();
        MyApplication.setGpsActive(false);
    }

    /*
     * Starts tracking, or stops the service if tracking has been turned off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        MainMapService.log("Service.onStartCommand");
        // Same shutdown as scheduleWakeup's off branch, so a start after tracking is turned off
        // ends the service.
        if(!MyApplication.trackingEnabled)
        {
            MainMapService.log("Tracking has been toggled off. Not scheduling any more wakeup alarms");
            stopSelf();
            oldLocation = null  ;
            startTime = null  ;
            lastLocation = null ;
            nowTime = null  ;
            firstFix = true;
            return START_NOT_STICKY;
        }
        startTracking();
        // Asks the system to restart the service and redeliver this intent if its process is
        // killed.
        return START_REDELIVER_INTENT;
    }

    /*
     * Updates the notification.
     */
    protected void updateNotification(boolean moving)
    {
        // stateChangeTime moves only on a flip, so the notification time shows when the current
        // state began.
        if (this.moving != moving)
        {
            this.stateChangeTime = System.currentTimeMillis();
        }

        // Built once and reused; later calls change only the title, icon and time.
        if(this.notificationBuilder == null)
        {
            // Tapping the notification opens MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            this.notificationBuilder = new Notification.Builder(this)
                    .setContentIntent(contentIntent);
        }

        this.notificationBuilder
                .setContentTitle(moving ? getString(R.string.dar_hale_harekat) : getString(R.string.istadeh))
                .setSmallIcon(moving ? R.drawable.moving : R.drawable.stationary);
        {
            this.notificationBuilder
                    .setOngoing(true)
                    .setWhen(this.stateChangeTime);
        }

        // build() exists from Jelly Bean on; getNotification() serves older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            this.notification = this.notificationBuilder.build();
        }
        else
        {
            this.notification = this.notificationBuilder.getNotification();
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(8383939, this.notification);

        // Stored last so the comparison above sees the previous state.
        this.moving = moving;
    }

    /*
     * Stop the service when its task is removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        MainMapService.log("Service.onTaskRemoved");
        // Stopping when the task is removed leads to onDestroy, which saves the walk.
        stopSelf();
    }

    /*
     * Cleaning up
     */
    @Override
    public void onDestroy()
    {
        MainMapService.log("Service.onDestroy");

        // Only a service that got a first fix has a trip to save.
        if(!firstFix)
        {
            // Walks with TripData.distance of 150 or less are not saved.
            if(TripData.distance > 150.0 )
            {
                TripData.endTime = System.currentTimeMillis();
                // 0.5 per 1000 of distance: 2000 gives 1.0.
                TripData.gainedBonus = 0.5f * TripData.distance / 1000.0f;
                // Stored locally first; with a network the offline history is then sent.
                DatabaseHelper databaseHelper = new DatabaseHelper(this);
                databaseHelper.initDatabase();
                databaseHelper.addWalkHistory();
                log(" on destroy service : data saved");
                databaseHelper.close();
                if (UiUtils.isNetworkConnected(this))
                    new WalkingHistorySender(this).sendOfflineWalkingHistory();
            }
        }

        // stopGps clears locationManager unless its permission check returned early; the block
        // below covers that case.
        stopGps();

        firstFix = true;
        if (locationManager != null)
        {
            if (!((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    )) {
                locationManager.removeUpdates(locationListener);
            }
            locationManager = null;
        }

        // Cleared so receivers that check for null skip a destroyed service.
        MyApplication.mainMapService = null;

        super.onDestroy();
    }
}
