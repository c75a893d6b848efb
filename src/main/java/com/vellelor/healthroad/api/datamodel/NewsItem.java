/*
 * Read-only model of one news entry filled in by Gson, whose keys here are capitalized and
 * unprefixed, unlike the x-prefixed keys of the other models.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class NewsItem {
    @SerializedName("ID")
    @Expose
    private long id;

    @SerializedName("Title")
    @Expose
    private String title;

    @SerializedName("Url")
    @Expose
    private String url;

    @SerializedName("Date")
    @Expose
    private Date date;

    /**
     * Boxed Boolean, so a missing or null key gives null, and callers must check before unboxing.
     */
    @SerializedName("IsRead")
    @Expose
    private Boolean isRead;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Date getDate() {
        return date;
    }

    public Boolean getIsRead() {
        return isRead;
    }
}
