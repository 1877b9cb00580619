/*
 * Endpoint paths relative to a cloud base URL, used as Retrofit annotation values, plus mutable
 * static state shared by the token flow.
 */
package com.belretec.somfy.iot;

/**
 * Class contains constant required by the IoT protocol.
 */
public class Constants {

    public static int timer = 0;
    public static final String BASE_URL =  "https://api.cloud-one.example/mylink/";
    public static final String BASE_URL1 = "https://api.cloud-two.example/v1/mylink/";
    public static final String tempToken = "ttoken";
    public static final String authToken = "oauth/token";
    public static final String authCode = "oauth/auth";
    public static final String deviceInfo = "info";
    public static final String iapi = "iapi";
    public static final String link = "link";

    public static boolean isAuthCodeProcessing = false;
    public static final String userClient = "system/client";
    /**
     * 12 hours in milliseconds (43,200,000); once the retry delay reaches this,
     * startCountDownTimer resets it to 0.
     */
    public static int maximumIOTRetryCap = 12 * 60 *1000 * 60;
}
