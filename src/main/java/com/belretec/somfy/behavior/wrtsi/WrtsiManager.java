/*
 * Sends commands to devices through a CommandHandler, pushes their configuration to an HTTP API
 * reached through IotRequestManager, and holds the Amazon login and Cognito session. Most device
 * operations follow one pattern: a public method builds a command object and passes it to
 * cmdHandler.sendCommand together with a CommandHandler.IResponseReceiver field. That receiver
 * later parses the binary reply and hands a result or an ErrorType to a listener stored by a
 * matching setter, so the setter must be called before the request. Soft-AP reads and writes share
 * the sapBusy flag, and the two auth-token broadcasts each use a busy flag guarded by this
 * object's monitor. Cloud sync paths get a device token from IotAuthManager, build JSON with
 * getDeviceInfoJsonOnject, and send it from an AsyncTask or a Retrofit callback.
 */
package com.belretec.somfy.behavior.wrtsi;

import static com.belretec.somfy.behavior.ErrorType.ET_IO;
import static com.belretec.somfy.behavior.ErrorType.ET_NONE;
import static com.belretec.somfy.behavior.ErrorType.ET_NOTAVAILABLE;
import static com.belretec.somfy.behavior.ErrorType.ET_PROTO;
import static com.belretec.somfy.behavior.IWrtsiSoftApListener.OperType.OT_GET_CFG;
import static com.belretec.somfy.behavior.IWrtsiSoftApListener.OperType.OT_SET_CFG;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.DefaultSyncCallback;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.AmazonSessionListener;
import com.belretec.somfy.behavior.AmazonSyncCompleteListener;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.ISceneManager;
import com.belretec.somfy.behavior.ISceneManager.Result;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.IWrtsiSoftApListener;
import com.belretec.somfy.behavior.SoftApConfig;
import com.belretec.somfy.behavior.proto.ArrayCommand;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.ProtoConstants.DeviceConfiguration;
import com.belretec.somfy.behavior.proto.commands.GenericRspParser;
import com.belretec.somfy.behavior.proto.commands.GetLogCmd;
import com.belretec.somfy.behavior.proto.commands.GetSoftApConfigCmd;
import com.belretec.somfy.behavior.proto.commands.LogSerializer;
import com.belretec.somfy.behavior.proto.commands.LogVO;
import com.belretec.somfy.behavior.proto.commands.ParseException;
import com.belretec.somfy.behavior.proto.commands.RTX.RTXAuthTokenGetCmd;
import com.belretec.somfy.behavior.proto.commands.RTX.RTXAuthTokenSetCmd;
import com.belretec.somfy.behavior.proto.commands.RTX.RtxExternalApiCommand;
import com.belretec.somfy.behavior.proto.commands.RtsExecCmd;
import com.belretec.somfy.behavior.proto.commands.RtsSimuExecCmd;
import com.belretec.somfy.behavior.proto.commands.SetSoftApConfigCmd;
import com.belretec.somfy.behavior.proto.commands.SetTimeGetCmd;
import com.belretec.somfy.behavior.proto.commands.SoftApConfigSerializer;
import com.belretec.somfy.behavior.proto.commands.WrtsiInfoVO;
import com.belretec.somfy.behavior.uidummy.DummyConnectionManager;
import com.belretec.somfy.iot.IotApiCommand;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.iot.IotConfigCommands.IotConfigCommandListener;
import com.belretec.somfy.iot.IotRequestManager;
import com.belretec.somfy.model.AmznDynamoDeviceDB;
import com.belretec.somfy.model.Channel;
import com.belretec.somfy.model.ChannelDynamoDbModel;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.EventSetVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.NetConfig;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneDynamoDbModel;
import com.belretec.somfy.model.SceneSetVO;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.SomfyLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WrtsiManager implements IWrtsiManager
{
    private static final String logTag = "WrtsiManager";

    protected IConfiguration configuration = null;
    protected CommandHandler cmdHandler = null;
    protected SceneManager sceneManager = null;
    WifiManager wifiManager;
    protected WrtsiConfigurator wrtsiConfigurator;
    private WrtsiEvidence wrtsiEvidence;
    protected IWrtsiSoftApListener softApListener = null;

    /**
     * Reused by every getDeviceConfig call; getDeviceConfigForID instead builds a new
     * GetSoftApConfigCmd bound to the given device. Both send their answer to getSapRecv.
     */
    protected GetSoftApConfigCmd getSapCmd = new GetSoftApConfigCmd();
    /**
     * Answers every soft-AP config read. With a soft-AP listener set, the parsed config reaches
     * the listener, and failures become ET_PROTO or ET_IO under OT_GET_CFG. With no listener, the
     * parsed NetConfig is recorded as the location of the configuration's current soft-AP device,
     * and failures are only logged or dropped.
     */
    protected CommandHandler.IResponseReceiver getSapRecv = new CommandHandler.IResponseReceiver()
    {
        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
        	SomfyLog.d("PIXEL_Debug","getSapRecv - Soft AP Get Config Command response - softApListener : "+softApListener+" response : "+((rsp==null) ? rsp : rsp.isIoError()));
            if (softApListener != null)
            {
                SomfyLog.d("PIXEL_Debug","getSapRecv - isIoError : "+rsp.isIoError());
                if (!rsp.isIoError())
                {
                    try
                    {
                        SoftApConfig sapCfg = SoftApConfigSerializer.parseGetSoftApResponse(rsp.data());
                        SomfyLog.d(logTag, "Received Soft AP Cfg " + sapCfg);

                        // The listener gets the pin and NetConfig through a Device whose id is
                        // always 0 here, together with the SSID list from the same reply.
                        Device dev = new Device(DeviceID.fromLong(0));
                        dev.setDevicePin(sapCfg.getDevicePin());
                        dev.setNetConfig(sapCfg.getNetConfig());

                        softApListener.onDeviceConfigGet(dev, sapCfg.getSsids());
                    }
                    catch (ParseException ex)
                    {
                        softApListener.onError(OT_GET_CFG, ET_PROTO);
                    }
                }
                else
                {
                    softApListener.onError(OT_GET_CFG, ET_IO);
                }
            }
            else
            {
            	 Log.w(logTag, "softApListener is null");
                 SomfyLog.d(logTag, "Get Device softAp Config for alexa to get device location");
                 if (!rsp.isIoError())
                 {
                     try
                     {
                         SoftApConfig sapCfg = SoftApConfigSerializer.parseGetSoftApResponse(rsp.data());
                         // This branch serves reads started without a soft-AP listener, such as
                         // the one onDeviceUpdateSyncListener triggers. The NetConfig is stored
                         // only when a configuration exists and it names a current soft-AP device.
                         if(configuration!=null) {
                        	 DeviceID deviceID = configuration.getCurrentSoftApDeviceID();
                        	 SomfyLog.d(logTag, "Added Device softAp Config for alexa to get device location for "+deviceID);
                        	 if(deviceID!=null) {
                        		 configuration.addDeviceLoaction(deviceID, sapCfg.getNetConfig());
                        	 }
                         }
                     }
                     catch (ParseException ex)
                     {
                    	 SomfyLog.d(logTag, "Error when add Device softAp Config for alexa to get device location for "+ex.getMessage());
                     }catch(Exception e)
                     {
                    	 
                     }    
                 }
            }
            
            // Cleared in every branch, parse failures included. getDeviceConfig, setDeviceConfig
            // and both getDeviceConfigForID overloads send nothing while it is true.
            sapBusy = false;
        }
    };

    /**
     * One in-flight guard shared by soft-AP reads and writes. It is set right after a send and
     * cleared only by getSapRecv or setSapRecv, so a read and a write never overlap. A second
     * request made while one is pending is skipped, not queued.
     */
    protected boolean sapBusy = false;
    /**
     * Reads the set-config reply as one generic error byte. A value of 0 means accepted and is
     * reported as onDeviceConfigSet(true). Any other value, for example 3, clears
     * justAddedDeviceId and reports false. A parse failure maps to ET_PROTO and a transport
     * failure to ET_IO, both under OT_SET_CFG.
     */
    protected CommandHandler.IResponseReceiver setSapRecv = new CommandHandler.IResponseReceiver()
    {
        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
        	SomfyLog.d(logTag," Soft ap set IOError="+rsp.isIoError()+" Listener="+softApListener);
            if (softApListener != null)
            {
                if (!rsp.isIoError())
                {
                    try
                    {
                        byte errCode = GenericRspParser.parseGenericErrorResponse(rsp.data());
                        SomfyLog.d(logTag,"Softap set Config error code="+errCode);
                        
                        if (errCode == (byte)0)
                        {
                            softApListener.onDeviceConfigSet(true);
                        }
                        else
                        {
                        	justAddedDeviceId = null;
                        	softApListener.onDeviceConfigSet(false);
                        }
                    }
                    catch (ParseException ex)
                    {
                    	SomfyLog.e(logTag,"Softap set Config ParseException",ex);
                        softApListener.onError(OT_SET_CFG, ET_PROTO);
                    }
                }
                else
                {
                    softApListener.onError(OT_SET_CFG, ET_IO);
                }
            }
            else
            {
                Log.w(logTag, "softApListener is null");
            }

            sapBusy = false;
        }
    };

    protected IRtsExecListener rtsExecListener = null;
    /**
     * In the code shown this is written only once: it is set to null when the device rejects a
     * soft-AP set.
     */
    private DeviceID justAddedDeviceId;
    /**
     * Shared by every command that sendRtsCommand sends. When the handler supplies a request JSON,
     * the outcome goes to iotCommandResponseListener, with that request echoed back on success.
     * Otherwise the generic error byte goes to rtsExecListener. When jsonReq is null and no
     * rtsExecListener is set, the response is held until setRtsExecListener replays it.
     */
    protected CommandHandler.IResponseReceiver rtsExecRspReceiver = new CommandHandler.IResponseReceiver()
    {
        // cmd is null when setRtsExecListener replays a stored response, so the command-code test
        // checks for null first. The cloud refresh for sun on/off runs no matter which listener
        // later receives the result.
        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
        	// Command code 514: refresh the IAPI device configuration after execution.
        	if(cmd != null && cmd.getCmdCode() == ProtoConstants.CMD_SMF_RTS_SUN_ON_OFF_EXEC)
        	{
	        	SomfyLog.d(logTag, "rtsExecRspReceiver - RTS Sun On Off command executed.");
	        	GetIapiInfoDeviceConfig(false);
        	}
            if(jsonReq != null)
            {
            	if(iotCommandResponseListener != null)
            	{
            		if(!rsp.isIoError())
                    {
                        try
                        {
                        	// The try guards only the listener call. If the listener throws on
                        	// success, it is called a second time with ET_PROTO and a null
                        	// request.
                        	iotCommandResponseListener.onReceiveIotCommandResponse(ET_NONE,jsonReq);
                        }
                        catch (Exception ex)
                        {
                        	iotCommandResponseListener.onReceiveIotCommandResponse(ET_PROTO,null);
                        }
                    }
                    else
                    {
                    	iotCommandResponseListener.onReceiveIotCommandResponse(ET_IO,null);
                    }
            	}
            	else
                {
                	Log.w(logTag, "IotCommandResponseListener is null");
                }
            }
            else
            {
            	if (rtsExecListener != null)
                {
                    if (!rsp.isIoError())
                    {
                        try
                        {
                            byte errCode = GenericRspParser.parseGenericErrorResponse(rsp.data());
                            // The parsed byte is passed through unchanged with ET_NONE, so a
                            // device-side rejection still arrives as ET_NONE and the listener must
                            // inspect the byte. ET_PROTO and ET_IO always carry 0.
                            rtsExecListener.onResult(ET_NONE, errCode);
                        }
                        catch (ParseException ex)
                        {
                            rtsExecListener.onResult(ET_PROTO, (byte)0);
                        }
                    }
                    else
                    {
                        rtsExecListener.onResult(ET_IO, (byte)0);
                    }
                }
                else
                {
                    // ignore & log warning.
                    Log.w(logTag, "rtsExecListener is null");
                    
                    // Keep the response so it can be delivered once a listener is set.
                    notifyListener = true;
                    // Only the latest unclaimed response is kept; a later one overwrites an
                    // earlier one before any listener sees it.
                    storedResponse = rsp;
                }
            }
        }
    };
    
    /**
     * Together with notifyListener this forms a one-slot mailbox for rtsExecRspReceiver.
     * notifyListener marks that storedResponse has not been delivered yet, and setRtsExecListener
     * clears the flag after replaying it.
     */
    IResponse storedResponse;
    boolean notifyListener;

    protected ILogReceiver logRecv = null;
    /**
     * Decodes a GetLogCmd reply with LogSerializer. errCode 0 delivers the log lines, and any
     * other code goes to onError with ET_PROTO. Parse and transport failures both report code 0;
     * only ET_PROTO versus ET_IO tells them apart.
     */
    protected CommandHandler.IResponseReceiver logRr = new CommandHandler.IResponseReceiver()
    {
        @Override
        public void onResponse(ICommand cmd, IResponse rsp, JsonObject jsonReq)
        {
            if (logRecv != null)
            {
                if (!rsp.isIoError())
                {
                    try
                    {
                        LogVO rsl = LogSerializer.parseGetLogRsp(rsp.data());

                        if (rsl.errCode == 0)
                        {
                            logRecv.onLog(rsl.logLines);
                        }
                        else
                        {
                            logRecv.onError(ET_PROTO, rsl.errCode);
                        }
                    }
                    catch (ParseException ex)
                    {
                        Log.w(logTag, "ParseException on getLog: " + ex.toString());
                        ex.printStackTrace();
                        logRecv.onError(ET_PROTO, (byte)0);
                    }
                }
                else
                {
                    Log.w(logTag, "IOError on getLogCmd.");
                    logRecv.onError(ET_IO, (byte)0);
                }
            }
            else
            {
                Log.w(logTag, "logRecevier is null.");
            }
        }
    };

    protected IInfoReceiver infoRecv = null;
    /**
     * Same shape as logRr but for the reply to getInfo. rsl.wi is delivered on errCode 0, and the
     * same error codes apply otherwise.
     */
    protected CommandHandler.IResponseReceiver infoRr = new CommandHandler.IResponseReceiver()
    {
        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
            if (infoRecv != null)
            {
                if (!rsp.isIoError())
                {
                    try
                    {
                        WrtsiInfoVO rsl = LogSerializer.parseGetInfoRsp(rsp.data());

                        if (rsl.errCode == 0)
                        {
                            infoRecv.onInfo(rsl.wi);
                        }
                        else
                        {
                            infoRecv.onError(ET_PROTO, rsl.errCode);
                        }
                    }
                    catch (ParseException ex)
                    {
                        Log.w(logTag, "ParseException on getInfo: " + ex.toString());
                        ex.printStackTrace();
                        infoRecv.onError(ET_PROTO, (byte)0);
                    }
                }
                else
                {
                    Log.w(logTag, "IOError on getInfoCmd.");
                    infoRecv.onError(ET_IO, (byte)0);
                }
            }
            else
            {
                Log.w(logTag, "infoRecevier is null.");
            }
        }
    };

    protected IGetTimeReceiver getTimeRecv = null;
    /**
     * Reads the SetTimeGetCmd reply as one result byte, then a 4-byte timestamp and a 2-byte
     * timezone offset. For bytes 00, 10 00 00 00, 3C 00 the listener gets timestamp 16 and offset
     * 60. A non-zero result byte gives ET_PROTO. A buffer that is too short, or any other
     * exception, is reported as ET_IO, the same as a transport error.
     */
    protected CommandHandler.IResponseReceiver timeGetReceiver = new CommandHandler.IResponseReceiver()
    {
        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
            if (getTimeRecv != null)
            {
                if (!rsp.isIoError())
                {
                    try
                    {
                        ByteBuffer data = rsp.data();
                        // ByteBuffer reads big-endian by default. Without this line, the bytes 10
                        // 00 00 00 would be read as 268435456 instead of 16.
                        data.order(ByteOrder.LITTLE_ENDIAN);

                        byte opResult = data.get();

                        if (opResult == (byte)0)
                        {
                            // Widening keeps the int's sign, so a timestamp with its top bit set
                            // becomes a negative long.
                            long localTimestamp = (long)data.getInt();
                            short tzOffs = data.getShort();
                            getTimeRecv.onGetTime(localTimestamp, tzOffs);
                        }
                        else
                        {
                            getTimeRecv.onError(ET_PROTO);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        getTimeRecv.onError(ET_IO);
                    }
                }
                else
                {
                    getTimeRecv.onError(ET_IO);
                }
            }
            else
            {
                Log.w(logTag, "timeGetReceiver is null.");
            }
        }
    };
    
    private RTXAuthTokenGetListener rtxAuthTokenListener;
    private RtxAuthTokenGetCmdReceiver rtxAuthTokenGetCmdReceiver = new RtxAuthTokenGetCmdReceiver();
    private RtxAuthTokenSetCmdReceiver rtxAuthTokenSetCmdReceiver = new RtxAuthTokenSetCmdReceiver();
    /**
     * Each flag blocks a second broadcast of its own kind while replies are outstanding. They are
     * tested and set only inside blocks synchronized on this object, and cleared by the matching
     * receiver's done() or directly when no device qualifies.
     */
    protected boolean busySmfAuthTokenGetCmd = false;
    protected boolean busySmfAuthTokenSetCmd = false;
    
    private RtxExternalCommandApiListener rtxExternalCommandApiListener;
    /**
     * Receiver for the single-device sendRtxExternalApiCommand. The response buffer's whole
     * backing array is read as text in the platform default charset, and its lines are joined with
     * no separator, so a reply of a, newline, b arrives as ab. It never retries: an IO error goes
     * straight to the listener as ET_IO with null text, and without a listener nothing is
     * reported.
     */
    private CommandHandler.IResponseReceiver rtxExternalApiCommandReceiver = new CommandHandler.IResponseReceiver()
    {
        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
        	SomfyLog.d("RTX_Command", cmd.getDestination()+" Received RTX External API command "+rtxExternalCommandApiListener);
        	if(rtxExternalCommandApiListener!=null)
        	{
        		if(!rsp.isIoError())
            	{
        			ErrorType errType = ErrorType.ET_NONE; 
        			String strData=null;
        			BufferedReader bir  = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rsp.data().array())));
        			try
        			{
	        			String line="";
	        			String readData = "";
	        			while((line = bir.readLine())!=null)
	        			{
	        				readData+=line;
	        			}
	        			strData = readData;
	        		}catch(Exception e)
        			{
        				errType = ErrorType.ET_IO;
        			}
        				
        			rtxExternalCommandApiListener.onRtxExternalApicommandReceived(errType, cmd.getDestination(),strData);
            	}
            	else
            		rtxExternalCommandApiListener.onRtxExternalApicommandReceived(ET_IO,cmd.getDestination(),null);
        	}
        }
    };
    
    /**
     * Completion callback passed to each IotConfigCommands that GetIapiInfoDeviceConfig builds; it
     * ignores the outcome.
     */
    IotConfigCommandListener iotConfigCommandListener = new IotConfigCommandListener(){

		@Override
		public void onIotConfigCommandCompleted(boolean sucess, String failedDevice) {
		}

    };
    
    private IotCommandResponseListener iotCommandResponseListener;
    /**
     * Default receiver for sendIotCommand without an explicit receiver, and the one returned by
     * getIotCommandResponseReceiver. On success it hands the listener the original request JSON;
     * the response bytes are never read here.
     */
    public CommandHandler.IResponseReceiver iotCommandResponseReceiver = new CommandHandler.IResponseReceiver()
    {
        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
        	if(iotCommandResponseListener != null)
        	{
        		 if(!rsp.isIoError())
                 {
        			 try
                     {
                     	iotCommandResponseListener.onReceiveIotCommandResponse(ET_NONE,jsonReq);
                     }
                     catch (Exception ex)
                     {
                     	iotCommandResponseListener.onReceiveIotCommandResponse(ET_PROTO,null);
                     }
                 }
        		 else
                 {
                 	iotCommandResponseListener.onReceiveIotCommandResponse(ET_IO,null);
                 }
        	}
        	else
            {
            	Log.w(logTag, "IotCommandResponseListener is null");
            }
        }
    };

    /**
     * Registered on wrtsiConfigurator. Any device change triggers a full cloud refresh through
     * GetIapiInfoDeviceConfig, so deviceID and deleteExisiting are ignored. A soft-AP request for
     * a device is answered by getDeviceConfigForID, whose reply comes back to getSapRecv.
     */
    WrtsiConfigurator.AmznDynamoDBSyncListener onDeviceUpdateSyncListener = new WrtsiConfigurator.AmznDynamoDBSyncListener()
    {
        @Override
        public void syncSomfyConfigToDynamoDB(DeviceID deviceID, boolean deleteExisiting)
        {
            GetIapiInfoDeviceConfig(false);
        }

        @Override
        public void onGetDeviceSoftApCommand(IDeviceAccessData devData)
        {
            if(devData!=null)
            {
                getDeviceConfigForID(devData);
            }
        }
    };

    /**
     * Registered on the SceneManager. A scene change triggers the same full refresh, and its
     * soft-AP callback does nothing.
     */
    WrtsiConfigurator.AmznDynamoDBSyncListener onSceneUpdateSyncListener = new WrtsiConfigurator.AmznDynamoDBSyncListener()
    {
        @Override
        public void syncSomfyConfigToDynamoDB(DeviceID deviceID, boolean deleteExisiting)
        {
            GetIapiInfoDeviceConfig(false);
        }

        @Override
        public void onGetDeviceSoftApCommand(IDeviceAccessData devData)
        {
        }
    };

    private AmazonSessionListener amznSessionListener;
    /**
     * amznAuthorizeResult and amznCognitoIdentityId together decide isSessionValid.
     * dynamoDBMapper, dynamoDBClient and amznSyncManager are assigned only by
     * initAmznCredentialsProvider, which runs on the login background task, so they stay null
     * before that.
     */
    private AuthorizeResult amznAuthorizeResult;
    private CognitoCachingCredentialsProvider amznCredentialsProvider;
    private String amznCognitoIdentityId;
    private DynamoDBMapper dynamoDBMapper;
    private AmazonFetchSomfyDetailsLintener amznFetchSomfyDetailsListener;
    private SharedPreferences pref;
    private AmazonSyncCompleteListener amznSyncCompleteListener;
    private CognitoSyncManager amznSyncManager;
    AmazonDynamoDBClient dynamoDBClient;
    private User authUser;

    /**
     * Order matters here. The SceneManager needs configuration and cmdHandler, and
     * initAmazonCredientials reads wc.context, so wc must not be null. The token request started
     * here completes later on its own callback. pref is read only by the auth-token broadcasts and
     * getAmznDynamoDbModelObj, which run after construction.
     */
    public WrtsiManager(IConfiguration cfg, CommandHandler cmdHndlr, WifiManager wfm, WrtsiConfigurator wc, WrtsiEvidence ev)
    {
        configuration = cfg;
        cmdHandler = cmdHndlr;
        wifiManager = wfm;
        wrtsiConfigurator = wc;
        wrtsiEvidence = ev;

        sceneManager = new SceneManager(configuration, cmdHandler);
        sceneManager.setAmznDynamoDBSyncListener(onSceneUpdateSyncListener);
        initAmazonCredientials(wrtsiConfigurator.context,null);
        wrtsiConfigurator.setAmznDynamoDBSyncListener(onDeviceUpdateSyncListener);
        pref = PreferenceManager.getDefaultSharedPreferences(wc.context);
    }

    @Override
    public void setSoftApListener(IWrtsiSoftApListener listener)
    {
        softApListener = listener;
    }

    @Override
    public boolean getDeviceConfig(boolean includeRemoteCtls, boolean deviceOnly)
    {
        // getSSID() returns the name wrapped in double quotes when it is valid UTF-8, so the
        // prefixes below are matched with contains, which finds them anywhere in the name.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        SomfyLog.v(logTag,ssid);

        // Three cases. With remote controls but without deviceOnly, the request is refused with
        // ET_NOTAVAILABLE. With remote controls and deviceOnly, the SSID test is skipped. Without
        // remote controls, the phone must be on a network whose SSID contains one of the two
        // prefixes, otherwise ET_NOTAVAILABLE is reported.
        if (includeRemoteCtls)
        {
            if (!deviceOnly)
            {
                if (softApListener != null)
                {
                    softApListener.onError(OT_GET_CFG, ET_NOTAVAILABLE);
                }
                return false;
            }
        }
        else if (ssid == null || (!ssid.contains("Somfy_") && !ssid.contains("simu_")))
        {
            if (softApListener != null)
            {
                softApListener.onError(OT_GET_CFG, ET_NOTAVAILABLE);
            }
            return false;
        }

        if (!sapBusy)
        {
            cmdHandler.sendCommand(getSapCmd, getSapRecv);
            sapBusy = true;
        }

        return !sapBusy;
    }

    @Override
    public boolean setDeviceConfig(Device dev)
    {
        // Sends the device's NetConfig and pin in one SetSoftApConfigCmd, and the answer arrives
        // in setSapRecv. While any soft-AP read or write is pending, nothing is sent.
        if (!sapBusy)
        {
            SomfyLog.d(logTag,"Sending NetConfig: " + dev.getNetConfig());
            cmdHandler.sendCommand(new SetSoftApConfigCmd(dev.getNetConfig(),dev.getDevicePin()), setSapRecv);
            sapBusy = true;
        }

        return !sapBusy;
    }

    @Override
    public WrtsiConfigurator getConfigurator()
    {
        return wrtsiConfigurator;
    }

    @Override
    public void setRtsExecListener(IRtsExecListener listener)
    {
        // Setting a listener flushes a response that arrived while none was set. The replay passes
        // a null cmd and a null request JSON, so rtsExecRspReceiver skips its sun refresh and
        // gives the stored bytes to this listener. Passing null stores the response again, and the
        // flag is then cleared, so it is not replayed a second time.
        rtsExecListener = listener;
        
        if(storedResponse!=null && notifyListener)
        {
        	rtsExecRspReceiver.onResponse(null, storedResponse,null);
        	notifyListener = false;
        }
    }

    @Override
    public void sendRtsCommand(Device dev, int channel, CommandType cmd, DeviceConfiguration devType,Context context)
    {
    	String jsonStr = null;
    	String sceneId = null;
    	SomfyLog.d("SomfyRTX","sendRtsCommand Device="+dev+" Device Type="+devType);
    	
    	// The IoT JSON is built only when IotAuthManager maps cmd to an API method name and a
    	// device token is returned. Otherwise json stays null, and every branch below falls back
    	// to jsonStr, which this method never sets.
    	String apiCommand  = IotAuthManager.getIotCommandString(cmd);
    	JsonObject json = null;
    	String iotAuthToken=null;
    	if(apiCommand!=null)
    	{
    		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    		// The pin sent is the app-wide value from the default shared preferences, not dev's
    		// own pin. It is 0 when none was saved.
    		int pin = pref.getInt("device_pin", 0);
    		List<Device> devices=null;
    		if(configuration!=null)
    		{
    			devices = configuration.getAllDevices();
    		}
        	IotAuthManager.IotTokenFetchListener iotRefrTkn = null;
        	iotAuthToken = IotAuthManager.getDeviceAuthToken(context,devices,iotRefrTkn);

        	JSONArray jaDevices = null;
    		Gson gson = null;
    		JsonElement devicejson =null;
    		if(iotAuthToken != null)
    		{
    				jaDevices=new JSONArray();
    				{
    					// Scheduler ids are the device id plus a 1-based channel, so channel 0
    					// becomes suffix .1 and channel 4 becomes .5. Gson parses the JSONArray
    					// again only to turn it into a JsonElement for the params property.
    					String schId = dev.getId().getDeviceId()+"."+String.valueOf(channel+1);
    					jaDevices.put(schId);
    				}

    				gson = new Gson();
    				devicejson = gson.fromJson(jaDevices.toString(), JsonElement.class);

					// The resulting request has four properties: a unique id, the method name,
					// params holding the single scheduler id, and the pin.
					json = new JsonObject();
					json.addProperty("id", IotConfigCommands.getUniqueId());
					json.addProperty("method", apiCommand);
					json.add("params", devicejson);
					json.addProperty("pin",pin);
    		}
    	}
    	// Sun on/off commands use the constructor with the extra true argument in every branch.
    	// The Simu branch always passes jsonStr and sceneId, both null here, so it never carries
    	// the JSON or the token. The second branch sends RtsExecCmd, and any other type sends
    	// RtsSimuExecCmd; both carry the JSON and token when these were built.
    	if(devType==DeviceConfiguration.Simu)
    	{
    		if((cmd==CommandType.CMD_SUN_OFF)||(cmd==CommandType.CMD_SUN_ON)) 
    		{
    			RtsSimuExecCmd cmdExec = new RtsSimuExecCmd(dev, (byte)channel,cmd,true,jsonStr,sceneId);
    			cmdHandler.sendCommand(cmdExec, rtsExecRspReceiver);
    		}	
    		else
    		{
       		cmdHandler.sendCommand(new RtsSimuExecCmd(dev, (byte)channel,cmd,jsonStr,sceneId), rtsExecRspReceiver);
    		}
    	}
    	else if(devType==DeviceConfiguration.Somfy)
    	{
    		if((cmd==CommandType.CMD_SUN_OFF)||(cmd==CommandType.CMD_SUN_ON)) 
    		{
    			RtsExecCmd cmdExec = new RtsExecCmd(dev, (byte)channel,cmd,true,(json!=null)?json.toString():jsonStr,iotAuthToken);
    			cmdHandler.sendCommand(cmdExec, rtsExecRspReceiver);
    		}
    		else
    		{
    			RtsExecCmd cmdExec = new RtsExecCmd(dev, (byte)channel,cmd,(json!=null)?json.toString():jsonStr,iotAuthToken);
    	    	cmdHandler.sendCommand(cmdExec, rtsExecRspReceiver);
        	}	
    	}
    	else
    	{
    		if((cmd==CommandType.CMD_SUN_OFF)||(cmd==CommandType.CMD_SUN_ON))
    		{
    			RtsSimuExecCmd cmdExec = new RtsSimuExecCmd(dev, (byte)channel,cmd,true,(json!=null)?json.toString():jsonStr,iotAuthToken);
    			cmdHandler.sendCommand(cmdExec, rtsExecRspReceiver);
    		}	
        	else
        	{
        		RtsSimuExecCmd cmdExec = new RtsSimuExecCmd(dev, (byte)channel,cmd,(json!=null)?json.toString():jsonStr,iotAuthToken);
        		cmdHandler.sendCommand(cmdExec, rtsExecRspReceiver);
         	}
    	}
    }

    @Override
    public void setTime(Device device)
    {
        wrtsiConfigurator.setTime(device);
    }

    @Override
    public ISceneManager getSceneManager()
    {
        return sceneManager;
    }

    @Override
    public void setLogReceiver(ILogReceiver recv)
    {
        logRecv = recv;
    }

    @Override
    public void getLog(Device dev)
    {
        // The result arrives in logRr and is dropped with a warning unless setLogReceiver was
        // called first.
        cmdHandler.sendCommand(new GetLogCmd(dev), logRr);
    }

    @Override
    public void setInfoReceiver(IInfoReceiver recv)
    {
        infoRecv = recv;
    }

    /**
     * Sends an ArrayCommand with an empty payload. infoRr decodes the reply, which reaches only a
     * receiver already set through setInfoReceiver.
     */
    @Override
    public void getInfo(Device dev)
    {
        // 20480: info request command code
        cmdHandler.sendCommand(new ArrayCommand(dev, 20480, new IBinarySerializable[0]), infoRr);
    }

    @Override
    public boolean getDeviceConfigForID(Device dev)
    {
        // Unlike getDeviceConfig, this runs no SSID or mode check: a new command bound to dev is
        // sent whenever no soft-AP exchange is pending.
        if (!sapBusy)
        {
            cmdHandler.sendCommand(new GetSoftApConfigCmd(dev), getSapRecv);
            sapBusy = true;
        }

        return !sapBusy;
    }
    
    @Override
    public boolean getDeviceConfigForID(IDeviceAccessData dev)
    {
        // Same guard as the Device overload. onDeviceUpdateSyncListener uses this form, and its
        // replies take getSapRecv's branch for a missing listener when no soft-AP listener is set.
        if (!sapBusy)
        {
            cmdHandler.sendCommand(new GetSoftApConfigCmd(dev), getSapRecv);
            sapBusy = true;
        }

        return !sapBusy;
    }

    @Override
    public void setGetTimeReceiver(IGetTimeReceiver recv)
    {
        getTimeRecv = recv;
    }

    @Override
    public void getTime(IDeviceAccessData dev)
    {
        // timeGetReceiver decodes the reply; setGetTimeReceiver must be called first for the
        // result to be seen.
        cmdHandler.sendCommand(new SetTimeGetCmd(dev), timeGetReceiver);
    }

    @Override
    public void setRtxAuthTokenListener(RTXAuthTokenGetListener listener)
    {
    	rtxAuthTokenListener = listener;
    }
    
    /**
     * Sends a token read to every known device that has one of the two RTX configurations (v1 or
     * v2) and whose pin equals the saved device_pin, which defaults to 0. The busy test and set
     * happen under one lock, so two callers cannot both start. The flag is released by
     * rtxAuthTokenGetCmdReceiver.done() after the last reply, or further down when no device
     * qualifies.
     */
    @Override
    public Result sendSmfAuthTokenGetcommmand()
    {
    	synchronized (this)
    	{
    		if (busySmfAuthTokenGetCmd)
    		{
    			return Result.SM_BUSY;
    		}
    		
   			busySmfAuthTokenGetCmd = true;
    	}
    	
    	Set<IDeviceAccessData> deviceList = configuration.getDeviceAccessData(null);
		Set<IDeviceAccessData> remitems = new HashSet<IDeviceAccessData>();

		// A device that fails both tests is added only once, because the same object goes into a
		// set.
		for(IDeviceAccessData deviceid:deviceList)
		{
			DeviceConfiguration deviceConfig = configuration.getDeviceConfigurationById(deviceid.getId());
			if(deviceConfig!=DeviceConfiguration.SomfyRtx_v1&&deviceConfig!=DeviceConfiguration.SomfyRtx_v2)
				remitems.add(deviceid);
			
			int pin = pref.getInt("device_pin", 0);
			if(deviceid.getDevicePin() != pin)
				remitems.add(deviceid);
		}
		
		deviceList.removeAll(remitems);
    	// init must run before the first send. It resets the counters and the collections from any
    	// earlier round, so with three devices the receiver already expects 3 replies when the
    	// first one returns.
    	rtxAuthTokenGetCmdReceiver.init(deviceList.size());
    	if(!deviceList.isEmpty())
    	{
    		for(IDeviceAccessData dev: deviceList)
    		{
    			RTXAuthTokenGetCmd cmd = new RTXAuthTokenGetCmd(dev);
    			cmdHandler.sendCommand(cmd, rtxAuthTokenGetCmdReceiver);
    		}
    		return Result.SM_OK;
    	}
    	
    	synchronized (this)
    	{
    		busySmfAuthTokenGetCmd = false;
    	}
    	return Result.SM_NO_DEVICES;
    }
    
    /**
     * Works like the get broadcast, with the same device filter, but sends authToken to each
     * qualifying device. Its busy flag is separate from the get flag, so a get and a set can run
     * at the same time. Both report to the same rtxAuthTokenListener.
     */
    @Override
    public Result sendSmfAuthTokenSetcommmand(String authToken)
    {
    	synchronized (this)
    	{
    		if (busySmfAuthTokenSetCmd)
    		{
    			return Result.SM_BUSY;
    		}
    		
    		busySmfAuthTokenSetCmd = true;
    	}
    	
    	Set<IDeviceAccessData> deviceList = configuration.getDeviceAccessData(null);
		Set<IDeviceAccessData> remitems = new HashSet<IDeviceAccessData>();
		
		for(IDeviceAccessData deviceid:deviceList)
		{
			DeviceConfiguration deviceConfig = configuration.getDeviceConfigurationById(deviceid.getId());
			if(deviceConfig!=DeviceConfiguration.SomfyRtx_v1&&deviceConfig!=DeviceConfiguration.SomfyRtx_v2)
				remitems.add(deviceid);
			
			int pin = pref.getInt("device_pin", 0);
			if(deviceid.getDevicePin() != pin)
				remitems.add(deviceid);
		}
		
		deviceList.removeAll(remitems);
		rtxAuthTokenSetCmdReceiver.init(deviceList.size());
    	if(!deviceList.isEmpty())
    	{
    		for(IDeviceAccessData dev: deviceList)
    		{
    			RTXAuthTokenSetCmd cmd = new RTXAuthTokenSetCmd(dev, authToken);
    			cmdHandler.sendCommand(cmd, rtxAuthTokenSetCmdReceiver);
    		}
    		
    		return Result.SM_OK;
    	}
    	
    	synchronized (this)
    	{
    		busySmfAuthTokenSetCmd = false;
    	}
    	
    	return Result.SM_NO_DEVICES;
    }
    
    @Override
    public void setRtxExternalCmdApiListener(RtxExternalCommandApiListener listener)
    {
    	rtxExternalCommandApiListener = listener;
    }
    
    @Override
    public void sendRtxExternalApiCommand(Device devData, String strCmd)
    {
    	cmdHandler.sendCommand(new RtxExternalApiCommand(devData, strCmd), rtxExternalApiCommandReceiver);
    	
    }
    
    @Override
    public void sendRtxExternalApiCommand(Set<IDeviceAccessData> devList, String strCmd)
    {
    	// The receiver sends its first command from its constructor and chains later sends from
    	// its own onResponse, so nothing else needs calling. devList is consumed: each device
    	// tried is removed from it.
    	new RtxExternalApiCommandReceiver(devList, strCmd);
    }
    
    @Override
    public void setAmazonSessionListener(AmazonSessionListener listener) {
        this.amznSessionListener = listener;
    }
    
    @Override
    public void setAmazonSyncCompleteListener(AmazonSyncCompleteListener listener) {
        this.amznSyncCompleteListener = listener;
    }

    /*
     * Initialize the AWS provider
     */
    @Override
    public void initAmazonCredientials(Context context,AuthorizeResult newAuthRes) {
    	// Starts a fresh Amazon session attempt and requests the profile and postal-code scopes.
    	// Both session fields are nulled first, so isSessionValid returns false until the
    	// background Cognito step finishes. getToken answers asynchronously. Only a success that
    	// carries an access token moves on, and newAuthRes contributes only its User. An error is
    	// reported with a null result and a null id. A success without a token leaves the session
    	// invalid and calls nothing.
    	try {
	        // Initialize the Amazon Cognito credentials provider
	        amznCredentialsProvider = new CognitoCachingCredentialsProvider(
	                context,
	                "us-east-1:00000000-0000-0000-0000-000000000000",
	                ProtoConstants.REGION);
	        
	        final Scope[] scopes =
	        	new Scope[]{
	        		ProfileScope.profile(),
	        		ProfileScope.postalCode()
	        	};
	        
	        amznAuthorizeResult = null;
	        amznCognitoIdentityId = null;
	        
	        SomfyLog.d(logTag, "initAmazonCredientials...................!\n"+newAuthRes);
	        AuthorizationManager.getToken(context, scopes, new Listener<AuthorizeResult, AuthError>() {
		        
                 /* Authorization was completed successfully. */
                 @Override
                 public void onSuccess(AuthorizeResult result) {
                	SomfyLog.d(logTag, "Amazon getToken - onSuccess result : "+result+" AccessToken :"+((result != null && result.getAccessToken() != null) ? "***" : null));
                	 if(result.getAccessToken()!=null) {
                		 amznAuthorizeResult = result;
                		 if(newAuthRes!=null) {
                			 authUser = newAuthRes.getUser();
                		 }
                		 integerateAmznLoginIntoCognitoIdentity(context,result);
                	 }
                 }

                 /* There was an error during the attempt to authorize the application. */
                 @Override
                 public void onError(AuthError ae) {
                	 SomfyLog.e(logTag, "Amazon getToken - onError AuthError : "+ae);
                	 if(amznSessionListener!=null)
                		 amznSessionListener.onGetAmznSessionToken(null,null,ae);
                 }
             });
    	}catch(Exception e){
    		SomfyLog.e(logTag, "initAmazonCredientials - Error : "+e.getMessage());
    	}

    }
    
    @Override
    public void integerateAmznLoginIntoCognitoIdentity(final Context context,final AuthorizeResult result) {
    	// refresh() makes network calls, which Android does not allow on the main thread, so the
    	// exchange runs on an AsyncTask. The steps are: build the provider and its clients,
    	// register the Amazon access token as the login, refresh to get credentials, rebuild the
    	// provider and clients, then read the identity id. The session listener is called on this
    	// background thread. On any exception it receives the identity id as it stands at that
    	// point.
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				try{
	    			initAmznCredentialsProvider(context);
	    			amznAuthorizeResult = result;
	
			        SomfyLog.d(logTag, "Logging in Amazon............!");
			        // Initialize the Amazon Cognito credentials provider
			        final Map<String, String> logins = new HashMap<String, String>();
			        logins.put("www.amazon.com", result.getAccessToken());
			        amznCredentialsProvider.setLogins(logins);
			        amznCredentialsProvider.refresh();
			        initAmznCredentialsProvider(context);
			        amznCognitoIdentityId = amznCredentialsProvider.getIdentityId();
	
	
			        if(result.getUser()!=null){
			        	 authUser = result.getUser();
			        }
			        if(amznSessionListener!=null)
			        	amznSessionListener.onGetAmznSessionToken(result,amznCognitoIdentityId,null);
	
			        updateAlexaIdentityIdIApi(amznCognitoIdentityId);
			        
			        Log.i(logTag, "Identity ID="+amznCognitoIdentityId);
	
	    		}catch(Exception e){
	    			e.printStackTrace();
	    			SomfyLog.e(logTag, "integerateAmznLoginIntoCognitoIdentity Error : "+e);
	    			if(amznSessionListener!=null)
	    	        	amznSessionListener.onGetAmznSessionToken(result,amznCognitoIdentityId,e);
	    		}
				return null;
			}
	    };
	    
     task.execute();
    }
    
	/**
	 * Pushes the configuration of every device to the HTTP API in one request. Nothing is sent
	 * when the configurator has no context, no device token is returned, or the device array is
	 * null or empty. In those cases amznSyncCompleteListener is never called, even with notifyUser
	 * set.
	 */
	@Override
	public void syncAllLatestSomfyConfigToDynamoDB(boolean notifyUser) {
		SomfyLog.d(logTag, "syncAllLatestSomfyConfigToDynamoDB - context : "+wrtsiConfigurator.context);
		if(wrtsiConfigurator.context!=null){
			
			List<Device> devices=null;
	    	if(configuration!=null){
	    		devices = configuration.getAllDevices();
	    	}
	    	IotAuthManager.IotTokenFetchListener iotRefrTkn = null;
	    	String iotAuthToken = IotAuthManager.getDeviceAuthToken(wrtsiConfigurator.context, devices, iotRefrTkn);
	    	SomfyLog.d(logTag, "syncAllLatestSomfyConfigToDynamoDB - iotAuthToken : "+((iotAuthToken!=null) ? "***" : null));
	    	if(iotAuthToken!=null){
	    		JsonArray arrayItems = getIApiDeviceInfoJsonArray();
	    		if(arrayItems!=null&&arrayItems.size()>0)
	    		{
	    			// The Bearer prefix is added here, and SyncIApiDeviceDetails sends the header
	    			// value as given.
	    			new SyncIApiDeviceDetails("Bearer "+iotAuthToken, arrayItems, notifyUser).execute();
	    		}
	    	}
		}
		
	}

	/**
	 * Constructing IotConfigCommands is the only call made, and the instance is not kept. No
	 * device list is passed for the token here.
	 */
	@Override
	public void GetIapiInfoDeviceConfig(boolean notifyUser) 
	{
		IotAuthManager.IotTokenFetchListener iotRefrTkn = null;
    	String iotAuthToken = IotAuthManager.getDeviceAuthToken(wrtsiConfigurator.context, null, iotRefrTkn);
    	SomfyLog.d(logTag, "GetIapiInfoDeviceConfig - iotAuthToken : "+((iotAuthToken!=null) ? "***" : null)+" shouldNotify : "+notifyUser);

    	// Without a token nothing happens, so callers such as the two sync listeners and the sun
    	// on/off refresh get no signal in that case.
    	if(iotAuthToken!=null)
    	{
    		List<IDeviceAccessData> deviceListToInfo = new ArrayList<IDeviceAccessData>();
    		IotConfigCommands iotConfigCmd = new IotConfigCommands(WrtsiManager.this, configuration,wrtsiEvidence, 1, deviceListToInfo,iotAuthToken,iotConfigCommandListener,notifyUser);
    	}
    	
	}
	
	/**
	 * Single-device form of the full sync. It looks up deviceID, builds its JSON and posts a
	 * one-element array. deleteExisiting is only logged, and completion is never notified. A
	 * device with no named channel yields null JSON, and nothing is sent.
	 */
	@Override
	public void syncLatestSomfyConfigToDynamoDB(DeviceID deviceID,boolean deleteExisiting) {
		SomfyLog.d(logTag, "syncLatestSomfyConfigToDynamoDB - context : "+wrtsiConfigurator.context+" deviceID : "+deviceID+" deleteExist : "+deleteExisiting);
		if(wrtsiConfigurator.context!=null){
			List<Device> devices=null;
	    	if(configuration!=null){
	    		devices = configuration.getAllDevices();
	    	}
	    	IotAuthManager.IotTokenFetchListener iotRefrTkn = null;
	    	String iotAuthToken = IotAuthManager.getDeviceAuthToken(wrtsiConfigurator.context, devices, iotRefrTkn);
	    	
	    	if(iotAuthToken!=null){
				Device dev = configuration.getSomfyRTXDevice(deviceID);
				JsonObject devObj = getDeviceInfoJsonOnject(configuration,dev);
				
				if(devObj!=null){
					JsonArray arrayItems = new JsonArray();
		    		arrayItems.add(devObj);
	     			new SyncIApiDeviceDetails("Bearer "+iotAuthToken, arrayItems, false).execute();
				}
				
	    	}
		}
		
	}
	
	/**
	 * authToken already carries the "Bearer " prefix. Any exception is reported to the listener
	 * when notify is set.
	 */
	private class SyncIApiDeviceDetails extends AsyncTask<Void, Void, Void> {
		private JsonArray iapiDeviceDetails;
		private boolean notify;
		private String authToken;
		
		public SyncIApiDeviceDetails(String authToken,JsonArray iapiDeviceDetails,boolean notify) {
			this.iapiDeviceDetails = iapiDeviceDetails;
			this.notify = notify;
			this.authToken=authToken;
			SomfyLog.d(logTag, "SyncIApiDeviceDetails - authToken : "+((authToken!=null) ? "***" : null)+" iapiDeviceDetails : "+iapiDeviceDetails+ " notify : "+notify);
		}

		@Override
        protected Void doInBackground(Void... params) {
            // execute() is Retrofit's blocking call, which is allowed here because doInBackground
            // runs off the main thread. Outcomes map onto onSyncComplete(exception, errorBody):
            // success gives (null, null), an HTTP error gives (null, body text) and an exception
            // gives (e, null). The listener runs on the background thread.
            try {
                retrofit2.Response rsp = IotRequestManager.getInstance().updateDeviceDetails(authToken,iapiDeviceDetails).execute();
            	if(rsp.isSuccessful()){
            		SomfyLog.d(logTag, "SyncIApiDeviceDetails  Successfully synced- response : "+rsp.message());
            		if(notify && amznSyncCompleteListener!=null) {
                        amznSyncCompleteListener.onSyncComplete(null, null);
                    }
            	}else{
            		// An OkHttp response body can be read only once, so the text is kept in
            		// errBody and reused for both the log and the listener.
            		String errBody = rsp.errorBody().string();
            		SomfyLog.d(logTag, "SyncIApiDeviceDetails  Failed to sync- response : "+errBody);
            		if(notify && amznSyncCompleteListener!=null) {
                        amznSyncCompleteListener.onSyncComplete(null, errBody);
                    }
            	}
            }
            catch (Exception e)
            {
            	if(notify && amznSyncCompleteListener!=null) {
                	amznSyncCompleteListener.onSyncComplete(e, null);
                }
            }
            return null;
        }
	}
	
    /**
     * Writes device records to DynamoDB through dynamoDBMapper, which exists only after the
     * Cognito login has run initAmznCredentialsProvider. With deleteExist set, every record whose
     * hash key is the current identity id is queried and batch-deleted first, so the save replaces
     * the records instead of merging. A list takes precedence over a single record; with neither
     * given, only the delete runs.
     */
    private class SyncSomfyDetailsToDynamoDb extends AsyncTask<Void, Void, Void> {
        private AmznDynamoDeviceDB amznDynamoDeviceDB;
        private boolean notify;
        private List<AmznDynamoDeviceDB> amznDynamoDeviceDbList;
        private boolean deleteExist;
        
		public SyncSomfyDetailsToDynamoDb(AmznDynamoDeviceDB  amznDynamoDeviceDB,
				boolean notify,List<AmznDynamoDeviceDB> amznDynamoDeviceDbList,boolean delExist) {
			this.amznDynamoDeviceDB = amznDynamoDeviceDB;
			this.notify = notify;
			this.amznDynamoDeviceDbList = amznDynamoDeviceDbList;
			this.deleteExist = delExist;
		}

		@Override
        protected Void doInBackground(Void... params) {
            try {
            	if(deleteExist) {
            		SomfyLog.i(logTag, "Delte batch items");
                    AmznDynamoDeviceDB amznDynamoDeviceDB = new AmznDynamoDeviceDB();
                    amznDynamoDeviceDB.setIdentityId(amznCognitoIdentityId);
                    // withConsistentRead(false) allows an eventually consistent query, so a record
                    // written moments earlier may be absent from the delete.
                    DynamoDBQueryExpression<AmznDynamoDeviceDB> queryExpression = new DynamoDBQueryExpression<AmznDynamoDeviceDB>()
                            .withHashKeyValues(amznDynamoDeviceDB).withConsistentRead(false);
                    PaginatedQueryList<AmznDynamoDeviceDB> result = dynamoDBMapper.query(AmznDynamoDeviceDB.class, queryExpression);
                    if(result!=null) {
                    	dynamoDBMapper.batchDelete(result);
                    }
            	}
            	
            	if(amznDynamoDeviceDbList!=null) {
            		dynamoDBMapper.batchSave(amznDynamoDeviceDbList);
            	}else if(amznDynamoDeviceDB!=null) {
            		dynamoDBMapper.save(amznDynamoDeviceDB);
           	 	}
            	
                if(notify && amznSyncCompleteListener!=null) {
                	amznSyncCompleteListener.onSyncComplete(null, null);
                }
                SomfyLog.i(logTag, "Successfully Synced somfy device detail in DynamoDB");
            }
            catch (Exception e) {
            	e.printStackTrace();
            	Log.e(logTag, "Error when sync somfy device detail in DynamoDB. "+e.getMessage());
            	if(notify && amznSyncCompleteListener!=null) {
                	amznSyncCompleteListener.onSyncComplete(e, null);
                }
            }
            return null;
        }
	}
    
    /**
     * Fetches the stored device configuration from the HTTP API with a blocking call. A successful
     * body goes to onIApiDeviceDetailsFetchComplete. An exception passes null. An HTTP error
     * status is only logged, and the listener hears nothing.
     */
    private class FetchIApiDeviceDetails extends AsyncTask<Void, Void, Void> {
    	private String authToken;
    	
    	public FetchIApiDeviceDetails(String authToken){
    		this.authToken=authToken;
    		SomfyLog.d(logTag, "FetchIApiDeviceDetails - authToken : "+((authToken!=null) ? "***" : null));
    	}

		@Override
        protected Void doInBackground(Void... params) {
            SomfyLog.i(logTag, "Fetch IAPI device configuration items");
            JsonElement resultList = null;
            try{
            	retrofit2.Response response = IotRequestManager.getInstance().getDeviceDetails(authToken).execute();
            	SomfyLog.i(logTag, "Fetch IAPI device configuration response : "+response);
            	if(response.isSuccessful()){
            		// If the body is not a JsonElement, the cast throws ClassCastException, and
            		// the catch below turns it into a null callback.
            		resultList = (JsonElement) response.body();
            		
            		if(amznFetchSomfyDetailsListener!=null) {
                    	amznFetchSomfyDetailsListener.onIApiDeviceDetailsFetchComplete(resultList);
                    }
            	}else{
            		SomfyLog.i(logTag, "Fetch IAPI device configuration Error  : "+response.errorBody().string());
            	}
            	
            }
            catch (Exception e) {
            	if(amznFetchSomfyDetailsListener!=null) {
                	amznFetchSomfyDetailsListener.onIApiDeviceDetailsFetchComplete(null);
                }
            	
            }
            
            return null;
        }
    }
    
    /**
     * Posts the Cognito identity id as the id property to updateLinkCommand, with a Bearer device
     * token. enqueue runs the call asynchronously, so this method returns at once. Success and
     * failure are only logged, and no listener is told. It is called from the login task once the
     * identity id is known.
     */
    private void updateAlexaIdentityIdIApi(final String identityId){
    	if(wrtsiConfigurator.context!=null){
    		List<Device> devices=null;
	    	if(configuration!=null){
	    		devices = configuration.getAllDevices();
	    	}
	    	IotAuthManager.IotTokenFetchListener iotRefrTkn = null;
	    	
	    	final String iotAuthToken = IotAuthManager.getDeviceAuthToken(wrtsiConfigurator.context, devices, iotRefrTkn);
	    	SomfyLog.d(logTag, "updateAlexaIdentityIdIApi - iotAuthToken : "+((iotAuthToken!=null) ? "***" : null));
	    	if(iotAuthToken!=null){
	    		JsonObject jsonbody = new JsonObject();
	    		jsonbody.addProperty("id", identityId);
	    		IotRequestManager.getInstance().updateLinkCommand("Bearer "+iotAuthToken, jsonbody).enqueue(new Callback<String>() {
	    	        @Override
	    	        public void onResponse(Call<String> call, Response<String> response) {
	    	        	if(response.isSuccessful()){
	    	        		SomfyLog.d(logTag, "updateAlexaIdentityIdIApi - onResponse  response : "+response.body());
	    	        	}else{
	    	        		try {
	        	               	 SomfyLog.d(logTag, "updateAlexaIdentityIdIApi - onResponse  Error : "+response.errorBody().string());
	    	                } catch (Exception ex) {
	    	                
	    	                }
	    	        	}
	    	        }

	    	        @Override
	    	        public void onFailure(Call<String> call, Throwable t) {
	    	        	SomfyLog.d(logTag, "updateAlexaIdentityIdIApi - onFailure : "+t.getMessage());
	    	        }
	    	    });
	    	}
    	}
    	
    }
    
    /**
     * Builds a new credentials provider and binds a DynamoDB client, a mapper and a Cognito sync
     * manager to it, replacing any earlier ones. Exceptions are swallowed: fields assigned before
     * the failing step keep their new values, and the rest keep whatever they held, possibly null.
     */
    private void initAmznCredentialsProvider(Context context) {
    	try {
	        // Initialize the Amazon Cognito credentials provider
	        amznCredentialsProvider = new CognitoCachingCredentialsProvider(
	                context,
	                "us-east-1:00000000-0000-0000-0000-000000000000",
	                ProtoConstants.REGION);
	
	        dynamoDBClient = new AmazonDynamoDBClient(amznCredentialsProvider);
	        dynamoDBMapper = new DynamoDBMapper(dynamoDBClient);
	        
	        amznSyncManager = new CognitoSyncManager(context,ProtoConstants.REGION,amznCredentialsProvider);
    	}catch(Exception e){
    		
    	}

    }
    
    /**
     * Copies the Amazon user's email, name and id into the Cognito dataset UserInfo, then
     * synchronizes it with a callback that ignores the result. With no user, empty strings are
     * written. A getter that returns null is stored as the text null, because string concatenation
     * turns null into that word. Nothing happens before the sync manager exists.
     */
    private void syncUserDataSet(){
    	Log.d(logTag, amznSyncManager+" syncUserDataSet "+authUser+" amznCognitoIdentityId:"+amznCognitoIdentityId);
    	if(amznSyncManager!=null){
    		Dataset userInfo = amznSyncManager.openOrCreateDataset("UserInfo");
			userInfo.put("email", ""+((authUser==null)?"":authUser.getUserEmail()));
			userInfo.put("name", ""+((authUser==null)?"":authUser.getUserName()));
			userInfo.put("user_id", ""+((authUser==null)?"":authUser.getUserId()));
			userInfo.synchronize(new DefaultSyncCallback());
    	}
    	
    }
    
    /**
     * True only when both the Amazon result and the Cognito identity id are held.
     * initAmazonCredientials resets both to null at its start.
     */
    @Override
    public boolean isSessionValid(){
    	 Log.d(logTag, "isSessionValid >>"+amznAuthorizeResult+"|"+amznCognitoIdentityId);
    	 return (amznAuthorizeResult!=null && amznCognitoIdentityId!=null);
    }
    
    /**
     * Maps a Device to its DynamoDB record: identity id, numeric device id, the saved device_pin
     * (default 0), name, and the named, programmed channels. Scenes and events are set only when
     * non-empty, so empty lists stay unset. A location map is added when the device has a
     * NetConfig. Any exception, such as a null device, returns null.
     */
    private AmznDynamoDeviceDB getAmznDynamoDbModelObj(Device device){
    	try{
	    	AmznDynamoDeviceDB amznDynamoDeviceDB = new AmznDynamoDeviceDB();
			amznDynamoDeviceDB.setIdentityId(amznCognitoIdentityId);
			amznDynamoDeviceDB.setDeviceID(device.getId().toLong());
			amznDynamoDeviceDB.setPin(pref.getInt("device_pin", 0));
			amznDynamoDeviceDB.setDeviceName(device.getNameWithoutType());
			amznDynamoDeviceDB.setChannels(getDeviceChannelsList(device));
			List<SceneDynamoDbModel> scenesLsit = getDeviceSceneList(device.getId());
			if(scenesLsit!=null && !scenesLsit.isEmpty())
				amznDynamoDeviceDB.setScenes(getDeviceSceneList(device.getId()));
			List<HashMap< String, String>> eventLsit = getDeviceEventList(device.getId());
			if(eventLsit!=null && !eventLsit.isEmpty())
				amznDynamoDeviceDB.setEvents(getDeviceEventList(device.getId()));
			
			// serverURI is set only when the proxy URL equals this one host; otherwise the field
			// stays unset.
			if(DummyConnectionManager.proxyUrl.equals("dev.iot-cloud.example")){
				amznDynamoDeviceDB.setServerURI("dev.iot-cloud.example");
			}
			
			NetConfig nc = device.getNetConfig();
			if(nc!=null){
				HashMap<String,Float> gpsLocObj = new HashMap<String,Float>();
				gpsLocObj.put("longitude", nc.getLon());
				gpsLocObj.put("latitude", nc.getLat());
				amznDynamoDeviceDB.setLocation(gpsLocObj);
			}
			return amznDynamoDeviceDB;
    	}catch(Exception ex){
    		return null;
    	}
    	
    }
    
    /**
     * Collects the API JSON of every device id the configuration knows, skipping devices whose
     * JSON is null. If any device returns the Ignore_Send_Command marker, the loop stops and the
     * whole result becomes null, so one device with an unusable schedule id blocks the sync of all
     * the others.
     */
    private JsonArray getIApiDeviceInfoJsonArray(){
    	JsonArray devArray = new JsonArray();
    	Set<DeviceID> deviceList = configuration.getDeviceIDList();
    	for(DeviceID deviceID:deviceList){
			Device dev = configuration.getSomfyRTXDevice(deviceID);
			JsonObject devObj = getDeviceInfoJsonOnject(configuration,dev);
			if(devObj!=null){
				if(devObj.get("Ignore_Send_Command")!=null && devObj.get("Ignore_Send_Command").getAsBoolean()){
					SomfyLog.d(logTag, "Ignore Send info command due to schedule ID Fault");
					devArray = null;
					break;
				}
				devArray.add(devObj);
			}
		}
    	
    	return devArray;
    }
    
    /**
     * Walks the devices in the same way but produces DynamoDB records. Null records are dropped,
     * and a missing configuration gives an empty list.
     */
    private List<AmznDynamoDeviceDB> getAmznDynamoDbModelObjList(){
    	List<AmznDynamoDeviceDB> devList = new ArrayList<AmznDynamoDeviceDB>();
    	if(configuration!=null){
	    	Set<DeviceID> deviceList = configuration.getDeviceIDList();
	    	for(DeviceID deviceID:deviceList){
				Device dev = configuration.getSomfyRTXDevice(deviceID);
				AmznDynamoDeviceDB devObj = getAmznDynamoDbModelObj(dev);
				if(devObj!=null){
					devList.add(devObj);
				}
			}
    	}
    	
    	return devList;
    }
    
    @Override
    public void deleteDynamoDbDeviceData() {
    	if(amznCognitoIdentityId==null){
    		SomfyLog.e(logTag, "can't find  IdentityID when sync Latest SomfyConfig To DynamoDB.");
		}
    }
    
    /**
     * Keeps only channels that are non-null, named and programmed. An exception during iteration
     * ends the walk, and the channels collected so far are returned.
     */
    private List<ChannelDynamoDbModel> getDeviceChannelsList(Device device) {
    	List<ChannelDynamoDbModel> channelList = new  ArrayList<ChannelDynamoDbModel>();
        try {
            for (Channel channel : device.getChannels()) {
                if (channel != null && !TextUtils.isEmpty(channel.getName()) && channel.isProgrammed()) {
                	channelList.add(new ChannelDynamoDbModel(channel.getIndex(),channel.getName()));
                }
            }
        }catch(Exception e){
        	Log.e(logTag, "getChannelsJsonList - Error "+e.getMessage());
        }
        return channelList;
    }
    
    private List<SceneDynamoDbModel> getDeviceSceneList(DeviceID deviceID) {
    	SceneSetVO scenesVO = configuration.getDeviceScenes(deviceID);
    	List<SceneDynamoDbModel> sceneList = new  ArrayList<SceneDynamoDbModel>();
    	if(scenesVO!=null){
	        try {
	            for (Scene scene : scenesVO.getSceneSet()) {
	            	// The inner catch skips one bad scene, while the outer catch ends the whole
	            	// walk.
	            	try{
		                if (!TextUtils.isEmpty(scene.getName())) {
		                	// Folds the UUID string's bytes into a long in little-endian order, so
		                	// the byte at index i ends up at bit 8*i. For the two-byte id 12
		                	// (0x31, 0x32), the loop gives 0x32 and then 0x3231, which is 12849.
		                	// Only the first eight bytes survive, because later ones are shifted
		                	// out. getBytes uses the platform default charset.
		                	byte[]sceneByte = scene.getUUID().getBytes();
		                	long schNum = 0;
		                	for(int i=sceneByte.length-1;i>=0;i--) {
		                		schNum<<=8;
		                		schNum+=(sceneByte[i]&0xFF);
		                	}
		                	Log.d(WrtsiManager.class.getSimpleName()," Scene ID:"+scene.getUUID()+" Numeric="+schNum+"scene byte="+Arrays.toString(sceneByte));
		                	sceneList.add(new SceneDynamoDbModel(schNum,scene.getName()));
		                }
	            	}catch(Exception e){}
	            }
	        }catch(Exception e){
	        	Log.e(logTag, "getChannelsJsonList - Error "+e.getMessage());
	        }
    	}
        return sceneList;
    }
    
    /**
     * Returns one single-entry map per named event, holding only the name; no other event field is
     * copied.
     */
    private List<HashMap<String, String>> getDeviceEventList(DeviceID deviceID) {
    	EventSetVO eventsVO = configuration.getDeviceTEvents(deviceID);
    	List<HashMap<String, String>> eventList = new  ArrayList<HashMap<String, String>>();
    	if(eventsVO!=null){
	        try {
	            for (TimedEvent event : eventsVO.getEventSet()) {
	            	try{
		                if (!TextUtils.isEmpty(event.getName())) {
		                	HashMap<String, String> eventObj = new HashMap<String, String>();
		                	eventObj.put("name", event.getName());
		                	eventList.add(eventObj);
		                }
	            	}catch(Exception e){}
	            }
	        }catch(Exception e){
	        	Log.e(logTag, "getDeviceSceneList - Error "+e.getMessage());
	        }
    	}
        return eventList;
    }
    
    @Override
    public void setAmazonDevciceDetailsFetchListener(AmazonFetchSomfyDetailsLintener listener) {
    	this.amznFetchSomfyDetailsListener = listener;
    }
    
    /**
     * Stores the listener. Given a context and a device token, it starts FetchIApiDeviceDetails on
     * the serial executor, so fetches run one after another. Without a context or a token the
     * listener is never called.
     */
    @Override
    public void getAmazonDevciceDetails(AmazonFetchSomfyDetailsLintener listener) {
    	this.amznFetchSomfyDetailsListener = listener;
    	
    	SomfyLog.d(logTag, "getAmazonDevciceDetails - context : "+wrtsiConfigurator.context+" listener : "+listener);
		if(wrtsiConfigurator.context!=null){
			List<Device> devices=null;
	    	if(configuration!=null){
	    		devices = configuration.getAllDevices();
	    	}
	    	IotAuthManager.IotTokenFetchListener iotRefrTkn = null;
	    	
	    	String iotAuthToken = IotAuthManager.getDeviceAuthToken(wrtsiConfigurator.context, devices, iotRefrTkn);
	    	SomfyLog.d(logTag, "getAmazonDevciceDetails - iotAuthToken : "+((iotAuthToken!=null) ? "***" : null));
	    	if(iotAuthToken!=null)
	    		new FetchIApiDeviceDetails("Bearer "+iotAuthToken).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
    }
    
    @Override
    public void setIotCommandResponseListener(IotCommandResponseListener listener) {
    	this.iotCommandResponseListener = listener;
    }
    
    /**
     * Uses the shared iotCommandResponseReceiver. The second overload sends the reply to the
     * caller's own receiver, so iotCommandResponseListener is not involved unless that receiver is
     * passed in.
     */
    @Override
    public void sendIotCommand(IDeviceAccessData devicData,String jsonCmd,String iotAuthToken) {
    	
    	cmdHandler.sendCommand(new IotApiCommand(devicData,jsonCmd,iotAuthToken), iotCommandResponseReceiver);
    	
    }
    
    @Override
    public void sendIotCommand(IDeviceAccessData devicData,String jsonCmd,String iotAuthToken,CommandHandler.IResponseReceiver responseReceiver) {
    	
    	cmdHandler.sendCommand(new IotApiCommand(devicData,jsonCmd,iotAuthToken), responseReceiver);
    	
    }
    
    @Override
    public CommandHandler.IResponseReceiver  getIotCommandResponseReceiver() {
    	return iotCommandResponseReceiver;
    }

    /**
     * Signs out of Amazon asynchronously. On success, when a session listener is registered, it
     * nulls the stored result and identity id, clears the cached Cognito credentials, wipes local
     * sync data, then reports onUserLogoutComplete(null). An AuthError is passed through.
     * Exceptions raised while starting the sign-out are swallowed.
     */
    @Override
	public void amznUserLogout(Context context) {
    	try {
	        AuthorizationManager.signOut(context, new Listener<Void, AuthError>() {
	            @Override
	            public void onSuccess(Void response) {
	            	Log.e(logTag, "amznUserLogout - onSuccess."+ response);
	            	if(amznSessionListener!=null){
	            		amznAuthorizeResult = null;
	            		amznCognitoIdentityId = null;
	            		amznCredentialsProvider.clear();
	            		if(amznSyncManager!=null)
	            		amznSyncManager.wipeData();
	            		amznSessionListener.onUserLogoutComplete(null);
	            	}
	            }
	
	            @Override
	            public void onError(AuthError ae) {
	            	Log.e(logTag, "amznUserLogout - " + "Error clearing authorization state.", ae);
	            	if(amznSessionListener!=null)
	            		amznSessionListener.onUserLogoutComplete(ae);
	            }
	        });
    	}catch(Exception e){

    	}

	}
	
	/**
	 * Reuses authUser when the login already supplied one; otherwise it fetches the profile
	 * asynchronously. Both paths write the user to the Cognito dataset before handing it to
	 * onGetAuthUserProfile. A fetch error reports a null user along with the AuthError.
	 */
	@Override
	public void fetchUserDetails(Context context) {
		Log.i(logTag, "fetchUserDetails - authUser="+authUser);
		if(authUser==null){
			User.fetch(context, new Listener<User, AuthError>() {
		    	 @Override
		    	 public void onSuccess(User user) {
		    		 Log.i(logTag, amznSessionListener+" fetchUserDetails onSuccess : "+user);
		    		 authUser = user;
		    		 syncUserDataSet();
		    		 if(amznSessionListener!=null)
		    			 amznSessionListener.onGetAuthUserProfile(authUser,null);
		    	 }
	
		    	 @Override
		    	 public void onError(AuthError ae) {
		    		 SomfyLog.e(logTag, "fetchUserDetails Error : "+ae.getMessage());
		    		 if(amznSessionListener!=null)
		    			 amznSessionListener.onGetAuthUserProfile(null,ae);
		         }
	
		     });
		}else{
			syncUserDataSet();
			if(amznSessionListener!=null)
    			 amznSessionListener.onGetAuthUserProfile(authUser,null);
		}
	    
	}

    /**
     * One listener receives the results of both token broadcasts. deviceCount is the number of
     * devices targeted, and failedDevices holds one entry per failed reply, so successes equal
     * deviceCount minus its size. The get form adds the token text of each successful device,
     * keyed by id.
     */
    public static interface RTXAuthTokenGetListener
    {
        void onResultRTXAuthTokenSet(int deviceCount,Set<FailedDevice> failedDevices);
        void onResultRTXAuthTokenGet(int deviceCount,Set<FailedDevice> failedDevices,HashMap<DeviceID, String> lst);
    }
    
    /**
     * Receives the reply text of an external API command, or null with ET_IO. The device passed is
     * the command's destination.
     */
    public static interface RtxExternalCommandApiListener
    {
        public void onRtxExternalApicommandReceived(ErrorType errType,IDeviceAccessData device, String response);
    }
    
    public static interface AmazonFetchSomfyDetailsLintener
    {
        public void onAmazonFetchComplete(PaginatedQueryList<AmznDynamoDeviceDB> resultList);
        public void onIApiDeviceDetailsFetchComplete(JsonElement details);
    }
    
    /**
     * Result record for one device in a token broadcast. errorCode is the device's generic error
     * byte and stays 0 on an IO or parse failure; isIOError marks a transport failure. There is no
     * equals or hashCode, so each instance is a separate set member even when two share a device
     * id.
     */
    public class FailedDevice
    {
    	private DeviceID deviceId;
    	private int errorCode;
    	private boolean isIOError;
    	
    	public void setDeviceId(DeviceID deviceId) {
    		this.deviceId = deviceId;
    	}
    	public DeviceID getDeviceId () {
    		return deviceId;
    	}
    	
    	public void setErrorCode(int errorCode) {
    		this.errorCode = errorCode;
    	}
    	public int getErrorCode () {
    		return errorCode;
    	}
    	
    	public void setIOError(boolean isIOError) {
    		this.isIOError = isIOError;
    	}
    	public boolean getIOError () {
    		return isIOError;
    	}
    }
    
    /**
     * Counts the replies to one set broadcast. Each reply adds a FailedDevice unless its error
     * byte is 0, and the reply that brings responseCount up to deviceCount calls done(). Example:
     * with 3 devices, one IO error and one error byte of 5, failedDevices has size 2 and the log
     * shows 1/3.
     */
    class RtxAuthTokenSetCmdReceiver implements CommandHandler.IResponseReceiver
    {
        protected int deviceCount = 0;
        protected int responseCount = 0;
        protected Set<FailedDevice> failedDevices = new HashSet<FailedDevice>();

        
        public void init(int dCount)
        {
            deviceCount = dCount;
            responseCount = 0;
            failedDevices.clear();
        }
        
        @Override
        public void onResponse(ICommand cmd, IResponse rsp ,JsonObject jsonReq)
        {
        	// err starts as true, so an IO error, a parse failure and a non-zero byte all count as
        	// failures; only a parsed 0 clears it.
        	boolean err = true;
        	FailedDevice failedDevice = new FailedDevice();
        	failedDevice.setDeviceId(cmd.getDestination().getId());
        	failedDevice.setIOError(rsp.isIoError());
        	if(!rsp.isIoError())
        	{
        		try
        		{
        			byte errCde = GenericRspParser.parseGenericErrorResponse(rsp.data());
        			failedDevice.setErrorCode(errCde);
        			if(errCde==(byte)0)
        				err = false;
        			else
        				err = true;
        		}
        		catch(ParseException ex)
        		{
        			SomfyLog.w("RTX_Command", "ParseEx on exec scene response." + ex.getMessage());
        			ex.printStackTrace();
                    err = true;
        		}
        		catch(Exception e)
        		{
        			SomfyLog.w("RTX_Command", "Exception on exec scene response." + e.getMessage());
        			e.printStackTrace();
        			err =true;
        		}
        	}
        	
        	if(err == true) failedDevices.add(failedDevice);
        	// The >= test still finishes if more replies than expected arrive, but done() then
        	// runs again for each extra reply.
        	if((++responseCount) >= deviceCount)
        	{
        		done();
        	}
        }
        
        /**
         * Gives the listener a copy of the failure set, so a later init that clears failedDevices
         * does not change what the listener received. It then releases the busy flag under the
         * same lock that sendSmfAuthTokenSetcommmand uses.
         */
        public void done()
        {
        	SomfyLog.i("RTX_Command",(deviceCount-failedDevices.size())+"/"+deviceCount+" listener!=null ="+(rtxAuthTokenListener!=null));
            if(rtxAuthTokenListener!=null)
            	rtxAuthTokenListener.onResultRTXAuthTokenSet(deviceCount,new HashSet<FailedDevice>(failedDevices));
            synchronized (WrtsiManager.this)
            {
            	busySmfAuthTokenSetCmd = false;
            }
        }
    }

    /**
     * Counts replies in the same way as the set receiver and also collects the token text of each
     * device whose error byte is 0.
     */
    class RtxAuthTokenGetCmdReceiver implements CommandHandler.IResponseReceiver
    {
        protected  int deviceCount = 0;
        protected int responseCount = 0;
        protected Set<FailedDevice> failedDevices = new HashSet<FailedDevice>();
        protected HashMap<DeviceID, String> devAuthTokenList =
        		new HashMap<DeviceID,String>();
        

        public void init(int dCount)
        {
        	deviceCount = dCount;
            responseCount = 0;
            failedDevices.clear();
            devAuthTokenList.clear();
        }

        @Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
        	boolean err = true;
        	FailedDevice failedDevice = new FailedDevice();
        	failedDevice.setDeviceId(cmd.getDestination().getId());
        	failedDevice.setIOError(rsp.isIoError());
        	
        	if(!rsp.isIoError())
        	{
        		try
        		{
	        		ByteBuffer dt = rsp.data();
	        		byte errCde = GenericRspParser.parseGenericErrorResponse(dt);
	        		failedDevice.setErrorCode(errCde);
	        		if(errCde == (byte)0)
	        		{
	        			err = false;
	        			// The next 20 bytes of the reply are read as the token and decoded with
	        			// the platform default charset.
	        			byte[] authToken = new byte[20];
	        			dt.get(authToken);
	        			String udata = new String(authToken);
	        			devAuthTokenList.put(cmd.getDestination().getId(), udata);
		   			 
	        		}
	        		else
	        		{
	        			err = true;
	        		}
        		}
        		catch(ParseException ex)
        		{
        			Log.w("RTX_Command", "ParseEx on exec scene response." + ex.getMessage());
        			ex.printStackTrace();
        			
        		}
        		catch(Exception e)
        		{
        			Log.w("RTX_Command", "Exception on exec scene response." + e.getMessage());
        			e.printStackTrace();
        			
        		}
        	}
        	
        	if(err == true) failedDevices.add(failedDevice);
        	if((++responseCount) >= deviceCount)
        	{
        		done();
        	}
        }

        public void done()
        {
        	SomfyLog.i("RTX_Command",(deviceCount-failedDevices.size())+"/"+deviceCount+" listener!=null ="+(rtxAuthTokenListener!=null));
            // devAuthTokenList is passed as is, not copied, so the next init clears the very map
            // the listener was given.
            if(rtxAuthTokenListener!=null)
            	rtxAuthTokenListener.onResultRTXAuthTokenGet(deviceCount,new HashSet<FailedDevice>(failedDevices),devAuthTokenList);
            synchronized (WrtsiManager.this)
            {
            	busySmfAuthTokenGetCmd = false;
            }
        }
    }
    
    /**
     * Sends one external API command to a set of devices, one device at a time, until one answers
     * without an IO error. Each send removes its target from deviceList first, so every device is
     * tried at most once. The device with the highest RSSI according to wrtsiEvidence goes first;
     * failing that, any remaining device is used.
     */
    private class RtxExternalApiCommandReceiver implements CommandHandler.IResponseReceiver
    {
        private Set<IDeviceAccessData> deviceList;
    	private int sendIndex;
    	private String apiCommand;
        
    	public RtxExternalApiCommandReceiver(Set<IDeviceAccessData> devList,String strCmd)
    	{
    		deviceList = devList;
    		sendIndex=0;
    		apiCommand = strCmd;
    		
    		SomfyLog.d("WrtsiManager","RtxExternalApiCommandReceiver - sendRtxExternalCommand - deviceList : "+deviceList);
    		sendRtxExternalCommand();
        }
    	
    	private boolean sendRtxExternalCommand()
    	{
    		try
    		{
    			// When no highest-RSSI link is returned, the first element the set's iterator
    			// yields is used instead.
    			IDeviceAccessData highestRssideviceAccess = wrtsiEvidence.getHighestRssimyLink(deviceList);
    			if(highestRssideviceAccess!=null)
    			{
    				deviceList.remove(highestRssideviceAccess);
    				SomfyLog.d("WrtsiManager","RtxExternalApiCommandReceiver - sendRtxExternalCommand - highestRssiDevice : "+highestRssideviceAccess.getId()+" remainig devices : "+deviceList.size());
    				cmdHandler.sendCommand(new RtxExternalApiCommand(highestRssideviceAccess, apiCommand), this);
    			}
    			else if(deviceList!=null)
    			{
    				IDeviceAccessData deviceData = null;
    				for(IDeviceAccessData data : deviceList)
    				{
    					deviceData = data;
    					break;
    				}
    				SomfyLog.d("WrtsiManager","RtxExternalApiCommandReceiver - sendRtxExternalCommand - deviceData : "+deviceData+" remainig devices : "+deviceList.size());
    				if(deviceData!=null)
    				{
    					SomfyLog.d("WrtsiManager","RtxExternalApiCommandReceiver - sendRtxExternalCommand - deviceData : "+deviceData.getId());
    					deviceList.remove(deviceData);
    					cmdHandler.sendCommand(new RtxExternalApiCommand(deviceData, apiCommand), this);
    				}
    				else
    					return false;
    					
    				
    			}

    			// true means a command is now in flight. false means no device is left or an
    			// exception was thrown while picking or sending, and onResponse then reports
    			// ET_IO.
    			return true;
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    			return false;
    		}
    	}
    	
    	/**
    	 * Text decoding matches rtxExternalApiCommandReceiver. A reply that arrives without an IO
    	 * error ends the chain even if its text reports an error. With no listener set nothing
    	 * happens, not even a retry.
    	 */
    	@Override
        public void onResponse(ICommand cmd, IResponse rsp,JsonObject jsonReq)
        {
        	SomfyLog.d("WrtsiManager", "RtxExternalApiCommandReceiver - "+cmd.getDestination()+" Received RTX External API command "+rtxExternalCommandApiListener);
        	if(rtxExternalCommandApiListener!=null)
        	{
        		if(!rsp.isIoError())
            	{
        			ErrorType errType = ErrorType.ET_NONE; 
        			String strData=null;
        			BufferedReader bir  = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(rsp.data().array())));
        			try
        			{
	        			String line="";
	        			String readData = "";
	        			while((line = bir.readLine())!=null)
	        			{
	        				readData+=line;
	        			}
	        			strData = readData;
	        		}catch(Exception e)
        			{
        				errType = ErrorType.ET_IO;
        			}
        				
        			rtxExternalCommandApiListener.onRtxExternalApicommandReceived(errType, cmd.getDestination(),strData);
            	}
            	else
            	{
            		// On an IO error this tries the next remaining device. The listener hears
            		// ET_IO when no device is left or that send throws.
            		if(!sendRtxExternalCommand())
            			rtxExternalCommandApiListener.onRtxExternalApicommandReceived(ET_IO,cmd.getDestination(),null);
            	}
        	}
        }
    }

    /**
     * Builds the API JSON for one device: ids, names, pin and change timestamps, then channels,
     * scenes, events, firmware version and location. It returns null when the device has no named
     * channel or anything throws, a null device included. It returns a bare object holding only
     * Ignore_Send_Command true when a device on firmware 5 or later has a schedule id that is not
     * exactly 4 characters long.
     */
    public static JsonObject getDeviceInfoJsonOnject(IConfiguration configuration,Device device){
    	try{
	    	JsonObject devObj = new  JsonObject();
	    	devObj.addProperty("deviceID", device.getId().toLong());
	    	devObj.addProperty("deviceIcon", device.getName());
	    	devObj.addProperty("deviceName", device.getNameWithoutType());
	    	devObj.addProperty("pin", device.getDevicePin());
	    	devObj.addProperty("deviceConfigLastModifiedTimestamp", device.getLastChanUpdateTs());
			devObj.addProperty("scenesLastModifiedTimestamp", device.getLastScenesUpdateTs());
			devObj.addProperty("timedEventsLastModifiedTimestamp", device.getLastTeventsUpdateTs());
			
			JsonArray chanArray = new JsonArray();
			for (Channel channel : device.getChannels()) {
	            if (channel != null && !TextUtils.isEmpty(channel.getName())) {
	            	JsonObject channelObj = new  JsonObject();
	            	channelObj.addProperty("idx", channel.getIndex());
	            	channelObj.addProperty("name", channel.getName());
	            	
	            	// The type is narrowed to a byte before the top bit is set, so type 10 (0x0A)
	            	// becomes 0x8A. As a signed byte that is -118, and it is written to the JSON
	            	// as that negative number.
	            	byte type = (byte) (channel.getType());
	            	Log.d(logTag,"1>>>>channel Type : "+type);
	            	type = (byte) (type | 0x80);	// always set the flag bit on the type for iotapi
	            	Log.d(logTag,"2>>>>>channel Type : "+type);
	            	channelObj.addProperty("type",type);
 
	            	// channel type 10: sun sensor channel
	            	if(channel.getType()==10){
	            		JsonObject sunOnOffStatusObj = configuration.getSunOnOffStatus(device.getId(),channel.getIndex());
	            		SomfyLog.d(logTag, "SUN On Off Status : "+ sunOnOffStatusObj+" DeviceId : "+device.getId()+" channel name : "+channel.getName()+" index : "+channel.getIndex());
	            		// A sun channel with no stored status gets a default: status 0 with the
	            		// channel-configuration timestamp.
	            		if(sunOnOffStatusObj==null){
	            			sunOnOffStatusObj = new JsonObject();
	            			sunOnOffStatusObj.addProperty("lastModifiedTimestamp", device.getLastChanUpdateTs());
	            			sunOnOffStatusObj.addProperty("status", 0);
	            		}
	            		channelObj.add("sun_exec", sunOnOffStatusObj);
	            	}
	            	chanArray.add(channelObj);
	            }
	        }
			if(chanArray.size()==0)
			{
				SomfyLog.d(logTag, "getDeviceInfoJsonOnject -  empty channel "+device.getId());
				return null;
			}
			devObj.add("channels", chanArray);
			
			JsonArray sceneArray = new JsonArray();
			SceneSetVO scenesVO = configuration.getDeviceScenes(device.getId());
			if(scenesVO!=null){
				for (Scene scene : scenesVO.getSceneSet()) {
					// devFound feeds only the log line. Every named scene is emitted, whether or
					// not the device belongs to it.
					Scene sceneObj = configuration.getScene(scene.getUUID());
					boolean devFound = false;
					if(sceneObj!=null && sceneObj.isDeviceFoundInScene(device.getId())){
						devFound = true;
					}
					SomfyLog.d(logTag, "getDeviceInfoJsonOnject - scene : "+scene.getName()+" deviceFound : "+devFound);
					
	        		if(!TextUtils.isEmpty(scene.getName())){
	        			JsonObject sceneJsonObj = new  JsonObject();
		        		// Uses the same little-endian fold as getDeviceSceneList, so both places
		        		// produce the same numeric scene id.
		        		byte[]sceneByte = scene.getUUID().getBytes();
	                	long schNum = 0;
	                	for(int i=sceneByte.length-1;i>=0;i--) {
	                		schNum<<=8;
	                		schNum+=(sceneByte[i]&0xFF);
	                	}
	                	sceneJsonObj.addProperty("id",schNum );
	                	JsonArray sceneCmdArray = new JsonArray();
	                	// Scans channel indices 0 to 24 and writes them 1-based, so index 0
	                	// appears as channelIdx 1. Entries whose command is CMD_NONE are left out,
	                	// so a scene with none of this device's channels still appears, with an
	                	// empty cmds array.
	                	for(int i=0;i<25;i++){
	                		CommandType cmdCode = scene.getChannelSettingForId(device.getId(), i);
	                		if(cmdCode!=CommandType.CMD_NONE){
	                			JsonObject channelObj = new  JsonObject();
	                			channelObj.addProperty("channelIdx", (i+1));
	                			channelObj.addProperty("method", CommandType.getIApiCommmandName(cmdCode));
	                			sceneCmdArray.add(channelObj);
	                		}
	                	}
	                	sceneJsonObj.add("cmds", sceneCmdArray);
	                	sceneJsonObj.addProperty("name", scene.getName());
	                	sceneJsonObj.addProperty("lastMod", scene.getLastModTs());
	                	sceneArray.add(sceneJsonObj);
	        		}
	        	}
			}
			devObj.add("scenes", sceneArray);
			
			JsonArray eventArray = new JsonArray();
			EventSetVO eventsVO = configuration.getDeviceTEvents(device.getId());
			if(eventsVO!=null){
				for (TimedEvent event : eventsVO.getEventSet()) {
					// As with scenes, devFound is used only in the log line.
					boolean devFound = false;
					for(String sceneUUID:event.getScenes()){
						Scene sceneObj = configuration.getScene(sceneUUID);
						if(sceneObj!=null && sceneObj.isDeviceFoundInScene(device.getId())){
							devFound = true;
						}
	            	}
					SomfyLog.d(logTag, "getDeviceInfoJsonOnject - event : "+event.getName()+" deviceFound : "+devFound);
					
	        		if(!TextUtils.isEmpty(event.getName())){
	        			JsonObject eventJsonObj = new  JsonObject();
		        		int colaMajorVersion = 0;
						// A missing or non-numeric version leaves colaMajorVersion at 0, which
						// selects the older id format below.
						try{
							colaMajorVersion = Integer.parseInt(device.getColaMajorVersion());
						}catch(Exception e){
							
						}
						
						/*
						 * IF FW version >= 5, send 4 digit Schedule Id
						 */
						if(colaMajorVersion >= 5){
							// A recorded new id replaces the event's own id. If the result is
							// still not 4 characters long, the whole device is replaced by the
							// ignore marker, and everything built so far for it is dropped.
							String ScheduleUuid = event.getUUID();
							String tempUuid = configuration.getNewScheduleUuidForOldUuid(event.getUUID());
							if(!TextUtils.isEmpty(tempUuid))
								ScheduleUuid = tempUuid;
							SomfyLog.d("Event_Issue", "FWU latest "+device.getId()+" Event Name : "+event.getName()+" Event UUID : "+event.getUUID()+" long UUID : "+SceneManager.getHexSceneId(event.getUUID())+" scheduleId : "+ScheduleUuid);
							if(ScheduleUuid.length()==4)
								eventJsonObj.addProperty("id",SceneManager.getHexSceneId(ScheduleUuid));
							else
							{
								JsonObject ignoreObj = new JsonObject();
								ignoreObj.addProperty("Ignore_Send_Command", true);
								return ignoreObj;
							}
						}else{
							// Older firmware: a 4-character id is mapped back to its old id when
							// one is recorded. The final id loses its hyphens when it has any, so
							// a-b-c becomes abc; otherwise IotConfigCommands formats it.
							String scheduleUuid = event.getUUID();
							if(event.getUUID().length()==4){
								scheduleUuid = event.getUUID();
								String eventUUID = configuration.getOldScheduleUuidForNewUuid(scheduleUuid);
								if(!TextUtils.isEmpty(eventUUID))
									scheduleUuid = eventUUID;
							}
							SomfyLog.d(logTag, "configureTimedEvent - scheduleUuid : "+scheduleUuid);
							String eventUUID = scheduleUuid.contains("-")?scheduleUuid.replaceAll("-", ""):IotConfigCommands.getformattedSchIdforOlderversion(scheduleUuid);
							eventJsonObj.addProperty("id",eventUUID);
						}
				        
			        	eventJsonObj.addProperty("name", event.getName());
			        	
			        	JsonArray dayArray = new JsonArray();
			        	// daysOfWeek is a bit mask with Monday in bit 0 through Saturday in bit 5
			        	// and Sunday in bit 6, and Sun is written first. Example: 0x41 gives Sun,
			        	// Mon; 0x7F gives all seven days; 0 gives an empty array.
			        	int daysOfWeek = event.getDaysOfWeek();
			        	if ((daysOfWeek & 0x40) != 0) dayArray.add("Sun");
			        	if ((daysOfWeek & 0x01) != 0) dayArray.add("Mon");
			        	if ((daysOfWeek & 0x02) != 0) dayArray.add("Tue");
			        	if ((daysOfWeek & 0x04) != 0) dayArray.add("Wed");
			        	if ((daysOfWeek & 0x08) != 0) dayArray.add("Thu");
			        	if ((daysOfWeek & 0x10) != 0) dayArray.add("Fri");
			        	if ((daysOfWeek & 0x20) != 0) dayArray.add("Sat");
			        	eventJsonObj.add("days", dayArray);
			        	
			        	eventJsonObj.addProperty("disabled", !event.isEnabled());
			        	eventJsonObj.addProperty("lastMod", event.getLastModTimeStamp());
			        	eventJsonObj.addProperty("randomize", event.isRandomize());
			        	
			        	JsonArray sceneIdArray = new JsonArray();
			        	// Lists only scenes that exist and include this device, using ids from
			        	// SceneManager.getHexSceneId rather than the numeric fold used in the
			        	// scenes array above.
			        	for (String sceneUuid : event.getScenes()) {
			        		Scene sObj =configuration.getScene(sceneUuid);
			        		if(sObj!=null && sObj.isDeviceFoundInScene(device.getId()))
			        			sceneIdArray.add(SceneManager.getHexSceneId(sceneUuid));
		                }
			        	eventJsonObj.add("scenes", sceneIdArray);
			        	
			        	// Sunrise takes precedence when both sun tests are true. offset carries
			        	// getSunOffsetMin for sun events and getTimeOfDay otherwise, so its
			        	// meaning depends on type.
			        	if (event.isSunriseBased()){
			        		eventJsonObj.addProperty("type", "sunrise");
			        		eventJsonObj.addProperty("offset", event.getSunOffsetMin());
			        	}else if (event.isSunsetBased()){
			        		eventJsonObj.addProperty("type", "sunset");
			        		eventJsonObj.addProperty("offset", event.getSunOffsetMin());
			        	}else { 
			        		eventJsonObj.addProperty("type", "time");
			        		eventJsonObj.addProperty("offset", event.getTimeOfDay());
			        	}
			        	
			        	Log.v("GDEBUG", "scenes : " + event.getScenes().toString() + 
						" ALL : " + event.toString() + " Array Scenes : " + Arrays.toString(event.getScenes().toArray()));
			        	
			        	eventArray.add(eventJsonObj);
	        		}
	        	}
			}
			devObj.add("events", eventArray);
			// The firmware major and minor versions come next, and latitude and longitude follow
			// only when a NetConfig exists.
			JsonObject fwobj = new  JsonObject();
			fwobj.addProperty("major", device.getDeviceFirmwareMajorVersion());
			fwobj.addProperty("minor", device.getDeviceFirmwareMinorVersion());
			devObj.add("fw", fwobj);
			NetConfig nc = device.getNetConfig();
			if(nc!=null){
				JsonObject lcobj = new  JsonObject();
				lcobj.addProperty("latitude", nc.getLat());
				lcobj.addProperty("longitude", nc.getLon());
				devObj.add("location", lcobj);
			}

			return devObj;
    	}catch(Exception ex){
    		return null;
    	}
    }

	/**
	 * Synchronized on this object, the same monitor that guards the token busy flags. It forwards
	 * to the command handler and swallows any exception.
	 */
	@Override
	public synchronized void cancelAllPendingCommands()
	{
		try
		{
			SomfyLog.d(logTag,"cancelAllPendingCommands");
			cmdHandler.cancelAllPendingCommands();		
		}
		catch(Exception e)
		{
			
		}
		
	}
}
