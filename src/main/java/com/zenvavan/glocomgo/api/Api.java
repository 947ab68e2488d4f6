/*
 * Wraps one Retrofit client in a lazily made singleton. getInstance builds it on first use and
 * reads the base URL setting only then. Each public method just returns an unexecuted Call for the
 * caller to execute or enqueue. Relative endpoint paths resolve under the base URL's path, and
 * sendReport maps any given URL onto that same base.
 */
package com.zenvavan.glocomgo.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.Map;

import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * The vendor REST calls (update check, branding, usage report). The server is a setting: the
 * system property "api.base.url", else the string resource api_base_url. Callbacks of enqueued
 * calls run on the main thread.
 */
public class Api {

    public static final String TAG = Api.class.getSimpleName();
    public static final String BASE_URL_PROPERTY = "api.base.url";

    /**
     * Created once by getInstance; because that method is synchronized, two threads cannot build
     * two clients.
     */
    private static Api instance;

    /**
     * Kept so sendReport can resolve report paths against it.
     */
    private final HttpUrl baseUrl;
    private final Endpoints endpoints;

    interface Endpoints {
        @POST("update/check")
        Call<CheckUpdateResponse> checkForUpdates(@HeaderMap Map<String, String> headers, @Body JsonObject body);

        @GET("branding/{license}/{tenant}")
        Call<BrandingInfoResponse> fetchBrandingInfo(@Path("license") String license, @Path("tenant") String tenantCode,
                                                     @HeaderMap Map<String, String> headers);

        @GET("branding/{license}")
        Call<BrandingInfoResponse> fetchBrandingInfo(@Path("license") String license, @HeaderMap Map<String, String> headers);

        @POST
        Call<JsonObject> sendReport(@Url String url, @HeaderMap Map<String, String> headers, @Body JsonObject body);
    }

    private Api(String baseUrl) {
        Logger.d(TAG, "base URL " + baseUrl);
        this.baseUrl = HttpUrl.get(baseUrl);
        final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        endpoints = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThreadHandler::post)
                .build()
                .create(Endpoints.class);
    }

    public static synchronized Api getInstance() {
        if (instance == null) {
            // Needs App.app, so it can only be called after App.onCreate. A property set after
            // this first call has no effect.
            instance = new Api(System.getProperty(BASE_URL_PROPERTY, App.app.getString(R.string.api_base_url)));
        }
        return instance;
    }

    public Call<CheckUpdateResponse> checkForUpdates(Map<String, String> headers, JsonObject body) {
        return endpoints.checkForUpdates(headers, body);
    }

    public Call<BrandingInfoResponse> fetchBrandingInfo(String license, String tenantCode, Map<String, String> headers) {
        return endpoints.fetchBrandingInfo(license, tenantCode, headers);
    }

    public Call<BrandingInfoResponse> fetchBrandingInfo(String license, Map<String, String> headers) {
        return endpoints.fetchBrandingInfo(license, headers);
    }

    /** Posts the report to the path of url (its scheme and host give way to the base URL setting). */
    public Call<JsonObject> sendReport(String url, Map<String, String> headers, JsonObject body) {
        return endpoints.sendReport(baseUrl.resolve(HttpUrl.get(url).encodedPath().substring(1)).toString(), headers, body);
    }
}
