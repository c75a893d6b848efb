/*
 * Refreshes sponsor images in the background, following the same path as the banner service but
 * with a request keyed by the user's phone number. onCreate makes sure the sponsor folder exists,
 * reads the phone number from PreferenceStore, asks the API for that user's sponsors, loads the
 * sponsors already stored locally and passes both lists to SponsorImageDownloader. Every outcome
 * of the request ends with the same finish broadcast followed by stopSelf.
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
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.SponsorInfo;
import com.vellelor.healthroad.helper.StoragePaths;
import com.vellelor.healthroad.task.SponsorImageDownloader;

import java.util.ArrayList;

public class SponsorService extends Service {

    /**
     * Holds the service itself so the anonymous callbacks below can use it.
     */
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Log.d("SponsorService", "onCreate: ");

        ///create sponsor folder
        if (!StoragePaths.getSponsorDir(context).exists())
            StoragePaths.getSponsorDir(context).mkdirs();


        APIService apiService = ApiClient.createService(APIService.class);


        PreferenceStore preferenceStore = new PreferenceStore(this);
        // Read once when the service is created; a number changed later in preferences is not seen
        // by this run.
        long phoneNumber = preferenceStore.getPhoneNumber();

        Call<ArrayList<SponsorInfo>> jsonCall = apiService.getSponsorData(phoneNumber);
        jsonCall.enqueue(new Callback<ArrayList<SponsorInfo>>() {
            @Override
            public void onResponse(Call<ArrayList<SponsorInfo>> call, Response<ArrayList<SponsorInfo>> response) {
                if (response.isSuccessful()) {
                    Log.d("SponsorService", "onResponse: get sponsor info successful");
                    ArrayList<SponsorInfo> sponsorInfoList = response.body();
                    ///get sponsor form local database

                    DatabaseHelper databaseHelper = new DatabaseHelper(context);
                    // The helper is opened, used for one read and closed inside the callback, so
                    // the downloader receives only the server list and the stored list.
                    databaseHelper.initDatabase();
                    ArrayList<SponsorInfo> sponsorsFromDBList = databaseHelper.loadSponsors();
                    Log.d("SponsorService", "onResponse: get sponsor info form db ");
                    databaseHelper.close();

                    /// call download
                    Log.d("SponsorService", "onResponse: call download take to download sponsor");
                    // The finish broadcast waits for the downloader's own listener, so receivers
                    // are told only after the image work is done, not when the list arrives.
                    SponsorImageDownloader sponsorImageDownloader = new SponsorImageDownloader(context, sponsorInfoList, sponsorsFromDBList, new SponsorImageDownloader.SponsorDownloadListener() {
                        @Override
                        public void onFinishDownload() {
                            Log.d("SponsorService", "onFinishDownload: banner download finished");
                            sendBroadcast(new Intent("come.example.cytronix.myapplication.ON_FINISH_DOWNLOAD_SPONSORS"));
                            stopSelf();
                        }
                    });
                    sponsorImageDownloader.execute();
                } else {
                    // An HTTP error skips the database and the downloader entirely and only tells
                    // listeners the run is over.
                    Log.d("SponsorService", "onResponse: get sponsor info unSuccessful");
                    sendBroadcast(new Intent("come.example.cytronix.myapplication.ON_FINISH_DOWNLOAD_SPONSORS"));
                    stopSelf();
                }
            }

            @Override
            public void onFailure(Call<ArrayList<SponsorInfo>> call, Throwable t) {
                Log.d("SponsorService", "onFailure: get sponsor info failed : " + t.toString());
                sendBroadcast(new Intent("come.example.cytronix.myapplication.ON_FINISH_DOWNLOAD_SPONSORS"));
                stopSelf();
            }
        });

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also stops the service, whether or not the request has finished.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SponsorService", "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
