/*
 * Fetches the profile picture in the background: on creation it makes sure the images folder
 * exists, then runs ProfileImageDownloader, and when that reports completion it sends a finish
 * broadcast and stops itself. Since everything starts in onCreate, repeated starts of a running
 * instance do not begin another download.
 */
package com.vellelor.healthroad.api.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.task.ProfileImageDownloader;

public class ImageProfileDownloadService extends Service {

    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("ImageProfileService", "onCreate: ");

        context = this;
        ///create profile folder
        if (!StoragePaths.getImagesDir(context).exists())
            StoragePaths.getImagesDir(context).mkdirs();


        //  call download
        ProfileImageDownloader profileImageDownloader = new ProfileImageDownloader(this, new ProfileImageDownloader.ProfileImageListener() {
            // Unlike the banner and sponsor services there is no failure branch here, so the
            // broadcast is sent only when the downloader calls this listener.
            @Override
            public void onFinishDownload() {
                Log.d("ImageProfileService", "onFinishDownload: ");
                sendBroadcast(new Intent("come.example.cytronix.myapplication.ON_FINISH_DOWNLOAD_PROFILE_PIC"));
                stopSelf();
            }

        });
        profileImageDownloader.execute();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ImageProfileService", "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
