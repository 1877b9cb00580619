/*
 * Declares the manager that sends commands to devices and their cloud counterparts. It sends IoT
 * JSON commands with an auth token, RTS commands, and external API commands to RTX devices. It
 * reads and writes device config, time, info and logs. It hands out the ISceneManager and a
 * WrtsiConfigurator. Results come back through receiver and listener interfaces that callers
 * register beforehand with the matching setter, for example setLogReceiver before getLog. Other
 * methods handle account login and session state, and sync device configuration to a remote store.
 */
package com.belretec.somfy.behavior;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiManager;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.WrtsiInfo;

import java.util.Set;

public interface IWrtsiManager{

    

    public void setIotCommandResponseListener(IotCommandResponseListener iotCommandResponseListener);

    /*

     * Functionality of getting the state of the session.TRUE for validation of dynamoDB Credientials.

     */

    public boolean isSessionValid();



    public CommandHandler.IResponseReceiver getIotCommandResponseReceiver();


    public void setSoftApListener(IWrtsiSoftApListener l);

    public void setRtxAuthTokenListener(WrtsiManager.RTXAuthTokenGetListener l);

    public void setRtxExternalCmdApiListener(WrtsiManager.RtxExternalCommandApiListener l);

    /**
     * Two overloads: this one has no response receiver, and the other passes a
     * CommandHandler.IResponseReceiver for that single command.
     */
    public void sendIotCommand(IDeviceAccessData devAccData, String jsonCmd, String iotAuthToken);

    public void sendIotCommand(IDeviceAccessData devAccessData, String jsonCmd, String iotAuthToken, CommandHandler.IResponseReceiver responseReceiver);

    public void cancelAllPendingCommands();

    public boolean setDeviceConfig(Device dev);

    /**
     * Returns a boolean, with flags selecting all devices and whether names are included;
     * getDeviceConfigForID narrows the request to one device, given either as IDeviceAccessData or
     * as a Device.
     */
    public boolean getDeviceConfig(boolean all, boolean includeName);

    public boolean getDeviceConfigForID(IDeviceAccessData deviceID);

    public boolean getDeviceConfigForID(Device device);




    /**
     * setLogReceiver, setGetTimeReceiver, setInfoReceiver and setRtsExecListener pair with getLog,
     * getTime, getInfo and sendRtsCommand, which return void, so their outcome arrives only
     * through the registered object.
     */
    public void setLogReceiver(ILogReceiver receiver);



    public void setGetTimeReceiver(IGetTimeReceiver  receiver);



    public void setInfoReceiver(IInfoReceiver receiver);



    public void setRtsExecListener(IRtsExecListener listener);



    public void setTime(Device dev);



    /**
     * Takes IDeviceAccessData, while setTime, getInfo and getLog take a full Device.
     */
    public void getTime(IDeviceAccessData dev);


    public void getInfo(Device dev);




    public void getLog(Device dev);




    public ISceneManager getSceneManager();


    public void sendRtxExternalApiCommand(Device device, String jsonCmd);

    /**
     * Two overloads: one sends the same JSON to a single Device, the other to every entry of the
     * given set.
     */
    public void sendRtxExternalApiCommand(Set<IDeviceAccessData> devices, String jsonCmd);
    public void setAmazonSyncCompleteListener(AmazonSyncCompleteListener listener);
    /**
     * The single-device variant is limited to one DeviceID, and forceToSync is passed the same way
     * to both.
     */
    public void syncAllLatestSomfyConfigToDynamoDB(boolean forceToSync);
    public void syncLatestSomfyConfigToDynamoDB(DeviceID devID, boolean forceToSync);



    public void GetIapiInfoDeviceConfig(boolean bIsUserInitiated);



    public interface IotCommandResponseListener {



        /**

         * Callback for IoT command response.

         * @param   errType The Error cause.

         * @param   jsonResponse    The RFC json data

         */

        public void onReceiveIotCommandResponse(ErrorType errType, JsonObject jsonResponse);

    }



    public interface IRtsExecListener {

        /**
         * The error comes with a byte id, the same shape as onError in IInfoReceiver and
         * ILogReceiver.
         */
        public void onResult(ErrorType error, byte id);

    }



    public interface IInfoReceiver {

        public void onInfo(WrtsiInfo info);

        public void onError(ErrorType error, byte id);

    }



    public interface ILogReceiver {

        public void onLog(String[] payload);

        public void onError(ErrorType error, byte id);

    }



    public interface IGetTimeReceiver {

        /**
         * Receives a long UTC Unix timestamp and an int local offset in seconds, so local time is
         * the timestamp plus the offset.
         */
        public void onGetTime(long utcUnixTs, int localSecOffset);

        public void onError(ErrorType errType);

    }



    /**
     * The command is an int code qualified by a CommandType and a
     * ProtoConstants.DeviceConfiguration value.
     */
    public void sendRtsCommand(Device dev, int cmd, CommandType commandType, ProtoConstants.DeviceConfiguration commandValue, Context context);



    public void setAmazonDevciceDetailsFetchListener(WrtsiManager.AmazonFetchSomfyDetailsLintener detailsfetchListener);



    public void getAmazonDevciceDetails(WrtsiManager.AmazonFetchSomfyDetailsLintener detailsfetchListener);



    public void deleteDynamoDbDeviceData();





    public void amznUserLogout(Context context);







    public WrtsiConfigurator getConfigurator();



    public void fetchUserDetails(Context context);



    public void integerateAmznLoginIntoCognitoIdentity(Context context, AuthorizeResult authorizeResult);

    public void initAmazonCredientials(Context context, AuthorizeResult authorizeResult);


    public void setAmazonSessionListener(AmazonSessionListener amazonSessionListener);



    /**
     * Both auth-token commands return ISceneManager.Result, so callers can tell SM_BUSY from SM_OK
     * at once.
     */
    public ISceneManager.Result sendSmfAuthTokenSetcommmand(String authToken);

    public ISceneManager.Result sendSmfAuthTokenGetcommmand();

}
