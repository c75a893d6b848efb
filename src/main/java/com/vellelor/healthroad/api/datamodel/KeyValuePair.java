/*
 * One entry of the findfriends reply: m_Item1 maps to the String key and m_Item2 to the Integer
 * value, which stays null when absent.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyValuePair {
    @Expose
    @SerializedName("m_Item1")
    private String key;
    @Expose
    @SerializedName("m_Item2")
    private Integer value;

    public String getKey() {
        return key;
    }

    public Integer getValue() {
        return value;
    }
}
