/*
 * Robolectric tests of SplashActivity covering where the start screen leads, its error layout and
 * the version check with the update. The screen leads to MainActivity or LoginActivity depending
 * on the stored credentials, the server's answer and connectivity, and the error layout's refresh
 * restarts the screen. When the server offers a newer version, a dialog's update button asks for
 * storage permission and starts DownloadService. The screen then follows the service's progress
 * broadcasts and either installs the APK or deletes it, depending on whether the file is read as
 * this app. start builds the screen, startWithVersion offers a version only for one start, and
 * download runs the service the screen started on the test thread. Server state such as
 * AccountTest.serverDown and server.setVersion is shared by all tests, so each test resets it in a
 * finally block.
 */
package com.vellelor.healthroad;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellelor.healthroad.api.datamodel.DownloadApkDM;
import com.vellelor.healthroad.api.service.DownloadService;
import com.vellelor.healthroad.helper.PermissionHelper;
import com.vellelor.healthroad.view.activity.LoginActivity;
import com.vellelor.healthroad.view.activity.MainActivity;
import com.vellelor.healthroad.view.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static com.vellelor.healthroad.AccountTest.idle;
import static com.vellelor.healthroad.AccountTest.nextWhenStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start screen: where it leads, its error layout, and the version check with the update. */
public class SplashTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Writes to the same application's preferences that SplashActivity reads when it starts, so
     * values set here decide the route.
     */
    private final PreferenceStore prefs = new PreferenceStore(app);

    @Test
    public void storedPasswordDecidesBetweenMainAndSignIn() throws Exception {
        // The user is registered on the server first, so the server accepts the stored phone and
        // password when the screen checks them.
        long phone = 9120004100L;
        AccountTest.registerUser(phone, "walk1");
        prefs.setPhoneNumber(phone);
        prefs.setPassword("walk1");
        prefs.setLoggedIn(true);
        nextWhenStarted(start(), MainActivity.class);
        // The user's profile must also be stored locally under this phone, which shows the start
        // did more than just route to MainActivity.
        assertEquals("Sara", AccountTest.storedProfile(phone).getName());

        // Only the local copy changes; the server still holds "walk1", so the check fails and the
        // screen leads to LoginActivity.
        prefs.setPassword("changed-elsewhere");
        nextWhenStarted(start(), LoginActivity.class);
    }

    @Test
    public void offlineTheStoredLoginStateDecidesAndLoggedOutRemovesTheDatabase() throws Exception {
        // With no active network the screen skips the server check, and only the stored logged-in
        // flag picks the next screen.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.setLoggedIn(true);
        nextWhenStarted(start(), MainActivity.class);
        File database = app.getDatabasePath("db_hamrah_gam");
        assertTrue(database.exists());

        // Starting with the flag false deletes the database during setup, so it is already gone
        // before the next activity is checked.
        prefs.setLoggedIn(false);
        SplashActivity splash = start();
        assertFalse(database.exists());
        nextWhenStarted(splash, LoginActivity.class);
    }

    @Test
    public void serverErrorShowsTheErrorLayoutWhoseRefreshStartsAgain() throws Exception {
        prefs.setPhoneNumber(9120004101L);
        prefs.setPassword("walk1");
        SplashActivity splash;
        // serverDown is global, and the finally block restores it even when waitUntil times out.
        AccountTest.serverDown(true);
        try {
            splash = start();
            View error = splash.findViewById(R.id.linearLayoutSplashError);
            // The server request runs off the main thread, so the test polls until the error
            // layout is shown.
            waitUntil(() -> error.getVisibility() == View.VISIBLE);
        } finally {
            AccountTest.serverDown(false);
        }
        // While the error shows, no next screen has been started.
        assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
        // Refresh finishes this screen and starts a fresh SplashActivity, which repeats the whole
        // check.
        splash.findViewById(R.id.imageViewSplashRefresh).performClick();
        assertTrue(splash.isFinishing());
        next(splash, SplashActivity.class);
    }

    @Test
    public void forcedUpdateAsksForStorageDownloadsAndInstallsASignedApk() throws Exception {
        // Version 3 is above the default 1 offered by the server, and isForce 1 makes the update
        // forced, which hides the skip button.
        SplashActivity splash = startWithVersion(3, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonDialogSkipUpdate).getVisibility());
        View direct = dialog.findViewById(R.id.buttonDialogDirectUpdate);
        // Tapping the button disables it so a second tap can't start another download, and it asks
        // for storage permission. No service starts until the permission result arrives.
        direct.performClick();
        assertFalse(direct.isClickable());
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(splash).getLastRequestedPermission();
        assertEquals(PermissionHelper.requestCodeReadWriteStorage, request.requestCode);
        assertNull(Shadows.shadowOf(splash).peekNextStartedService());
        // Robolectric doesn't answer permission requests itself, so the test grants both
        // permissions and delivers the result by hand.
        Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // the package manager reads the downloaded file as this app, signed with this app's key
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vellelor.apk");
        Signature key = new Signature("30820102");
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{key};
        // The archive info is keyed by this exact path in Downloads, so only a file saved there
        // under that name is read as this app.
        Shadows.shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        download(splash);
        // download runs the whole service before returning, so the bar already shows the final
        // 100.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressBarUpdate)).getProgress());
        // The install is an ACTION_VIEW of the file Uri with the APK MIME type, and the screen
        // finishes after starting it.
        Intent install = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(apk.exists());
        assertTrue(splash.isFinishing());
        // The finished download updates the notification with id 0, whose text is the
        // R.string.donwload_shod message.
        Notification done = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.donwload_shod), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void updateThatIsNotThisAppIsDeletedAndSkipCarriesOn() throws Exception {
        // isForce 0 makes the update optional, so the skip button stays visible.
        SplashActivity splash = startWithVersion(3, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View skip = dialog.findViewById(R.id.buttonDialogSkipUpdate);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Permissions are granted before the tap, so the click starts DownloadService directly
        // without a permission request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        View direct = dialog.findViewById(R.id.buttonDialogDirectUpdate);
        direct.performClick();

        // This progress broadcast is built by hand so the dialog's receiver is tested on its own,
        // before the real service runs.
        DownloadApkDM progress = new DownloadApkDM();
        progress.setProgressPercent(40);
        progress.setDownloadedMegabytes(3);
        progress.setTotalMegabytes(7);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("message_progress").putExtra("download", progress));
        // Idling lets LocalBroadcastManager deliver the broadcast on the main looper.
        idle(Duration.ofMillis(100));
        ProgressBar bar = dialog.findViewById(R.id.progressBarUpdate);
        TextView text = dialog.findViewById(R.id.textViewProgressUpdate);
        assertEquals(40, bar.getProgress());
        // The label is the text, then downloaded/total in brackets, then the unit: with 3 and 7 it
        // reads "… (3/7) …".
        assertEquals(app.getString(R.string.mizan_download) + " (3/7) " + app.getString(R.string.mega_byte), text.getText().toString());

        // No archive info is set in this test, so the downloaded file isn't read as this app. It
        // is deleted, the button is enabled again and no install starts.
        download(splash);
        assertEquals(100, bar.getProgress());
        assertEquals(app.getString(R.string.download_tamam_shod), text.getText().toString());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vellelor.apk").exists());
        assertTrue(direct.isClickable());
        assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());

        skip.performClick();
        // Skip continues the normal start, and with no stored credentials that leads to
        // LoginActivity.
        next(splash, LoginActivity.class);
    }

    @Test
    public void downloadCutOffFromTheServerEndsWithTheFailedNotification() throws Exception {
        SplashActivity splash = startWithVersion(3, 0);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogDirectUpdate).performClick();
        // The server goes down only after the dialog and the service start, so only the download
        // itself fails.
        AccountTest.serverDown(true);
        try {
            download(splash);
        } finally {
            AccountTest.serverDown(false);
        }
        // The failure replaces the notification with id 0, shows the same text in the dialog and
        // enables the button again for a retry.
        Notification failed = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(app.getString(R.string.file_download_nashod), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_download_nashod), ((TextView) dialog.findViewById(R.id.textViewProgressUpdate)).getText().toString());
        assertTrue(dialog.findViewById(R.id.buttonDialogDirectUpdate).isClickable());
    }

    private SplashActivity start() {
        // setup drives the activity through create, start and resume, so its startup work has
        // begun when this returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Starts while the server offers the given version, until the update dialog shows. */
    private SplashActivity startWithVersion(int versionCode, int isForce) throws Exception {
        // The offered version applies only to this start: the finally block puts back version 1,
        // not forced, once the dialog has appeared.
        server.setVersion(versionCode, isForce);
        try {
            SplashActivity splash = start();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            return splash;
        } finally {
            server.setVersion(1, 0);
        }
    }

    /** Runs the DownloadService the screen started, then lets the screen take its broadcasts. */
    private static void download(SplashActivity splash) {
        // This takes the recorded service intent off the queue, so a later call can't see it
        // again.
        Intent service = Shadows.shadowOf(splash).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the IntentService's work on the test thread, so the download has
        // finished before the broadcasts are delivered.
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        idle(Duration.ofMillis(100));
    }
}
