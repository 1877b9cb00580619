/*
 * Retrofit declaration of the cloud endpoints, each path taken from Constants and resolved against
 * the client's base URL. The two token endpoints and the auth-code endpoint send form-encoded
 * fields; the others take the Authorization header value exactly as the caller supplies it.
 */
package com.belretec.somfy.iot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface SomfyIotRequest {

    /**
     * Typed as String so IotAuthManager can take the code from the redirect's Location header or
     * error text.
     */
    @FormUrlEncoded
    @POST(Constants.authCode)
    Call<String> getAuthCode(@Field("device_id") String deviceId,
                             @Field("pin") int pin,
                             @Field("client_id") String clientId,
                             @Field("response_type") String responseType,
                             @Field("redirect_uri") String redirectUri);


    @FormUrlEncoded
    @POST(Constants.authToken)
    Call<JsonElement> getAuthToken(@Field("grant_type") String grantType,
                                   @Field("client_id") String clientId,
                                   @Field("client_secret") String client_secret,
                                   @Field("redirect_uri") String redirectUri,
                                   @Field("code") String authCode);

    /**
     * Same oauth/token path as getAuthToken, but sends refresh_token in place of code;
     * IotAuthManager passes grant_type "refresh_token".
     */
    @FormUrlEncoded
    @POST(Constants.authToken)
    Call<JsonElement> refreshAuthToken(@Field("grant_type") String grantType,
                           @Field("client_id") String clientId,
                           @Field("client_secret") String client_secret,
                           @Field("redirect_uri") String redirectUri,
                           @Field("refresh_token") String refresh_token);

    @GET(Constants.deviceInfo)
    Call<JsonElement> getDeviceDetails(@Header("Authorization") String authToken);

    /**
     * Sends details as a JSON array body, while the other bodies are JSON objects.
     */
    @POST(Constants.deviceInfo)
    Call<String> updateDeviceDetails(@Header("Authorization") String authToken,
                                     @Body JsonArray details);

    @POST(Constants.link)
    Call<String> updateLinkCommand(@Header("Authorization") String authToken,
                                @Body JsonObject commandJson);

    @PUT(Constants.userClient)
    Call<JsonElement> userClient(@Header("Authorization") String authToken,
                                 @Body JsonObject commandJson);

    /**
     * Replies as a JsonObject, the shape IotAuthManager.getResponseErrorMessage inspects for
     * result or error keys.
     */
    @POST(Constants.iapi)
    Call<JsonObject> executeIotCommand(@Header("Authorization") String authToken,
                                @Body JsonObject commandJson);

    /**
     * POST carrying only the Authorization header and no body.
     */
    @POST(Constants.tempToken)
    public Call<String> getTempToken(@Header("Authorization") String authToken);
}
