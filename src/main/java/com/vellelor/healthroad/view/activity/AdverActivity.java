/*
 * Shows sponsor adverts from the local database in a full-size banner slider, with a bottom note
 * showing either the current sponsor's bonus or a "registered" background. When online,
 * loadSponsors starts a background upload of unsynced walks, starts SponsorService and registers a
 * receiver whose broadcast leads to showLocalSponsors. When offline, it reads the database
 * directly. The sponsorsLoaded flag keeps the list from being built twice, and currentPosition,
 * kept up to date by the slide listener, picks which sponsor a click on the note opens in
 * AdverHtmlActivity. A failed upload shows the connection error layout, whose refresh button runs
 * loadSponsors again after a delay.
 */
package com.vellelor.healthroad.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.SponsorInfo;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.api.service.SponsorService;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import ss.com.bannerslider.banners.Banner;
import ss.com.bannerslider.banners.FileBanner;
import ss.com.bannerslider.events.OnSlideChangeListener;
import ss.com.bannerslider.views.BannerSlider;

public class AdverActivity extends BaseRelativeActivity implements View.OnClickListener {
    private static final String TAG = "AdverActivity";
    private Context context;
    private ArrayList<SponsorInfo> sponsors;
    private ArrayList<SponsorInfo> fullSponsors;
    private long userId;
    private RelativeLayout fullLayout;
    private RelativeLayout upLayout;
    private RelativeLayout downLayout;
    private BannerSlider bannerSlider;
    /**
     * Index into fullSponsors of the slide on screen; it starts at 0, so a click on the note
     * before any slide change opens the first full sponsor.
     */
    int currentPosition;
    private ImageView arrowDown, arrowUp;
    private int bannerStyleFull = 1, bannerStyleDown = 2;
    private RelativeLayout connectionErrorLayout;
    private AVLoadingIndicatorView loadingIndicator;
    private ImageButton refreshButton;
    private ImageView sponsorUpImage;
    private ImageView sponsorDownImage;
    private RelativeLayout notifLayout;
    private TextView noSponsorTextView;
    private TextView notifTextView;
    private ImageView backgroundNotifImage;
    /**
     * Set true only when the database returns at least one sponsor; while it is false, both the
     * receiver and the offline path rebuild the slider.
     */
    private boolean sponsorsLoaded = false;
    /**
     * Set true when an upload starts; the note click checks it so it does not start a second
     * upload.
     */
    private boolean historySending = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adver);
        context=AdverActivity.this;
        PreferenceStore preferenceStore=new PreferenceStore(context);
        // The stored phone number serves as the user id that selects which unsynced walks are
        // uploaded.
        userId=preferenceStore.getPhoneNumber();
        setup();
        // Marks the sponsor entry as checked in the navigation drawer inherited from the base
        // activity.
        navigationView.getMenu().findItem(R.id.navigation_view_sponcer).setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver may already have unregistered itself in onReceive, or never been registered
        // on the offline path; the catch keeps teardown from crashing with
        // IllegalArgumentException in those cases.
        if (sponsorUpdateReceiver!=null)
            try {
                unregisterReceiver(sponsorUpdateReceiver);
            }catch (IllegalArgumentException e){
                Log.d(TAG, "onDestroy: OnFinishDownloadSponsor is not Registered");
            }
    }

    public void setup() {
        bindViews();
        loadSponsors();
    }

    private void bindViews() {
        arrowDown = (ImageView) findViewById(R.id.arrow_down);
        arrowDown.setOnClickListener(this);
        arrowUp = (ImageView) findViewById(R.id.arrow_up);
        arrowUp.setOnClickListener(this);
        fullLayout = (RelativeLayout) findViewById(R.id.layout_full);
        downLayout = (RelativeLayout) findViewById(R.id.layout_down);
        upLayout = (RelativeLayout) findViewById(R.id.layout_up);
        connectionErrorLayout = (RelativeLayout) findViewById(R.id.relativeLayoutConnectionError);
        refreshButton = (ImageButton) findViewById(R.id.imageButtonRefresh);
        loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avi);
        // The indicator is shown from the start and hidden only by showLocalSponsors or its
        // delayed runnable.
        loadingIndicator.setVisibility(View.VISIBLE);
        notifLayout=(RelativeLayout)findViewById(R.id.relativeLayoutAdverNotif);
        noSponsorTextView=(TextView)findViewById(R.id.textViewNoSponsor);
        notifTextView=(TextView)findViewById(R.id.text_view_adver_notif_full);
        backgroundNotifImage=(ImageView)findViewById(R.id.imageViewBackgroundNotif);
        backgroundNotifImage.setOnClickListener(this);
        bannerSlider=(BannerSlider)findViewById(R.id.banner_slider_full);
        sponsorUpImage=(ImageView)findViewById(R.id.image_view_adver_sponsor_up);
        sponsorUpImage.setOnClickListener(this);
        sponsorDownImage=(ImageView)findViewById(R.id.image_view_adver_sponsor_down);
        sponsorDownImage.setOnClickListener(this);
    }

    private void loadSponsors() {
        // Both steps below are asynchronous, so the upload and the sponsor download run side by
        // side rather than one after the other.
        if (UiUtils.isNetworkConnected(context)){
            sendOfflineWalkingHistory();
            startSponsorService();
        }else {
            // Offline, the database is read only if nothing is shown yet, so a refresh while
            // offline keeps the banners already on screen.
            if(!sponsorsLoaded)
                showLocalSponsors();
        }
    }
    private void startSponsorService() {
        Intent intent=new Intent(context,SponsorService.class);
        startService(intent);
        // The receiver listens for the broadcast with this action; showLocalSponsors runs only
        // when that broadcast arrives.
        registerSponsorReceiver();
    }

    private void registerSponsorReceiver() {
        IntentFilter intentFilter=new IntentFilter("come.example.cytronix.myapplication.ON_FINISH_DOWNLOAD_SPONSORS");
        registerReceiver(sponsorUpdateReceiver,intentFilter);
    }
    private BroadcastReceiver sponsorUpdateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: sponsor just updated!");
            // Unregistering inside onReceive means one registration leads to at most one reload
            // from the database.
            unregisterReceiver(sponsorUpdateReceiver);
            if (!sponsorsLoaded)
                showLocalSponsors();
        }
    };
    private void showLocalSponsors() {
        // Both lists are replaced on each call; sponsors is then overwritten by the database
        // result.
        sponsors = new ArrayList<>();
        fullSponsors = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(context);
        db.initDatabase();
        sponsors = db.loadSponsors();
        db.close();
            if (sponsors.size()>0) {
                sponsorsLoaded = true;
                // The loading indicator stays visible for 500 ms before the full layout appears in
                // its place.
                loadingIndicator.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        fullLayout.setVisibility(View.VISIBLE);
                    }
                },500);
                for (int i = 0; i < sponsors.size(); i++) {
                    SponsorInfo sponsorInfo = sponsors.get(i);
                    // type 0 goes into the full-size banner slider
                    if (sponsorInfo.getType() == 0) {
                        fullSponsors.add(sponsorInfo);
                        // The banner image is read from the sponsor directory; loadSponsors puts the
                        // banner file name (col_banner_name) into sponsorWebsite.
                        FileBanner banner = new FileBanner(StoragePaths.getSponsorDir(context) + File.separator + sponsorInfo.getSponsorWebsite());
                        banner.setPlaceholder(R.drawable.ad_full_placeholder);
                        banner.setScaleMode(Banner.SCALE_FIT);
                        bannerSlider.addBanner(banner);
                        // This empty listener is replaced below by the real one whenever at least
                        // one full sponsor exists.
                        bannerSlider.setOnBannerSlide(new OnSlideChangeListener() {
                            @Override
                            public void onSlideChange(int position) {

                            }
                        });
                    }
                }

                Log.d(TAG, "refreshSponsors: fullbanner size : " + fullSponsors.size());
                if (fullSponsors.size() > 0) {
                    // A refresh after an empty first load shows the note again.
                    noSponsorTextView.setVisibility(View.GONE);
                    notifLayout.setVisibility(View.VISIBLE);
                    // The "#" pattern prints the bonus with no decimals, using the default
                    // half-even rounding: 12.5 prints as "12" and 13.5 as "14".
                    DecimalFormat decimalFormat=new DecimalFormat("#");
                    notifTextView.setText(decimalFormat.format(fullSponsors.get(0).getBonus()));
                    // The slider's current position selects the sponsor. A registered user gets
                    // the registered background and no bonus text; otherwise the bonus is shown on
                    // the plain background.
                    if (fullSponsors.get(bannerSlider.getCurrentSlidePosition()).getUserRegistered()) {
                        backgroundNotifImage.setImageResource(R.drawable.back_adver_bottom_registered);
                        notifTextView.setVisibility(View.INVISIBLE);
                    } else {
                        notifTextView.setVisibility(View.VISIBLE);
                        notifTextView.setText(decimalFormat.format(fullSponsors.get(bannerSlider.getCurrentSlidePosition()).getBonus()));
                        backgroundNotifImage.setImageResource(R.drawable.back_adver_bottom);
                    }

                    bannerSlider.setOnBannerSlide(new OnSlideChangeListener() {
                        @Override
                        public void onSlideChange(int position) {
                            // Stored so that a click on the note opens the sponsor of the slide on
                            // screen.
                            currentPosition=position;
                            Log.d(TAG, "onSlideChange: pos:" + position);
                            Log.d(TAG, "onSlideChange: isreg? "+fullSponsors.get(position).getUserRegistered());
                            if (fullSponsors.get(position).getUserRegistered()) {
                                backgroundNotifImage.setImageResource(R.drawable.back_adver_bottom_registered);
                                notifTextView.setVisibility(View.INVISIBLE);
                            } else {
                                notifTextView.setVisibility(View.VISIBLE);
                                notifTextView.setText(new DecimalFormat("#").format(fullSponsors.get(position).getBonus()));
                                backgroundNotifImage.setImageResource(R.drawable.back_adver_bottom);
                            }
                        }
                    });
                }else {
                    noSponsorTextView.setVisibility(View.VISIBLE);
                    notifLayout.setVisibility(View.INVISIBLE);
                    loadingIndicator.setVisibility(View.INVISIBLE);
                }
            }else {
                noSponsorTextView.setVisibility(View.VISIBLE);
                notifLayout.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.INVISIBLE);
            }
    }

    private void showConnectionError() {
        // The refresh button's listener is attached here rather than in bindViews, so the button
        // responds only once an error has been shown.
        connectionErrorLayout.setVisibility(View.VISIBLE);
        refreshButton.setOnClickListener(this);
    }

    private void sendOfflineWalkingHistory() {
        historySending=true;
        final DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.initDatabase();
        // The database read runs in doInBackground, off the main thread; onPostExecute then runs
        // on the UI thread and starts the network call.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            ArrayList<Trip> walks=new ArrayList<>();
            @Override
            protected Void doInBackground(Void... params) {
                // Replaces the empty list created above; the helper is closed here because it is
                // not used again in this task.
                walks= databaseHelper.loadUnsyncedWalks(userId);
                databaseHelper.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Nothing is sent when there are no unsynced walks.
                if (walks.size()>0){
                    APIService apiService= ApiClient.createService(APIService.class);
                    Call<ResponseStatus> call  = apiService.sendWalkingHistoryToServer(walks);
                    // enqueue sends the request asynchronously, and Retrofit delivers the
                    // callbacks on Android's main thread, so the UI can be touched from them.
                    call.enqueue(new Callback<ResponseStatus>() {
                        @Override
                        public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                            if (response.isSuccessful()){
                                Log.d(TAG, "onSendWHResult: success ");
                                // Local walk history is deleted only when the server's body status
                                // is true; an HTTP success with a false status keeps the rows for
                                // the next upload.
                                if (response.body().getStatus()){
                                    DatabaseHelper databaseHelper = new DatabaseHelper(context);
                                    databaseHelper.initDatabase();
                                    databaseHelper.deleteWalkHistory();
                                    databaseHelper.close();
                                }
                                Log.d(TAG, "onResponse: sendOfflineWH "+response.body().getStatus());
                            }else {
                                Log.d(TAG, "onSendWHResult: unSuccess ");
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseStatus> call, Throwable t) {
                            Log.d(TAG, "onFailed: onSendWHResult ");
                            // A network failure shows the error layout and its refresh button.
                            showConnectionError();
                        }
                    });
                }
            }
        };
        task.execute();
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageButtonRefresh:
                // Hides the error layout at once, so the user sees the retry start.
                connectionErrorLayout.setVisibility(View.GONE);
                // Sponsors already shown are not reloaded, so nothing would hide the indicator then.
                if (!sponsorsLoaded) loadingIndicator.setVisibility(View.VISIBLE);
                // Waits 1000 ms before loading again.
                connectionErrorLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadSponsors();
                    }
                }, 1000);
                break;
            case R.id.imageViewBackgroundNotif:
                // Opening a sponsor page needs the network, and an upload of pending walks is
                // started first if none has started yet.
                if (UiUtils.isNetworkConnected(context)) {
                    if (!historySending){
                        sendOfflineWalkingHistory();
                    }
                    // The sponsor's fields are passed to AdverHtmlActivity as extras under the
                    // col_* keys.
                    SponsorInfo sponsorInfo=fullSponsors.get(currentPosition);
                    startActivity(new Intent(this, AdverHtmlActivity.class)
                            .putExtra("col_sponsor_url",sponsorInfo.getSponsorUrl())
                            .putExtra("col_is_user_register",sponsorInfo.getUserRegistered())
                            .putExtra("col_website",sponsorInfo.getLocalNote())
                            .putExtra("col_bonus",sponsorInfo.getBonus())
                            .putExtra("col_id",sponsorInfo.getId()));
                    // This screen is closed after the sponsor page is launched.
                    finish();
                }else {
                    Toast.makeText(context,getString(R.string.adame_dastresi_be_internet),Toast.LENGTH_SHORT).show();
                    // Clicks on the note are disabled for 1000 ms, so repeated taps while offline
                    // do not stack up toasts.
                    backgroundNotifImage.setClickable(false);
                    backgroundNotifImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backgroundNotifImage.setClickable(true);
                        }
                    },1000);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer if it is open; otherwise it returns to MainActivity and
        // closes this screen.
        if (!closeDrawerIfOpen()){
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }
    }
}
