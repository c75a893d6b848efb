/*
 * Describes one banner file from the slider endpoint: its Url, MD5 and Type come from the server,
 * and localPath is held alongside them.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileInfo {

    @Expose
    @SerializedName("MD5")
    private String md5;
    @Expose
    @SerializedName("Url")
    private String url;
    @Expose
    @SerializedName("Type")
    private Integer type;
    /**
     * It has no SerializedName, so it matches only a JSON key spelled localPath. setLocalPath lets
     * the app attach a local file location to the server's entry.
     */
    @Expose(serialize = false, deserialize = false)
    private String localPath;

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

}
