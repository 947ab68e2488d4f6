/*
 * Runs the app's update check away from the main thread. checkForUpdates queues
 * executeCheckForUpdates on a shared worker pool. That method builds a User-Agent header and a
 * JSON body from its arguments, makes a blocking Retrofit call, and posts the outcome to the
 * listener through a main-looper Handler. A successful HTTP response delivers the parsed body, an
 * unsuccessful one the status message, and any exception the throwable, so listener methods run on
 * the main thread.
 */
package com.zenvavan.glocomgo.service;

import android.os.Handler;
import android.os.Looper;

import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Response;

public class ApiWorker {
    private static final String TAG = ApiWorker.class.getSimpleName();
    /**
     * Shared by all calls: at most two checks run at once and further ones wait in the queue.
     */
    private static Executor executor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper, so every Runnable posted here, and with it every listener
     * callback, runs on the main thread.
     */
    private static Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public static void checkForUpdates(
            final String license,
            final String tenant,
            final String installed,
            final String pbx_version,
            final String os_version,
            final String brand,
            final String platform,
            final String lang,
            final String email,
            final UpdateResponseListener responseListener
    ) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                executeCheckForUpdates(
                        license,
                        tenant,
                        installed,
                        pbx_version,
                        os_version,
                        brand,
                        platform,
                        lang,
                        email,
                        responseListener);
            }
        });
    }

    private static void executeCheckForUpdates(
            String license,
            String tenant,
            String installed,
            String pbx_version,
            String os_version,
            String brand,
            String platform,
            String lang,
            String email,
            UpdateResponseListener responseListener
    ) {
        Map<String, String> headers = new HashMap<>();
        // Built only from fixed values, so every request sends the same User-Agent.
        String userAgent = String.format("glocomgo_%d_android_%s", 200, "1x");
        headers.put("User-Agent", userAgent);
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("license", license);
        requestBody.addProperty("tenant", tenant);
        requestBody.addProperty("installed", installed);
        requestBody.addProperty("pbx_version", pbx_version);
        requestBody.addProperty("os_version", os_version);
        requestBody.addProperty("brand", brand);
        requestBody.addProperty("platform", platform);
        requestBody.addProperty("lang", lang);
        requestBody.addProperty("email", email);
        Logger.d(TAG, "userAgent: " + userAgent);

        Response<CheckUpdateResponse> response = null;
        try {
            // execute() blocks until the server answers, which is why this method runs on the
            // executor and not on the main thread.
            response = Api.getInstance().checkForUpdates(headers, requestBody).execute();
            if (response.isSuccessful()) {
                Logger.d(TAG, "checkForUpdates response " + response.body());
                // response is reassigned after its declaration and so is not effectively final;
                // the anonymous Runnable needs a final copy to capture.
                final Response<CheckUpdateResponse> finalResponse = response;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseListener.onResponse(finalResponse.body());
                    }
                });
            } else {
                Logger.w(TAG, "checkForUpdates error " + response.message());
                final Response<CheckUpdateResponse> finalResponse = response;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        responseListener.onError(finalResponse.message());
                    }
                });
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseListener.onError(ex);
                }
            });
            return;
        }
        try {
            // Releases the raw response body once the callback has been posted; any failure while
            // closing is ignored.
            response.raw().body().close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each request ends in one of these three callbacks, posted to the main thread: onResponse for
     * a successful status, onError with the message for an unsuccessful one, and onError with the
     * throwable when an exception was thrown.
     */
    public interface UpdateResponseListener {
        void onResponse(CheckUpdateResponse response);

        void onError(String message);

        void onError(Throwable throwable);
    }
}
