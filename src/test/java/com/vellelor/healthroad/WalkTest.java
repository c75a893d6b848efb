/*
 * Robolectric tests that walk a signed-in user through the app. Before each test, SignedInTest
 * registers a fresh user on the server, stores the profile and credentials locally, enables the
 * shadow GPS provider, grants location permissions and turns animator durations off. Its helpers
 * advance fake time, feed GPS readings north of a running position, hold views pressed, and read
 * back local rows, server totals, broadcasts, alarms and private fields. The tests tap "begin
 * walking" on MainActivity, then build MainMapService from the intent the app started it with.
 * They push readings into it and check the screen, notifications, storing and syncing. startWalk
 * or startService must run before readings that expect a running service.
 */
package com.vellelor.healthroad;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.service.UserService;
import com.vellelor.healthroad.helper.PermissionHelper;
import com.vellelor.healthroad.model.TripData;
import com.vellelor.healthroad.pedometer.MainMapReceiver;
import com.vellelor.healthroad.pedometer.MainMapService;
import com.vellelor.healthroad.pedometer.TimeoutReceiver;
import com.vellelor.healthroad.view.activity.MainActivity;
import com.vellelor.healthroad.view.activity.MapActivity;
import com.vellelor.healthroad.view.fragment.MyMapFragmentTestWithService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user registered on the stand-in server and signed in to the app, with helpers to walk:
 * MainMapService run as Android would, GPS fixes through the shadow LocationManager.
 */
abstract class SignedInTest extends AppTest {

    /**
     * Static, so it counts across all tests in this class loader; getAndIncrement gives every test
     * a phone no earlier test registered.
     */
    private static final AtomicLong PHONES = new AtomicLong();
    long phone;
    Application app;
    ShadowLocationManager gps;
    ServiceController<MainMapService> service;
    /**
     * Every reading moves only the latitude; the longitude stays fixed for the whole test.
     */
    double lat = 35.7000, lon = 51.4000;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static app state survives between tests, so a previous test's service reference and
        // tracking flag are cleared here.
        MyApplication.mainMapService = null;
        MyApplication.trackingEnabled = false;
        new TripData();
        // Each class its own numbers: they run in different sandboxes, each with its own counter.
        phone = (this instanceof WalkTest ? 9120005500L : 9120005000L) + PHONES.getAndIncrement();
        UserInfo user = new UserInfo();
        user.setId(phone);
        // Registration must report success, so a server problem fails the test here rather than in
        // a later, less clear assertion.
        assertTrue(api().postUserToRegister(user).execute().body().getStatus());
        saveProfile(api().getUserByPhoneNumber(phone).execute().body());
        // Writing the number, password and logged-in flag makes the app treat this user as signed
        // in.
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.setPhoneNumber(phone);
        prefs.setPassword("secret");
        prefs.setLoggedIn(true);
        // GPS on and permissions granted are the default; tests that need them off change them
        // after this runs.
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Animator durations off, as the developer setting has them: Robolectric moves its clock
        // over a running animator, which would count as time the stop button was held.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
    }

    /** The setting is process-wide: other tests in this sandbox keep their animators. */
    @After
    public void restoreAnimatorDurations() throws Exception {
        // A scale of 1 is the normal duration, restored so later tests see animators run.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1f);
    }

    /** Runs the main looper for that fake time, letting background work land. */
    static void pass(long millis) throws InterruptedException {
        // Coarser steps keep long waits short: pass(840000) runs 840 steps of 1 s, while
        // pass(15000) runs 150 steps of 100 ms. A length that is not a multiple of the step rounds
        // up, so pass(150) idles 200 ms.
        long step = millis > 60000 ? 1000 : 100;
        for (long t = 0; t < millis; t += step) {
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            // A real 2 ms pause for every whole fake second lets work on other threads post its
            // result back to the main looper.
            if (t % 1000 == 0) Thread.sleep(2);
        }
    }

    static APIService api() {
        return ApiClient.createService(APIService.class);
    }

    /** Stores the profile as signing in does. */
    void saveProfile(UserInfo profile) {
        // The id is forced to the phone, matching the id the registration used.
        profile.setId(phone);
        // A new helper is opened and closed on every call, so no connection is kept between
        // helpers.
        DatabaseHelper db = new DatabaseHelper(app);
        db.initDatabase();
        db.saveProfile(profile);
        db.close();
    }

    /** Stores a walk with the app's DatabaseHelper.addWalkHistory, as the service does. */
    void storeWalk(float meters, long start) {
        // addWalkHistory reads these static TripData fields. A walk of 640 m lasts ten minutes and
        // carries a bonus of 640 / 2000 = 0.32.
        TripData.distance = meters;
        TripData.startTime = start;
        TripData.endTime = start + 600000;
        TripData.startGeo = "35.7,51.4";
        TripData.endGeo = "35.705,51.4";
        TripData.gainedBonus = meters / 2000;
        DatabaseHelper db = new DatabaseHelper(app);
        db.initDatabase();
        db.addWalkHistory();
        db.close();
    }

    /** Taps "begin walking" on the home screen and runs the service the walk starts. */
    MainActivity startWalk(MainActivity main) throws Exception {
        while (shadowOf(app).getNextStoppedService() != null) ;
        main.findViewById(R.id.button_begin_walking).performClick();
        // Two fake seconds let the click's fragment transaction and delayed work run before the
        // map fragment is looked up.
        pass(2000);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("google_fragment_tag"));
        startService();
        return main;
    }

    /** The app's last start of that service since the previous call, or null. */
    Intent startedService(Class<?> type) {
        // Consumes every queued start and keeps the last matching one; a second call returns null
        // unless the app started the service again.
        Intent intent = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (next.getComponent().getClassName().equals(type.getName())) intent = next;
        return intent;
    }

    /** Starts MainMapService from the intent the app started it with, as Android would. */
    MainMapService startService() {
        Intent intent = startedService(MainMapService.class);
        assertNotNull("MainMapService was not started", intent);
        // create, then onStartCommand with flags 0 and start id 1; the controller is kept so a
        // test can later destroy the service.
        service = Robolectric.buildService(MainMapService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** A GPS fix with the given accuracy, meters north of the current position. */
    void fix(float accuracy, double metersNorth) {
        // 111195 m is one degree of latitude on a sphere of radius 6371 km, so 20 m north adds
        // about 0.00018 degrees.
        lat += metersNorth / 111195.0;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed-realtime stamp are set, so code that reads either one
        // sees a current reading.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // The listener's posted work runs here, so callers can assert on its effects right away.
        ShadowLooper.idleMainLooper();
    }

    /** Holds the view pressed for that fake time, until its (real-time) timer has ticked once more. */
    static void hold(View view, long millis) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Press and release at the same point, so the view sees one continuous touch.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pass(millis);
        // Waits up to 3 s of real time, polling every 5 ms, for the timer to post its next tick.
        // That tick runs before the release; without it, the release could come before the timer
        // has measured the hold. If nothing is posted in time, the view is released anyway.
        for (long end = System.nanoTime() + 3000000000L; System.nanoTime() < end; Thread.sleep(5))
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowLooper.idleMainLooper();
                break;
            }
        now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The walks stored locally for this user. */
    int rows() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.initDatabase();
        // Only rows for this test's phone are counted, so walks stored by other tests do not
        // count.
        int rows = db.loadWalkRecords(phone).size();
        db.close();
        return rows;
    }

    long serverTotal() throws java.io.IOException {
        return api().getUserByPhoneNumber(phone).execute().body().getTotalWalkingDistance();
    }

    /**
     * Action suffixes for sent(), which adds the app's prefix before matching.
     */
    static final String CHANGE = "MY_ON_LOCATION_CHANGE", FIRST = "MY_FIRST_GPS_SUCCESS_CONNECT",
            UPDATED = "MY_LOCATION_UPDATED", TIMEOUT = "MY_ON_TIME_OUT_GPS_LOG";

    /** The broadcasts the app has sent with this action (after the app's prefix). */
    List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        // Broadcasts accumulate for the whole test and are not consumed, so counts grow:
        // sent(CHANGE) goes from 1 to 2 over successive readings.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (("com.example.cytronix.myapplication." + action).equals(intent.getAction())) sent.add(intent);
        return sent;
    }

    /** The interval of the service's GPS request. */
    long interval() {
        // Reads only the first GPS request, so it needs one to be registered; with none, get(0)
        // throws.
        return gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending alarm that fires the given receiver, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses. The
        // unchecked cast fails at the caller if the type is wrong.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static String text(Activity activity, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

/**
 * Walks: start, GPS tracking by MainMapService, stop, storing and syncing, the map. The app's
 * pedometer and activity classes run instrumented, so their System.currentTimeMillis follows
 * Robolectric's clock and a walk of minutes takes seconds.
 */
@Config(instrumentedPackages = {"com.vellelor.healthroad.pedometer", "com.vellelor.healthroad.view.activity"})
public class WalkTest extends SignedInTest {

    /** This class runs in a sandbox of its own: a server it started must not outlive it. */
    @AfterClass
    public static void stopOwnServer() {
        // Clearing the property as well makes the next sandbox start its own server instead of
        // reusing this address.
        if (server != null) {
            server.stop();
            server = null;
            System.clearProperty("stepapp.server");
        }
    }

    @Test
    public void walkOver150mShowsDistanceAndTimeThenIsStoredOnceAndSynced() throws Exception {
        // setup runs the activity through create, start, resume and visible.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric leaves the window hidden, which would keep the chronometer from ticking.
        home.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        MainActivity main = startWalk(home.get());
        // Starting a walk switches pref_onoff on and shows the map and info panels. Before any
        // reading, the foreground notification has the istadeh title.
        assertTrue(MyApplication.getPreferences().getBoolean("pref_onoff", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_google_map).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_info).getVisibility());
        assertEquals(app.getString(R.string.istadeh), shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));

        // One 5 m reading, then nine more at 15 s intervals, each 20 m further north: about 180 m
        // over 135 s. That shows as 0.2 km, and the chronometer shows 02:1x.
        fix(5, 0);
        for (int i = 0; i < 9; i++) {
            pass(15000);
            fix(5, 20);
        }
        assertEquals("0.2", text(main, R.id.text_view_distance_amount));
        assertTrue(text(main, R.id.chronometer).startsWith("02:1"));
        assertEquals(app.getString(R.string.dar_hal_piyadeh_ravi_hastid), text(main, R.id.text_view_walking_or_not));
        assertTrue(Integer.parseInt(text(main, R.id.text_view_calorie_amount)) > 0);
        // Once walking, the app's notification with that id has the dar_hale_harekat title.
        assertEquals(app.getString(R.string.dar_hale_harekat), shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(8383939).extras.getString(Notification.EXTRA_TITLE));

        View stop = main.findViewById(R.id.button_stop_walking);
        // A 1.5 s hold must not stop the walk, and a 2.1 s hold must, which brackets a 2 s
        // threshold. pass(3000) lets the stop run before checking.
        hold(stop, 1500);
        pass(3000);
        assertNull("released before 2 s: the walk goes on", shadowOf(app).getNextStoppedService());
        hold(stop, 2100);
        pass(3000);
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Over 150 m, so no "too short" toast, unlike the short walk below.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_begin_walking).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_google_map).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("google_fragment_tag"));

        // Destroying the service is what stores the walk. There is one local row until the sync
        // succeeds and removes it, and the server then holds the distance.
        service.destroy();
        assertEquals(1, rows());
        waitUntil(() -> rows() == 0);
        assertEquals(179L, serverTotal());

        // The profile fetched again (GET user) brings the synced walk into the home summary.
        Robolectric.buildService(UserService.class).create();
        waitUntil(() -> {
            home.pause().resume();
            return text(main, R.id.text_view_kilometre).endsWith(" 0.2");
        });
    }

    @Test
    public void beginWalkingAsksForGpsAndLocationPermissionFirst() throws Exception {
        // GPS off and permissions denied: the first click must show the GPS dialog and request
        // permission with requestCodeLocation.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View begin = main.findViewById(R.id.button_begin_walking);

        begin.performClick();
        AlertDialog gpsDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gpsDialog.isShowing());
        assertEquals(app.getString(R.string.lotfan_gps_khod_ra), ((TextView) gpsDialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(PermissionHelper.requestCodeLocation, shadowOf(main).getLastRequestedPermission().requestCode);

        // After a refusal Android asks for the rationale, which comes before the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        begin.performClick();
        Dialog rationale = ShadowDialog.getLatestDialog();
        // The rationale's OK button closes the dialog and repeats the permission request.
        rationale.findViewById(R.id.button_ok_dialog_location).performClick();
        assertFalse(rationale.isShowing());
        assertEquals(PermissionHelper.requestCodeLocation, shadowOf(main).getLastRequestedPermission().requestCode);
        pass(2000);
        // The map fragment is absent after two seconds, showing that no walk started without
        // permission.
        assertNull("no walk before the permission", main.getSupportFragmentManager().findFragmentByTag("google_fragment_tag"));

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not answer the request itself, so the grant result is delivered by
        // hand. That starts the walk and closes the GPS dialog.
        main.onRequestPermissionsResult(PermissionHelper.requestCodeLocation, PermissionHelper.locationPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        pass(2000);
        assertFalse(gpsDialog.isShowing());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("google_fragment_tag"));
    }

    @Test
    public void serviceStartsTripOnFirstFixOf15mAndSwitchesIntervalsByAccuracy() throws Exception {
        // Built without an intent, with tracking switched on directly; the first GPS request asks
        // every 10 s.
        MyApplication.trackingEnabled = true;
        service = Robolectric.buildService(MainMapService.class).create().startCommand(0, 1);
        assertEquals(10000, interval());

        // A 40 m reading only reports the position and drops the interval to 2 s to search for a
        // better one.
        fix(40, 0);
        assertEquals("before a good fix only the position is reported", 1, sent(CHANGE).size());
        assertEquals(0, sent(FIRST).size());
        assertEquals(2000, interval());

        // 15 m counts as good: the trip starts here, startGeo is this position and the interval
        // returns to 10 s.
        fix(15, 0);
        assertEquals(1, sent(FIRST).size());
        assertEquals(TripData.startGeo, lat + "," + lon);
        assertEquals(10000, interval());

        // 16 m is not good enough to count, so there is no UPDATED broadcast. CHANGE counts both
        // readings, and the interval becomes 5 s.
        pass(20000);
        fix(16, 20);
        assertEquals(0, sent(UPDATED).size());
        assertEquals(2, sent(CHANGE).size());
        assertEquals(5000, interval());

        // The next good reading is measured from the last good one, 20 + 20 = 40 m. elapsed_time
        // is 20 + 10 = 30 seconds since the trip started.
        pass(10000);
        fix(5, 20);
        Intent update = sent(UPDATED).get(0);
        assertEquals("from the last good fix", 40, update.getFloatExtra("dis", 0), 0.5);
        assertEquals(30L, update.getLongExtra("elapsed_time", 0));
        assertEquals(TripData.endGeo, lat + "," + lon);
        assertEquals(10000, interval());

        // An accuracy of 0 triggers the timeout broadcast and the 2 s interval.
        fix(0, 0);
        assertEquals("a fix without accuracy counts as a timeout", 1, sent(TIMEOUT).size());
        assertEquals(2000, interval());
    }

    @Test
    public void speedGateCountsOnlyWalkingPaceAndWalkOf150mOrLessIsNotStored() throws Exception {
        // 200 m in 10 s (20 m/s) and 10 m in 40 s (0.25 m/s) are both outside walking pace.
        // Neither counts, so distance and calories stay at zero.
        MainActivity main = startWalk(Robolectric.buildActivity(MainActivity.class).setup().get());
        fix(5, 0);
        pass(10000);
        fix(5, 200);
        assertEquals(app.getString(R.string.dar_hal_piyadeh_ravi_nistid), text(main, R.id.text_view_walking_or_not));
        pass(40000);
        fix(5, 10);
        assertEquals(app.getString(R.string.dar_hal_piyadeh_ravi_nistid), text(main, R.id.text_view_walking_or_not));
        assertEquals("0.0", text(main, R.id.text_view_distance_amount));
        assertEquals("0", text(main, R.id.text_view_calorie_amount));

        // 100 m in 40 s is 2.5 m/s and counts, as does 50 m in 20 s, for a total of 150 m.
        pass(40000);
        fix(5, 100);
        assertEquals(app.getString(R.string.dar_hal_piyadeh_ravi_hastid), text(main, R.id.text_view_walking_or_not));
        assertEquals("0.1", text(main, R.id.text_view_distance_amount));
        assertTrue(Integer.parseInt(text(main, R.id.text_view_calorie_amount)) > 0);

        pass(20000);
        fix(5, 50);
        assertEquals(150f, TripData.distance, 1);
        // Exactly 150 m gets the kamtar_az_150 toast, and after the service is destroyed nothing
        // is stored locally or on the server.
        hold(main.findViewById(R.id.button_stop_walking), 2100);
        pass(3000);
        assertEquals(app.getString(R.string.kamtar_az_150), ShadowToast.getTextOfLatestToast());
        service.destroy();
        pass(1000);
        assertEquals(0, rows());
        assertEquals(0L, serverTotal());
    }

    @Test
    public void fifteenMinutesWithoutGoodFixEndsTheWalk() throws Exception {
        MainActivity main = startWalk(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The 30 m readings are not good enough to reset the timer. After 14 minutes the walk
        // continues; after more than 15 minutes since the last good reading, the service is
        // stopped, the begin button returns and pref_onoff is off.
        fix(5, 0);
        pass(14 * 60000);
        fix(30, 0);
        pass(3000);
        assertNull(shadowOf(app).getNextStoppedService());
        pass(2 * 60000);
        fix(30, 0);
        pass(3000);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_begin_walking).getVisibility());
        assertFalse(MyApplication.getPreferences().getBoolean("pref_onoff", true));
    }

    @Test
    public void gpsOffRetriesThroughAlarmAndSearchTimeoutRestartsIt() throws Exception {
        // With GPS off, refreshWalkingState must start the service itself. It makes no location
        // request and sets a retry alarm for MainMapReceiver, and because no search runs, no
        // TimeoutReceiver alarm is set.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MyApplication.getPreferences().edit().putBoolean("pref_onoff", true).commit();
        MyApplication.refreshWalkingState();
        startService();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        ShadowAlarmManager.ScheduledAlarm retry = alarm(MainMapReceiver.class);
        assertNull("no search runs, so no search timeout", alarm(TimeoutReceiver.class));

        // Firing the retry while GPS is still off sets a new, different alarm; once GPS is on,
        // firing it registers a location request.
        alarms().fireAlarm(retry);
        ShadowLooper.idleMainLooper();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        ShadowAlarmManager.ScheduledAlarm next = alarm(MainMapReceiver.class);
        assertTrue("GPS still off: the next try is set", next != null && next != retry);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        alarms().fireAlarm(next);
        ShadowLooper.idleMainLooper();
        assertFalse(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // A poor reading while searching sets the timeout alarm gpsTimeout seconds ahead, with 5 s
        // of slack.
        fix(30, 0);
        ShadowAlarmManager.ScheduledAlarm timeout = alarm(TimeoutReceiver.class);
        assertEquals(MyApplication.gpsTimeout * 1000L, timeout.triggerAtTime - System.currentTimeMillis(), 5000);
        // The timeout removes the request and broadcasts once, and the next receiver alarm
        // registers the request again.
        alarms().fireAlarm(timeout);
        ShadowLooper.idleMainLooper();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, sent(TIMEOUT).size());
        alarms().fireAlarm(alarm(MainMapReceiver.class));
        ShadowLooper.idleMainLooper();
        assertFalse(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void sameTripIsStoredOnce() throws Exception {
        // The same distance and start time stored twice give one row: a repeated trip is not
        // inserted again.
        storeWalk(640, 1700000000000L);
        storeWalk(640, 1700000000000L);
        assertEquals(1, rows());
    }

    @Test
    public void mapScreenShowsStartMarkerAndMyLocationMovesCameraThere() throws Exception {
        // MapActivity hosts the fragment in frame_layout_map and switches pref_onoff on, so the
        // service can be started from its intent.
        MapActivity screen = Robolectric.buildActivity(MapActivity.class).setup().get();
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.frame_layout_map);
        assertTrue(fragment instanceof MyMapFragmentTestWithService);
        assertTrue(MyApplication.getPreferences().getBoolean("pref_onoff", false));
        startService();
        GoogleMap map = field(fragment, "map");

        // Even a 30 m reading places the start marker with the moghieyat_shoro title there and
        // centers the camera on it at zoom 14.
        fix(30, 0);
        LatLng start = new LatLng(lat, lon);
        List<Marker> markers = field(map, "markers");
        assertEquals(1, markers.size());
        assertEquals(start.latitude, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(app.getString(R.string.moghieyat_shoro), markers.get(0).getTitle());
        assertEquals(start.latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14f, map.getCameraPosition().zoom, 0);

        // A later reading adds no marker. After the camera is moved away at zoom 17, the
        // my-location button recenters on the current position and keeps zoom 17.
        fix(30, 50);
        assertEquals("the start marker stays alone", 1, markers.size());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 17));
        screen.findViewById(R.id.button_my_location).performClick();
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertTrue(MyApplication.trackingEnabled);
    }
}
