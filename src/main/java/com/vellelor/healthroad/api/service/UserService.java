/*
 * Refreshes the stored user profile: onCreate reads the phone number from PreferenceStore, asks
 * the API for the matching user and, on success, saves the result through DatabaseHelper before
 * stopping. Failures and HTTP errors just stop the service; unlike the banner and sponsor services
 * it sends no broadcast, so no listener is told when the save is done.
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
import com.vellelor.healthroad.api.datamodel.UserInfo;

public class UserService extends Service {
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("UserService", "onCreate: ");

        context = this;
        // Declared final so the callback can still use it after onCreate returns.
        final long phoneNumber = new PreferenceStore(context).getPhoneNumber();
        APIService apiService = ApiClient.createService(APIService.class);
        Call<UserInfo> getProfileCall = apiService.getUserByPhoneNumber(phoneNumber);
        getProfileCall.enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {

                if (response.isSuccessful()) {
                    UserInfo userInfo = response.body();
                    // The profile's id is overwritten with the phone number from preferences, so
                    // the saved record is keyed by that number whatever id the server sent.
                    userInfo.setId(phoneNumber);
                    DatabaseHelper databaseHelper = new DatabaseHelper(context);
                    databaseHelper.initDatabase();
                    databaseHelper.saveProfile(userInfo);
                    databaseHelper.close();

                    // Both branches stop the service, so each run does at most one fetch.
                    stopSelf();
                } else {
                    stopSelf();
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("UserService", "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
