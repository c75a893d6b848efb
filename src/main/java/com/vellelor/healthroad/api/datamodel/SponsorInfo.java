/*
 * One sponsor entry from the sponser endpoint. It combines image data (Url, MD5, Type), the
 * sponsor's name, link and website, a Bonus, and whether the user has registered. The setters let
 * the app change any value after parsing.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SponsorInfo {

    /**
     * Boxed, like the other numeric and boolean fields here, so a key the server leaves out stays
     * null instead of becoming 0 or false; unboxing such a null throws NullPointerException.
     */
    @Expose
    @SerializedName("ID")
    private Long id;
    @Expose
    @SerializedName("MD5")
    private String md5;
    @Expose
    @SerializedName("Url")
    private String url;
    @Expose
    @SerializedName("Type")
    private Integer type;
    @Expose
    @SerializedName("Name")
    private String name;
    @Expose
    @SerializedName("SponserUrl")
    private String sponsorUrl;
    /**
     * Filled from IsUserRegistered in the getSponsorData reply, a request that is made for one
     * userid.
     */
    @Expose
    @SerializedName("IsUserRegistered")
    private Boolean userRegistered;
    @Expose
    @SerializedName("Bonus")
    private Double bonus;
    /**
     * It has no SerializedName, so it maps only to a JSON key named localNote. Otherwise it holds
     * just what setLocalNote stores.
     */
    @Expose(serialize = false, deserialize = false)
    private String localNote;
    @Expose
    @SerializedName("SponserWebsite")
    private String sponsorWebsite;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSponsorUrl() {
        return sponsorUrl;
    }

    public void setSponsorUrl(String sponsorUrl) {
        this.sponsorUrl = sponsorUrl;
    }

    public Boolean getUserRegistered() {
        return userRegistered;
    }

    public void setUserRegistered(Boolean userRegistered) {
        this.userRegistered = userRegistered;
    }

    public Double getBonus() {
        return bonus;
    }

    public void setBonus(Double bonus) {
        this.bonus = bonus;
    }

    public String getLocalNote() {
        return localNote;
    }

    public void setLocalNote(String localNote) {
        this.localNote = localNote;
    }

    public String getSponsorWebsite() {
        return sponsorWebsite;
    }

    public void setSponsorWebsite(String sponsorWebsite) {
        this.sponsorWebsite = sponsorWebsite;
    }
}
