/*
 * Loads the profile for the phone number stored in PreferenceStore off the main thread and hands
 * it to the listener in onPostExecute.
 */
package com.vellelor.healthroad.task;

import android.content.Context;
import android.os.AsyncTask;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.PreferenceStore;

public class ProfileLoader extends AsyncTask<Void, Void, Void> {
    private Context context;
    private UserInfo profile;
    private ProfileLoadListener listener;

    public ProfileLoader(Context context, ProfileLoadListener listenerCallback) {
        // The starting value is an empty UserInfo; doInBackground overwrites it with whatever
        // loadProfile returns, so the listener receives that result as is.
        this.profile = new UserInfo();
        this.context = context;
        this.listener = listenerCallback;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        //profile
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.initDatabase();
        profile = dbHelper.loadProfile(new PreferenceStore(context).getPhoneNumber());
        dbHelper.close();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        notifyProfileFetched(aVoid);
    }


    /**
     * Runs on the main thread; profile was written in doInBackground, which AsyncTask finishes
     * before this call.
     */
    protected void notifyProfileFetched(Void voids) {
        listener.onProfileLoaded(profile);
    }

    public interface ProfileLoadListener {
        void onProfileLoaded(UserInfo profile);
    }
}
