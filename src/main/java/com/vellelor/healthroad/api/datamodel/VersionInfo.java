/*
 * Carries app version data read by Gson: a version code, a force flag and a download URL, all
 * boxed, so absent keys yield null instead of 0.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("vCode")
    @Expose
    private Integer versionCode;

    @SerializedName("isForce")
    @Expose
    private Integer isForce;

    @SerializedName("appUrl")
    @Expose
    private String appUrl;

    public Integer getVersionCode() {
        return versionCode;
    }

    public Integer getIsForce() {
        return isForce;
    }

    public String getAppUrl() {
        return appUrl;
    }
}
