/*
 * A plain mutable bean: every field has a getter, and all but photo a setter. There are no checks
 * or conversions, so values come back exactly as they were set.
 */
package com.vellelor.healthroad.model;

import android.graphics.drawable.Drawable;

/**
 * A phone contact as stored in the contact table and shown by ContactAdapter.
 */
public class Contact {
    /**
     * A number, not a string, so it holds digits only and a leading zero is lost: 0912 is kept as
     * 912.
     */
    private long phoneNumber;
    private String name;
    private String contactId;
    private boolean member;
    private String distance;
    private int pinned;
    private boolean invited;
    private Drawable photo;

    public long getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(long phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public int getPinned() {
        return pinned;
    }

    public void setPinned(int pinned) {
        this.pinned = pinned;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public Drawable getPhoto() {
        return photo;
    }
}
