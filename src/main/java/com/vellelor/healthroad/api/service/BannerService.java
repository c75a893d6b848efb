/*
 * Refreshes banner images in the background: when created it makes sure the banner folder exists,
 * fetches the banner list from the API, loads the banners already stored in the local database and
 * hands both lists to BannerImageDownloader. Whatever the outcome of the request, it sends the
 * same finish broadcast and stops itself, so a listener always hears back once the call completes.
 * The work lives in onCreate, so starting the service again while an instance runs does not fetch
 * again.
 */
package com.vellelor.healthroad.api.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.FileInfo;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.task.BannerImageDownloader;

import java.util.ArrayList;

public class BannerService extends Service {

    /**
     * Set to the service itself in onCreate so the anonymous callbacks can pass it to the database
     * helper and the downloader.
     */
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.d("BannerService", "onCreate: ");

        ///create banner folder
        if (!StoragePaths.getBannersDir(context).exists())
            StoragePaths.getBannersDir(context).mkdirs();

        APIService apiService = ApiClient.createService(APIService.class);


        Call<ArrayList<FileInfo>> jsonCall = apiService.getBannerInfo();
        // enqueue runs the request asynchronously; on Android Retrofit delivers these callbacks on
        // the main thread, after onCreate has returned.
        jsonCall.enqueue(new Callback<ArrayList<FileInfo>>() {
            @Override
            public void onResponse(Call<ArrayList<FileInfo>> call, Response<ArrayList<FileInfo>> response) {
                if (response.isSuccessful()) {
                    Log.d("BannerService", "onResponse: get banner info successful");
                    ArrayList<FileInfo> bannerInfoList = response.body();
                    ///get banner form local database

                    DatabaseHelper databaseHelper = new DatabaseHelper(context);
                    // The database is opened, read and closed before the download begins, so the
                    // downloader gets only the two lists and never the open helper.
                    databaseHelper.initDatabase();
                    ArrayList<FileInfo> bannerFromDBList = databaseHelper.loadBanners();
                    Log.d("BannerService", "onResponse: get banner info form db ");
                    databaseHelper.close();


                    /// call download
                    Log.d("BannerService", "onResponse: call download take to download banner");
                    // The finish broadcast is sent only once the downloader reports that it is
                    // done, and then the service ends.
                    BannerImageDownloader bannerImageDownloader = new BannerImageDownloader(context, bannerInfoList, bannerFromDBList, new BannerImageDownloader.BannerDownloadListener() {
                        @Override
                        public void onFinishDownload() {
                            Log.d("BannerService", "onFinishDownload: banner download finished");
                            sendBroadcast(new Intent("come.example.cytronix.myapplication.ON_ON_FINISH_DOWNLOAD_BANNERS"));
                            stopSelf();
                        }
                    });
                    bannerImageDownloader.execute();
                } else {
                    // An HTTP error ends the run without touching the database or the downloader.
                    Log.d("BannerService", "onResponse: get banner info unSuccessful");
                    stopSelf();
                    sendBroadcast(new Intent("come.example.cytronix.myapplication.ON_ON_FINISH_DOWNLOAD_BANNERS"));
                }
            }

            @Override
            public void onFailure(Call<ArrayList<FileInfo>> call, Throwable t) {
                Log.d("BannerService", "onFailure: get Banner info failed : " + t.toString());
                stopSelf();
                sendBroadcast(new Intent("come.example.cytronix.myapplication.ON_ON_FINISH_DOWNLOAD_BANNERS"));
            }
        });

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
        Log.d("BannerService", "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
