/*
 * Carries the progress of an APK download as three ints, and implements Parcelable so it can be
 * passed between Android components.
 */
package com.vellelor.healthroad.api.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadApkDM implements Parcelable {
    private int progressPercent;

    private int downloadedMegabytes;

    private int totalMegabytes;

    public int getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public int getDownloadedMegabytes() {
        return downloadedMegabytes;
    }

    public void setDownloadedMegabytes(int downloadedMegabytes) {
        this.downloadedMegabytes = downloadedMegabytes;
    }

    public int getTotalMegabytes() {
        return totalMegabytes;
    }

    public void setTotalMegabytes(int totalMegabytes) {
        this.totalMegabytes = totalMegabytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progressPercent);
        dest.writeInt(downloadedMegabytes);
        dest.writeInt(totalMegabytes);
    }

    /**
     * Android looks up this exact field name, CREATOR, when it rebuilds the object from a Parcel.
     */
    public static final Parcelable.Creator<DownloadApkDM> CREATOR
            = new Parcelable.Creator<DownloadApkDM>() {
        public DownloadApkDM createFromParcel(Parcel in) {
            return new DownloadApkDM(in);
        }

        public DownloadApkDM[] newArray(int size) {
            return new DownloadApkDM[size];
        }
    };

    // De-parcel object
    private DownloadApkDM(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them.
        progressPercent = in.readInt();
        downloadedMegabytes = in.readInt();
        totalMegabytes = in.readInt();
    }

    /**
     * Creates an instance whose fields all start at 0, to be filled through the setters before it
     * is parcelled.
     */
    public DownloadApkDM() {

    }
}
