/*
 * Does the banner work for sponsors. The caller passes the fresh sponsor list and the list last
 * stored in the database, and the stored list decides which images are fetched again. Both lists
 * are read for their sizes in the constructor, so neither may be null. After the background loop,
 * the fresh list goes to saveSponsors. onPostExecute then calls notifySponsorsDownloaded, which
 * tells the listener on the main thread whatever happened to single downloads.
 */
package com.vellelor.healthroad.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.api.datamodel.SponsorInfo;
import com.vellelor.healthroad.helper.StoragePaths;

import java.io.File;
import java.util.ArrayList;

/**
 * Saves each sponsor image into the sponsor directory, named after the last path segment of its
 * url. It then saves this sponsor list to the database.
 */
public class SponsorImageDownloader extends AsyncTask<Void, Void, Void> {

    private Context context;

    private ArrayList<SponsorInfo> sponsors;
    /**
     * Only the md5 values of these stored sponsors are read; an empty list sends every sponsor to
     * download.
     */
    private ArrayList<SponsorInfo> sponsorsDb;
    private SponsorDownloadListener listener;

    public SponsorImageDownloader(Context context, ArrayList<SponsorInfo> sponsors, ArrayList<SponsorInfo> sponsorsDb, SponsorDownloadListener listenerCallback) {
        this.context = context;
        this.sponsors = sponsors;
        this.sponsorsDb = sponsorsDb;
        Log.d("DownloadSponsorImageTas", "banners call : "  + sponsors.size());
        Log.d("DownloadSponsorImageTas", "banners db : "  + this.sponsorsDb.size());
        this.listener = listenerCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A sponsor is skipped only when its md5 equals some stored md5 and its file already
        // exists; e.g. a match whose file was deleted from disk is downloaded again by the second
        // check.
        if (sponsorsDb.size() > 0) {
            for(int i = 0 ; i < sponsors.size() ; i++) {
                try {
                    Log.d("DownloadSponsorImageTas", "doInBackground: start to download sponsor");
                    //Download
                    SponsorInfo sponsorInfo = sponsors.get(i);
                    String url = sponsorInfo.getUrl();
                    String bannerName = url.substring(url.lastIndexOf("/") + 1, url.length());
                    Log.d("DownloadSponsorImageTas", "doInBackground: BannerName : " + i + " : " + bannerName);
                    File f = new File(StoragePaths.getSponsorDir(context), bannerName);
                    boolean exists = false;
                    for (int j = 0; j < this.sponsorsDb.size(); j++) {
                        SponsorInfo info = sponsorsDb.get(j);
                        // A null md5 on the fresh sponsor throws here, before any download for it.
                        if (sponsorInfo.getMd5().equals(info.getMd5())) {
                            //exists : do not download
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) { //means we have to download
                        ImageSaver.save(context, url, f);
                    }
                    if (!f.exists()) {
                        ImageSaver.save(context, url, f);
                    }
                } catch (Exception e) {
                    // An exception skips only this sponsor and the loop moves on to the next.
                    e.printStackTrace();
                    Log.d("DownloadSponsorImageTas", "doInBackground: error: " + e.toString());
                }
            }
        } else {
            // Nothing is stored yet, so every sponsor is saved to its path regardless of what is
            // on disk.
            for(int i = 0 ; i < sponsors.size() ; i++) {
                try {
                    Log.d("DownloadSponsorImageTas", "doInBackground: start to download sponsor");
                    //Download
                    String url = sponsors.get(i).getUrl();
                    String bannerName = url.substring(url.lastIndexOf("/") + 1, url.length());
                    Log.d("DownloadSponsorImageTas", "doInBackground: bannerName : " + i + " : " + bannerName);
                    File f = new File(StoragePaths.getSponsorDir(context), bannerName);
                    ImageSaver.save(context, url, f);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("DownloadSponsorImageTas", "doInBackground: error: " + e.toString());
                }
            }
        }
        //save sponsor info to db
        Log.d("DownloadSponsorImageTas", "doInBackground: saving new sponsor info to db");
        // Opened and closed within this call, on the background thread, after every download has
        // been tried.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.initDatabase();
        dbHelper.saveSponsors(sponsors);
        dbHelper.close();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        notifySponsorsDownloaded(aVoid);
    }

    /**
     * The listener must be non-null; it is called even when every download failed.
     */
    protected void notifySponsorsDownloaded(Void voids) {
        listener.onFinishDownload();
    }

    public interface SponsorDownloadListener {
        void onFinishDownload();
    }

}
