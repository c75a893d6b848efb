/*
 * Declares the HTTP endpoints the app calls as a Retrofit interface, which a client's
 * createService turns into a working proxy. Each relative path is resolved against the base URL of
 * the client that built the proxy, so the same method reaches a different host through ApiClient,
 * LegacyApiClient or WebsiteApiClient. Every method returns an unexecuted Call: nothing is sent
 * until the caller runs enqueue or execute, and each Call runs only once. Bodies and replies pass
 * through the client's Gson converter, so the datamodel types here set the JSON shape.
 */
package com.vellelor.healthroad.api;

import com.vellelor.healthroad.api.datamodel.City;
import com.vellelor.healthroad.api.datamodel.ContactUsMessage;
import com.vellelor.healthroad.api.datamodel.FileInfo;
import com.vellelor.healthroad.api.datamodel.KeyValuePair;
import com.vellelor.healthroad.api.datamodel.Message;
import com.vellelor.healthroad.api.datamodel.NewsItem;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.SponsorInfo;
import com.vellelor.healthroad.api.datamodel.Trip;
import com.vellelor.healthroad.api.datamodel.UserIdRequest;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.datamodel.UserUpdateRequest;
import com.vellelor.healthroad.api.datamodel.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface APIService {

    @PUT("user")
    Call<ResponseStatus> putUser(@Body UserInfo user);

    /**
     * Three methods share PUT user and differ only in their body: a full UserInfo as JSON, a
     * partial UserUpdateRequest as JSON, or this multipart form with the image and the id as
     * separate parts.
     */
    @Multipart
    @PUT("user")
    Call<ResponseStatus> uploadProfileImage(@Part MultipartBody.Part profileImage,
                                            @Part("id") RequestBody userId);
    @PUT("user")
    Call<ResponseStatus> putUserUpdate(@Body UserUpdateRequest request);

    @POST("user")
    Call<ResponseStatus> postUserToRegister(@Body UserInfo user);

    @GET("user")
    Call<UserInfo> getUserByPhoneNumber(@Query("cellphone") long phoneNumber);

    /**
     * The xid query carries the phone number here, as in the other xid queries; pagenumber picks
     * which page of trips the reply holds.
     */
    @GET("walkinghistory")
    Call<ArrayList<Trip>> getWalkingHistoryByPN(@Query("xid") long phoneNumber, @Query("pagenumber") long pageNumber);

    @POST("walkinghistory")
    Call<ResponseStatus> sendWalkingHistoryToServer(@Body ArrayList<Trip> trips);

    @GET("slider")
    Call<ArrayList<FileInfo>> getBannerInfo();

    @POST("verification")
    Call<ResponseStatus> getVerificationCodeByPN(@Body UserIdRequest request);

    /**
     * Returns the raw ResponseBody rather than a parsed model, so the caller must read it and
     * close it.
     */
    @GET("verification")
    Call<ResponseBody> verifyVerificationCode(@Query("xid") long phoneNumber, @Query("code") String code,
                                              @Query("Password") String password, @Query("RegisterGeo") String registerGeo);

    @GET("city")
    Call<ArrayList<City>> getProvinces(@Query("type") int type);

    @GET("city")
    Call<ArrayList<City>> getCitiesByProvinceId(@Query("type") int type, @Query("parentid") long parentId);

    @GET("sponser")
    Call<ArrayList<SponsorInfo>> getSponsorData(@Query("userid") long phoneNumber);

    @GET("usersponser")
    Call<ResponseStatus> registerToSponsorEvent(@Query("userid") long userId, @Query("sponserid") long eventId);

    @GET("userproperty")
    Call<ArrayList<Object>> getUserPropertyByPN(@Query("xid") long phoneNumber);

    @GET("userevent")
    Call<ArrayList<NewsItem>> getUserEventByPn(@Query("xid") long phoneNumber);

    @GET("usermessage")
    Call<ArrayList<Message>> getUserMessageByPn(@Query("xid") long phoneNumber);

    /**
     * The raw List is written by Gson element by element, so the ids go out as a JSON array.
     */
    @POST("usermessage")
    Call<ResponseStatus> setIsSeenUserMessage(@Body List id);

    @POST("userproperty")
    Call<ResponseStatus> setIsSeenUserProperty(@Body List id);

    @POST("userevent")
    Call<ResponseStatus> setIsSeenUserEvent(@Body List id);

    @POST("contactus")
    Call<ResponseStatus> postContactUsMessage(@Body ContactUsMessage message);

    /**
     * The clients install only a Gson converter, so this String is parsed as JSON and the body
     * must be a JSON string literal.
     */
    @GET("content")
    Call<String> getApplicationGuideOrRule(@Query("key") String key);

    @GET("ver.txt")
    Call<VersionInfo> getLastVersionCode();

    @GET("stepapp.apk")
    @Streaming
    Call<ResponseBody> downloadApk();

    @POST("findfriends")
    Call<List<KeyValuePair>> getFriendsInfo(@Body List phoneNumbers);

}
