/*
 * A mutable holder filled field by field; phone numbers build up across addPhoneNumber calls
 * instead of being replaced.
 */
package com.vellelor.healthroad.model;

import android.graphics.drawable.Drawable;

/**
 * One device contact read by ContactActivity.
 */
public class ContactItem {
    private String name;
    private String phoneNumber;
    private boolean selected;
    private String score;
    private Drawable photo;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Each call adds a number: a contact with several numbers passes each one with a trailing newline. */
    public void addPhoneNumber(String phoneNumber) {
        // The first call stores the number as it is, which avoids a leading "null" from string
        // concatenation; later calls append with no separator of their own, so "0912\n" then
        // "0935\n" gives "0912\n0935\n".
        this.phoneNumber = this.phoneNumber == null ? phoneNumber : this.phoneNumber + phoneNumber;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public Drawable getPhoto() {
        return photo;
    }

    public void setPhoto(Drawable photo) {
        this.photo = photo;
    }
}
