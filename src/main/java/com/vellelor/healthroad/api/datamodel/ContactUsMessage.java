/*
 * Request body for the contact-us POST, written under xUserId, xSubject and xMessage. Gson leaves
 * out fields that are still null, so an unset field is missing from the JSON rather than sent as
 * null.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContactUsMessage {

    @Expose
    @SerializedName("xUserId")
    private Long userId;
    @Expose
    @SerializedName("xSubject")
    private String subject;
    @Expose
    @SerializedName("xMessage")
    private String message;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
