/*
 * Smaller body for putUserUpdate, carrying the id, province, city, father's name and national
 * code. Gson omits fields left null, so only the values that were set are sent. The primitive id
 * is always written and is 0 if setId was not called.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserUpdateRequest {

    @Expose
    @SerializedName("xID")
    private long id;
    /**
     * Long here, whereas UserInfo holds these keys as String, so they go out as JSON numbers
     * rather than strings.
     */
    @Expose(serialize = false)
    @SerializedName("xProvienceID")
    private Long provinceId;
    @Expose(serialize = false)
    @SerializedName("xCityID")
    private Long cityId;
    @Expose
    @SerializedName("xFatherName")
    private String fatherName;
    @Expose
    @SerializedName("xNationalCode")
    private String nationalCode;

    public void setProvinceId(Long provinceId) {
        this.provinceId = provinceId;
    }

    public void setCityId(Long cityId) {
        this.cityId = cityId;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = nationalCode;
    }

    public void setId(long id) {
        this.id = id;
    }
}
