/*
 * Sets up Retrofit the same way as ApiClient, but rooted at the host itself rather than its /api/
 * path, with its own OkHttpClient and Gson instances.
 */
package com.vellelor.healthroad.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LegacyApiClient {
    private static okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    private static Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();
    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(ApiClient.baseUrl("https://api.stepapp.example/"))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(LegacyApiClient.httpClient).build();

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }
}
