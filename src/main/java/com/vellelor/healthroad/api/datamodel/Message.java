/*
 * Holds one message as read from JSON, with Gson mapping each field from its x-prefixed key; the
 * class has only getters, so its values come solely from deserialization.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Message {

    @SerializedName("xID")
    @Expose
    private long id;

    @SerializedName("xDate")
    @Expose
    private Date date;

    @SerializedName("xTitle")
    @Expose
    private String title;

    @SerializedName("xBody")
    @Expose
    private String body;

    /**
     * A primitive, so a missing key leaves it false rather than null.
     */
    @SerializedName("xIsRead")
    @Expose
    private boolean isRead;

    public long getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public boolean getIsRead() {
        return isRead;
    }
}
