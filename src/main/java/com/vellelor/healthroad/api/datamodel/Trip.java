/*
 * Describes one trip exchanged as JSON through Gson, mapping x-prefixed keys to start and end
 * dates, distance, bonus, geo strings and a UUID. Most fields are filled one by one through
 * setters, and several, such as userId, gainedBonus and updateDate, have no getter here. Two
 * fields carry only local state and are kept out of JSON.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Trip {
    @SerializedName("xID")
    @Expose
    private long id;

    @SerializedName("xUserID")
    @Expose
    private long userId;

    @SerializedName("xStartDate")
    @Expose
    private Date startDate;

    @SerializedName("xEndDate")
    @Expose
    private Date endDate;

    @SerializedName("xDistance")
    @Expose
    private long distance;

    @SerializedName("xGainedBonus")
    @Expose
    private double gainedBonus;

    @SerializedName("xUpdateDate")
    @Expose
    private Date updateDate;

    /**
     * The start location is kept as a plain string; nothing here checks its format.
     */
    @SerializedName("xStartGeo")
    @Expose
    private String startGeo;

    @SerializedName("xEndGeo")
    @Expose
    private String endGeo;

    /**
     * Both Expose flags are false, so whenever Gson is set to honor Expose this field is neither
     * written nor read.
     */
    @Expose(serialize = false, deserialize = false)
    private long timestamp;


    @SerializedName("xUUID")
    @Expose
    private String uuid;


    /**
     * Starts true on a new instance, and because it is excluded from JSON like timestamp, a parsed
     * Trip keeps that value until setActive changes it.
     */
    @Expose(serialize = false, deserialize = false)
    private boolean active = true;


    public void setId(long id) {
        this.id = id;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setGainedBonus(double gainedBonus) {
        this.gainedBonus = gainedBonus;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getStartGeo() {
        return startGeo;
    }

    public void setStartGeo(String startGeo) {
        this.startGeo = startGeo;
    }

    public String getEndGeo() {
        return endGeo;
    }

    public void setEndGeo(String endGeo) {
        this.endGeo = endGeo;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
