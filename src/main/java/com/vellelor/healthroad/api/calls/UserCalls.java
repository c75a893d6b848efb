/*
 * Wraps user-profile requests in callbacks. Each method creates an APIService from ApiClient,
 * enqueues the call and reports the outcome through UpdateCallback or UserCallback. On Android,
 * Retrofit delivers these callbacks on the main thread, so they may touch the UI. The two update
 * methods pass every HTTP reply on as success, while fetchUser passes on only 2xx replies.
 */
package com.vellelor.healthroad.api.calls;

import android.content.Context;
import android.util.Log;

import com.vellelor.healthroad.api.APIService;
import com.vellelor.healthroad.api.ApiClient;
import com.vellelor.healthroad.api.datamodel.ResponseStatus;
import com.vellelor.healthroad.api.datamodel.UserInfo;
import com.vellelor.healthroad.api.datamodel.UserUpdateRequest;
import com.vellelor.healthroad.helper.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserCalls {

    /**
     * Used for the network check and the no-internet dialog when an update fails; fetchUser
     * doesn't use it.
     */
    private Context context;

    public UserCalls(Context context) {
        this.context = context;
    }

    public void fetchUser(long phoneNumber, final UserCallback callback) {
        ApiClient.createService(APIService.class).getUserByPhoneNumber(phoneNumber).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                // isSuccessful covers codes 200 to 299; any other code goes to onFailure, which
                // carries no status code or error body.
                if (response.isSuccessful()) {
                    Log.d("UserPropertyCalls", "onResponse: getUser Success");
                    callback.onSuccess(response);
                } else {
                    Log.d("UserPropertyCalls", "onResponse: getUser UnSuccess");
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                Log.d("UserPropertyCalls", "onFailure: getUser : " + t.toString());
                callback.onFailure();
            }
        });
    }

    public void updateUser(UserInfo userInfo, final UpdateCallback callback) {
        Call<ResponseStatus> putUser = ApiClient
                .createService(APIService.class).putUser(userInfo);
        putUser.enqueue(new Callback<ResponseStatus>() {
            @Override
            public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                // This runs for every HTTP response, including 4xx and 5xx, so the callback must
                // check isSuccessful and a non-null body() before reading the status.
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ResponseStatus> call, Throwable t) {
                Log.d("UserPropertyCalls", "onFailure: put user : " + t.toString());
                // The dialog appears only when the device has no connection; a timeout or other
                // error on a live connection reaches only the callback.
                if (!UiUtils.isNetworkConnected(context))
                    UiUtils.showNoInternetDialog(context);
                callback.onFailure();
            }
        });
    }

    /**
     * Sends only the fields of UserUpdateRequest to the same PUT user path; success and failure
     * are handled as in updateUser.
     */
    public void updateUserBasic(UserUpdateRequest request, final UpdateCallback callback) {
        Call<ResponseStatus> putUser = ApiClient
                .createService(APIService.class).putUserUpdate(request);
        putUser.enqueue(new Callback<ResponseStatus>() {
            @Override
            public void onResponse(Call<ResponseStatus> call, Response<ResponseStatus> response) {
                callback.onSuccess(response);
            }

            @Override
            public void onFailure(Call<ResponseStatus> call, Throwable t) {
                Log.d("UserPropertyCalls", "onFailure: put user : " + t.toString());
                if (!UiUtils.isNetworkConnected(context))
                    UiUtils.showNoInternetDialog(context);
                callback.onFailure();
            }
        });
    }


    /**
     * onSuccess receives any HTTP response, and onFailure carries no cause.
     */
    public interface UpdateCallback {
        void onSuccess(Response<ResponseStatus> response);

        void onFailure();
    }

    /**
     * onSuccess receives only 2xx responses, whose body can still be null, for example on a reply
     * with no content.
     */
    public interface UserCallback {
        void onSuccess(Response<UserInfo> response);

        void onFailure();
    }
}
