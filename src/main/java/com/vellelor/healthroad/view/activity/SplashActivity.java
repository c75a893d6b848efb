/*
 * Shows a fading logo splash while two network requests run side by side: one checks the stored
 * phone number and password against the server, and one fetches the latest version info. It then
 * routes to the main screen, the login screen, a retry view or an update dialog. Progress is
 * tracked by three flags, userCheckDone, versionCheckDone and animationDone; each callback sets
 * its flag and calls proceedIfReady, which acts only once all three are true, so the finishing
 * order doesn't matter. Offline, the stored login state is used and both checks count as done at
 * once. The update dialog starts DownloadService, follows its local progress broadcasts, verifies
 * the downloaded package's signature and hands it to the installer.
 */
package com.vellelor.healthroad.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.androidanimations.library.Techniques;
import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.LegacyApiClient;
import com.vellelor.healthroad.api.datamodel.DownloadApkDM;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.datamodel.VersionInfo;
import com.vellelor.healthroad.api.service.DownloadService;
import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.helper.PermissionHelper;
import com.vellelor.healthroad.helper.UiUtils;

import java.io.File;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Duration of both fade-in animations; because the logo animation's end sets animationDone,
     * the splash stays up at least this long even when both requests return sooner.
     */
    private int splashDurationMs = 3000;
    private Context context;
    /**
     * Set by whichever path ends the user check, and cleared again in proceedIfReady so the
     * routing step runs at most once even if a later callback calls it again.
     */
    private boolean userCheckDone = false;
    private boolean animationDone = false;
    /**
     * Chooses main or login in navigateNext; it is true only after the server password matched and
     * the profile was saved, or, offline, when the preference store says so.
     */
    private boolean isLoggedIn = false;
    //if check user its failed by server.
    private boolean userCheckFailed = false;
    private boolean versionCheckDone = false;
    /**
     * Body of the version response; showUpdateDialog reads its force flag and startDownloadService
     * reads its download link.
     */
    private VersionInfo versionInfo;
    //in case of the version code from server its grater than current version code it will change to true
    private boolean updateRequired = false;

    private ImageView logoView;
    private ImageView velleLorView;
    private RelativeLayout logoLayout;
    private LinearLayout errorLayout;
    private ImageButton refreshButton;

    //for show download progress on dialog
    private TextView updateProgressText;
    /**
     * Both progress views live inside the update dialog and are assigned in showUpdateDialog;
     * progressReceiver is only registered from that dialog, so they exist before any broadcast
     * arrives.
     */
    private ProgressBar updateProgressBar;
    /**
     * Made unclickable while a download runs and clickable again when the download fails or the
     * signature check rejects the file.
     */
    private Button directUpdateButton;

    private PreferenceStore preferenceStore;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops progress broadcasts from reaching this activity once it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        Log.d("SplashActivity", "onDestroy: ");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The update dialog's key listener also calls this method, so Back while the dialog is
        // open closes the whole splash screen.
        SplashActivity.this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = this;
        preferenceStore = new PreferenceStore(context);
        //if there isn't any connectivity load it from preference store
        checkConnectivity();


        String path = new DatabaseHelper(this).getDbPath();
        // When nobody is logged in, a leftover database file named db_hamrah_gam in the database
        // folder is deleted, so a new login starts without old data.
        if (!preferenceStore.isLoggedIn() && new File(path + File.separator + "db_hamrah_gam").exists())
            deleteDatabase(path + File.separator + "db_hamrah_gam");


        final View containerView = findViewById(R.id.activity_splash);
        containerView.setBackgroundResource(R.drawable.back_splash);

        logoView = (ImageView) findViewById(R.id.logo);
        velleLorView = (ImageView) findViewById(R.id.imageViewVelleLor);

        logoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutSplashLogo);
        errorLayout = (LinearLayout) findViewById(R.id.linearLayoutSplashError);
        refreshButton = (ImageButton) findViewById(R.id.imageViewSplashRefresh);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relaunching the activity repeats the connectivity check, both requests and the
                // animations from scratch.
                restartActivity();
            }
        });
        //hamrah gam logo animation
        YoYo.with(Techniques.FadeIn)
                .duration(splashDurationMs)
                .interpolate(new DecelerateInterpolator())
                .playOn(velleLorView);

        //logo of healthRoad animation
        YoYo.with(Techniques.FadeIn)
                .duration(splashDurationMs)
                .interpolate(new DecelerateInterpolator())
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    // called when the logo animation has finished
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Only the logo animation feeds the ready check; both animations use the
                        // same duration, so they finish together.
                        animationDone = true;
                        proceedIfReady();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).playOn(logoView);


    }

    private void restartActivity() {
        Intent launchIntent =
                new Intent(SplashActivity.this, SplashActivity.class);
        startActivity(launchIntent);
        SplashActivity.this.finish();
    }

    private void checkConnectivity() {
        if (!(UiUtils.isNetworkConnected(context))) {
            loadOfflineState();
        } else {
            checkLoggedInUser();
            checkLastVersion();
        }


    }

    private void checkLoggedInUser() {
        final long phoneNumber = preferenceStore.getPhoneNumber();
        final String offlinePassword = preferenceStore.getPassword();

        // -1 means no phone number is stored, so no request is sent and the user is treated as not
        // logged in, not as an error.
        if (phoneNumber != -1) {
            APIService apiService = ApiClient.createService(APIService.class);
            Call<UserInfo> call = apiService.getUserByPhoneNumber(phoneNumber);
            call.enqueue(new Callback<UserInfo>() {
                @Override
                public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                    if (response.isSuccessful()) {
                        Log.d("SplashActivity", "onResponse: get user is successful");
                        final UserInfo userInfo = response.body();
                        if (userInfo != null) {
                            Log.d("SplashActivity", "onResponse: user pn : " + phoneNumber);
                            // Login is accepted only if the locally stored password equals the one
                            // the server returns for this phone number; a mismatch leads to the
                            // login screen.
                            if (offlinePassword.equals(userInfo.getPassword())) {
                                // The profile is saved on a background thread, and the flags are
                                // set only in onPostExecute, so navigation cannot start before the
                                // profile is written.
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        DatabaseHelper db = new DatabaseHelper(context);
                                        db.initDatabase();
                                        // The saved profile uses the phone number as its id.
                                        userInfo.setId(phoneNumber);
                                        db.saveProfile(userInfo);
                                        db.close();
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        isLoggedIn = true;
                                        userCheckFailed = false;
                                        userCheckDone = true;
                                        proceedIfReady();
                                    }
                                }.execute();

                            } else {
                                isLoggedIn = false;
                                userCheckFailed = false;
                                userCheckDone = true;
                                proceedIfReady();
                            }

                        } else {
                            // An empty body counts as not logged in rather than as a server
                            // failure.
                            isLoggedIn = false;
                            userCheckFailed = false;
                            userCheckDone = true;
                            proceedIfReady();
                        }
                    } else {
                        Log.d("SplashActivity", "onResponse: get user is un successful");
                        // A non-successful response, like a network failure below, sets
                        // userCheckFailed, which shows the retry view instead of routing;
                        // isLoggedIn is left as it was.
                        userCheckDone = true;
                        userCheckFailed = true;
                        proceedIfReady();
                    }
                }

                @Override
                public void onFailure(Call<UserInfo> call, Throwable t) {
                    Log.d("SplashActivity", "onFailure: get user failed : " + t.toString());
                    userCheckDone = true;
                    userCheckFailed = true;
                    proceedIfReady();
                }
            });
        } else {
            isLoggedIn = false;
            userCheckFailed = false;
            userCheckDone = true;
            proceedIfReady();
        }
    }

    private void showErrorLayout() {
        // The logo block swings away with Hinge over 400 ms while the error panel with its refresh
        // button fades in 20 ms later.
        YoYo.with(Techniques.Hinge)
                .duration(400L)
                .interpolate(new DecelerateInterpolator())
                .playOn(logoLayout);
        errorLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorLayout.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(100L)
                        .playOn(errorLayout);

            }
        }, 20);

    }

    private void loadOfflineState() {
        // No request is made offline: the login state comes from the preference store and
        // updateRequired stays false, so the flow ends at main or login once the animation
        // finishes.
        isLoggedIn = preferenceStore.isLoggedIn();
        userCheckDone = true;
        versionCheckDone = true;
    }

    private void proceedIfReady() {
        // Each async result and the animation end call this method, so whichever of the three
        // finishes last performs the routing.
        if (userCheckDone && animationDone && versionCheckDone) {
            // Clearing this flag stops any later call from routing a second time.
            userCheckDone = false;
            // A failed user check takes priority over an update, and an update takes priority over
            // normal navigation.
            if (userCheckFailed) {
                showErrorLayout();
            } else if (updateRequired) {
                showUpdateDialog();

            } else {
                navigateNext();
            }
        }
    }

    private void navigateNext() {
        if (isLoggedIn) {
            goToMain();
        } else {
            goToLogin();
        }
    }

    private void goToLogin() {

        Intent intent = new Intent(context, LoginActivity.class);
        startActivity(intent);
        // The database is initialised and closed after the next activity has been started and
        // before this one finishes.
        DatabaseHelper db = new DatabaseHelper(this);
        db.initDatabase();
        db.close();
        finish();

    }

    private void goToMain() {

        Intent intent = new Intent(context, MainActivity.class);
        startActivity(intent);
        DatabaseHelper db = new DatabaseHelper(this);
        db.initDatabase();
        db.close();
        finish();

    }

    private void checkLastVersion() {
        // The request goes through LegacyApiClient, not ApiClient. Unsuccessful responses and
        // failures still mark the check done with updateRequired false, so version problems never
        // block entry.
        APIService apiService = LegacyApiClient.createService(APIService.class);
        Call<VersionInfo> versionInfoCall = apiService.getLastVersionCode();
        versionInfoCall.enqueue(new Callback<VersionInfo>() {
            @Override
            public void onResponse(Call<VersionInfo> call, Response<VersionInfo> response) {
                if (response.isSuccessful()) {
                    Log.d("SplashActivity", "onResponse: succ");
                    versionInfo = response.body();
                    // 2 is the version code of this build
                    if (2 < versionInfo.getVersionCode())
                        updateRequired = true;
                    // For example, if the server reports version code 3, 2 < 3 sets updateRequired
                    // and the update dialog is shown instead of navigating.
                    versionCheckDone = true;
                    proceedIfReady();
                } else {
                    Log.d("SplashActivity", "onResponse: unsucc" + response.toString());
                    versionCheckDone = true;
                    proceedIfReady();
                }
            }

            @Override
            public void onFailure(Call<VersionInfo> call, Throwable t) {
                Log.d("SplashActivity", "onFailure: fail : " + t.toString());
                versionCheckDone = true;
                proceedIfReady();
            }
        });

    }

    private void showUpdateDialog() {
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.layout_dialog_update_note);
        // The dialog fills the screen and ignores touches outside it.
        dialog.setCanceledOnTouchOutside(false);
        updateProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBarUpdate);
        updateProgressText = (TextView) dialog.findViewById(R.id.textViewProgressUpdate);
        Button skipUpdateButton = (Button) dialog.findViewById(R.id.buttonDialogSkipUpdate);
        skipUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Skipping continues with the normal main-or-login routing.
                navigateNext();
            }
        });
        // A force value of 1 hides the skip button, leaving only the download or Back, which
        // closes the app.
        if (versionInfo.getIsForce() == 1) {
            skipUpdateButton.setEnabled(false);
            skipUpdateButton.setVisibility(View.GONE);
        }
        directUpdateButton = (Button) dialog.findViewById(R.id.buttonDialogDirectUpdate);
        directUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeat taps while a download is running; the receiver makes the button
                // clickable again on failure or signature rejection.
                directUpdateButton.setClickable(false);
                //if there are permission for access to sd card
                if (PermissionHelper.hasPermissions(context, PermissionHelper.readWriteStoragePermissions)) {

                    // The receiver is registered before the service starts, so no early progress
                    // broadcast is missed.
                    registerProgressReceiver();
                    startDownloadService();
                } else {
                    //ask for permission
                    PermissionHelper.ensureReadWritePermission(SplashActivity.this);
                }
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.windowAnimations = R.style.DialogThemeAnimationJustInEnter;
        // The dialog is shown only while the activity is not finishing.
        if (!((Activity) context).isFinishing())
            dialog.show();
        // The full-screen size and enter animation are applied to the window after show.
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Releasing Back closes the splash; returning true for every key swallows all
                // other keys while the dialog is open.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                }
                return true;
            }
        });


    }

    //start service for download apk file from given link in versionInfo AppUrl
    private void startDownloadService() {
        Intent intentService = new Intent(this, DownloadService.class);
        // The service reads the download link from the i_download_url extra.
        intentService.putExtra("i_download_url", versionInfo.getAppUrl());
        startService(intentService);
    }

    private void registerProgressReceiver() {
        // Listens only for the message_progress action on the app-local broadcast bus.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,
                new IntentFilter("message_progress"));
    }

    /**
     * A negative percent means the download failed and the button becomes usable again; 100 means
     * it finished, so the file vellelor.apk in the public Downloads folder is checked and opened;
     * any other value moves the bar and shows megabytes, for example 3 of 12 as (3/12).
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message_progress")) {
                DownloadApkDM download = intent.getParcelableExtra("download");
                if (download.getProgressPercent() < 0) {
                    updateProgressText.setText(getString(R.string.file_download_nashod));
                    directUpdateButton.setClickable(true);
                    return;
                }
                updateProgressBar.setProgress(download.getProgressPercent());
                if (download.getProgressPercent() == 100) {
                    updateProgressText.setText(getString(R.string.download_tamam_shod));
                    File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "vellelor.apk");
                    // The installer is launched only when the file has this app's package name and
                    // matching signatures; otherwise the file is deleted and the user can tap
                    // download again.
                    if (!isSignedLikeThisApp(apkFile)) {
                        Log.d("SplashActivity", "onReceive: downloaded apk signature does not match");
                        apkFile.delete();
                        directUpdateButton.setClickable(true);
                        return;
                    }
                    Uri uri = Uri.fromFile(apkFile);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(uri,
                            "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task, and this
                    // activity finishes right after launching it.
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                    finish();
                } else {
                    updateProgressText.setText(String.format(getString(R.string.mizan_download) + " (%d/%d) " + getString(R.string.mega_byte),
                            download.getDownloadedMegabytes(), download.getTotalMegabytes()));
                }

            }
        }
    };

    //checks that the apk is this app and is signed with the same certificates as the installed build
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo reads the file without installing it; a null result means it could
        // not be parsed as a package.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element in order, so the
            // certificates and their order must both match.
            return installedInfo.signatures != null
                    && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be found, the file is rejected.
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Follows the same order as the button path, receiver first and then the service; nothing
        // happens when the permission is denied.
        if (requestCode == PermissionHelper.requestCodeReadWriteStorage) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerProgressReceiver();
                startDownloadService();
            }
        }
    }
}
