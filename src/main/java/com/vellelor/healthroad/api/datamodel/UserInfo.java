/*
 * Full user profile exchanged with the user endpoint: putUser and postUserToRegister send it, and
 * getUserByPhoneNumber returns it. Each field maps to an x-prefixed JSON key. When writing, Gson
 * drops null fields, so a partly filled instance sends only the fields that were set, plus xID,
 * which is a primitive and always goes out.
 */
package com.vellelor.healthroad.api.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserInfo {
    /**
     * Primitive, so it is 0 until setId is called or a reply carries xID, and it is written even
     * when it is 0.
     */
    @Expose
    @SerializedName("xID")
    private long id;

    @Expose
    @SerializedName("xPassword")
    private String password;

    /**
     * Boxed numbers like this one stay null when the server omits them, so getters can return null
     * and unboxing the result throws.
     */
    @Expose
    @SerializedName("xTotalWalkingDistance")
    private Long totalWalkingDistance;

    @Expose
    @SerializedName("xBonus")
    private Double bonus;

    @Expose
    @SerializedName("xRegisterGeo")
    private String registerGeo;

    /**
     * Read and written with the "yyyy-MM-dd'T'HH:mm:ss" pattern the clients give Gson. The value
     * is kept to the second, without milliseconds, and the pattern has no zone, so it is read and
     * written in the device's default time zone.
     */
    @Expose
    @SerializedName("xAddingDate")
    private Date addingDate;

    @Expose
    @SerializedName("xName")
    private String name;

    @Expose
    @SerializedName("xLastName")
    private String lastName;

    @Expose
    @SerializedName("xFatherName")
    private String fatherName;

    /**
     * Goes through the same date pattern as xAddingDate, so a birth date also carries a time of
     * day, to the second.
     */
    @Expose
    @SerializedName("xBirthDate")
    private Date birthDate;

    @Expose
    @SerializedName("xGender")
    private Integer gender;

    @Expose
    @SerializedName("xNationalCode")
    private String nationalCode;

    @Expose
    @SerializedName("xAddress")
    private String address;

    /**
     * Held as a String, while UserUpdateRequest holds the same xProvienceID and xCityID keys as
     * Long. This class therefore writes them as JSON strings, such as "5", and that one writes
     * them as numbers, such as 5.
     */
    @Expose(deserialize = false)
    @SerializedName("xProvienceID")
    private String provinceId;

    @Expose(deserialize = false)
    @SerializedName("xCityID")
    private String cityId;

    /**
     * Held as a Long, so a postal code with a leading zero loses that zero when it is parsed.
     */
    @Expose
    @SerializedName("xPostalCode")
    private Long postalCode;

    @Expose
    @SerializedName("xEducationType")
    private Integer educationType;

    @Expose
    @SerializedName("xRegisterCompleteDate")
    private Date registerCompleteDate;

    @Expose
    @SerializedName("xUpdateDate")
    private Date updateDate;

    @Expose
    @SerializedName("xWeight")
    private Integer weight;

    @Expose
    @SerializedName("xHeight")
    private Integer height;

    @Expose
    @SerializedName("xMD5")
    private String md5;

    @Expose
    @SerializedName("xUrl")
    private String url;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getTotalWalkingDistance() {
        return totalWalkingDistance;
    }

    public void setTotalWalkingDistance(Long totalWalkingDistance) {
        this.totalWalkingDistance = totalWalkingDistance;
    }

    public Double getBonus() {
        return bonus;
    }

    public void setBonus(Double bonus) {
        this.bonus = bonus;
    }

    public String getRegisterGeo() {
        return registerGeo;
    }

    public void setRegisterGeo(String registerGeo) {
        this.registerGeo = registerGeo;
    }

    public Date getAddingDate() {
        return addingDate;
    }

    public void setAddingDate(Date addingDate) {
        this.addingDate = addingDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = nationalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public Long getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(Long postalCode) {
        this.postalCode = postalCode;
    }

    public Integer getEducationType() {
        return educationType;
    }

    public void setEducationType(Integer educationType) {
        this.educationType = educationType;
    }

    public Date getRegisterCompleteDate() {
        return registerCompleteDate;
    }

    public void setRegisterCompleteDate(Date registerCompleteDate) {
        this.registerCompleteDate = registerCompleteDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
