package com.belretec.somfy.iot;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit interfaces for the IoT cloud. getInstance() is on BASE_URL and
 * getInstance1() on BASE_URL1; the system properties "iot.base.url" and "iot.base.url1" override
 * them (keep the trailing '/').
 */
public class IotRequestManager {

    /**
     * Redirects are not followed: the auth code is read from the Location header of the 302.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();

    public static SomfyIotRequest getInstance() {
        return create(System.getProperty("iot.base.url", Constants.BASE_URL));
    }

    public static SomfyIotRequest getInstance1() {
        return create(System.getProperty("iot.base.url1", Constants.BASE_URL1));
    }

    /**
     * Scalars come first so Call<String> bodies are read as text; Gson takes the Json* bodies.
     * enqueue() callbacks run on the main thread, as Retrofit does on Android (stated, so they do so
     * on any VM).
     */
    private static SomfyIotRequest create(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SomfyIotRequest.class);
    }
}
