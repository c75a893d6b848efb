/*
 * Shows the user's profile summary and a tabbed pager of walk history, messages and events, and
 * lets the user replace the profile picture. When online, onCreate first uploads any walks stored
 * locally but not yet synced. It then sends four server requests (events, messages, walk history,
 * user) in parallel; each callback sets its own loaded flag and calls showContentIfReady, which
 * builds the pages only once all four flags are set. When offline, or when the walk upload fails,
 * it shows the error layout, fills the pages from walk records in the local database, and fills
 * the profile fields from the stored profile. The lists, the flags and hasError are shared across
 * these callbacks and are never reset; the refresh button restarts the activity to begin a clean
 * load.
 */
package com.vellelor.healthroad.view.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.vellelor.healthroad.DateFormatter;
import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.adapter.TabPagerAdapter;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.NewsItem;
import com.vellelor.healthroad.api.datamodel.Message;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.service.ImageProfileDownloadService;
import com.vellelor.healthroad.bottomsheet.lib.BottomSheetLayout;
import com.vellelor.healthroad.helper.PermissionHelper;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.helper.UiUtils;
import com.vellelor.healthroad.ipicker.ImagePicker;
import com.vellelor.healthroad.task.ProfileLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Handles taps on both the error layout's refresh button and the profile picture through onClick.
 */
public class InfoActivity extends BaseRelativeActivity implements View.OnClickListener {
    /**
     * Intent extra key for the tab index, read in readIntentExtras and onNewIntent; when it is
     * absent both fall back to 3.
     */
    public static String EXTRA_TAB_INDEX = "FE";

    /**
     * Default tab when the intent carries no EXTRA_TAB_INDEX.
     */
    private int selectedTab = 3;
    /**
     * Shown while walks are synced or offline history loads, and hidden again after a 500 ms delay
     * once the pages are built.
     */
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Hidden until showError fades it in; it holds the refresh button.
     */
    private LinearLayout errorLayout;
    private ImageButton refreshButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView profileImage;
    private BottomSheetLayout bottomSheetLayout;
    private Context context;
    /**
     * Read from PreferenceStore in bindViews and sent as the user key in every server request and
     * local database query.
     */
    private long phoneNumber;
    /**
     * Passed to TabPagerAdapter when pages are built and shown in the total distance text once the
     * profile loads.
     */
    private float totalDistance = 0f;
    /**
     * onCreate starts this and the two lists below as empty, so showPages never receives null on
     * the offline path, where messages and events are never fetched.
     */
    private ArrayList<Trip> walkHistory;
    private ArrayList<Message> userMessages;
    private ArrayList<NewsItem> userEvents;
    /**
     * Each of these four flags is set true by exactly one request, on success, unsuccessful
     * response or failure alike, so showContentIfReady can tell when every request has ended.
     */
    private boolean walkHistoryLoaded = false;
    private boolean userLoaded = false;
    private boolean messagesLoaded = false;
    private boolean eventsLoaded = false;
    /**
     * Set by a failed or unsuccessful events, messages or walk history request; a failed user
     * request leaves it unchanged.
     */
    private boolean hasError = false;
    private boolean unused = false;
    /**
     * Set in onCreate before bindViews, which needs it to show the cached picture; the receiver,
     * upload and download all use this same file.
     */
    private File profileImageFile = null;
    private PreferenceStore preferenceStore;
    /**
     * Kept in a field so the gallery and camera callbacks can dismiss the dialog after a pick.
     */
    private Dialog photoDialog;

    /**
     * Redraws the profile picture once the download service broadcasts that it has finished.
     */
    private BroadcastReceiver profileImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters on the first broadcast, so each registration in downloadProfileImage
            // produces at most one redraw.
            unregisterReceiver(profileImageReceiver);

            if (profileImageFile.exists()) {
                Bitmap imageBitmap = BitmapFactory.decodeFile(profileImageFile.getAbsolutePath());
                profileImage.setImageBitmap(imageBitmap);
                // Forces a redraw with the newly decoded bitmap.
                profileImage.invalidate();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("InfoActivity", "onCreate: ");
        setContentView(R.layout.activity_info);
        context = this;
        profileImageFile = StoragePaths.getMyProfileFile(context);
        preferenceStore = new PreferenceStore(context);


        userMessages = new ArrayList<>();
        userEvents = new ArrayList<>();
        walkHistory = new ArrayList<>();

        // Reads the tab extra first; onResume and showPages then use selectedTab.
        readIntentExtras();
        // Must run before loadData, because loadData reads phoneNumber and uses the loading
        // indicator and error layout that bindViews looks up.
        bindViews();

        // Computed up front so offline pages get a value; fetchProfile computes it again after the
        // profile is stored.
        totalDistance = getTotalDistance();

        loadData();
        // Marks this screen's entry in the navigation drawer.
        navigationView.getMenu().findItem(R.id.navigation_view_info_activity).setChecked(true);
    }

    /**
     * Picks the online path (sync walks, then fetch from the server) or the offline path (error
     * layout, local history, and the stored profile without an image download).
     */
    private void loadData() {
        if (UiUtils.isNetworkConnected(context)) {
            syncOfflineWalks();
            // The uploaded flag is set false after any failed upload, so every online open retries
            // the upload until one succeeds.
            if(!preferenceStore.isProfileImageUploaded())
                uploadProfileImage();
        } else {
            showError();
            loadOfflineHistory();
            fetchProfile(false);
        }
    }

    /**
     * Loads the stored profile through ProfileLoader and fills the join date, total distance,
     * bonus and last update texts in its callback; the bonus uses the pattern "#.#", so 12.34
     * shows as "12.3" and 5.0 shows as "5". The flag is true only when called from
     * showContentIfReady, once the online user request has ended.
     */
    private void fetchProfile(boolean itShouldDownloadProfileImage) {
        new ProfileLoader(context, new ProfileLoader.ProfileLoadListener() {
            @Override
            public void onProfileLoaded(UserInfo user) {
                if (itShouldDownloadProfileImage) {
                    /* Attempt to download profile picture. */
                    downloadProfileImage(user);
                }

                // fill data in views; the total is summed again now that the profile is stored
                InfoActivity.this.totalDistance = getTotalDistance();
                // A NullPointerException while formatting the adding date is logged, and the text
                // view keeps its previous content.
                try {
                    ((TextView) findViewById(R.id.textViewAddingDate))
                            .setText(new DateFormatter(user.getAddingDate()).format());
                } catch (NullPointerException ex) {
                    Log.d("InfoActivity", "setInfo: " + ex.toString());
                }
                ((TextView) findViewById(R.id.textViewTotalDistance))
                        .setText(UiUtils.formatKilometers(InfoActivity.this.totalDistance));
                ((TextView) findViewById(R.id.textViewBon))
                        .setText(new DecimalFormat("#.#").format(user.getBonus()));
                // There is no last update date (stored 0) until one full online load has succeeded.
                try {
                    // A NullPointerException here is logged the same way, leaving that view
                    // unchanged.
                    if (preferenceStore.getLastUpdateDate() != 0) ((TextView) findViewById(R.id.textViewLastUpdateDate))
                            .setText(new DateFormatter(preferenceStore.getLastUpdateDate()).format());
                } catch (NullPointerException ex) {
                    Log.d("InfoActivity", "setInfo: null pointer :" + ex.toString());
                }
            }
        }).execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only updates the field; onResume, which follows a new intent, switches the pager to this
        // tab.
        selectedTab = intent.getIntExtra(EXTRA_TAB_INDEX, 3);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("InfoActivity", "onStart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("InfoActivity", "onResume: ");
        // This does nothing until the pager has an adapter, so showPages sets the same tab again
        // once the adapter exists.
        viewPager.setCurrentItem(selectedTab, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("InfoActivity", "onRestart: ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("InfoActivity", "onDestroy: ");
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        selectedTab = intent.getIntExtra(EXTRA_TAB_INDEX, 3);
    }

    private void bindViews() {
        // Every request and query below depends on this number, so bindViews has to run before any
        // of them.
        phoneNumber = new PreferenceStore(context).getPhoneNumber();

        loadingIndicator = findViewById(R.id.avi);
        errorLayout = findViewById(R.id.linearLayoutError);
        refreshButton = findViewById(R.id.imageButtonRefresh);
        refreshButton.setOnClickListener(this);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.view_pager);

        profileImage = findViewById(R.id.profile_picture);
        // Shows the cached picture straight away if one exists from an earlier download or pick.
        if (profileImageFile.exists()) {
            Bitmap imageBitmap = BitmapFactory.decodeFile(profileImageFile.getAbsolutePath());
            profileImage.setImageBitmap(imageBitmap);
        }
        profileImage.setOnClickListener(this);

        bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
        // Stretches the bottom sheet over the whole frame and raises it above its siblings so it
        // can cover the screen.
        bottomSheetLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bottomSheetLayout.bringToFront();
        bottomSheetLayout.initSheet();
    }

    private void loadOfflineHistory() {
        new OfflineHistoryLoader().execute();
    }

    /**
     * Loads walks not yet synced on a background thread. If there are any, it posts them to the
     * server, and only a confirmed upload leads to the online fetches. If there are none, it goes
     * straight to the online fetches.
     */
    private void syncOfflineWalks() {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        // Created on the main thread and left open across the network call, because a successful
        // response still needs it to delete the walks; each branch closes it once it is done.
        final DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.initDatabase();
        new AsyncTask<Void, Void, Void>() {
            ArrayList<Trip> walks = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                walks = databaseHelper.loadUnsyncedWalks(phoneNumber);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With zero unsynced walks no upload is sent, for example on a second open right
                // after a successful sync.
                if (walks.size() > 0)
                    ApiClient.createService(APIService.class)
                            .sendWalkingHistoryToServer(walks).enqueue(new Callback<ResponseStatus>() {
                        @Override
                        public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                            // Local walks are deleted only after the server confirms the batch.
                            // The server-side fetches start only after that, so the history they
                            // return already contains the synced walks. A rejected batch is
                            // handled as offline: stored pages and the error layout's refresh.
                            if (response.isSuccessful() && response.body().getStatus()) {
                                databaseHelper.deleteWalkHistory();
                                fetchUserData();
                                Log.d("InfoActivity", "onResponse: sendOfflineWH " + response.body().getStatus());
                            } else {
                                showError();
                                loadOfflineHistory();
                                fetchProfile(false);
                            }
                            // Closed only after deleteWalkHistory, so the delete runs on an open
                            // helper.
                            databaseHelper.close();
                        }

                        @Override
                        public void onFailure(Call<ResponseStatus> call, Throwable t) {
                            Log.d("InfoActivity", "onFailure: sendOfflineWH : " + t.toString());
                            // A network failure also shows a snackbar; a rejected batch in
                            // onResponse does not.
                            showSnackbar(getString(R.string.khata_dar_barghariye_ertebat_ba_internet));
                            showError();
                            loadOfflineHistory();
                            fetchProfile(false);
                            databaseHelper.close();
                        }
                    });
                else {
                    // Nothing to sync, so it goes straight to the server fetches and releases the
                    // helper.
                    fetchUserData();
                    databaseHelper.close();
                }
            }
        }.execute();
    }

    /**
     * Starts all four requests at once; they can finish in any order, and each one ends by calling
     * showContentIfReady.
     */
    private void fetchUserData() {
        fetchEvents();
        fetchMessages();
        fetchWalkHistory();
        fetchUser();
    }

    /**
     * On success, replaces userEvents with the server list. An unsuccessful response keeps the
     * previous empty list and sets hasError. Either way the events flag is set.
     */
    private void fetchEvents() {
        ApiClient.createService(APIService.class)
                .getUserEventByPn(phoneNumber).enqueue(new Callback<ArrayList<NewsItem>>() {
            @Override
            public void onResponse(Call<ArrayList<NewsItem>> call, Response<ArrayList<NewsItem>> response) {
                if (response.isSuccessful()) {
                    Log.d("InfoActivity", "onResponse: get User event is succ");
                    userEvents = response.body();
                } else {
                    Log.d("InfoActivity", "onResponse: get User event is un succ");
                    hasError = true;
                }
                // Set on both branches so showContentIfReady is not left waiting on a request that
                // has ended.
                eventsLoaded = true;
                showContentIfReady();
            }

            @Override
            public void onFailure(Call<ArrayList<NewsItem>> call, Throwable t) {
                eventsLoaded = true;
                hasError = true;
                showContentIfReady();
            }
        });
    }

    /**
     * Works like fetchEvents, but for userMessages and the messages flag.
     */
    private void fetchMessages() {
        ApiClient.createService(APIService.class)
                .getUserMessageByPn(phoneNumber).enqueue(new Callback<ArrayList<Message>>() {
            @Override
            public void onResponse(Call<ArrayList<Message>> call, Response<ArrayList<Message>> response) {
                if (response.isSuccessful()) {
                    Log.d("InfoActivity", "onResponse: get User message is succ");
                    userMessages = response.body();
                } else {
                    Log.d("InfoActivity", "onResponse: get User message is un succ");
                    hasError = true;
                }
                messagesLoaded = true;
                showContentIfReady();
            }

            @Override
            public void onFailure(Call<ArrayList<Message>> call, Throwable t) {
                messagesLoaded = true;
                hasError = true;
                showContentIfReady();
            }
        });
    }

    /**
     * On success, saves the profile to the local database on a background thread and sets the user
     * flag only after the save. That way, the fetchProfile(true) triggered in showContentIfReady
     * reads the fresh profile. Failures set the flag without touching hasError.
     */
    private void fetchUser() {
        ApiClient.createService(APIService.class)
                .getUserByPhoneNumber(phoneNumber).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(final Call<UserInfo> call, final Response<UserInfo> response) {
                if (response.isSuccessful()) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            DatabaseHelper databaseHelper = new DatabaseHelper(context);
                            databaseHelper.initDatabase();
                            UserInfo info = response.body();
                            // The stored profile's id is always the user's phone number, whatever
                            // id the server sent.
                            info.setId(InfoActivity.this.phoneNumber);
                            databaseHelper.saveProfile(info);
                            databaseHelper.close();

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // Set on the main thread after the save, so the readiness check sees
                            // the flag and the stored profile at the same time.
                            userLoaded = true;
                            showContentIfReady();
                        }
                    }.execute();
                } else {
                    userLoaded = true;
                    showContentIfReady();
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                userLoaded = true;
                showContentIfReady();
            }
        });

    }

    // Runs only once all four server requests have finished.
    private void showContentIfReady() {
        // Example: if events, messages and history have finished but the user request is still
        // saving, this returns; the user task's onPostExecute then sets the last flag, and this
        // block runs once.
        if (walkHistoryLoaded && messagesLoaded && userLoaded && eventsLoaded) {
            // Runs on both the error and the success branch, so profile texts and the image check
            // are refreshed either way.
            fetchProfile(true);

            // On error, pages are not built and the last update date keeps its old value.
            if (hasError) {
                showError();
            } else {
                // The 500 ms delay lets the indicator stay visible briefly before it fades out.
                loadingIndicator.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.smoothToHide();
                        loadingIndicator.setVisibility(View.INVISIBLE);
                    }
                }, 500);

                // show data in views
                preferenceStore.setLastUpdateDate(System.currentTimeMillis());
                // The date is stamped only here, so it records the last load in which all requests
                // succeeded.
                showPages(walkHistory, userMessages, userEvents);
            }
        }
    }

    /**
     * After a 20 ms post, hides the indicator and fades the error layout in; both the offline and
     * failed-sync paths call it before loading local history.
     */
    private void showError() {
        errorLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.INVISIBLE);
                YoYo.with(Techniques.FadeIn).duration(200L).playOn(errorLayout);
                errorLayout.setVisibility(View.VISIBLE);
            }
        }, 20);
    }

    /**
     * Fills walkHistory from the server for this phone number, passing 1L as the second argument.
     * Failure handling matches fetchEvents, but sets the walk history flag.
     */
    private void fetchWalkHistory() {
        ApiClient.createService(APIService.class).getWalkingHistoryByPN
                (phoneNumber, 1L).enqueue(new Callback<ArrayList<Trip>>() {
            @Override
            public void onResponse(Call<ArrayList<Trip>> call, Response<ArrayList<Trip>> response) {

                if (response.isSuccessful()) {
                    Log.d("InfoActivity", "onResponse: successful");
                    walkHistory = response.body();
                } else {
                    hasError = true;
                    Log.d("InfoActivity", "onResponse: unsuccessful");
                }

                walkHistoryLoaded = true;
                showContentIfReady();
            }

            @Override
            public void onFailure(Call<ArrayList<Trip>> call, Throwable t) {
                walkHistoryLoaded = true;
                hasError = true;
                showContentIfReady();
            }
        });
    }

    /**
     * Builds a new adapter from the lists passed in and the current totalDistance. Online and
     * offline paths both end here, and the offline path passes messages and events still empty.
     */
    private void showPages(ArrayList<Trip> trips,
                           ArrayList<Message> userMessages, ArrayList<NewsItem> userEvents) {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(
                getSupportFragmentManager(),
                this,
                bottomSheetLayout,
                userMessages,
                userEvents,
                trips,
                totalDistance);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        UiUtils.setTabLayoutFont(this, tabLayout);
        // Applies the requested tab now that the adapter exists.
        viewPager.setCurrentItem(selectedTab, true);
        // ViewPager raises any limit below 1 to 1, so the pages next to the current one are still
        // kept.
        viewPager.setOffscreenPageLimit(0);

    }

    private void animateView(Techniques technique, View view, int duration) {
        YoYo.with(technique).duration(duration).playOn(view);
    }

    @Override
    public void onClick(View v) {
        // Refresh fades the error layout out. After 200 ms, matching the fade, it restarts this
        // activity with the same intent (and so the same tab extra) if the network is back, which
        // starts a load with fresh flags and lists. If still offline, it fades the layout back in.
        switch (v.getId()) {
            case R.id.imageButtonRefresh:
                animateView(Techniques.FadeOut, errorLayout, 200);
                errorLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (UiUtils.isNetworkConnected(context)) {
                            InfoActivity.this.finish();
                            InfoActivity.this.startActivity(InfoActivity.this.getIntent());
                        } else {
                            animateView(Techniques.FadeIn, errorLayout, 200);
                        }
                    }
                }, 200);

                break;
            case R.id.profile_picture:
                showPhotoPicker();
                break;
        }
    }

    /**
     * Opens a new picker dialog on every tap. Gallery needs the storage read permission; camera
     * needs storage and camera. A missing permission is requested instead, and
     * onRequestPermissionsResult resumes the pick once it is granted.
     */
    private void showPhotoPicker() {
        photoDialog = new Dialog(this, R.style.Dialog);
        photoDialog.setContentView(R.layout.layout_photo_picker_dialog);
        ImageButton btnGallery = photoDialog.findViewById(R.id.image_button_gallery);
        ImageButton btnCamera = photoDialog.findViewById(R.id.image_button_camera);

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionHelper.hasPermissions(context, PermissionHelper.readStoragePermissions)) {
                    pickFromGallery();
                } else {
                    PermissionHelper.ensureReadPermission(InfoActivity.this);
                }
            }
        });
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionHelper.hasPermissions(context, PermissionHelper.readStorageCameraPermissions)) {
                    pickFromCamera();
                } else {
                    PermissionHelper.ensureReadCameraPermission(InfoActivity.this);
                }
            }
        });

        photoDialog.show();
    }

    private void pickFromGallery() {
        // Starts the image picker; its callback shows the picked image, uploads the profile file
        // and dismisses the dialog.
        ImagePicker imagePicker = new ImagePicker(this, 0);
        imagePicker.setUriCallback(new ImagePicker.UriCallback() {
            @Override
            public void onUriSelected(final Uri uri) {
                // Posts the view update to the picture's message queue before touching it.
                profileImage.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first makes ImageView reload even when the picker returns the
                        // same URI as before, since it ignores a repeated URI.
                        profileImage.setImageURI(null);
                        profileImage.setImageURI(uri);

                        // Uploads whatever is at profileImageFile, not the picked URI.
                        uploadProfileImage();
                    }
                });

                photoDialog.dismiss();
            }
        });
        imagePicker.setAppName("MyProfile");
        imagePicker.setThemeColor(Color.CYAN);
        imagePicker.setUseTimestamp(false);
        imagePicker.setCancelCallback(new ImagePicker.CancelCallback() {
            @Override
            public void onCancelled() {
            }
        });
        imagePicker.start();
    }

    private void pickFromCamera() {
        // Same flow as pickFromGallery, except the callback updates the picture directly without
        // posting.
        ImagePicker imagePicker = new ImagePicker(InfoActivity.this, 1);
        imagePicker.setUriCallback(new ImagePicker.UriCallback() {
            @Override
            public void onUriSelected(Uri uri) {
                profileImage.setImageURI(null);
                profileImage.setImageURI(uri);

                uploadProfileImage();
                photoDialog.dismiss();
            }
        });
        imagePicker.setAppName("MyProfile");
        imagePicker.setUseTimestamp(false);
        imagePicker.setThemeColor(Color.CYAN);
        imagePicker.setCancelCallback(new ImagePicker.CancelCallback() {
            @Override
            public void onCancelled() {
            }
        });
        imagePicker.start();
    }

    /**
     * Does nothing if the profile file is missing or there is no network. Otherwise, sends the
     * file as the "image" part and the phone number as a text part. A success with a true status
     * marks the upload done and refreshes the stored MD5. A success with a false status leaves the
     * flag as it was. An HTTP error or failure sets the flag false, so loadData retries on the
     * next online open.
     */
    private void uploadProfileImage() {
        Log.d("InfoActivity", "uploadProfileImage: called ");
        if (profileImageFile.exists() && UiUtils.isNetworkConnected(context)) {
            Log.d("InfoActivity", "uploadProfileImage: started");
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), profileImageFile);

            MultipartBody.Part body = MultipartBody.Part.createFormData("image", profileImageFile.getName(), requestBody);

            RequestBody phoneNumberBody = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(phoneNumber));

            ApiClient.createService(APIService.class)
                    .uploadProfileImage(body, phoneNumberBody).enqueue(new Callback<ResponseStatus>() {
                @Override
                public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                    Log.d("InfoActivity", "onResponse: upload : "
                            + (response.body() != null ? response.body().getMessage() : null));

                    if (response.isSuccessful()) {
                        Log.d("InfoActivity", "onResponse: upload succ");
                        if (response.body().getStatus()) {
                            preferenceStore.setProfileImageUploaded(true);

                            refreshProfileFromServer();
                        }
                    } else {
                        Log.d("InfoActivity", "onResponse: upload unsucc");
                        preferenceStore.setProfileImageUploaded(false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseStatus> call, Throwable t) {
                    Log.d("InfoActivity", "onFailure: upload fail : " + t.toString());
                    preferenceStore.setProfileImageUploaded(false);
                }
            });
        }
    }

    /**
     * Stores the server's MD5 for the newly uploaded picture, so a later downloadProfileImage sees
     * a match and skips downloading the same image again; failures are ignored.
     */
    private void refreshProfileFromServer() {
        ApiClient.createService(APIService.class)
                .getUserByPhoneNumber(phoneNumber).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                if (response.isSuccessful()) {
                    preferenceStore.setProfileImageMd5(response.body().getMd5());
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
            }
        });
    }

    /**
     * Skips the download when the local file exists and either the stored MD5 equals the server's
     * or the server has no URL. A missing file always leads to a download; for example, a new
     * install with no cached picture starts the service even when the server URL is null.
     */
    private void downloadProfileImage(UserInfo me) {
        Log.d("InfoActivity", "downloadProfileImage: called");
        if (profileImageFile.exists() &&
                (preferenceStore.getProfileImageMd5().equals(me.getMd5()) || me.getUrl() == null)) {
            return;
        }

        Log.d("InfoActivity", "downloadProfileImage: start download ");
        Intent intent = new Intent(context, ImageProfileDownloadService.class);
        // Starts the download service, then registers the receiver that redraws the picture when
        // the finish action arrives.
        startService(intent);

        IntentFilter filter = new IntentFilter("come.example.cytronix.myapplication.ON_FINISH_DOWNLOAD_PROFILE_PIC");
        registerReceiver(profileImageReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        // When no drawer was open to close, goes to MainActivity and finishes this one, instead of
        // the default back behaviour.
        if (!closeDrawerIfOpen()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Shows a long snackbar anchored on the bottom sheet, with a translucent primary background
     * and right-aligned white text.
     */
    private void showSnackbar(String text) {
        Snackbar snackbar = Snackbar.make(bottomSheetLayout, text , Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout sbView = (Snackbar.SnackbarLayout) snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryTransparent));
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Fills walkHistory from all local walk records for this phone number on a background thread,
     * then builds the pages with whatever messages and events lists are held, which are empty on
     * the offline paths.
     */
    private class OfflineHistoryLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The offline path in loadData has not shown the indicator yet, while the failed-sync
            // path already has; this check shows it only in the first case.
            if (loadingIndicator.getVisibility() == View.INVISIBLE) {
                loadingIndicator.setVisibility(View.VISIBLE);
                loadingIndicator.show();
            }

            // Clears the list before the background load, so the pages never mix server and local
            // history.
            walkHistory = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            databaseHelper.initDatabase();

            walkHistory = databaseHelper.loadWalkRecords(phoneNumber);
            databaseHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Hides the indicator after the same 500 ms delay as the online path.
            loadingIndicator.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingIndicator.smoothToHide();
                    loadingIndicator.setVisibility(View.INVISIBLE);
                }
            }, 500);
            showPages(walkHistory, userMessages, userEvents);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For each request code, resumes the pick that asked for permission when the first grant
        // result is granted; an empty result, as for a cancelled request, does nothing.
        if (requestCode == PermissionHelper.requestCodeReadStorage && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                pickFromGallery();
        }
        if (requestCode == PermissionHelper.requestCodeReadCamera && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                pickFromCamera();
        }
    }
}
