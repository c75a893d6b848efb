/*
 * The main screen of a walking tracker. At rest it shows banners loaded from the local database, a
 * background image, and a summary of total distance and a score. Pressing begin walking checks GPS
 * and location permission, registers broadcast receivers for events from the tracking service, and
 * animates the screen into a map panel. While walking, those receivers update distance, calories,
 * elapsed time and a walking/not-walking status from running totals held in fields. Holding the
 * stop button for two seconds runs the reverse animation, removes the map fragment, clears the
 * "pref_onoff" walking flag and unregisters the walk receivers. The totals are shared through
 * `TripData.distance`, which both the distance receiver and the stop path read.
 */
package com.vellelor.healthroad.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.ronash.pushe.Pushe;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.picasso.Picasso;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.vellelor.healthroad.DateFormatter;
import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.MyApplication;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.StickyService;
import com.vellelor.healthroad.api.datamodel.FileInfo;
import com.vellelor.healthroad.api.service.BannerService;
import com.vellelor.healthroad.model.TripData;
import com.vellelor.healthroad.bottomsheet.ShareSheet;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;
import com.vellelor.healthroad.helper.PermissionHelper;
import com.vellelor.healthroad.helper.ShareImageTask;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.view.customView.JustifiedTextView;
import com.vellelor.healthroad.view.fragment.MyMapFragmentTestWithService;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.DrawableBanner;
import ss.com.bannerslider.banners.FileBanner;
import ss.com.bannerslider.events.OnSlideChangeListener;
import ss.com.bannerslider.views.BannerSlider;

public class MainActivity extends BaseRelativeActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * The most recently created instance, set in `onCreate` and returned by `getInstance`. It is
     * never cleared, so it can still refer to a destroyed activity.
     */
    public static MainActivity instance;
    /**
     * `Locale.ENGLISH` keeps the digits ASCII whatever the device locale. This format renders
     * "00:00" when a walk is reset.
     */
    private final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    private final SimpleDateFormat hourMinuteSecondFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * Used only by `resetWalkData` to build a midnight time, so that `hourMinuteFormat` prints
     * "00:00".
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * `touchTimer` polls the stop-button hold and `timeTimer` refreshes the elapsed-time text.
     * Each is replaced by a new `Timer` whenever it is started.
     */
    private Timer touchTimer, timeTimer;
    private PreferenceStore prefHelper;
    private AlertDialog gpsDialog;
    private AVLoadingIndicatorView loadingIndicator, loadingIndicatorSecond;
    private CircularProgressBar circularProgressBar;
    private RelativeLayout upHalfLayout, downHalfLayout, infoLayout, mainBannerLayout;
    private FrameLayout mapLayout;
    private LinearLayout buttonsLayout, rootLayout;
    private Button bonHamrahButton, stopWalkingButton, beginWalkingButton;
    private ImageButton shareButton;
    /**
     * `statusFragmentShown` marks that the map fragment must be torn down on the next resume; it
     * is saved and restored across recreation. `mapFragmentShown` makes back presses show a toast
     * instead of the exit dialog. `backPressHandled` suppresses repeat toasts for six seconds.
     */
    private boolean statusFragmentShown = false, mapFragmentShown = false, walkingFlag, backPressHandled = false;
    private DatabaseHelper databaseHelper;
    private ImageView backgroundImage, gradientImage;
    /**
     * Both are computed when a walk starts. `slideDistance` is how far the background image moves
     * up. `infoHeight` is added to it to size the info panel.
     */
    private float slideDistance, infoHeight;
    private FragmentManager fragmentManager;
    /**
     * Becomes true once the first accurate fix arrives, which is also when the chronometer starts.
     * Until then the log calls pass placeholder minute values.
     */
    private boolean gpsFirstFixReceived = false;
    /**
     * True until the first location, timeout or first-fix broadcast of a walk has been handled. It
     * is reset to true by `stopWalking`.
     */
    private boolean firstUpdate = true;
    private int hour, minute;
    private int pendingCount = 0;
    private MyMapFragmentTestWithService mapFragment;
    private TextView kilometreText, calorieText, timeText, distanceText, walkingStatusText;
    private ProgressBar progressBar;
    private ArrayList<FileInfo> banners;
    private SharedPreferences sharedPreferences;
    private Context context;
    private Chronometer stopwatch;
    private LocationManager locationManager;
    /**
     * Boxed because it is read from the intent extras. In the speed division it is unboxed and
     * widened to float.
     */
    private Long elapsedTime;
    private BannerSlider bannerSlider;
    /**
     * Running totals for the current walk, zeroed by `resetCounters`. `periodDistance` holds only
     * the latest broadcast's distance. `personWeight` and `personHeight` (in metres) are reloaded
     * on each resume.
     */
    private float totalDistance, roundedDistance, periodDistance, totalCalories, personWeight, personHeight;
    /**
     * Set once any banner row has been loaded, so the download-finished broadcast does not add the
     * banners a second time.
     */
    private boolean bannersLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // `prefHelper` and `databaseHelper` must exist before `initialize()`, because `bindViews`
        // calls `loadBanners`, which uses both.
        context = this;

        prefHelper = new PreferenceStore(context);
        instance = this;
        Pushe.initialize(this, true);
        databaseHelper = new DatabaseHelper(context);
        initialize();
        // The sticky service is started on every creation. Starting an already running service
        // only delivers another start command to it.
        startService(new Intent(context, StickyService.class));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("MainActivity", "onSaveInstanceState: ");
        // Only this flag survives recreation. The running totals and timers do not.
        outState.putBoolean("status_fragment", statusFragmentShown);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /* Loads the summary values in the background. */
    private void refreshSummary() {

        // The distance and profile lookups run in `doInBackground`, off the main thread. The
        // results are applied to the views in `onPostExecute` on the main thread. The two fields
        // carry the values between these steps.
        new AsyncTask<Void, Void, Void>() {
            float distanceMeters;
            Double bonHamrahScore;

            @Override
            protected Void doInBackground(Void... v) {
                distanceMeters = getTotalDistance();
                bonHamrahScore = getUserProfile().getBonus();
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                try {
                    // A formatting failure is swallowed, so only this label keeps its old text and
                    // the score label below is still attempted.
                    kilometreText.setText(getString(R.string.dar_kilometer) + " " + UiUtils.formatKilometers(distanceMeters));
                } catch (IllegalArgumentException xcp) {
                }

                try {
                    // "#.#" keeps at most one decimal, rounding half-even. For example 12.34 shows
                    // as "12.3" and 5.0 as "5".
                    bonHamrahButton.setText(new DecimalFormat("#.#").format(bonHamrahScore) + " " + getString(R.string.bon_hamrah));
                } catch (IllegalArgumentException xcp) {
                }
            }
        }.execute();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("MainActivity", "onRestoreInstanceState: ");
        // Restores the flag saved in `onSaveInstanceState`, so `onResume` knows to tear down a map
        // fragment left from a stopped walk.
        statusFragmentShown = savedInstanceState.getBoolean("status_fragment");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True after the no-GPS broadcast stopped a walk, or after it was restored from saved
        // state. The map fragment is popped by its tag and removed, and both flags are cleared so
        // this runs once.
        if (statusFragmentShown) {
            getSupportFragmentManager().popBackStack("google_fragment_tag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().remove(mapFragment).commit();
            mapFragmentShown = false;
            statusFragmentShown = false;

            Log.d("MainActivity", "onResume: fragment delete");
        }
        loadNotifications();
        loadHeaderImage();
        refreshSummary();

        // `sharedPreferences` is assigned here and used by `saveWalkingPref`. Walking can only
        // start after a resume, so that method never runs before this assignment.
        sharedPreferences = MyApplication.getPreferences();
        // Writes back the current walking flag, which also refreshes the application's walking
        // state through `saveWalkingPref`.
        saveWalkingPref(sharedPreferences.getBoolean("pref_onoff", false));
        MyApplication.refreshWalkingState();
        Log.d("MainActivity", "onResume: MainActivity");

        personWeight = prefHelper.getWeight();
        // The stored height is divided by 100, so 175 becomes 1.75. The calorie formula in
        // `distanceReceiver` uses it in that unit.
        personHeight = prefHelper.getHeight() / 100.0F;
        Log.d("MainActivity", "onReceive: heightOfPerson : " + personHeight);

        navigationView.getMenu().findItem(R.id.navigation_view_main_page).setChecked(true);
    }

    public static MainActivity getInstance() {
        return instance;
    }

    private void initialize() {
        // Binding must come first, because `showWelcomeOrDownload` and the banner load both touch
        // the bound views.
        bindViews();
        showWelcomeOrDownload();
        registerBannerReceiver();
    }

    private void registerBannerReceiver() {
        // Stays registered until the first download-finished broadcast. The receiver then
        // unregisters itself.
        registerReceiver(bannerReceiver, new IntentFilter("come.example.cytronix.myapplication.ON_ON_FINISH_DOWNLOAD_BANNERS"));
    }

    private void loadBanners() {

        // The empty list is replaced at once by the database result. `size()` below therefore
        // assumes `loadBanners` returns a list, not null.
        banners = new ArrayList<>();
        databaseHelper.initDatabase();
        banners = databaseHelper.loadBanners();
        databaseHelper.close();
        if (banners.size() > 0) {
            bannersLoaded = true;
            loadingIndicator.setVisibility(View.INVISIBLE);
            loadingIndicatorSecond.setVisibility(View.INVISIBLE);
            for (int i = 0; i < banners.size(); i++) {
                FileInfo fileInfo = banners.get(i);
                // Type 0 is the full background image. Its file name is saved to preferences, and
                // the file is shown through Picasso with `mainbg` as both the placeholder and the
                // error image. Every other type becomes a cropped slide in the slider.
                if (fileInfo.getType() == 0) {

                    prefHelper.setMainBannerFileName(fileInfo.getLocalPath());

                    Picasso.with(context).load(new File(StoragePaths.getBannersDir(context) + File.separator + fileInfo.getLocalPath()))
                            .placeholder(R.drawable.mainbg)
                            .error(R.drawable.mainbg)
                            .into(backgroundImage);

                    // Runs after the file name is saved, so the header picks up the new main
                    // banner.
                    loadHeaderImage();
                } else {
                    FileBanner banner = new FileBanner(StoragePaths.getBannersDir(context) + File.separator + fileInfo.getLocalPath());
                    banner.setPlaceholder(R.drawable.ad01_placeholder);
                    banner.setScaleMode(Banner.SCALE_CROP);
                    bannerSlider.addBanner(banner);
                }
            }

            bannerSlider.setOnBannerSlide(new OnSlideChangeListener() {
                @Override
                public void onSlideChange(int i) {
                }
            });
        } else {
            // No banners in the database yet: the bundled background and a single placeholder
            // slide are shown. `bannersLoaded` stays false, so a later download broadcast can
            // still load the real banners.
            loadingIndicator.setVisibility(View.INVISIBLE);
            loadingIndicatorSecond.setVisibility(View.INVISIBLE);

            Picasso.with(context).load(R.drawable.mainbg).into(backgroundImage);
            bannerSlider.addBanner(new DrawableBanner(R.drawable.ad01_placeholder));
            bannerSlider.setOnBannerSlide(new OnSlideChangeListener() {
                @Override
                public void onSlideChange(int i) {
                }
            });
        }

    }

    /* Receivers and Listeners */
    private BroadcastReceiver bannerReceiver = new BroadcastReceiver() {
        // Fires when the banner download finishes. It unregisters itself first, so only one
        // broadcast is handled. It reloads only if the database was empty at start-up.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainActivity", "onReceive: banner just updated!");
            unregisterReceiver(bannerReceiver);
            if (!bannersLoaded)
                loadBanners();
        }
    };

    /**
     * Runs the welcome dialog or the download, never both in the same creation. An intent whose
     * "f_t_reg" extra is true shows the dialog. Otherwise `BannerService` is started, and only
     * while a network is connected.
     */
    private void showWelcomeOrDownload() {
        //---right after registration show the welcome dialog, otherwise start the banner download service---
        if (getIntent().getBooleanExtra("f_t_reg", false)) {
            Dialog dialog = new Dialog(this, R.style.Dialog);
            dialog.setContentView(R.layout.layout_welcome_screen);
            JustifiedTextView textView = (JustifiedTextView) dialog.findViewById(R.id.textWelcome);
            textView.setText(getString(R.string.welcome_text));
            textView.setTypeFace(MyApplication.getTypeface(context));
            textView.setLineSpacing(10);
            textView.setTextColor(android.support.v4.content.res.ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);
            dialog.show();
        } else
            if (UiUtils.isNetworkConnected(context)) {
                Intent intent = new Intent(context, BannerService.class);
                startService(intent);
                Log.d("MainActivity", " start to download banner ");
            }
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_map);
        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        beginWalkingButton = (Button) findViewById(R.id.button_begin_walking);
        beginWalkingButton.setOnClickListener(this);
        bonHamrahButton = (Button) findViewById(R.id.button_bon_hamrah);
        bonHamrahButton.setOnClickListener(this);
        backgroundImage = (ImageView) findViewById(R.id.image_view_background_up);
        backgroundImage.setOnClickListener(this);
        bannerSlider = (BannerSlider) findViewById(R.id.banner_slider_up);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
        loadingIndicatorSecond = (AVLoadingIndicatorView) findViewById(R.id.avi2);

        mainBannerLayout = (RelativeLayout) findViewById(R.id.relativeLayoutMainBanner);

        // The indicators are shown before the load. `loadBanners` hides them on both of its
        // branches.
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicatorSecond.setVisibility(View.VISIBLE);
        // This runs before the views below are bound. `loadBanners` therefore may only touch the
        // views bound above this line.
        if (!bannersLoaded)
            loadBanners();
        buttonsLayout = (LinearLayout) findViewById(R.id.layout_buttons);
        upHalfLayout = (RelativeLayout) findViewById(R.id.layout_up_half);
        downHalfLayout = (RelativeLayout) findViewById(R.id.layout_down_half);
        shareButton = (ImageButton) findViewById(R.id.image_Button_share);
        // Share and stop use touch listeners rather than click listeners, because they react
        // separately to press and release in `onTouch`.
        shareButton.setOnTouchListener(this);
        gradientImage = (ImageView) findViewById(R.id.image_view_shape_gradient_white);
        stopWalkingButton = (Button) findViewById(R.id.button_stop_walking);
        stopWalkingButton.setOnTouchListener(this);
        kilometreText = (TextView) findViewById(R.id.text_view_kilometre);
        calorieText = (TextView) findViewById(R.id.text_view_calorie_amount);
        distanceText = (TextView) findViewById(R.id.text_view_distance_amount);
        timeText = (TextView) findViewById(R.id.text_view_time_amount);
        walkingStatusText = (TextView) findViewById(R.id.text_view_walking_or_not);
        walkingStatusText.setText(getResources().getString(R.string.dot3));
        stopwatch = (Chronometer) findViewById(R.id.chronometer);
        Log.d("MainActivity", "setupMainViews: ");
        infoLayout = (RelativeLayout) findViewById(R.id.layout_info);
        mapLayout = (FrameLayout) findViewById(R.id.layout_google_map);
    }

    private void showMapFragment() {
        mapFragmentShown = true;
        // `fragmentManager` is first assigned here. `onResume` and `removeMapFragment` use it
        // later to remove the same fragment.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mapFragment = MyMapFragmentTestWithService.newInstance();
        // The tag "google_fragment_tag" is what `onResume` pops by. The back-stack entry is named
        // after this class, so `stopWalking` pops it with a plain `popBackStack()`.
        transaction.add(R.id.layout_google_map, mapFragment, "google_fragment_tag");
        transaction.addToBackStack(MainActivity.class.getName());
        transaction.commit();
    }

    private void stopServiceState() {
        Log.d("MainActivity", "destroyService: Service is Destroyed");
        saveWalkingPref(false);
        // `TripData.distance` is the walk's total distance as last set by `distanceReceiver`. For
        // example 120 shows the short-walk toast and 151 does not.
        if (TripData.distance <= 150.0)
            Toast.makeText(this, getResources().getString(R.string.kamtar_az_150), Toast.LENGTH_LONG).show();
        MyApplication.getInstance().stop();
        MyApplication.refreshWalkingState();

    }

    private void removeMapFragment() {
        // `mapFragment` is null only if no walk was ever started. The removal is wrapped because
        // committing after state has been saved throws.
        if (mapFragment != null) {
            try {
                fragmentManager.beginTransaction().remove(mapFragment).commit();
                Log.d("MainActivity", "removeMapFragment: Fragment is Destroyed");
                statusFragmentShown = false;
            } catch (Exception e) {
                Log.d("MainActivity", "removeMapFragment: " + e.toString());
            }
        }

        // Stops the tracking state, then the walk receivers, then the stopwatch. The stopwatch
        // base is reset to now, so a later minute calculation starts from zero.
        stopServiceState();
        unregisterWalkReceivers();
        stopwatch.stop();
        gpsFirstFixReceived = false;
        stopwatch.setBase(SystemClock.elapsedRealtime());
    }

    private void unregisterWalkReceivers() {

        // Each unregister is wrapped because the receiver may already be unregistered.
        // `noGpsReceiver` removes itself when it fires, and a second unregister throws
        // `IllegalArgumentException`.
        cancelTimeTimer();

        if (noGpsReceiver != null)
            try {
                unregisterReceiver(noGpsReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("MainActivity", "setDownViewCount: on15MinWithOutAccGPS is not registered");
            }
        if (distanceReceiver != null)
            try {
                unregisterReceiver(distanceReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("MainActivity", "setDownViewCount: onDistanceChange is not Registered");
            }
        if (gpsTimeoutReceiver != null)
            try {
                unregisterReceiver(gpsTimeoutReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("MainActivity", "setDownViewCount: onGPSTimeOut is not Registered");
            }
    }

    /* Reset walk element's before start walking */
    private void resetWalkData() {
        // Called when the start animation begins. It clears the visible counters, zeroes the
        // static `TripData.distance` read by the 150 check, and registers the distance and
        // GPS-timeout receivers.
        calorieText.setText(String.valueOf(0));
        distanceText.setText(String.valueOf(0.0f));
        walkingStatusText.setText(getString(R.string.dot3));
        gpsFirstFixReceived = false;
        new TripData();
        TripData.distance = 0.0f;
        registerReceiver(distanceReceiver, new IntentFilter("com.example.cytronix.myapplication.MY_LOCATION_UPDATED"));
        registerReceiver(gpsTimeoutReceiver, new IntentFilter("com.example.cytronix.myapplication.MY_ON_TIME_OUT_GPS_LOG"));
        minute = 0;
        hour = 0;
        // Setting the hour, minute, second and millisecond to zero makes `hourMinuteFormat` print
        // "00:00" whatever the calendar held before.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        timeText.setText(hourMinuteFormat.format(calendar.getTime()));
    }

    private void startChronometer() {
        Log.d("MainActivity", "setupChronometer: Chronometer Started");
        // The base becomes the first-fix moment. The location and timeout receivers compute whole
        // minutes since this base.
        stopwatch.setBase(SystemClock.elapsedRealtime());
        stopwatch.start();
    }

    private void startTimeTimer() {
        timeTimer = new Timer();
        // The first tick comes after 25 ms, and then every 30 seconds. The minute display can
        // therefore lag the real time by up to half a minute.
        timeTimer.schedule(new TimeUpdateTask(), 25L, 30000L);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_bon_hamrah:
                openAdvertisement();
                break;
            case R.id.button_begin_walking:

                // The GPS dialog is shown but does not block the flow. The permission check and
                // `startWalking` still run when GPS is off.
                if (!isGpsEnabled()) {
                    showGpsDialog();
                } else {
                    if (gpsDialog != null) {
                        gpsDialog.dismiss();
                        gpsDialog.cancel();
                    }
                }
                // Registered on every press of begin walking. `stopWalking` unregisters it, and
                // the providers receiver then shows or hides the GPS dialog as the user toggles
                // location.
                registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

                // Without location permission the walk starts from `onRequestPermissionsResult`
                // once the user grants it. Otherwise it starts right away.
                if (!PermissionHelper.hasPermissions(context, PermissionHelper.locationPermissions))
                    requestLocationPermission();
                else
                    startWalking();

                break;
        }
    }

    /**
     * Runs every 500 ms while the stop button is held. Once more than 2000 ms have passed since
     * `touchStartTime`, it stops the walk and cancels its own timer. The check runs on the UI
     * thread because `stopWalking` touches views.
     */
    private class TouchHoldTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With 500 ms polling, the first tick that passes this check is at about 2500
                    // ms. The 2000 ms progress ring has filled slightly before the walk stops.
                    if (System.currentTimeMillis() - touchStartTime > 2000L) {
                        Log.d("timer", "onTouch: Timer is Finished");
                        stopWalking();
                        circularProgressBar.setVisibility(View.GONE);
                        touchTimer.purge();
                        touchTimer.cancel();
                    }
                }
            });
        }
    }

    private long touchStartTime = 0L;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // `getActionMasked` strips the pointer index, so the cases below match in multi-touch
        // events too.
        final int action = motionEvent.getActionMasked();
        switch (view.getId()) {
            case R.id.image_Button_share:

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        /* Shrink the share button; the bottom sheet is shown on release */
                        ScaleAnimation shareDown = new ScaleAnimation(1, 0.7f, 1, 0.7f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // `setFillAfter` keeps the button at 70% after the animation, until the
                        // release animation scales it back.
                        shareDown.setFillAfter(true);
                        shareDown.setInterpolator(new AccelerateInterpolator());
                        shareDown.setDuration(500);
                        shareButton.startAnimation(shareDown);
                        break;
                    case MotionEvent.ACTION_UP:

                        // The share image's parent directory is created if missing, before
                        // `ShareImageTask` writes the image there.
                        if (!StoragePaths.getShareImageFile(context).getParentFile().exists())
                            StoragePaths.getShareImageFile(context).getParentFile().mkdirs();

                        ScaleAnimation shareUp = new ScaleAnimation(0.7f, 1f, 0.7f, 1f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        shareUp.setFillAfter(true);
                        shareUp.setInterpolator(new AccelerateInterpolator());
                        shareUp.setDuration(500);
                        shareUp.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The image is rendered at the start of the release animation,
                                // using the current total distance. The bottom sheet opens only
                                // from the task's `onFinished` callback, so it never opens before
                                // the file exists.
                                new ShareImageTask(context, getTotalDistance(), new ShareImageTask.Callback() {
                                    @Override
                                    public void onFinished() {
                                        shareImage();
                                    }
                                }).execute();
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {


                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        shareButton.startAnimation(shareUp);
                        break;
                }

                break;
            case R.id.button_stop_walking:

                // Holding the button for two seconds stops the walk.
                circularProgressBar = (CircularProgressBar) findViewById(R.id.circular_progress_bar);
                // The ring is looked up and reset to zero on every touch event, so each new press
                // animates from empty.
                circularProgressBar.setProgress(0f);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Records when the press began. `TouchHoldTask` compares against this to
                        // tell a two-second hold.
                        touchStartTime = System.currentTimeMillis();
                        touchTimer = new Timer();
                        touchTimer.schedule(new TouchHoldTask(), 0L, 500L);
                        circularProgressBar.setVisibility(View.VISIBLE);
                        circularProgressBar.setProgressWithAnimation(100f, 2000); // Progress Animation
                        Log.d("MainActivity", "Action was DOWN");
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        Log.d("MainActivity", "Action was CANCEL");
                        circularProgressBar.setVisibility(View.GONE);
                        // A cancel or release before two seconds cancels the timer, so
                        // `TouchHoldTask` never calls `stopWalking`.
                        touchTimer.cancel();
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                        Log.d("MainActivity", "Movement occurred outside bounds " +
                                "of current screen element");
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.d("MainActivity", "Action was UP");
                        circularProgressBar.setVisibility(View.GONE);
                        touchTimer.cancel();
                        break;
                }

                break;
        }

        // The return value comes from the activity's `onTouchEvent`, not a fixed true. This value
        // decides whether the view's own touch handling still runs.
        return super.onTouchEvent(motionEvent);
    }

    public void shareImage() {
        final BottomSheetLayout sheetLayout = (BottomSheetLayout) findViewById(R.id.bottom_sheet_main_activity_layout);
        sheetLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        /* Set intent on what to share */
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The URI comes from the `FileProvider` authority "com.vellelor.healthroad.fileprovider",
        // so receiving apps get a content URI rather than a file path.
        Uri shareUri = FileProvider.getUriForFile(context, "com.vellelor.healthroad.fileprovider", StoragePaths.getShareImageFile(context));
        shareIntent.setDataAndType(shareUri, "image/*");

        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_intent3));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Every activity that can handle the send intent is granted read and write access to the
        // URI ahead of time. Whichever app the sheet launches can then open the image.
        List<ResolveInfo> resInfoList = getApplicationContext().getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getApplicationContext().grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        ShareSheet shareSheet = new ShareSheet(
                this,
                shareIntent,
                getString(R.string.eshterak_ba),
                new ShareSheet.OnShareItemSelectedListener() {
                    @Override
                    public void onItemSelected(ShareSheet.ShareItem item) {
                        sheetLayout.dismissSheet();
                        startActivity(item.buildIntent(shareIntent));
                    }
                }
        );
        shareSheet.setFilter(new ShareSheet.ShareItemFilter() {
            @Override
            public boolean accept(ShareSheet.ShareItem item) {
                // Hides every target whose package name starts with "com.android".
                if (item.component.getPackageName().startsWith("com.android")) {

                    return false;
                }
                return true;
            }
        });

        shareSheet.setSortMethod(new Comparator<ShareSheet.ShareItem>() {
            @Override
            public int compare(ShareSheet.ShareItem item1, ShareSheet.ShareItem item2) {
                // The arguments are compared in reverse order, so labels sort descending. For
                // example "Mail" is listed before "Chat".
                return item2.label.compareTo(item1.label);

            }
        });

        sheetLayout.showSheet(shareSheet);
    }

    private void openAdvertisement() {
        Intent intent = new Intent(this, AdverActivity.class);
        startActivity(intent);
    }

    private void stopWalking() {

        // The worker thread only posts back to the UI thread, so the pop runs after the current
        // touch or broadcast handling returns. After `onSaveInstanceState` the pop throws
        // `IllegalStateException`, which is logged and ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getSupportFragmentManager().popBackStack();
                            mapFragmentShown = false;
                            statusFragmentShown = false;
                            Log.d("MainActivity", "run: stop walking");
                        } catch (IllegalStateException ex) {
                            Log.d("MainActivity", "run: this error happen after onsaveinstancestate called:  " + ex.toString());
                        }
                    }
                });
            }
        }).start();
        // Resets the flag so the next walk's first broadcast is marked as the first update.
        firstUpdate = true;
        // Only the providers and location-change receivers are removed here. The distance, timeout
        // and no-GPS receivers are removed later by `removeMapFragment` when the map zoom-out
        // ends.
        if (providersReceiver != null)
            try {
                unregisterReceiver(providersReceiver);
            } catch (NullPointerException | IllegalArgumentException ex) {
            }
        if (locationChangeReceiver != null)
            try {
                unregisterReceiver(locationChangeReceiver);
            } catch (NullPointerException | IllegalArgumentException ex) {
            }
        beginWalkingButton.setClickable(true);
        YoYo.with(Techniques.ZoomOut)
                .duration(1200L)
                .delay(100L)
                .interpolate(new AccelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The map fragment is removed and the tracking state stopped only after
                        // the 1200 ms zoom-out plus its 100 ms delay has finished. Until then the
                        // walk receivers stay registered.
                        removeMapFragment();
                        mapLayout.setVisibility(View.GONE);
                        mainBannerLayout.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.ZoomIn)
                                .interpolate(new AccelerateDecelerateInterpolator())
                                .duration(100L)
                                .playOn(mainBannerLayout);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(mapLayout);

        // `getBottom` is the layout position and ignores the offset set by `setY`. The value
        // therefore equals the `slideDistance` used when starting, and the image animates from
        // that offset back to 0.
        float bottomLimitUp = backgroundImage.getBottom() * 0.5f;
        Log.d("MainActivity", "stopWalking: " + bottomLimitUp);

        final ValueAnimator animUpMove = ValueAnimator.ofFloat(-bottomLimitUp, 0.0f);
        animUpMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundImage.setY((Float) animation.getAnimatedValue());
            }
        });
        animUpMove.setDuration(1100L);
        animUpMove.setRepeatCount(0);
        animUpMove.setStartDelay(100L);
        animUpMove.setInterpolator(new DecelerateInterpolator());

        animUpMove.start();
        YoYo.with(Techniques.ZoomOut)
                .duration(200L)
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        infoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                })
                .playOn(infoLayout);

        YoYo.with(Techniques.ZoomIn)
                .duration(1000L)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Views hidden by the start animation are made visible when each zoom-in
                        // starts, so they animate in rather than appear at full size.
                        beginWalkingButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(beginWalkingButton);
        YoYo.with(Techniques.ZoomIn)
                .duration(1000L)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        bonHamrahButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(bonHamrahButton);

        YoYo.with(Techniques.FadeIn)
                .duration(1100L)
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        buttonsLayout.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(buttonsLayout);
        YoYo.with(Techniques.ZoomIn)
                .duration(1000L)
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        shareButton.setVisibility(View.VISIBLE);
                        // Restores the clickability that the start animation removed together with
                        // visibility.
                        shareButton.setClickable(true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(shareButton);

    }


    private void startWalking() {

        // Blocks a second start while a walk is running. `stopWalking` makes the button clickable
        // again.
        beginWalkingButton.setClickable(false);
        // The no-GPS, first-fix and location-change receivers are registered at once. The distance
        // and timeout receivers are registered later, when the start animation begins, in
        // `resetWalkData`.
        registerReceiver(noGpsReceiver, new IntentFilter("com.example.cytronix.myapplication.MY_ON_15_MIN_WITH_OUT_GPS"));
        registerReceiver(firstGpsReceiver, new IntentFilter("com.example.cytronix.myapplication.MY_FIRST_GPS_SUCCESS_CONNECT"));
        registerReceiver(locationChangeReceiver, new IntentFilter("com.example.cytronix.myapplication.MY_ON_LOCATION_CHANGE_LOG"));

        resetCounters();

        animateStartWalking();
    }

    private void resetCounters() {

        // Zeroes the running totals that `distanceReceiver` adds to, so a new walk does not
        // continue the previous one's figures.
        totalCalories = 0;
        totalDistance = 0;
        roundedDistance = 0;
        periodDistance = 0;


    }

    private void animateStartWalking() {
        YoYo.with(Techniques.ZoomOut)
                .duration(1200L)
                .delay(100L)

                .interpolate(new AccelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // `resetWalkData` runs when the banner zoom-out begins. Its receivers are
                        // therefore registered before the map fragment exists.
                        progressBar.setVisibility(View.VISIBLE);
                        resetWalkData();

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mainBannerLayout.setVisibility(View.GONE);
                        // The walking flag is set to true, and the map fragment added, only after
                        // the 100 ms delay and 1200 ms zoom-out have finished.
                        saveWalkingPref(true);
                        showMapFragment();
                        mapLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        YoYo.with(Techniques.ZoomIn)
                                .interpolate(new AccelerateDecelerateInterpolator())
                                .duration(200L)
                                .playOn(mapLayout);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).playOn(mainBannerLayout);


        // Half the background image's layout bottom. For example a bottom of 800 slides the image
        // to -400.
        slideDistance = backgroundImage.getBottom() * 0.5f;
        // `getHeight()` is an int, so the division truncates before the float assignment. For
        // example 201 gives 100.
        infoHeight = (gradientImage.getHeight()) / 2;

        final ValueAnimator animUpMove = ValueAnimator.ofFloat(0.0f, -slideDistance);

        animUpMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                backgroundImage.setY((Float) animation.getAnimatedValue());
            }
        });

        animUpMove.setDuration(1200L);
        animUpMove.setStartDelay(100L);
        animUpMove.setRepeatCount(0);
        animUpMove.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                stopWalkingButton.setClickable(true);
                infoLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) infoLayout.getLayoutParams();
                // The info panel height is set to the slide plus half the gradient height. With
                // the numbers above it is 400 + 100 = 500 px.
                params.height = (int) (slideDistance + infoHeight);
                infoLayout.setLayoutParams(params);
                YoYo.with(Techniques.SlideInUp)
                        .duration(1000L)
                        .playOn(infoLayout);
            }

            @Override
            public void onAnimationEnd(Animator animator) {


            }

            @Override
            public void onAnimationCancel(Animator animator) {


            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

        });
        animUpMove.setInterpolator(new DecelerateInterpolator());

        animUpMove.start();

        YoYo.with(Techniques.ZoomOut)
                .duration(1000L)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator
                        .AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        beginWalkingButton.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })

                .playOn(beginWalkingButton);
        YoYo.with(Techniques.ZoomOut)
                .duration(1000L)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new Animator
                        .AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        bonHamrahButton.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(bonHamrahButton);

        YoYo.with(Techniques.FadeOut)
                .duration(1100L)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }


                    @Override
                    public void onAnimationEnd(Animator animator) {

                        buttonsLayout.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(buttonsLayout);

        YoYo.with(Techniques.ZoomOut)
                .duration(1000L)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }


                    @Override
                    public void onAnimationEnd(Animator animator) {

                        // The share button is made invisible rather than gone, so the layout
                        // around it keeps its space while walking.
                        shareButton.setVisibility(View.INVISIBLE);
                        shareButton.setClickable(false);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                })
                .playOn(shareButton);


    }

    private void cancelTimeTimer() {
        if (timeTimer != null) {
            // Null-safe, because the timer exists only after a first fix. `purge` then `cancel`
            // drops any scheduled tick.
            timeTimer.purge();
            timeTimer.cancel();
        }
    }

    private void saveWalkingPref(boolean isWalking) {
        // Relies on `sharedPreferences` having been set in `onResume`. `apply` writes
        // asynchronously, and `refreshWalkingState` then runs right away.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_onoff", isWalking);
        Log.d("MainActivity", "changePrefWalking: " + isWalking);
        editor.apply();
        MyApplication.refreshWalkingState();
    }

    private String formatDistance(float distanceInMeters) {
        // Converts metres to kilometres with one decimal and an English locale. For example 1234
        // metres gives "1.2".
        return String.format(Locale.ENGLISH, "%.1f", (distanceInMeters / 1000));
    }


    private boolean isGpsEnabled() {
        // The `LocationManager` is fetched again on each call and cached in the field.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showGpsDialog() {
        // Any earlier dialog is closed first, so at most one GPS dialog is tracked in `gpsDialog`.
        if (gpsDialog != null) {
            gpsDialog.cancel();
            gpsDialog.dismiss();
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(context.getString(R.string.lotfan_gps_khod_ra))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.bale), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 102 is matched in `onActivityResult`, which checks GPS
                        // again when the user returns from the location settings.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 102);
                        dialog.cancel();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getString(R.string.kheyr), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                        // Declining while GPS is still off opens the dialog again. The only way
                        // out is to enable GPS or confirm.
                        if (!isGpsEnabled())
                            showGpsDialog();
                    }
                });
        gpsDialog = alertDialogBuilder.create();
        gpsDialog.show();
    }

    /**
     * Every argument is already a string. The callers pass literal markers such as "Not Important"
     * or "NOT VALID" for fields that have no value in that event.
     */
    private void logRecord(boolean isFirstUpdate, String gpsStatus, String logDay, String logTime, String logMinute, String uncertainty, String latitude, String longitude, String periodDistance, String roundedPeriodDistance, String totalDistanceWithOutRounded, String roundedDistance) {
    }


    @Override
    public void onBackPressed() {
        // The drawer is closed first if it is open. Only a back press with the drawer closed
        // reaches the walking or exit logic.
        if (!closeDrawerIfOpen()) {
            if (mapFragmentShown) {
                // While the map is shown, a back press only shows a toast and never leaves the
                // screen. Further presses within six seconds do nothing until the handler clears
                // the flag.
                if (!backPressHandled) {
                    backPressHandled = true;
                    Toast.makeText(this, getString(R.string.back_message_fragment_map), Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            backPressHandled = false;
                        }
                    }, 6000);
                }
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage(getResources().getString(R.string.aya_mikhahid_az_barname_kharej_shavid))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.bale), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                dialog.dismiss();
                                try {
                                    // The first-fix receiver is not removed by the stop path, so
                                    // it is unregistered here before the process exits. The
                                    // exception covers the case where it already removed itself.
                                    unregisterReceiver(firstGpsReceiver);
                                } catch (IllegalArgumentException e) {
                                    Log.d("MainActivity", "setDownViewCount: GPSOnOff is not Registered");
                                }
                                System.exit(0);


                                finish();


                            }
                        })

                        .setNegativeButton(getResources().getString(R.string.kheyr), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        }
    }

    public void unregisterAllReceivers() {
        Log.d("MainActivity", "unRegAll: ");
        // Each receiver is unregistered in its own try block. A receiver that was never
        // registered, or already removed itself, throws `IllegalArgumentException`, and that must
        // not skip the rest.
        try {
            unregisterReceiver(providersReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "unRegAll: " + " is not Registered");
        }
        try {
            unregisterReceiver(firstGpsReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "unRegAll: " + " is not Registered");
        }
        try {
            unregisterReceiver(distanceReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "unRegAll: " + " is not Registered");
        }
        try {
            unregisterReceiver(gpsTimeoutReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "unRegAll: " + " is not Registered");
        }
        try {
            unregisterReceiver(locationChangeReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "unRegAll: " + " is not Registered");
        }
        try {
            unregisterReceiver(bannerReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "unRegAll: " + " is not Registered");
        }
        try {
            unregisterReceiver(noGpsReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("MainActivity", "unRegAll: " + " is not Registered");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "onDestroy: MainActivity");
        // Receivers are removed and the time timer cancelled so that no broadcast or timer tick
        // reaches this destroyed activity's views.
        unregisterAllReceivers();
        cancelTimeTimer();
    }

    private BroadcastReceiver noGpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Setting this flag before stopping makes `onResume` remove the map fragment too. This
            // covers the case where the pop in `stopWalking` threw because state was already
            // saved.
            statusFragmentShown = true;
            stopWalking();
            unregisterReceiver(noGpsReceiver);
            Log.d("MainActivity", "onReceive: on15MinWithOutAccGPS");
        }
    };

    private BroadcastReceiver distanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "dis" is the distance of this period and "elapsed_time" is its duration. Speed is
            // their quotient, so the bounds below are in distance units per unit of that duration.
            periodDistance = intent.getExtras().getFloat("dis");
            elapsedTime = intent.getExtras().getLong("elapsed_time");
            float speed = periodDistance / elapsedTime;
            Log.d("MainActivity", "onReceive: Period Speed : " + speed);
            // A zero duration with a nonzero distance gives infinity. Replacing it with 20.5 makes
            // the bound check below treat the period as not walking.
            if (Float.isInfinite(speed))
                speed = 20.5f;

            // Speeds outside 0.28 to 2.8 only change the status text. Such a period adds nothing
            // to the distance or calories.
            if (speed < 0.28f || speed > 2.8f) {
                walkingStatusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorButtonStopWalking));
                walkingStatusText.setText(getResources().getString(R.string.dar_hal_piyadeh_ravi_nistid));
                return;
            }

            // Per-minute calories: 0.035 × weight plus (speed² / height) × 0.029 × weight. For
            // weight 70, height 1.75 and speed 1.4 this is 2.45 + 1.12 × 2.03 ≈ 4.72.
            float calorieIn1Min = 0.035f * personWeight + ((speed * speed) / personHeight) * 0.029f * personWeight;
            Log.d("MainActivity", "onReceive: CalorieIn1min : " + calorieIn1Min);
            // The per-minute rate is divided by 60 and multiplied by the period duration. With
            // 4.72 and elapsedTime 10 the period adds about 0.79.
            float periodCalorie = (calorieIn1Min / 60) * elapsedTime;

            walkingStatusText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorButtonWalking));
            walkingStatusText.setText(getResources().getString(R.string.dar_hal_piyadeh_ravi_hastid));

            totalDistance += periodDistance;
            // Each period is rounded down to a multiple of 5 before it is added. For example 13.7
            // adds 10 and 4.9 adds 0.
            roundedDistance += (int) (periodDistance / 5) * 5;

            totalCalories += periodCalorie;
            // Publishes the total, which `stopServiceState` later compares against 150.
            TripData.distance = totalDistance;

            distanceText.setText(formatDistance(totalDistance));

            Log.d("MainActivity", "onReceive: calorieIn1Min:" + calorieIn1Min);
            Log.d("MainActivity", "onReceive: periodCalorie" + periodCalorie);
            Log.d("MainActivity", "onReceive: totalCalorie" + totalCalories);
            // The text is skipped when the total is not a number, and the old value stays shown.
            // Otherwise the total is cut to an int, so 12.9 shows as 12.
            if (!Float.isNaN(totalCalories))
                calorieText.setText(String.valueOf((int) totalCalories));


        }
    };
    private BroadcastReceiver firstGpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "start_date" is epoch milliseconds. It is rendered once as a day and once as an
            // HH:mm:ss time for the log record.
            Long startDate = intent.getExtras().getLong("start_date");
            String logDay = new DateFormatter(startDate).format();
            String logMinute = hourMinuteSecondFormat.format(new Date(startDate));
            logRecord(firstUpdate, "First GPS Accurate", logDay, logMinute, "0", String.valueOf(intent.getExtras().getFloat("acc")), String.valueOf(intent.getExtras().getDouble("lat")), String.valueOf(intent.getExtras().getDouble("long")), "0", "0", "0", "0");
            // The first accurate fix starts the time timer and the chronometer. The walk's clock
            // therefore counts from the fix, not from the button press.
            startTimeTimer();
            gpsFirstFixReceived = true;
            startChronometer();
            firstUpdate = false;
            // Removes itself, so only the first fix of a walk starts the timers. The next walk
            // registers it again in `startWalking`.
            unregisterReceiver(firstGpsReceiver);

        }
    };
    private BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whole minutes since the chronometer base. For example a base 150000 ms ago gives 2.
            // Before the first fix the base is stale, which is why the inaccurate branch replaces
            // this value with a placeholder.
            long timeLog = (SystemClock.elapsedRealtime() - stopwatch.getBase()) / 60000;
            // The accuracy is truncated before the compare. For example 15.9 becomes 15 and counts
            // as accurate, while 16.0 does not.
            int uncertainty = (int) intent.getExtras().getFloat("acc");
            if (uncertainty <= 15) {
                logRecord(
                        firstUpdate,
                        "Accurate",
                        new DateFormatter(System.currentTimeMillis()).format(),
                        hourMinuteSecondFormat.format(new Date(System.currentTimeMillis())),
                        String.valueOf(timeLog),
                        String.valueOf(uncertainty),
                        String.valueOf(intent.getExtras().getDouble("lat")),
                        String.valueOf(intent.getExtras().getDouble("long")),
                        String.valueOf(periodDistance),
                        String.valueOf((int) (periodDistance / 5) * 5),
                        String.valueOf(totalDistance),
                        String.valueOf(roundedDistance)
                );

            } else {
                // An inaccurate fix resets the status text to the neutral grey dots. The distance
                // and calorie texts are left as they are.
                walkingStatusText.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrayText));
                walkingStatusText.setText(getResources().getString(R.string.dot3));
                logRecord(
                        firstUpdate,
                        "Not Accurate",
                        new DateFormatter(System.currentTimeMillis()).format(),
                        hourMinuteSecondFormat.format(new Date(System.currentTimeMillis())),
                        gpsFirstFixReceived ? String.valueOf(timeLog) : "Not Important",
                        String.valueOf(uncertainty),
                        String.valueOf(intent.getExtras().getDouble("lat")),
                        String.valueOf(intent.getExtras().getDouble("long")),
                        "Not Important",
                        "Not Important",
                        "Not Important",
                        "Not Important"
                );


            }
            firstUpdate = false;

        }
    };
    private BroadcastReceiver gpsTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long timeLog = (SystemClock.elapsedRealtime() - stopwatch.getBase()) / 60000;
            logRecord(
                    firstUpdate,
                    "TimeOutGPS :" + MyApplication.gpsTimeout * 2 + "s",
                    new DateFormatter(System.currentTimeMillis()).format(),
                    hourMinuteSecondFormat.format(new Date(System.currentTimeMillis())),
                    gpsFirstFixReceived ? String.valueOf(timeLog) : "Not Important",
                    "NOT VALID",
                    "NOT VALID",
                    "NOT VALID",
                    "NOT VALID",
                    "NOT VALID",
                    "NOT VALID",
                    "NOT VALID"
            );
            firstUpdate = false;
        }
    };
    private BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the GPS dialog whenever the provider turns off, and dismisses any open dialog
            // when it turns back on.
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
                if (!isGpsEnabled())
                    showGpsDialog();
                else if (gpsDialog != null) {
                    gpsDialog.dismiss();
                    gpsDialog.cancel();
                }

        }
    };

    private void requestLocationPermission() {
        // If either location permission should show a rationale, an explanation dialog comes
        // first. Its button then fires the real request.
        if (
                ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

            final Dialog dialog = new Dialog(this, R.style.Dialog);
            dialog.setContentView(R.layout.layout_location_permission_dialog);
            // Touching outside does not close the dialog, so the user has to press its button,
            // which always leads to the permission request.
            dialog.setCanceledOnTouchOutside(false);

            Button dialogButton = (Button) dialog.findViewById(R.id.button_ok_dialog_location);

            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissionNow();
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else

            requestPermissionNow();

    }

    private void requestPermissionNow() {
        ActivityCompat.requestPermissions(
                MainActivity.this,
                PermissionHelper.locationPermissions,
                PermissionHelper.requestCodeLocation
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.requestCodeLocation) {
            // Only the first result is checked. A grant starts the walk, and a denial does
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startWalking();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used when opening the location settings from `showGpsDialog`.
        // If GPS is still off, the dialog is shown again.
        if (requestCode == 102) {
            if (!isGpsEnabled())
                showGpsDialog();
            else {
                if (gpsDialog != null) {
                    gpsDialog.cancel();
                }
            }
        }
    }

    private class TimeUpdateTask extends TimerTask {
        @Override
        public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The time is measured from `TripData.startTime`, not from the chronometer.
                    // For example 3,900,000 ms is 65 minutes, shown as "01:05".
                    long elapsedTime = System.currentTimeMillis() - TripData.startTime;
                    long minutes = elapsedTime / 60000;
                    NumberFormat formatter = new DecimalFormat("00");
                    // `minutes - (minutes / 60) * 60` is the remainder within the hour. With the
                    // "00" format, 65 minutes gives "01" and "05".
                    timeText.setText(formatter.format(minutes / 60) + ":" + formatter.format(minutes - ((minutes / 60) * 60)));
                }
            });
        }
    }
}
