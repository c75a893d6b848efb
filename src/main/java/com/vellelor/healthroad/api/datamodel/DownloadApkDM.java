package com.vellelor.healthroad.api.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadApkDM implements Parcelable {
    private int downloadedBytes;

    private int totalBytes;

    private int percent;

    public int getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(int downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public int getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(int totalBytes) {
        this.totalBytes = totalBytes;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloadedBytes);
        dest.writeInt(totalBytes);
        dest.writeInt(percent);
    }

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
        downloadedBytes = in.readInt();
        totalBytes = in.readInt();
        percent = in.readInt();
    }

    public DownloadApkDM() {

    }
}
