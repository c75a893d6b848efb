/*
 * Downloads banner images into the banners directory, then records the fresh banner list in the
 * database and tells the listener on the main thread. The caller passes the fresh list and the
 * list last stored in the database. The constructor reads both sizes, so neither list may be null.
 * doInBackground picks its path by whether the stored list is empty, saves each file with
 * ImageSaver, and then hands the fresh list to saveBanners. onPostExecute then calls
 * notifyBannersDownloaded, which subclasses may override.
 */
package com.vellelor.healthroad.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.vellelor.healthroad.DatabaseHelper;
import com.vellelor.healthroad.api.datamodel.FileInfo;
import com.vellelor.healthroad.helper.StoragePaths;

import java.io.File;
import java.util.ArrayList;

public class BannerImageDownloader extends AsyncTask<Void, Void, Void> {

    private Context context;

    private ArrayList<FileInfo> banners;
    /**
     * Banners as last stored in the database; only their md5 values are read, to decide which
     * fresh banners are already known.
     */
    private ArrayList<FileInfo> bannersDb;
    private BannerDownloadListener listener;

    public BannerImageDownloader(Context context, ArrayList<FileInfo> banners, ArrayList<FileInfo> bannersDb, BannerDownloadListener callback) {
        this.context = context;
        this.banners = banners;
        this.bannersDb = bannersDb;
        Log.d("DownloadImageTask", "DownloadImageTask: banners call : "  + banners.size());
        Log.d("DownloadImageTask", "DownloadImageTask: banners db : "  + bannersDb.size());
        this.listener = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // When stored banners exist, a banner is skipped only if its md5 matches some stored md5
        // and its file is already on disk; when none are stored, every banner is downloaded.
        if (bannersDb.size() > 0) {
            for(int i = 0 ; i < banners.size() ; i++) {
                try {
                    Log.d("DownloadImageTask", "doInBackground: start to download banners");
                    //Download
                    FileInfo fileInfo = banners.get(i);
                    String url = fileInfo.getUrl();
                    String bannerName = url.substring(url.lastIndexOf("/") + 1, url.length());
                    Log.d("DownloadImageTask", "doInBackground: imageName : " + i + " : " + bannerName);
                    File f = new File(StoragePaths.getBannersDir(context), bannerName);
                    boolean exists = false;
                    for (int j = 0; j < this.bannersDb.size(); j++) {
                        FileInfo info = bannersDb.get(j);
                        if (fileInfo.getMd5().equals(info.getMd5())) {
                            //exists : do not download
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) { //means we have to download
                        ImageSaver.save(context, url, f);
                    }
                    // Covers a known md5 whose file is missing from disk; after a successful save
                    // on the line above, the file exists and this second save is skipped.
                    if (!f.exists()) {
                        ImageSaver.save(context, url, f);
                    }
                } catch (Exception e) {
                    // An exception skips only this banner and the loop moves on to the next.
                    e.printStackTrace();
                    Log.d("DownloadImageTask", "doInBackground: error: " + e.toString());
                }
            }
        } else {
            for(int i = 0 ; i < banners.size() ; i++) {
                try {
                    Log.d("DownloadImageTask", "doInBackground: start to download banners");
                    //Download
                    String url = banners.get(i).getUrl();
                    String bannerName = url.substring(url.lastIndexOf("/") + 1, url.length());
                    Log.d("DownloadImageTask", "doInBackground: imageName : " + i + " : " + bannerName);
                    File f = new File(StoragePaths.getBannersDir(context), bannerName);
                    ImageSaver.save(context, url, f);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("DownloadImageTask", "doInBackground: error: " + e.toString());
                }
            }
        }
        //save banner info to db
        Log.d("DownloadImageTask", "doInBackground: saving new banner info to db");
        // Runs after both loops, so the database gets the whole fresh list, including banners
        // whose download threw.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        dbHelper.initDatabase();
        dbHelper.saveBanners(banners);
        dbHelper.close();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        notifyBannersDownloaded(aVoid);
    }

    /**
     * Runs on the main thread via onPostExecute; the listener must be non-null and is told even if
     * every download failed.
     */
    protected void notifyBannersDownloaded(Void voids) {
        listener.onFinishDownload();
    }

    public interface BannerDownloadListener {
        void onFinishDownload();
    }

}
