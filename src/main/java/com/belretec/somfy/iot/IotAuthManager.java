/*
 * Obtains, caches and renews a cloud access token for controlling devices over the internet. The
 * token response is kept as one JSON string in default SharedPreferences under PREF_IOT_AUTH_KEY,
 * extended with session_time, device_id and device_pin. getDeviceAuthToken returns the cached
 * token while it is valid. Otherwise it picks devices whose IDs start with "cc" or "aa" and runs
 * fetchIotAuthCode, then fetchIotAuthToken, inside Retrofit callbacks, ending in a listener call
 * and a broadcast. Constants.isAuthCodeProcessing stops a second chain from starting while one
 * runs, and Constants.timer holds the growing delay that startCountDownTimer uses to retry after
 * failures.
 */
package com.belretec.somfy.iot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.configuration.ConfigurationManager;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class contains the set of methods required for interacting with the cloud
 * for authentication and authorization of the devices.
 */

public class IotAuthManager {
    /**
     * Preference key under which the token JSON, with session_time, device_id and device_pin
     * added, is stored.
     */
    public static final String PREF_IOT_AUTH_KEY = "pref_iot_auth_key";
    private static final String JSON_SESSION_TIME_KEY = "session_time";
    private static final String JSON_DEVICE_ID_KEY = "device_id";
    private static final String JSON_DEVICE_PIN = "device_pin";

    /**
     * Created when the class loads; Handler() with no arguments binds to that thread's Looper, so
     * delayed retries run on that thread and the class must first load on a thread that has a
     * Looper.
     */
    private static Handler timerHandler = new Handler();

    /**
     * Returns the cached access_token only if, with a 10-second margin, it is younger than
     * expires_in, its stored device_pin equals the current "device_pin" preference, and it is
     * non-empty. Otherwise it starts an asynchronous fetch when deviceList is non-null and returns
     * null; the new token is announced later through the listener and a broadcast. An exception
     * while reading the record, such as a missing expires_in, skips the fetch and also returns
     * null.
     */
    public static String getDeviceAuthToken(Context context, List<Device> deviceList,IotTokenFetchListener iotTokenFetchListener) {
        String authToken = null;
        try {
            SomfyLog.d("IOT_LOG","getDeviceAuthToken - ");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String iotAuthData = prefs.getString(PREF_IOT_AUTH_KEY, null);
            if (iotAuthData != null) {
                JsonElement authTokenData = new JsonParser().parse(iotAuthData);
                long oldSessionTime = authTokenData.getAsJsonObject().get(JSON_SESSION_TIME_KEY).getAsLong();
                long diffBetweenSessionTime = timeDiffBetweenDates(oldSessionTime);
                // Margin so a token close to expiry counts as expired: stored 3,595 s ago with
                // expires_in 3,600 gives 3,605, which is not below 3,600, so a new token is
                // fetched.
                diffBetweenSessionTime = diffBetweenSessionTime + 10;
                long sessionValidity = authTokenData.getAsJsonObject().get("expires_in").getAsLong();
                // A record without device_pin counts as pin 0, which matches a device_pin
                // preference that was never set, since that also reads as 0.
                int devicePin = 0;
                if (authTokenData.getAsJsonObject().get(JSON_DEVICE_PIN) != null)
                    devicePin = authTokenData.getAsJsonObject().get(JSON_DEVICE_PIN).getAsInt();
                    // Pin currently held in preferences; if it differs from the pin the token was
                    // stored with, the cached token is rejected even before it expires.
                    int currentDevicePin = prefs.getInt("device_pin",0);
                SomfyLog.d("IOT_LOG","secondsDifference : " + diffBetweenSessionTime + " session expires in : " + sessionValidity + " devicePin : " + devicePin + " currentPin : " + currentDevicePin);

                authToken = authTokenData.getAsJsonObject().get("access_token").getAsString();
                if (diffBetweenSessionTime < sessionValidity && (currentDevicePin == devicePin) && !TextUtils.isEmpty(authToken)) {
                    return authToken;
                }
            }
            // Reached when there is no record or the cached token is stale; with a null list no
            // fetch starts, so the call only reads the cache.
            if(deviceList != null) {
                checkIotAuthTokenStatus(context, deviceList,iotTokenFetchListener);
            }
        }catch (Exception ex){ }
        return null;
    }

    /**
     * Returns the stored refresh_token, or null when there is no record or it cannot be read, for
     * example when the field is absent.
     */
    public static String getDeviceRefreshToken(Context context){
        String refreshToken = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String iotAuthData = prefs.getString(PREF_IOT_AUTH_KEY, null);
            if (iotAuthData != null) {
                JsonElement authTokenData = new JsonParser().parse(iotAuthData);
                refreshToken = authTokenData.getAsJsonObject().get("refresh_token").getAsString();
            }

        }catch (Exception ex){}
        return refreshToken;
    }

    /**
     * Returns the device_id the stored token was issued for, or null when there is no record or no
     * device_id; it has no try/catch, so unparseable stored JSON throws to the caller.
     */
    public static String getIotAuthDeviceId(Context context) {
        String deviceId = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String iotAuthData = prefs.getString(PREF_IOT_AUTH_KEY, null);
        if (iotAuthData != null) {
            JsonElement authTokenData = new JsonParser().parse(iotAuthData);
            if (authTokenData.getAsJsonObject().get(JSON_DEVICE_ID_KEY) != null) {
                deviceId = authTokenData.getAsJsonObject().get(JSON_DEVICE_ID_KEY).getAsString();
            }
        }
        return deviceId;
    }

    /**
     * Adds session_time (epoch ms), device_id and device_pin to the response object in place and
     * saves it with commit(), which writes synchronously so an immediate getDeviceAuthToken sees
     * it. A null iotAuthData stores a null value, which SharedPreferences treats as removing the
     * key, so later reads find no record.
     */
    public static void setDeviceAuthToken(Context context, String deviceId, JsonElement iotAuthData, int devicePin) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (iotAuthData != null) {
            iotAuthData.getAsJsonObject().addProperty(JSON_SESSION_TIME_KEY,System.currentTimeMillis());
            iotAuthData.getAsJsonObject().addProperty(JSON_DEVICE_ID_KEY,deviceId);
            iotAuthData.getAsJsonObject().addProperty(JSON_DEVICE_PIN, devicePin);
            SomfyLog.d("IOT_LOG","setDeviceAuthToken - iotAuthData : " + iotAuthData.toString());
            prefs.edit().putString(PREF_IOT_AUTH_KEY, iotAuthData.toString()).commit();
        } else {
            prefs.edit().putString(PREF_IOT_AUTH_KEY, null).commit();
        }
    }

    /**
     * Keeps device_id, and device_pin when present, from the stored record and resets session_time.
     * Does nothing if either record is missing.
     */
    public static void refereshDeviceAuthToken(Context context, JsonElement iotAuthData) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String oldIotAuthData = prefs.getString(PREF_IOT_AUTH_KEY, null);
        if (iotAuthData != null && oldIotAuthData != null) {
            JsonObject oldRecord = new JsonParser().parse(oldIotAuthData).getAsJsonObject();
            // The stored record must hold device_id, as setDeviceAuthToken writes it; reading a
            // missing field here throws.
            String deviceId = oldRecord.get(JSON_DEVICE_ID_KEY).getAsString();
            // Resetting session_time makes the validity check in getDeviceAuthToken count from
            // this refresh against the new expires_in.
            iotAuthData.getAsJsonObject().addProperty(JSON_SESSION_TIME_KEY,System.currentTimeMillis());
            iotAuthData.getAsJsonObject().addProperty(JSON_DEVICE_ID_KEY,deviceId);
            if (oldRecord.get(JSON_DEVICE_PIN) != null)
                iotAuthData.getAsJsonObject().add(JSON_DEVICE_PIN, oldRecord.get(JSON_DEVICE_PIN));
            SomfyLog.d("IOT_LOG","refereshDeviceAuthToken - iotAuthData : " + iotAuthData.toString());
            prefs.edit().putString(PREF_IOT_AUTH_KEY, iotAuthData.toString()).commit();
        }
    }
    /**
     * Whole seconds since an epoch-millisecond time, truncated: 125,900 ms ago gives 125.
     */
    private static long timeDiffBetweenDates(long oldSessionTime){
        long millis = System.currentTimeMillis() - oldSessionTime;
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    /**
     * Builds a fresh list of IDs of non-null devices whose lowercased device ID starts with "cc"
     * or "aa", reads the pin from the "device_pin" preference (0 if unset), and starts the
     * auth-code chain. The fresh list is consumed by fetchIotAuthCode; deviceList itself is passed
     * along only so that delayed retries can rescan devices.
     */
    public static void checkIotAuthTokenStatus(Context context,List<Device> deviceList,IotTokenFetchListener iotTokenFetchListener) {
        SomfyLog.d("IOT_LOG","checkIotAuthTokenStatus - deviceList :" + deviceList);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int devicePin = prefs.getInt("device_pin",0);
            List<DeviceID> deviceIds = new ArrayList<>();
            if(deviceList != null) {
                for (Device device : deviceList) {
                    if (device != null) {
                        Log.d("IOT_LOG", "checkIotAuthTokenStatus - deviceId : " + device.getId() + " hw version : " + device.getHwVersion());
                        boolean isIotSupportedDevice = false;
                        device.getHwVersion();
                        // Lowercasing lets IDs written in upper or mixed case pass the prefix
                        // test.
                        String deviceId = device.getId().getDeviceId().toLowerCase();
                        if (deviceId.startsWith("cc") || deviceId.startsWith("aa")) {
                            isIotSupportedDevice = true;
                        }
                        if (isIotSupportedDevice) {
                            deviceIds.add(device.getId());
                        }
                    }
                }
            }
            // Called even when no device qualifies; fetchIotAuthCode then only clears the
            // processing flag and schedules nothing.
            fetchIotAuthCode(context, deviceIds, devicePin,deviceList,iotTokenFetchListener);
    }

    /**
     * Requests an authorization code for the first device left in deviceIdList. It returns at
     * once, dropping the request, while Constants.isAuthCodeProcessing is true, and otherwise sets
     * the flag for the running chain. A code found in a 302 Location header leads to
     * fetchIotAuthToken; when no code is found it moves to the next device, while other HTTP
     * errors and network failures schedule a full retry through startCountDownTimer.
     */
    private static void fetchIotAuthCode(Context context,List<DeviceID> deviceIdList, int devicePin,List<Device> deviceList,IotTokenFetchListener iotTokenFetchListener) { // Calling Auth code API.

        SomfyLog.d("IOT_LOG","fetchIotAuthCode - isAuthCodeProcessing : " + Constants.isAuthCodeProcessing);
        if(Constants.isAuthCodeProcessing){
            return;
        }
        Constants.isAuthCodeProcessing = true;
        SomfyLog.d("IOT_LOG","fetchIotAuthCode - deviceIdList : " + deviceIdList );
        if(deviceIdList != null && !deviceIdList.isEmpty()) {
            // remove(0) mutates the list passed in; the recursive calls below rely on this to
            // advance through devices, and the chain stops once the list is empty.
            DeviceID deviceId = deviceIdList.remove(0);
            SomfyLog.d("IOT_LOG", "fetchIotAuthCode deviceId: " + deviceId.getDeviceId() + " pin : " + devicePin);
        IotRequestManager.getInstance().getAuthCode(deviceId.getDeviceId(), devicePin, "phone_app_client_id", "code", "https://api.cloud-one.example").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    // A successful reply resets the backoff, so the next failure retries after 0
                    // ms.
                    Constants.timer = 0;
                    String authCode = getAuthCode(response);
                    if (!TextUtils.isEmpty(authCode)) {
                        Constants.isAuthCodeProcessing = true;
                        fetchIotAuthToken(context, deviceId, authCode, devicePin, deviceList,iotTokenFetchListener);
                    } else {
                        // Release the flag so the next device in the list can be tried
                        Constants.isAuthCodeProcessing = false;
                        fetchIotAuthCode(context, deviceIdList, devicePin,deviceList,iotTokenFetchListener);
                    }
                } else {
                    // The flag is released before the 302 handling; fetchIotAuthToken sets it
                    // again when it is called.
                    Constants.isAuthCodeProcessing = false;
                    SomfyLog.d("IOT_LOG", "fetchIotAuthCode - Error Code : " + response.code());
                    try {
                        // An error body can be read only once and is consumed here for logging;
                        // the 302 branch below uses only the Location header.
                        SomfyLog.d("IOT_LOG", "fetchIotAuthCode - Error message : " + response.errorBody().string());
                    } catch (Exception ex) {
                    }
                    // Retrofit counts 3xx replies as unsuccessful, so a redirect carrying the code
                    // arrives in this branch.
                    if(response.code() == 302){
                        String authCodeKey = response.headers().get("location");
                        String authCode = getAuthCodeFromUrl(authCodeKey);
                        SomfyLog.d("IOT_LOG","authCodeKey : " + authCodeKey + " authCode : " + authCode);
                        if (!TextUtils.isEmpty(authCode)) {
                            fetchIotAuthToken(context, deviceId, authCode, devicePin,deviceList,iotTokenFetchListener);
                        } else {
                            fetchIotAuthCode(context, deviceIdList, devicePin,deviceList,iotTokenFetchListener);
                        }
                    }else {
                        // Any other error code retries the whole flow, rescanning all devices,
                        // after the current backoff delay rather than trying the next device.
                        startCountDownTimer(Constants.timer, context, deviceList);
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e("IOT_LOG", "fetchIotAuthCode - onFailure - Error ", t);
                Constants.isAuthCodeProcessing = false;
                // A network failure gets the same delayed full retry.
                startCountDownTimer(Constants.timer, context, deviceList);
            }
        });
        }else{
            // Null or empty list: there is nothing to request, so only the flag is cleared and no
            // retry is scheduled.
            Constants.isAuthCodeProcessing = false;
        }
    }

    /**
     * Same auth-code request for the first remaining device, which is removed from the list, but
     * returned unsent for the caller to execute. It neither touches the processing flag nor
     * schedules retries, and returns null for a null or empty list.
     */
    public static Call<String> fetchIotAuthCodeInBackground(Context context,List<DeviceID> deviceIdList, int devicePin) {
        SomfyLog.d("IOT_LOG","fetchIotAuthCodeInBackground - deviceIdList : " + deviceIdList );
        if(deviceIdList != null && !deviceIdList.isEmpty()) {
            DeviceID deviceId = deviceIdList.remove(0);
            SomfyLog.d("IOT_LOG", "fetchIotAuthCodeInBackground deviceId: " + deviceId.getDeviceId() + " pin : " + devicePin);
            return IotRequestManager.getInstance().getAuthCode(deviceId.getDeviceId(), devicePin, "phone_app_client_id", "code", "https://api.cloud-one.example");
        }
        return null;
    }

    /**
     * Looks for the code in the error body of an unsuccessful reply: when that text begins with
     * "Found. Redirecting to", the prefix is cut off and the "code" query parameter of the rest is
     * returned. A successful reply, other text, or any exception gives null. The error body is
     * read here, so it must not have been consumed before.
     */
    public static String getAuthCode(Response<String> response){
        String code = null;
        try{
            Log.d("IOT_LOG","getAuthCode - response : " + response.body());
            if(!response.isSuccessful()){
                if(response.errorBody() != null) {
                    String authCodeKey = response.errorBody().string();
                    if(authCodeKey.startsWith("Found. Redirecting to")) {
                        authCodeKey = authCodeKey.replace("Found. Redirecting to", "");
                        SomfyLog.d("IOT_LOG", "redirect Url :" + authCodeKey);
                        code = Uri.parse(authCodeKey).getQueryParameter("code");
                    }
                }
            }
        }catch (Exception ex){
            Log.e("IOT_LOG","getAuthCode - Error ", ex);
        }
        return code;
    }

    /**
     * Returns the "code" query parameter of a redirect URL, or null for a null or empty URL or
     * when parsing fails; for example "...?code=abc&state=x" yields "abc".
     */
    public static String getAuthCodeFromUrl(String redirectUrl){
        String code = null;
        try{
            Log.d("IOT_LOG","getAuthCode - redirectUrl : " + redirectUrl);
            if(!TextUtils.isEmpty(redirectUrl)) {
                code = Uri.parse(redirectUrl).getQueryParameter("code");
            }
        }catch (Exception ex){
            Log.e("IOT_LOG","getAuthCode - Error ", ex);
        }
        return code;
    }

    /**
     * Exchanges an authorization code for a token, keeping Constants.isAuthCodeProcessing set
     * until the reply arrives and clearing it on every outcome. On success it resets the backoff,
     * stores the token for this device and pin, calls the listener if one is given, and broadcasts
     * action_auth_token_fetch_receiver with the device ID as a long extra. Any error reply or
     * failure schedules a delayed full retry.
     */
    private static void fetchIotAuthToken(final Context context, final DeviceID deviceId, String authCode,int devicePin,List<Device> deviceList,IotTokenFetchListener iotTokenFetchListener) {
        Constants.isAuthCodeProcessing = true;
        SomfyLog.d("IOT_LOG","fetchIotAuthToken - AuthCode :" + authCode);
        IotRequestManager.getInstance().getAuthToken("authorization_code", "phone_app_client_id", "YOUR_CLIENT_SECRET","https://api.cloud-one.example",authCode).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                Constants.isAuthCodeProcessing = false;
                if (response.isSuccessful()) {
                    Constants.timer = 0;
                    SomfyLog.d("IOT_LOG", "fetchIotAuthToken - onResponse response :" + response.body().toString());
                    // Storing before notifying lets the listener and broadcast receivers read the
                    // new token through getDeviceAuthToken.
                    setDeviceAuthToken(context, deviceId.getDeviceId(), response.body(), devicePin);
                    if(iotTokenFetchListener != null){
                        iotTokenFetchListener.onGetIotAuthToken();
                    }
                    SomfyLog.d("IOT_LOG",">>>>>>>>>>>send action_auth_token_fetch_receiver receiver<<<<<<<<<<<<<<<<<<");
                    Intent intent = new Intent("action_auth_token_fetch_receiver");
                    intent.putExtra("auth_token_fetch_extra_device_id",deviceId.toLong());
                    context.sendBroadcast(intent);
                } else {
                    String errorMessage = "";
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SomfyLog.d("IOT_LOG", "fetchIotAuthToken - Error response  : " + errorMessage);
                    startCountDownTimer(Constants.timer, context, deviceList);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                SomfyLog.e("IOT_LOG","fetchIotAuthToken - onFailure  : ",t);
                Constants.isAuthCodeProcessing = false;
                startCountDownTimer(Constants.timer, context, deviceList);
            }
        });
    }

    /**
     * Builds the same token exchange request but returns it unsent; nothing is stored here, so the
     * result must go through setDeviceAuthToken before getDeviceAuthToken can see it.
     */
    public static Call<JsonElement>  fetchIotAuthTokenInBackground(final Context context, final DeviceID deviceId, String authCode,int devicePin) {
        Log.d("IOT_LOG","fetchIotAuthToken - AuthCode :" + authCode);
        return  IotRequestManager.getInstance().getAuthToken("authorization_code", "phone_app_client_id", "YOUR_CLIENT_SECRET","https://api.cloud-one.example",authCode);
    }

    /**
     * Enqueues a refresh-token request and, on success, merges the new response into the stored
     * record through refereshDeviceAuthToken. With no stored refresh token it does nothing.
     * Unsuccessful replies and failures are only logged, with no retry and no change to the
     * processing flag or backoff.
     */
    public static void refreshIotAuthTokenBAckground(Context context){
        String refreshToken = getDeviceRefreshToken(context);
        SomfyLog.d("IOT_LOG","refreshIotAuthToken - refreshToken :" + refreshToken);
        if(refreshToken == null){
            return;
        }

        IotRequestManager.getInstance().refreshAuthToken("refresh_token", "phone_app_client_id", "YOUR_CLIENT_SECRET","https://api.cloud-one.example",refreshToken).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    SomfyLog.d("IOT_LOG", "refreshIotAuthToken - onResponse response :" + response.body().toString());
                    refereshDeviceAuthToken(context,response.body());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                Log.e("IOT_LOG","refreshIotAuthToken - onFailure error : " + t);
            }
        });
    }

    /**
     * Same refresh request returned unsent, or null when no refresh token is stored, so callers
     * must check for null and store any result themselves, for example with
     * refereshDeviceAuthToken.
     */
    public static Call<JsonElement> refreshIotAuthToken(Context context){
        String refreshToken = getDeviceRefreshToken(context);
        SomfyLog.d("IOT_LOG","refreshIotAuthToken - refreshToken :" + refreshToken);
        if(refreshToken == null){
            return null;
        }
      return   IotRequestManager.getInstance().refreshAuthToken("refresh_token", "phone_app_client_id", "YOUR_CLIENT_SECRET","https://api.cloud-one.example",refreshToken);
    }

    /**
     * True only for CMD_DOWN, CMD_MY, CMD_UP, CMD_TILT_PLUS and CMD_TILT_MINUS, the same five
     * commands getIotCommandString maps; a null command compares unequal to all of them and gives
     * false.
     */
    public static boolean checkSupportedRtsCommand(CommandType commandType){
        try{
            if(commandType == CommandType.CMD_DOWN || commandType == CommandType.CMD_MY || commandType == CommandType.CMD_UP ||
                    commandType == CommandType.CMD_TILT_PLUS || commandType == CommandType.CMD_TILT_MINUS){
                return true;
            }
        }catch (Exception ex){
        }
        return false;
    }

    /**
     * Maps a command to the cloud action name. Any other command gives null; a null command makes
     * the enum switch throw, and the catch turns that into null as well.
     */
    public static String getIotCommandString(CommandType commandType){
        try{
            switch (commandType){
                case CMD_DOWN:
                    return "move.down";
                case CMD_MY:
                    return "move.stop";
                case CMD_UP:
                    return "move.up";
                case CMD_TILT_PLUS:
                    return "move.tiltup";
                case CMD_TILT_MINUS:
                    return "move.tiltdown";
            }
        }catch (Exception ex){
        }
        return null;
    }

    /**
     * Extracts an error message from a command reply. A "result" key gives null even if "error" is
     * also present. Otherwise it returns error.message when "error" is an object holding one. Only
     * when there is no "error" key does it fall back to a top-level "mesage" string, and only if
     * "code" is present too. Anything else, including a null reply, yields null.
     */
    public static String getResponseErrorMessage(JsonObject res){
        try{
           if(res.has("result")){
               return null; //No error message;
           }
          JsonElement errorObj = res.get("error");
            if(errorObj != null){
                if(errorObj.isJsonObject() && errorObj.getAsJsonObject().has("message")){
                    return  errorObj.getAsJsonObject().get("message").getAsString();
                }
            }else if(res.get("code") != null && res.get("mesage") != null){
                return res.get("mesage").getAsString();
            }
        }catch (Exception ex){

        }
        return null;
    }

    /**
     * Posts a delayed re-run of getDeviceAuthToken, then advances Constants.timer for the next
     * failure: 0 becomes 15,000 ms, values below maximumIOTRetryCap double, and a value at or
     * above the cap resets to 0. Callers pass Constants.timer, so successive failures wait 0, 15
     * s, 30 s, and so on up to 30,720,000 ms, then 61,440,000 ms (the first doubling past the
     * 43,200,000 ms cap), and then start again at 0.
     */
    public static void startCountDownTimer(int timer, final Context mContext, final List<Device> allDevices) {
        final IConfiguration configuration = new ConfigurationManager(mContext);
        Log.v("IOT_LOG", "inside time >>>> " + timer);
        try {
            timerHandler.postDelayed(new Runnable() {
                public void run() {
                    Log.v("IOT_LOG", "before Run >>>>" + Constants.isAuthCodeProcessing);
                    // Skips this run if another request chain is in progress when the delay ends.
                    if (!Constants.isAuthCodeProcessing) {
                        Log.v("IOT_LOG", "Configuration : " + configuration.getAllDevices());
                        // Reads the device list at run time rather than when scheduled; the null
                        // listener means a token fetched by this retry is announced only through
                        // the broadcast.
                        getDeviceAuthToken(mContext, configuration == null ? null : configuration.getAllDevices(),null);
                    }
                }
            }, timer);
        }catch (Exception ex){
            SomfyLog.d("IOT_LOG","Exception startCountDownTimer : " + ex.getMessage());
        }
        if (timer == 0) {
            Constants.timer = 15 * 1000;
        } else if (Constants.timer < Constants.maximumIOTRetryCap) {
            Constants.timer = 2 * Constants.timer;
        } else {
            Constants.timer = 0;
        }
    }

    /**
     * Callback passed to getDeviceAuthToken or checkIotAuthTokenStatus; fetchIotAuthToken invokes
     * it only after a new token has been stored, never on failure.
     */
    public interface IotTokenFetchListener{
       void onGetIotAuthToken();
    }
}
