/*
 * Body for requesting a verification code, written as {"xid": n}; n is 0 if setUserId is never
 * called.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserIdRequest {

    @Expose
    @SerializedName("xid")
    private long userId;

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
