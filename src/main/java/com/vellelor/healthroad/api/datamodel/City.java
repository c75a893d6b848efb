/*
 * Holds one entry of the province or city lists from the city endpoint, mapped from the xID and
 * xName keys; only those two have getters.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class City {

    @Expose
    @SerializedName("xID")
    private Long id;
    @Expose
    @SerializedName("xName")
    private String name;
    @Expose(serialize = false, deserialize = false)
    @SerializedName("User")
    private List<Object> relatedUsers = null;
    @Expose(serialize = false, deserialize = false)
    @SerializedName("City1")
    private List<Object> relatedCities = null;
    @Expose(serialize = false, deserialize = false)
    @SerializedName("User1")
    private List<Object> relatedUsers2 = null;

    /**
     * Boxed, so it is null when a reply lacks xID; check it before passing it on as a parentid.
     */
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
