/*
 * Uploads walks that are stored locally but not yet synced. The database is read on a background
 * thread, the trips are posted in one request, and the local history is cleared only when the
 * server answers with Status true. The database is closed on every path: no trips, a rejected
 * reply or a failed request. Unsent trips stay stored for the next call.
 */
package com.vellelor.healthroad.api.calls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.Trip;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WalkingHistorySender {

    private Context context;
    private long userId;

    public WalkingHistorySender(Context context) {
        this.context = context;
        // The phone number is read once, here, and used as the user id for every later send; a
        // number changed afterwards isn't seen by this instance.
        userId = new PreferenceStore(context).getPhoneNumber();
    }

    public void sendOfflineWalkingHistory() {
        final DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.initDatabase();
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // write visible on the main thread.
            ArrayList<Trip> trips = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                trips = databaseHelper.loadUnsyncedWalks(userId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With nothing to send, no request is made and the database is only closed.
                if (trips.size() > 0) {
                    Call<ResponseStatus> sendWalkingHistory = ApiClient.createService(APIService.class)
                            .sendWalkingHistoryToServer(trips);
                    sendWalkingHistory.enqueue(new Callback<ResponseStatus>() {
                        @Override
                        public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                            // isSuccessful is tested first, so body() is read only on a 2xx reply.
                            // A false or missing Status keeps the rows for a later retry.
                            if (response.isSuccessful() && response.body().getStatus()) {
                                databaseHelper.deleteWalkHistory();
                                Log.d("WalkingHistoryCalls", "onResponse: sendOfflineWH " + response.body().getStatus());
                            }
                            // The database is closed after the response rather than before
                            // enqueue, because deleteWalkHistory above needs it open.
                            databaseHelper.close();
                        }

                        @Override
                        public void onFailure(Call<ResponseStatus> call, Throwable t) {
                            Log.d("WalkingHistoryCalls", "onFailure: sendOfflineWH : " + t.toString());
                            databaseHelper.close();
                        }
                    });
                } else {
                    databaseHelper.close();
                }
            }
        }.execute();

    }
}
