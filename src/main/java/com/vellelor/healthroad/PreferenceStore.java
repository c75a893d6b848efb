/*
 * Wraps one private SharedPreferences file that holds the login flag, password, phone number, body
 * measurements, profile-image state and banner file name. Each setter writes with apply, so
 * getters see the new value right away while the disk write happens later. Getters return fixed
 * defaults for keys that were never written.
 */
package com.vellelor.healthroad;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellelor.healthroad.helper.DatabaseSchema;

public class PreferenceStore {

    private SharedPreferences prefs;
    private Context context;

    public PreferenceStore(Context context) {
        this.prefs = context.getSharedPreferences("s_p_name", Context.MODE_PRIVATE);
        this.context = context;
    }


    public void setLoggedIn(boolean isLoggedIn) {
        prefs.edit().putBoolean("s_p_is_login", isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("s_p_is_login", false);
    }


    public void setPassword(String password) {
        prefs.edit().putString("sp_user_password", password).apply();
    }

    public String getPassword() {
        return prefs.getString("sp_user_password", "");
    }


    public void setPhoneNumber(long phoneNumber) {
        prefs.edit().putLong("intent_phone_n", phoneNumber).apply();
    }

    public long getPhoneNumber() {
        // -1 means no number is saved; addWalkHistory then files walks under -1.
        return prefs.getLong("intent_phone_n", -1l);
    }

    /**
     * No setter here; 70 and 170 are returned until values exist under these keys.
     */
    public int getWeight() {
        return prefs.getInt("w_pref", 70);
    }

    public int getHeight() {
        return prefs.getInt("h_pref", 170);
    }


    public void setProfileImageUploaded(boolean uploaded) {
        prefs.edit().putBoolean("is_upload_pref", uploaded).apply();
    }

    public boolean isProfileImageUploaded() {
        return prefs.getBoolean("is_upload_pref", false);
    }

    public void setProfileImageMd5(String md5) {
        // Uses the user table's MD5 column name string as the preference key.
        prefs.edit().putString(DatabaseSchema.userMd5, md5).apply();
    }

    public String getProfileImageMd5() {
        return prefs.getString(DatabaseSchema.userMd5, "");
    }

    public void setMainBannerFileName(String fileName) {
        prefs.edit().putString("m_p_n_pref", fileName).apply();
    }

    public String getMainBannerFileName() {
        return prefs.getString("m_p_n_pref", "");
    }

    public void setLastUpdateDate(long date) {
        prefs.edit().putLong("s_p_last_update_date",date).apply();
    }

    /**
     * Boxed, but never null because the default is 0.
     */
    public Long getLastUpdateDate() {
        return prefs.getLong("s_p_last_update_date", 0L);
    }
}
