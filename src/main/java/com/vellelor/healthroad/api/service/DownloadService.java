/*
 * Downloads the app's APK into the public Downloads folder on the IntentService worker thread and
 * reports progress two ways: a local broadcast carrying a DownloadApkDM and an updating
 * notification. onHandleIntent first posts the notification that publishProgress, showCompletion
 * and showFailure later reuse, then runs the blocking request. The body is streamed to disk in 4
 * KB reads, with progress sent about once a second. Every outcome ends in a broadcast whose
 * progress percent is 100 or -1, which is how listeners tell completion from failure.
 */
package com.vellelor.healthroad.api.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import retrofit2.Call;

import com.vellelor.healthroad.R;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.WebsiteApiClient;
import com.vellelor.healthroad.api.datamodel.DownloadApkDM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class DownloadService extends IntentService {

    /**
     * Both are created in onHandleIntent and then shared by all the report methods, which always
     * post under notification id 0 so each update replaces the last.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Kept as a field so publishProgress can show the total next to the downloaded amount.
     */
    private int totalMegabytes;

    public DownloadService() {
        super("Download Service");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Tapping the notification asks the system to view the Downloads directory, where the APK
        // is saved.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()), "*/*");
        PendingIntent pendingIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, 0);


        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(getString(R.string.download_noskhe_jadid_vellelor))
                .setContentText(getString(R.string.dar_hal_download_vellelor))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(0, notificationBuilder.build());


        startDownload();
    }


    private void startDownload() {
        Call<ResponseBody> call = WebsiteApiClient.createService(APIService.class).downloadApk();
        try {
            // execute blocks, which is allowed here because onHandleIntent runs off the main
            // thread; an unsuccessful HTTP response yields a null body, which saveBody handles.
            saveBody(call.execute().body());
        } catch (IOException e) {
            e.printStackTrace();
            showFailure();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveBody(ResponseBody body) throws IOException {
        if (body == null) {
            showFailure();
            return;
        }

        byte[] fileReader = new byte[4096];

        long fileSize = body.contentLength();
        long fileSizeDownloaded = 0;

        InputStream inputStream = new BufferedInputStream(body.byteStream(), 8192);

        File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vellelor.apk");

        OutputStream outputStream = new FileOutputStream(apkFile);

        long startTime = System.currentTimeMillis();
        int second = 1;
        try {
            while (true) {
                int read = inputStream.read(fileReader);

                if (read == -1) {
                    break;
                }

                fileSizeDownloaded += read;
                // Worked example for a 10,485,760-byte body after 3,145,728 bytes: the total
                // becomes 10 by truncation, the downloaded amount rounds to 3, and percent is
                // 314572800 / 10485760 = 30.
                totalMegabytes = (int) (fileSize / Math.pow(1024, 2));
                double megabyteDownloaded = Math.round(fileSizeDownloaded / Math.pow(1024, 2));
                int percent = (int) (fileSizeDownloaded * 100 / fileSize);
                long elapsedTime = System.currentTimeMillis() - startTime;
                DownloadApkDM downloadApk = new DownloadApkDM();
                downloadApk.setTotalMegabytes(totalMegabytes);
                // report progress at most once per second
                if (elapsedTime > second * 1000) {
                    downloadApk.setDownloadedMegabytes((int) megabyteDownloaded);
                    downloadApk.setProgressPercent(percent);

                    publishProgress(downloadApk);
                    // The threshold moves up one second per report, so after a long stall the next
                    // few reads each report until second catches up with the elapsed time.
                    second++;
                }
                outputStream.write(fileReader, 0, read);
            }
            // Reached only when read returns -1; an IOException from reading or writing skips this
            // and, after the finally block closes both streams, reaches the catch in
            // startDownload.
            showCompletion();

            outputStream.flush();
        } finally {
            outputStream.close();

            inputStream.close();
        }
    }

    private void publishProgress(DownloadApkDM downloadApkDM) {
        broadcastProgress(downloadApkDM);
        notificationBuilder.setProgress(100, downloadApkDM.getProgressPercent(), false);
        notificationBuilder.setContentText(getString(R.string.download_app) + downloadApkDM.getDownloadedMegabytes() + "/" + totalMegabytes + " MB");
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void broadcastProgress(DownloadApkDM downloadApkDM) {
        Intent intent = new Intent("message_progress");
        intent.putExtra("download", downloadApkDM);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    private void showFailure() {
        // -1 tells the listeners that the download ended without the file.
        DownloadApkDM downloadApkDM = new DownloadApkDM();
        downloadApkDM.setProgressPercent(-1);
        broadcastProgress(downloadApkDM);

        // Cancelling first removes the progress notification, and setProgress(0, 0, false) hides
        // the bar in the one posted next.
        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(R.string.file_download_nashod));
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void showCompletion() {
        DownloadApkDM downloadApkDM = new DownloadApkDM();
        downloadApkDM.setProgressPercent(100);
        broadcastProgress(downloadApkDM);

        notificationManager.cancel(0);
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText(getString(R.string.donwload_shod));
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the notification is removed; the download itself is not stopped here.
        notificationManager.cancel(0);
    }
}
