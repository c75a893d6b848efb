/*
 * Downloads the user's profile image to the fixed profile file, records its md5 in preferences,
 * then tells the listener on the main thread. onPreExecute reads the profile from the database for
 * the phone number in PreferenceStore. doInBackground uses that profile field, so the task relies
 * on AsyncTask running these steps in order.
 */
package com.vellelor.healthroad.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.PreferenceStore;
import com.vellelor.healthroad.helper.StoragePaths;

import java.io.IOException;

public class ProfileImageDownloader extends AsyncTask<Void, Void, Void> {
    private Context context;
    private UserInfo profile;
    private ProfileImageListener listener;

    public ProfileImageDownloader(Context context, ProfileImageListener listenerCallback) {
        this.context = context;
        this.listener = listenerCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //getting profile from db
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.initDatabase();
        // Runs on the thread that calls execute, not in the background; if this profile is null,
        // profile.getUrl() throws and the NullPointerException catch absorbs it.
        profile = dbHelper.loadProfile(new PreferenceStore(context).getPhoneNumber());
        dbHelper.close();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Log.d("DownloadImageProTask", "doInBackground: start to download image Profile");
            //Download
            String url = profile.getUrl();
            // The md5 is stored only when the save returns without throwing; a null url skips
            // both, and the listener is still told.
            if(url != null) {
                ImageSaver.save(context, url, StoragePaths.getMyProfileFile(context));
                //setDownloaded
                new PreferenceStore(context).setProfileImageMd5(profile.getMd5());
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("DownloadImageProTask", "doInBackground: error: " + e.toString());
        }catch (NullPointerException e){
            Log.d("DownloadImageProTask", "doInBackground: error : " + e.toString());
        }catch (IllegalArgumentException e){
            Log.d("DownloadImageProTask", "doInBackground: " + e.toString());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        notifyProfileDownloaded(aVoid);
    }

    protected void notifyProfileDownloaded(Void voids) {
        listener.onFinishDownload();
    }

    public interface ProfileImageListener {
        void onFinishDownload();
    }

}
