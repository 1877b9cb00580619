/*
 * Sends device commands over TCP, UDP or an HTTP cloud API and passes each result to the receiver
 * that asked for it. sendCommand wraps an ICommand in a Command that carries a retry budget, a
 * connection type and an optional handshake. It then starts a CmdSendRecvTask and maps the Command
 * to its receiver in activeCommands. The task's onPostExecute passes the result to onResponse,
 * which removes that mapping and calls the receiver. A handshake yields keys that XOR-encode the
 * frame sent and the reply read. Commands with a destination, other than config reads, queue on
 * that device's single-thread executor, and demo mode skips all I/O.
 */
package com.belretec.somfy.behavior;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.belretec.somfy.behavior.configuration.ConfigurationManager;
import com.belretec.somfy.behavior.proto.BinaryResponse;
import com.belretec.somfy.behavior.proto.IBinarySerializable;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.ConfigSerializer;
import com.belretec.somfy.behavior.proto.commands.GetHandshakeCommand;
import com.belretec.somfy.behavior.proto.commands.HandshakeCommandData;
import com.belretec.somfy.behavior.proto.commands.ParseException;
import com.belretec.somfy.behavior.uidummy.DummyConnectionManager;
import com.belretec.somfy.iot.Constants;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotRequestManager;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.view.SomfyLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import retrofit2.Response;

/** This class handles serial commands.
 A serial command is one that is sent after the response for the
 previous command is received.
 */public class CommandHandler {
    private static final String logTag = "CommandHandler";
    /**
     * Attempt budgets picked in sendCommand: connection type 1 gets the UDP count of 9 and every
     * other type gets 3. Inside the task a proxied UDP command drops back to the TCP count on its
     * first attempt.
     */
    private static final int TCP_CMD_RETRY_COUNT = 3;
    private static final int UDP_CMD_RETRY_COUNT = 9;
    protected IConnectionManager conMgr;
    protected IDeviceConnListener devConListener;
    /**
     * Maps each pending Command to the IResponseReceiver that sendCommand was given. Command does
     * not override equals, so keys match by identity, and two sends of the same ICommand get
     * separate entries. sendCommand and the non-demo path of onResponse touch it inside
     * synchronized blocks.
     */
    protected HashMap<Command, Object> activeCommands = new HashMap<Command, Object>();

    /**
     * One lazily created single-thread executor per device id, so that device's tasks run one
     * after another in submission order. executeCommand shuts all of them down and empties the map
     * when a push-COLA-data command arrives, and the next lookup creates a fresh executor.
     */
    private LinkedHashMap<DeviceID, ExecutorService> deviceSerialExecutorServiceList;

    /** Constructor for a CommandHandler */
    public CommandHandler(IConnectionManager conMgr, IDeviceConnListener devConListener) {
        this.conMgr = conMgr;
        this.devConListener = devConListener;
        deviceSerialExecutorServiceList = new LinkedHashMap<DeviceID, ExecutorService>();
    }

    /**
     * Reads one handshake reply frame, whose header bytes are not XOR-encoded. The first two bytes
     * are a little-endian frame length and the next two are a response code. If the code is not
     * 0x05, the code is returned as an Integer and the caller treats that as "no handshake yet".
     * Otherwise the frame length counts the two code bytes, so frameLength - 2 body bytes are
     * read. For example, a header of 0x0A 0x00 allocates 10 bytes and reads 8.
     */
    private Object getHandshakeResponseData(InputStream inputStream, boolean isProxy, int cmdCode) throws IOException, TimeoutException, ParseException {
        int b;
        byte[] buffer = new byte[256];
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        b = bis.read(buffer, 0, 2);
        if (b == 0) {
            // A zero-byte read of the header is reported as a timeout, which the task's catch
            // turns into one spent attempt.
            throw new TimeoutException();
        }
        int frameLength = getIntDataFromByte(null, buffer[0], buffer[1]);
        b = bis.read(buffer, 0, 2);
        int responseCode = getIntDataFromByte(null, buffer[0], buffer[1]);
        if (responseCode != 0x05) {
            SomfyLog.i(logTag, "Handshake command mismatched received command code " + responseCode);
            return responseCode;
        }
        ByteBuffer rec = ByteBuffer.allocate(frameLength);
        frameLength -= 2;
        // Once frameLength reaches 0, the next read asks for zero bytes and returns 0. The
        // frameLength <= 0 check then ends the loop before that zero count can be taken as a
        // timeout.
        do {
            int readBytes = bis.read(buffer, 0, Math.min(frameLength, buffer.length));
            if (readBytes == -1) {
                break;
            }
            if (frameLength <= 0) {
                break;
            }
            frameLength -= readBytes;
            SomfyLog.d(logTag, "readBytes " + readBytes + ", rem - " + frameLength);
            if (readBytes == 0) {
                throw new TimeoutException();
            }
            rec.put(buffer, 0, readBytes);
        } while (true);

        // Flip switches the buffer from writing to reading, so the parser starts at the first body
        // byte and stops at the last byte written.
        rec.flip();

        SomfyLog.i(logTag, "Handshake received for " + cmdCode);
        return ConfigSerializer.parseHandshakeResponse(rec, isProxy);
    }

    /**
     * XORs every byte with a single key byte into a new array and leaves the input untouched. XOR
     * undoes itself, so the same call encrypts and decrypts: 0x41 ^ 0x0F gives 0x4E, and 0x4E ^
     * 0x0F gives 0x41 again.
     */
    private static byte[] EncryptDecryptCommand(byte[] buffer, byte xorKey) {
        byte[] outBuffer = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            outBuffer[i] = (byte) (buffer[i] ^ xorKey);
        }
        return outBuffer;
    }

    /**
     * Builds an unsigned little-endian 16-bit value from the first two bytes, so the result lies
     * in 0 to 65535. With a handshake key, each byte is XORed with xorHandshakeResKey first. For
     * example, bytes 0x34, 0x12 give 0x34 + 0x1200 = 4660. The masks strip Java's sign extension:
     * byte 0xFF as the high byte is -1, shifted it is 0xFFFFFF00, and masked with 0xFFFF it is
     * 0xFF00.
     */
    private static int getIntDataFromByte(HandshakeCommandData handshakeKey, byte... frameLength1) {
        int mask = 0xFF;
        int maskInt = 0xFFFF;
        if (handshakeKey == null) {
            return (frameLength1[0] & mask) + (((frameLength1[1] << 8) & maskInt));
        } else {
            return ((frameLength1[0] ^ handshakeKey.xorHandshakeResKey) & mask) + ((((frameLength1[1] ^ handshakeKey.xorHandshakeResKey) << 8) & maskInt));
        }
    }

    /**
     * Delivers a finished command to its receiver and drops its entry from activeCommands. A
     * missing entry is only logged. In demo mode resp is null, as executeCommand passes it, and
     * the receiver gets a BinaryResponse wrapping an empty 1024-byte buffer. That removal runs
     * outside the lock.
     */
    protected void onResponse(Command cmd, IResponse resp) {
        if (cmd.isDemoApp) {
            IResponseReceiver responseReceiver = (IResponseReceiver) activeCommands.remove(cmd);
            if (responseReceiver != null) {
                ByteBuffer rec = ByteBuffer.allocate(1024);
                BinaryResponse emptyResp = new BinaryResponse(cmd.getDestination(), cmd.getCmdCode(), rec, false, null);
                responseReceiver.onResponse(cmd.cmd, emptyResp, null);
            } else
                Log.e(logTag, "Cannot find receiver for cmd object: " + cmd);
            return;
        }
        if (resp.isIoError()) {
            // Reports how many attempts were used, retryCount - remaining. For example, a budget
            // of 3 that ended at 0 reports 3. When the IoT path returns early, the reported number
            // can be smaller.
            if (devConListener != null && cmd.getDestination() != null) {
                devConListener.onIoError(cmd.getDestination().getId(), cmd.getRetryCount() - cmd.getRemainingRetryCount());
            }
            SomfyLog.w(logTag, "Retrying command " + cmd.getCmdCode() + ". Retries left: " + cmd.getRemainingRetryCount());
        }

        synchronized (activeCommands) {
            IResponseReceiver responseReceiver = (IResponseReceiver) activeCommands.remove(cmd);
            if (responseReceiver != null) {
                // The third argument is the JSON body carried by an IoT HTTP response.
                // Device-socket responses in the task are built with null here.
                responseReceiver.onResponse(cmd.cmd, resp, resp.getIotCommandResponse());
            } else
                Log.e(logTag, "Cannot find receiver for cmd object: " + cmd);
        }
    }

    /**
     * Tasks started by executeCommand that have not yet reached onPostExecute. It lets a
     * push-COLA-data command or cancelAllPendingCommands cancel them all.
     */
    private ArrayList<CmdSendRecvTask> cmdList = new ArrayList<CmdSendRecvTask>();

    /**
     * Routes a wrapped command to a demo timer or to a background CmdSendRecvTask. In demo mode
     * the no-argument Handler binds to the calling thread's Looper, so the caller needs one. That
     * Handler delivers an empty response after DEMO_APP_PROGRESS_INTERVAL ms.
     */
    protected void executeCommand(final Command cmd) {
        Log.d("DeviceFoundIss","executeCommand "+cmd.getCmdCode());
        if (cmd.isDemoApp) {
            if (cmd.isDemoApp) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onResponse(cmd, null);
                    }
                }, DEMO_APP_PROGRESS_INTERVAL);
            }
        } else {
            // A push-COLA-data command first cancels every tracked task, with interruption, and
            // shuts down every per-device executor. Shutdown stops the executors taking new work,
            // and the command below then gets a newly created executor.
            if (cmd.getCmdCode() == ProtoConstants.CMD_SMF_PUSH_COLA_DATA) {
                for (int i = 0; i < cmdList.size(); i++) {
                    CmdSendRecvTask cmdObject = cmdList.get(i);
                    SomfyLog.d(logTag, "isCancelled : " + cmdObject.isCancelled() + " size : " + cmdList.size() + " Status : " + cmdObject.getStatus());
                    cmdObject.cancel(true);
                    SomfyLog.d(logTag, "Status  in loop : " + cmdObject.getStatus());
                }
                cmdList.clear();
                for (ExecutorService service : deviceSerialExecutorServiceList.values()) {
                    if (service != null) {
                        service.shutdown();
                    }
                }
                deviceSerialExecutorServiceList.clear();
            }
            CmdSendRecvTask cmdObject = new CmdSendRecvTask(conMgr);
            // Commands without a destination, and config reads, go to AsyncTask's process-wide
            // serial executor. That executor runs one task at a time across all devices, not just
            // one device.
            if (cmd.getDestination() == null || cmd.getCmdCode() == ProtoConstants.CMD_SMF_CONFIG_GET) {
                cmdList.add(cmdObject);
                cmdObject.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, cmd);
            } else {
                cmdList.add(cmdObject);
                cmdObject.executeOnExecutor(getDeviceExecutorService(cmd.getDestination().getId()), cmd);
            }
        }
    }

    /** Interface for sending back the response. */
    public static interface IResponseReceiver {
        /**
         * cmd is the caller's original ICommand, not the Command wrapper. iotCommandResponse is
         * non-null only when the task took the IoT HTTP path and succeeded.
         */
        void onResponse(ICommand cmd, IResponse resp, JsonObject iotCommandResponse);
    }

    /**
     * Send the given command.
     * The connection type, the retry count and whether a handshake
     * command is sent first are chosen from the device connection listener. */
    public void sendCommand(ICommand cmd, IResponseReceiver rr) {
        // connectionType stays 0, meaning a TCP socket or proxy, unless several conditions hold.
        // The command must not be a raw external-API command without an IoT token. There must be a
        // listener and a destination, and the code must not be one of the three codes
        // isCommandSupportEncryption excludes. Only then is the device asked for its type and
        // whether it needs an encryption handshake.
        short connectionType = 0;

        HandShakeCommand handshakeCmd = null;
        if ((cmd.getRtxExternalCmdDataStr() == null || cmd.getIotAuthToken() != null) && (devConListener != null && cmd.getDestination() != null) && isCommandSupportEncryption(cmd.getCmdCode())) {
            connectionType = (short) devConListener.getDeviceConnectionType(cmd.getDestination().getId());
            if (devConListener.isDeviceSupportEncryption(cmd.getDestination().getId())) {
                long encryptionSecretKey = devConListener.getEncryptionSecretKey();
                handshakeCmd = new HandShakeCommand(new GetHandshakeCommand(cmd.getDestination(), encryptionSecretKey), encryptionSecretKey);
            }
            Log.d(logTag, "connection type=" + connectionType + " Handshake command=" + handshakeCmd);
        }
        Log.d(logTag,cmd.getCmdCode()+">>>>>"+connectionType+">>>>>"+handshakeCmd);
        // COLA open, push and close get 9 attempts over any transport. For example, a TCP device
        // sending PUSH_COLA_DATA gets 9 attempts instead of 3.
        int retryCount = connectionType == 1 ? UDP_CMD_RETRY_COUNT : TCP_CMD_RETRY_COUNT;
        if (cmd.getCmdCode() == ProtoConstants.CMD_SMF_OPEN_COLA_UPDATE || cmd.getCmdCode() == ProtoConstants.CMD_SMF_PUSH_COLA_DATA || cmd.getCmdCode() == ProtoConstants.CMD_SMF_CLOSE_COLA_UPDATE) {
            retryCount = 9;
        }
        Command c = new Command(cmd, retryCount, handshakeCmd, connectionType);
        // The task is started before the receiver is registered. If sendCommand runs on the main
        // thread, onPostExecute cannot run until this method returns, so the mapping exists before
        // delivery.
        executeCommand(c);
        synchronized (activeCommands) {
            activeCommands.containsKey(c);
            activeCommands.put(c, rr);
        }
        SomfyLog.d(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " Mapping cmd " + cmd + " to receiver " + rr));
    }

    public void setDevConListener(IDeviceConnListener devConListener) {
        this.devConListener = devConListener;
    }

    /**
     * Get-or-create under the object lock, so concurrent callers for one device id end up with the
     * same executor. A key stored with a null value is also filled in here.
     */
    public synchronized ExecutorService getDeviceExecutorService(DeviceID deviceId) {
        ExecutorService executorService;

        if (!deviceSerialExecutorServiceList.containsKey(deviceId)) {
            deviceSerialExecutorServiceList.put(deviceId, null);
        }
        executorService = deviceSerialExecutorServiceList.get(deviceId);
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
            deviceSerialExecutorServiceList.put(deviceId, executorService);
        }
        return executorService;
    }

    /**
     * Returns the destination's connection with both flags false and its port replaced by
     * DummyConnectionManager.rtxFmuPort.
     */
    public GenericDeviceConnection getRtxFwuDeviceconnection(IDeviceAccessData accessData) {
        GenericDeviceConnection deviceconnection = conMgr.getDeviceConnection(accessData, false, false);
        deviceconnection.setIpPort(DummyConnectionManager.rtxFmuPort);
        return deviceconnection;
    }

    /**
     * Cancels every tracked task with interruption and forgets them. AsyncTask calls onCancelled
     * instead of onPostExecute for a cancelled task, so its receiver is not called back. Unlike
     * the push-COLA-data path, the per-device executors stay running. Any exception here is
     * swallowed.
     */
    public void cancelAllPendingCommands() {
        try {
            SomfyLog.d(logTag, "cancelAllPendingCommands - pending thread size : " + cmdList.size());
            for (int i = 0; i < cmdList.size(); i++) {
                CmdSendRecvTask cmdObject = cmdList.get(i);
                SomfyLog.d(logTag, "cancelAllPendingCommands - isCancelled : " + cmdObject.isCancelled() + " size : " + cmdList.size() + " Status : " + cmdObject.getStatus());
                boolean cancelled = cmdObject.cancel(true);
                SomfyLog.d(logTag, "cancelAllPendingCommands - Status  in loop : " + cmdObject.getStatus() + " cancel : " + cancelled);
            }
            cmdList.clear();
        } catch (Exception e) {

        }
    }

    /**
     * Only the three listed codes return false. sendCommand then skips the connection-type lookup
     * and the handshake for them, and they go out over TCP with the 3-attempt budget.
     */
    private static boolean isCommandSupportEncryption(int cmdCode) {
        if ((cmdCode == 24578)
                        || (cmdCode == 24579)
                        || (cmdCode == 24580)
                )
            return false;
        else {
            return true;
        }
    }

    /**
     * Codes 3 and 4 get a single attempt; every other code gets the TCP budget of 3.
     */
    final int getCmdRetryCount(int cmdCode) {
        if (cmdCode == 3 || cmdCode == 4) {
            return 1;
        }
        return TCP_CMD_RETRY_COUNT;
    }

    /**
     * Runs one Command's attempt loop on a background executor and delivers the result on the main
     * thread. configuration is assigned only when an IoT auth-code request fails with a status
     * other than 302.
     */
    protected class CmdSendRecvTask extends AsyncTask<Command, Void, Pair<Command, IResponse>> {
        protected IConnectionManager conMgr;
        private IConfiguration configuration;

        /** Constructor for a CmdSendRecvTask */
        public CmdSendRecvTask(IConnectionManager conMgr) {
            this.conMgr = conMgr;
        }

        /**
         * Each pass of the while loop is one attempt. Each attempt picks a connection, then either
         * makes the IoT HTTP call or talks to the device directly, with an optional handshake, a
         * send and a framed read. Failures spend one attempt and clear the handshake key, so the
         * next attempt handshakes again. The loop ends on a returned response, on cancellation, on
         * an exhausted budget or after three failed IoT calls.
         */
        protected Pair<Command, IResponse> doInBackground(Command... cmds) {
            Command cmd = cmds[0];
            final int iapMaxRetryCount = 3;
            // Start time kept for the execution-time log; it covers all attempts, not just the
            // last one.
            long s = System.currentTimeMillis();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (cmd.getRemainingRetryCount() > 0 && !isCancelled()) {
                try {
                    GenericDeviceConnection deviceconnection;
                    // The last attempt asks for a connection with its third flag set and closes
                    // that connection's sockets first. It also clears any handshake key, so a
                    // handshake command handshakes again from scratch.
                    if (cmd.getRemainingRetryCount() == 1) {
                        boolean isHandshake = cmd.handShakeCommand != null || cmd.handshakeCommandResponseData != null;
                        deviceconnection = conMgr.getDeviceConnection(cmd.getDestination(), isHandshake, true);
                        deviceconnection.closeSockets();
                        cmd.handshakeCommandResponseData = null;
                        SomfyLog.d(logTag, "Last retry Send In Proxy " + deviceconnection.isProxy);
                    } else if (cmd.handShakeCommand == null && cmd.handshakeCommandResponseData == null) {
                        deviceconnection = conMgr.getDeviceConnection(cmd.getDestination(), false, false);
                    } else {
                        // Handshake commands cache their connection on the Command and reuse it on
                        // every attempt except the last.
                        if (cmd.deviceConnection == null) {
                            deviceconnection = conMgr.getDeviceConnection(cmd.getDestination(), true, false);
                            cmd.deviceConnection = deviceconnection;
                        } else {
                            deviceconnection = cmd.deviceConnection;
                        }

                    }
                    if (cmd.connectionType == 1) {
                        // The remaining count equals 9 only on the first attempt of a UDP budget.
                        // A UDP command that turns out to be proxied therefore drops from 9
                        // attempts to the TCP count of 3.
                        if (deviceconnection.isProxy && cmd.getRemainingRetryCount() == 9) {
                            cmd.retryCount = TCP_CMD_RETRY_COUNT;
                            cmd.remainigRetryCount = TCP_CMD_RETRY_COUNT;
                        }
                    }
                    if (cmd.getCmdCode() == ProtoConstants.CMD_SMF_TIME_SET) {
                        // A time-set command through a proxy is not sent at all. It returns at
                        // once with the same error flag as the final failure response.
                        if (deviceconnection.isProxy) {
                            IResponse resp = new BinaryResponse(cmd.getDestination(),
                                    cmd.getCmdCode(), null, true, null);
                            return new Pair<Command, IResponse>(cmd, resp);
                        }
                    }

                    if (cmd.cmd.getRtxExternalCmdDataStr() != null && cmd.getIotAuthToken() == null) {
                        // A raw external-API command without an IoT token is sent to port 44100
                        // instead of the connection's usual port.
                        deviceconnection.ipPort = 44100;
                    }
                    // Both the wrapper and the inner command are told whether this attempt uses a
                    // proxy, so either one reports the path in use.
                    cmd.setProxy(deviceconnection.isProxy);
                    cmd.cmd.setProxy(deviceconnection.isProxy);

                    //Execute IOT command
                    String requestParams = cmd.cmd.getRtxExternalCmdDataStr();
                    // The inner command is read through cmd.cmd because
                    // Command.getRtxExternalCmdDataStr returns null. The HTTP path needs request
                    // JSON, an auth token, and either a proxy connection or command code 0x00.
                    if (requestParams != null && cmd.cmd.getIotAuthToken() != null && (deviceconnection.isProxy || cmd.getCmdCode() == 0x00)) {
                        SomfyLog.d(logTag, "******************IOT COMMAND START ******************" + cmd.getDestination());
                        SomfyLog.d(logTag, "execute IOT command request params : " + cmd.cmd.getRtxExternalCmdDataStr());
                        Gson gson = new Gson();
                        JsonObject params = gson.fromJson(cmd.cmd.getRtxExternalCmdDataStr(), JsonObject.class);
                        // A synchronous Retrofit call made on this background thread, with the
                        // token sent as a Bearer Authorization value.
                        Response response = IotRequestManager.getInstance().executeIotCommand("Bearer " + cmd.getIotAuthToken(), params).execute();
                        if (response != null) {

                            if (response.isSuccessful()) {
                                SomfyLog.d(logTag, "IOT command executed Successfully. Response : " + response.body());
                                // A successful call yields response code 0, no binary body, and
                                // the HTTP JSON body for the receiver.
                                IResponse res = new BinaryResponse(cmd.getDestination(), 0, null, false, (JsonObject) response.body());
                                return new Pair<Command, IResponse>(cmd, res);
                            } else {
                                // iapRetryCount is separate from the attempt budget. Failure 1
                                // spends one attempt and retries. Failure 2 with status 400 to 599
                                // refreshes the token and retries without spending an attempt.
                                // Failure 3 leaves the loop with the error response.
                                cmd.iapRetryCount += 1;
                                if (cmd.iapRetryCount == iapMaxRetryCount || cmd.iapRetryCount > iapMaxRetryCount) {
                                    break;
                                }

                                // only the second failure with a client or server error refreshes the token
                                if (cmd.iapRetryCount == 2 && response.code() >= 400 && response.code() < 600) {
                                    try {
                                        SomfyLog.e("IOT_LOG", "executeIotCommand - onResponse :" + response.errorBody().string() + " code : " + response.code());
                                    } catch (Exception e) {
                                        //Empty block
                                    }

                                    SomfyLog.e(logTag, "IOT Token Expired.");
                                    DBManager dbManager = DBManager.getDBInstance();
                                    if (dbManager != null) {
                                        List<DeviceID> deviceIdList = new ArrayList<>();
                                        deviceIdList.add(cmd.getDestination().getId());
                                        // The auth-code request is expected to fail with a 302
                                        // redirect whose location header carries the code. A
                                        // successful reply changes nothing and falls through to
                                        // the retry below with the current token.
                                        Response authTokenResponse = IotAuthManager.fetchIotAuthCodeInBackground(dbManager.context, deviceIdList, cmd.getDestination().getDevicePin()).execute();
                                        SomfyLog.d(logTag, "authTokenResponse : " + authTokenResponse.isSuccessful());
                                        if (!authTokenResponse.isSuccessful()) {
                                            if (authTokenResponse.code() == 302) {
                                                String authCodeKey = authTokenResponse.headers().get("location");
                                                String authCode = IotAuthManager.getAuthCodeFromUrl(authCodeKey);
                                                SomfyLog.d("IOT_LOG", "authCode received : " + !TextUtils.isEmpty(authCode));

                                                if (!TextUtils.isEmpty(authCode)) {
                                                    Response<JsonElement> response1 = IotAuthManager.fetchIotAuthTokenInBackground(dbManager.context, cmd.getDestination().getId(), authCode, cmd.getDestination().getDevicePin()).execute();

                                                    if (response1.isSuccessful()) {
                                                        IotAuthManager.setDeviceAuthToken(dbManager.context, cmd.getDestination().getId().getDeviceId(), response1.body(), cmd.getDestination().getDevicePin());
                                                        // Command.setIotAuthToken writes to the inner
                                                        // command, so the next attempt's HTTP call uses the
                                                        // new token.
                                                        cmd.setIotAuthToken(IotAuthManager.getDeviceAuthToken(dbManager.context, null, null));
                                                    } else {
                                                        try {
                                                            SomfyLog.e("IOT_LOG", "fetchIotAuthTokenInBackground - onResponse :" + response1.errorBody().string() + " code : " + response1.code());
                                                        } catch (Exception e) {
                                                            //Empty block
                                                        }
                                                        // If the token fetch fails, one attempt is spent and
                                                        // an error response is returned at once instead of
                                                        // retrying.
                                                        cmd.decrementRemainingRetrycount();
                                                        IResponse res = new BinaryResponse(cmd.getDestination(), cmd.getCmdCode(), null, true, null);
                                                        return new Pair<Command, IResponse>(cmd, res);
                                                    }
                                                }
                                            } else {
                                                // Any status other than 302 starts the auth
                                                // countdown timer for all configured devices. It
                                                // then returns an error response straight away.
                                                configuration = new ConfigurationManager(dbManager.context);
                                                IotAuthManager.startCountDownTimer(Constants.timer, dbManager.context, configuration == null ? null : configuration.getAllDevices());
                                                try {
                                                    SomfyLog.e("IOT_LOG", "fetchIotAuthCodeInBackground - onResponse :" + authTokenResponse.errorBody().string() + " code : " + authTokenResponse.code());
                                                } catch (Exception e) {
                                                    //Empty block
                                                }
                                                cmd.decrementRemainingRetrycount();
                                                IResponse res = new BinaryResponse(cmd.getDestination(), cmd.getCmdCode(), null, true, null);
                                                return new Pair<Command, IResponse>(cmd, res);
                                            }
                                        }
                                        // Retries after a token refresh attempt without spending
                                        // an attempt. This is also reached when the redirect
                                        // carried no auth code.
                                        continue;
                                    }
                                } else {
                                    // A first failure, or a second failure outside 400 to 599,
                                    // spends one attempt and retries.
                                    cmd.decrementRemainingRetrycount();
                                    SomfyLog.d(logTag, "IOT command failed. Retry count :" + cmd.getRemainingRetryCount() + " respose body : " + response.body() + " Error body : " + response.errorBody());
                                    if (response.errorBody() != null) {
                                        SomfyLog.e(logTag, "IOT Command Error : " + response.errorBody().string() + " code : " + response.code());
                                    }
                                    continue;
                                }
                            }
                        }
                    }

                    SomfyLog.d(logTag, "Execute normal command " + cmd.cmd.getRtxExternalCmdDataStr());
                    BufferedOutputStream bos = null;
                    SocketChannel channel = null;
                    DatagramSocket udpSocket = null;
                    // A nonzero connection type on a direct connection uses UDP; proxies and type
                    // 0 use a TCP socket channel. The flag passed to createSocketChannel is true
                    // only for commands with no handshake involved.
                    if (cmd.connectionType != 0 && !deviceconnection.isProxy) {
                        udpSocket = deviceconnection.createUdpSocket(cmd.getCmdCode());
                    } else {
                        channel = deviceconnection.createSocketChannel(cmd.handShakeCommand == null && cmd.handshakeCommandResponseData == null);
                    }
                    // Send the handshake first when the command needs one and has no key yet
                    if (cmd.handShakeCommand != null && cmd.handshakeCommandResponseData == null) {
                        // The handshake is serialised in memory first, so it goes out as one TCP
                        // write or one datagram.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        cmd.handShakeCommand.toBinary(baos);
                        if (channel != null) {
                            bos = new BufferedOutputStream(channel.socket().getOutputStream());
                            bos.write(baos.toByteArray(), 0, baos.toByteArray().length);
                            bos.flush();
                            SomfyLog.i(logTag, "Sending TCP Handshake for Command=" + cmd.getCmdCode() + " DeviceId=" + ((cmd.getDestination() != null ? cmd.getDestination().getId() : "")));
                        } else if (udpSocket != null) {
                            udpSocket.send(new DatagramPacket(baos.toByteArray(), 0, baos.toByteArray().length));
                            SomfyLog.i(logTag, "Sending UDP Handshake for Command=" + cmd.getCmdCode() + " DeviceId=" + ((cmd.getDestination() != null ? cmd.getDestination().getId() : "")));
                        }
                        Object handShakeReceive = null;
                        // Over UDP, replies whose code does not match the handshake are skipped
                        // with a 500 ms pause until the handshake reply arrives. Over TCP the loop
                        // reads one reply only.
                        do {
                            InputStream is = null;
                            if (channel != null) {
                                is = channel.socket().getInputStream();
                            } else if (udpSocket != null) {

                                // A 256-byte datagram buffer; only the received length is copied
                                // into the stream that is parsed.
                                byte[] packetData = new byte[256];
                                DatagramPacket dgp = new DatagramPacket(packetData, 0, packetData.length);
                                udpSocket.receive(dgp);
                                byte[] receivedData = new byte[dgp.getLength()];
                                System.arraycopy(dgp.getData(), 0, receivedData, 0, dgp.getLength());
                                is = new ByteArrayInputStream(receivedData);
                            }
                            handShakeReceive = getHandshakeResponseData(is, deviceconnection.isProxy, cmd.getCmdCode());
                            if (handShakeReceive instanceof HandshakeCommandData) {
                                // Stores the keys from the reply and attaches the shared secret
                                // key, which switches the send and receive below to XOR encoding.
                                cmd.setHandshakeCmdData((HandshakeCommandData) handShakeReceive);
                            } else {
                                Thread.sleep(500);
                            }
                        } while (!(handShakeReceive instanceof HandshakeCommandData)
                                && (handShakeReceive instanceof Integer) && channel == null);
                    }
                    IResponse resp = null;
                    if (cmd.cmd.getRtxExternalCmdDataStr() != null && cmd.getIotAuthToken() == null) {
                        // send non-somfy API command to device
                        byte [] jsonBytes = (cmd.cmd.getRtxExternalCmdDataStr()).getBytes();
                        bos = new BufferedOutputStream(channel.socket().getOutputStream());
                        bos.write(jsonBytes);
                        bos.flush();
                        bos = null;
                        SomfyLog.d(logTag,"Sending RTX External API Command "+cmd.cmd.getRtxExternalCmdDataStr());
                    } else {
                        // send somfy API command to device
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The command frame is XORed with xorEncryptionKey once a handshake
                        // succeeded. Replies are later decoded with a different key,
                        // xorHandshakeResKey.
                        cmd.toBinary(baos);
                        byte[] outBuffer = null;
                        if (cmd.handshakeCommandResponseData != null) {
                            outBuffer = EncryptDecryptCommand(baos.toByteArray(), cmd.handshakeCommandResponseData.xorEncryptionKey);
                        } else {
                            outBuffer = baos.toByteArray();
                        }
                        if (cmd.connectionType != 0 && !deviceconnection.isProxy) {
                            // UDP sends go out in 1024-byte datagrams with 500 ms between them.
                            // For example, 2500 bytes goes out as offset 0 size 1024, offset 1024
                            // size 1024, then offset 2048 size 452. The logged Size value is the
                            // count still left after each step, not the chunk size.
                            final int windowSize = 1024;
                            int calculateSize = outBuffer.length;
                            Log.i(logTag, "size=" + outBuffer.length);
                            boolean isCompleted = false;
                            int offset = 0;
                            while (!isCompleted) {
                                int size = windowSize;
                                if (calculateSize > windowSize) {
                                    calculateSize -= windowSize;
                                } else {
                                    isCompleted = true;
                                    size = calculateSize;
                                }
                                udpSocket.send(new DatagramPacket(outBuffer, offset, size));
                                SomfyLog.d(logTag, (cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " UDP Command Sending for Command " + cmd.getCmdCode());
                                SomfyLog.i(logTag, (cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " command code : " + cmd.getCmdCode() + " UDP Command Offset=" + offset + " Size=" + calculateSize + " Data length=" + size + " isCompleted=" + isCompleted);
                                offset += windowSize;
                                if (!isCompleted)
                                    Thread.sleep(500);
                            }
                        } else {
                            // TCP writes the whole frame at once and relies on the socket stream
                            // for any splitting.
                            bos = new BufferedOutputStream(channel.socket().getOutputStream());
                            bos.write(outBuffer, 0, outBuffer.length);
                            bos.flush();
                            bos = null;
                            SomfyLog.d(logTag, (cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " Sending Command " + cmd.getCmdCode());
                        }
                    }
                    byte[] buffer = new byte[256];
                    BufferedInputStream bis;
                    int b;
                    int frameLength = 0;
                    int responseCode = 0;
                    // Reads response headers until one carries this command's code. Only UDP loops
                    // here; with a TCP channel the first header is used whatever its code.
                    do {
                        SomfyLog.d(logTag, "Receive Command Response");
                        buffer = new byte[256];
                        InputStream inputStream = null;

                        /** UDP responses may arrive in several packets; collect them until the frame is complete **/
                        if (cmd.connectionType != 0 && !deviceconnection.isProxy) {

                            // The first datagram's two header bytes, decoded with the handshake
                            // key if present, give frameLen, and later datagrams are appended.
                            // Receiving continues while the collected length is below frameLen.
                            // For example, with frameLen 3000, datagrams of 1400, 1400 and 200
                            // bytes stop at 3000. With frameLen 0, it continues while each
                            // datagram fills UDP_MAX_DATA_SIZE.
                            byte[] partialData = null;
                            int length;
                            int frameLen = 0;
                            boolean loopReceive = false;
                            do {
                                byte[] data = new byte[2048];
                                DatagramPacket dgp = new DatagramPacket(data, 0, data.length);
                                udpSocket.receive(dgp);
                                if (partialData == null) {
                                    partialData = new byte[dgp.getLength()];
                                    System.arraycopy(dgp.getData(), 0, partialData, 0, dgp.getLength());
                                    frameLen = getIntDataFromByte(cmd.handshakeCommandResponseData, partialData[0], partialData[1]);
                                } else {
                                    byte temp[] = partialData;
                                    partialData = new byte[temp.length + dgp.getLength()];
                                    System.arraycopy(temp, 0, partialData, 0, temp.length);
                                    System.arraycopy(dgp.getData(), 0, partialData, temp.length, dgp.getLength());
                                }
                                length = partialData.length;
                                if (frameLen == 0) {
                                    loopReceive = dgp.getLength() >= UDP_MAX_DATA_SIZE;
                                } else {
                                    loopReceive = length < frameLen;
                                }
                                // For command code 0x300, a datagram between 1025 and 1451 bytes
                                // ends collection whatever the frame length says.
                                if (cmd.getCmdCode() == 0x300 && (dgp.getLength() > 1024 && dgp.getLength() < 1452))
                                    loopReceive = false;

                                SomfyLog.d(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " command code=" + cmd.getCmdCode() + " Frame length=" + frameLen + " Packet length=" + dgp.getLength() + " received data length=" + partialData.length + " canContinue=" + loopReceive));
                                if (loopReceive)
                                    Thread.sleep(500);
                            } while (loopReceive);
                            inputStream = new ByteArrayInputStream(partialData);
                        } else {
                            inputStream = channel.socket().getInputStream();
                            // Raw external replies are read as characters until end of stream, a
                            // NUL character, or the reader having nothing buffered. A socket
                            // timeout is rethrown and, as an IOException, spends one attempt.
                            // Other read errors keep whatever text was collected.
                            if (cmd.cmd.getRtxExternalCmdDataStr() != null && cmd.getIotAuthToken() == null) {
                                InputStreamReader reader;

                                String responseString = null;

                                reader = new InputStreamReader(inputStream);

                                StringBuffer apiResponse = new StringBuffer();

                                try {

                                    while (true) {
                                        int data = reader.read();
                                        if (data == -1 || data == 0) {
                                            break;
                                        }
                                        apiResponse.append((char) data);
                                        if (!reader.ready()) {
                                            break;
                                        }
                                    }

                                } catch (SocketTimeoutException se) {
                                    Log.d(logTag, "SocketTimeoutException>>>>>>" + se.getMessage());
                                    se.printStackTrace();
                                    throw se;
                                } catch (Exception e) {
                                    Log.d(logTag, "Exception>>>>>>" + e.getMessage());
                                    e.printStackTrace();
                                }

                                reader = null;
                                responseString = apiResponse.toString();

                                SomfyLog.d(logTag, apiResponse + " response string=" + responseString);

                                // The reply string is never null here, so any text, even empty,
                                // closes the channel. It is then returned with response code 0,
                                // the value responseCode still holds.
                                if (responseString != null) {
                                    if (channel != null) {
                                        channel.close();
                                        channel = null;
                                    }
                                    ByteBuffer rec = ByteBuffer.wrap(responseString.getBytes());
                                    resp = new BinaryResponse(cmd.getDestination(),
                                            responseCode, rec, false, null);
                                    return new Pair<Command, IResponse>(cmd, resp);
                                }
                            }
                        }
                        bis = new BufferedInputStream(inputStream);
                        // Header: a two-byte little-endian frame length, then a two-byte response
                        // code. Both are decoded with the handshake key when one is set, so an
                        // encrypted reply with header bytes 0x34, 0x12 reads as a different
                        // length.
                        b = bis.read(buffer, 0, 2);
                        if (b == 0) {
                            throw new TimeoutException();
                        }
                        frameLength = getIntDataFromByte(cmd.handshakeCommandResponseData, buffer[0], buffer[1]);
                        b = bis.read(buffer, 0, 2);
                        responseCode = getIntDataFromByte(cmd.handshakeCommandResponseData, buffer[0], buffer[1]);
                        SomfyLog.d(logTag, (cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " Receive Command Response for " + responseCode + " bRead : " + b + " frameLength : " + frameLength);
                    } while ((responseCode != cmd.getCmdCode()) && channel == null);

                    /** Only accept the response if the device pin has not changed
                     * since the command was created.
                     * **/
                    short currentApp = 0;
                    // The response is accepted only if the saved device_pin still equals the pin
                    // captured when the Command was built. Without a DBManager instance both sides
                    // default to 0.
                    DBManager dbManager = DBManager.getDBInstance();
                    if (dbManager != null) {
                        currentApp = (short) PreferenceManager.getDefaultSharedPreferences(dbManager.context).getInt("device_pin", 0);
                    }

                    if (currentApp == cmd.currentAppPin) {
                        ByteBuffer rec;
                        // A frame length of 0 means read until end of stream or a zero-byte read.
                        // Nothing at all is treated as the device being offline and raises a
                        // timeout that spends one attempt.
                        if (frameLength == 0) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
                            int bytesRead = 0;
                            while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
                                if (bytesRead == 0)
                                    break;
                                baos.write(buffer, 0, bytesRead);
                            }
                            int size = baos.size();
                            if (size == 0) {
                                SomfyLog.e(logTag, "device offline");
                                throw new TimeoutException();

                            }
                            rec = ByteBuffer.wrap(baos.toByteArray());
                        } else {
                            rec = ByteBuffer.allocate(frameLength);

                            // As in the handshake reader, the length counts the two code bytes
                            // already consumed. A length of 10 therefore reads 8 body bytes into a
                            // 10-byte buffer.
                            frameLength -= 2;
                            do {
                                int readBytes = bis.read(buffer, 0, Math.min(frameLength, buffer.length));
                                if (readBytes == -1) {
                                    break;
                                }
                                if (frameLength <= 0) {
                                    break;
                                }
                                frameLength -= readBytes;
                                SomfyLog.d(logTag, "readBytes " + readBytes + ", rem - " + frameLength);
                                if (readBytes == 0) {
                                    throw new TimeoutException();
                                }
                                rec.put(buffer, 0, readBytes);
                            } while (true);
                            if (bis.available() > 0) {
                                SomfyLog.w(logTag, cmd.getCmdCode() + " left " + bis.available() + " extra bytes.");
                            }
                        }
                        // Sockets are closed when there is no handshake command, or when the
                        // handshake finished and left a key. A handshake command still without a
                        // key keeps its socket open.
                        if (cmd.handShakeCommand == null) {
                            bis.close();
                            bis = null;
                            if (channel != null) {
                                channel.close();
                                channel = null;
                            } else if (udpSocket != null) {
                                udpSocket.close();
                                udpSocket = null;
                            }
                        } else if (cmd.handshakeCommandResponseData != null) {
                            bis.close();
                            bis = null;
                            if (channel != null) {
                                channel.close();
                                channel = null;
                            } else if (udpSocket != null) {
                                udpSocket.close();
                                udpSocket = null;
                            }
                        }
                        // s becomes the time in milliseconds since the task started, counted
                        // across all attempts.
                        s = System.currentTimeMillis() - s;
                        SomfyLog.d("TIME_CHECK", "Remaining Retry=" + cmd.getRemainingRetryCount() + " Command Code=" + cmd.getCmdCode() + " Execution Time=" + s);

                        rec.flip();
                        Log.d("UDP_SCOKET", (cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " REsponse Received for command " + cmd.getCmdCode());

                        if (cmd.handshakeCommandResponseData == null) {
                            resp = new BinaryResponse(cmd.getDestination(),
                                    responseCode, rec, false, null);
                            return new Pair<Command, IResponse>(cmd, resp);
                        } else {
                            // Only the bytes written, up to the buffer's limit after flip, are
                            // decoded with the reply key. An empty body decodes the whole backing
                            // array.
                            byte[] buffingRecData = EncryptDecryptCommand(rec.limit() > 0 ? Arrays.copyOf(rec.array(), rec.limit()) : rec.array(), cmd.handshakeCommandResponseData.xorHandshakeResKey);
                            SomfyLog.d("TEST", cmd.getCmdCode() + " remainigRetryCount=" + cmd.remainigRetryCount + " response=" + buffingRecData[0]);
                            // A decoded first byte of 8 while more than one attempt remains is
                            // treated as a device error. The attempt is spent and the key is
                            // cleared, so the next attempt handshakes again. On the last attempt
                            // the 8 is passed to the receiver as a normal response.
                            if (cmd.remainigRetryCount > 1 && buffingRecData.length > 0 && buffingRecData[0] == 8) {
                                // device answered with error code 8: retry the command
                            } else {
                                resp = new BinaryResponse(cmd.getDestination(),
                                        responseCode, ByteBuffer.wrap(buffingRecData), false, null);
                                return new Pair<Command, IResponse>(cmd, resp);
                            }
                            cmd.decrementRemainingRetrycount();
                            cmd.handshakeCommandResponseData = null;
                        }
                    } else {
                        //decrement remainigRetryCount
                        cmd.decrementRemainingRetrycount();
                    }
                } catch (ConnectException e) {
                    // Each catch logs, spends one attempt and clears the handshake key so the next
                    // attempt starts with a new handshake. The catches differ only in the
                    // exception type they match.
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                } catch (TimeoutException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                } catch (IOException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                } catch (IndexOutOfBoundsException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                } catch (ParseException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                } catch (InterruptedException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                } catch (JsonSyntaxException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                } catch (NullPointerException e) {
                    SomfyLog.e(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Error=" + e.toString()), e);
                    cmd.decrementRemainingRetrycount();
                    cmd.handshakeCommandResponseData = null;
                }
                SomfyLog.d(logTag, ((cmd.getDestination() != null ? cmd.getDestination().getId() : "") + " For command=" + cmd.getCmdCode() + " Remaining Retry : " + cmd.getRemainingRetryCount() + " isCancelled : " + isCancelled()));
            }
            // Reached when attempts run out, the task is cancelled, or three IoT calls fail. The
            // response carries the command's own code and the error flag, and a cancelled task's
            // result is dropped by AsyncTask.
            IResponse errorResp = new BinaryResponse(cmd.getDestination(),
                    cmd.getCmdCode(), null, true, null);
            return new Pair<Command, IResponse>(cmd, errorResp);
        }

        /**
         * Runs on the main thread: passes the result to the receiver through onResponse, then
         * removes this task from cmdList.
         */
        protected void onPostExecute(Pair<Command, IResponse> result) {
            SomfyLog.d(logTag, ((result.first.getDestination() != null ? result.first.getDestination().getId() : "") + " Received response for cmd: " + result.first.getCmdCode() + " wirh IOError=" + result.second.isIoError()));
            onResponse(result.first, result.second);
            cmdList.remove(this);
        }

        /**
         * A cancelled task only logs its status here; its receiver gets no callback and its
         * activeCommands entry is not removed.
         */
        protected void onCancelled() {
            super.onCancelled();
            SomfyLog.d(logTag, "onCancelled " + getStatus());
        }
    }

    /**
     * Sent before the real command when the device needs encryption. It passes destination, code,
     * fields and serialisation through to the wrapped handshake command and keeps the shared
     * secret key. setHandshakeCmdData later copies that key into the handshake key data. Its IoT
     * and external-API getters return null and the matching setters do nothing, so the task sends
     * it as a plain binary frame.
     */
    protected static class HandShakeCommand implements ICommand {

        public boolean isProxy;
        public ICommand handshakeCmd;
        public long encryptionKey;
        public short currentAppPin = 0;

        public HandShakeCommand(ICommand handshakeCmd, long encryptionKey) {
            this.handshakeCmd = handshakeCmd;
            this.isProxy = false;
            this.encryptionKey = encryptionKey;
        }

        @Override
        public final IDeviceAccessData getDestination() {
            return handshakeCmd.getDestination();
        }

        @Override
        public final int getCmdCode() {
            return handshakeCmd.getCmdCode();
        }

        @Override
        public final void toBinary(OutputStream out) throws IOException {
            this.handshakeCmd.toBinary(out);
        }

        @Override
        public final IBinarySerializable[] getFields() {
            return handshakeCmd.getFields();
        }

        @Override
        public boolean isProxy() {
            return isProxy;
        }

        @Override
        public void setProxy(boolean isProxy) {
            this.isProxy = isProxy;
        }

        @Override
        public String getIotAuthToken() {
            return null;
        }

        @Override
        public void setIotAuthToken(String iotAuthToken) {

        }

        @Override
        public void setRtxExternalCmdDataStr(String extCmdData) {

        }

        @Override
        public String getRtxExternalCmdDataStr() {
            return null;
        }
    }

    /** Represents a command to be sent, including response handling */
    protected static class Command implements ICommand {
        /**
         * The caller's command; the task reads its external-API string and token through this
         * field.
         */
        public ICommand cmd;
        /**
         * Keys from a successful handshake. null means no handshake yet or one cleared after a
         * failure, and then frames go out unencrypted and headers are read unencoded.
         */
        public HandshakeCommandData handshakeCommandResponseData;
        /**
         * 0 selects TCP in the task; any other value selects UDP unless the connection is a proxy.
         */
        public short connectionType;
        /**
         * Total attempt budget, reported in onResponse. The task lowers it to the TCP count when a
         * UDP command turns out to be proxied.
         */
        public int retryCount;
        public boolean isProxy;
        public HandShakeCommand handShakeCommand;
        /**
         * Connection reused across attempts of a handshake command; it is set on that command's
         * first attempt.
         */
        public GenericDeviceConnection deviceConnection;
        public String isAuthToken;
        /**
         * device_pin captured at construction and compared with the saved value before a device
         * response is accepted.
         */
        public short currentAppPin = 0;
        private int remainigRetryCount;
        /*
             * IOT count
             * */
        private int iapRetryCount = 0;
        protected IConfiguration config = null;
        /**
         * Read once from the App_Demo_Mode preference at construction; when true, executeCommand
         * and onResponse skip all I/O.
         */
        private boolean isDemoApp = false;

        /** Constructor */
        public Command(ICommand cmd, int retryCount, HandShakeCommand handshakeCmd, short connectionType) {
            this.cmd = cmd;
            this.retryCount = retryCount;
            this.remainigRetryCount = retryCount;
            this.isProxy = false;
            this.handShakeCommand = handshakeCmd;
            DBManager dbManager = DBManager.getDBInstance();
            if (dbManager != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dbManager.context);
                currentAppPin = (short) prefs.getInt("device_pin", 0);
                isDemoApp = prefs.getBoolean("App_Demo_Mode", false);
            }
            this.connectionType = connectionType;
        }

        @Override
        public final IDeviceAccessData getDestination() {
            return cmd.getDestination();
        }

        @Override
        public final int getCmdCode() {
            return cmd.getCmdCode();
        }

        @Override
        public final void toBinary(OutputStream out) throws IOException {
            this.cmd.toBinary(out);
        }

        @Override
        public final IBinarySerializable[] getFields() {
            return cmd.getFields();
        }

        @Override
        public boolean isProxy() {
            return isProxy;
        }

        @Override
        public void setProxy(boolean isProxy) {
            this.isProxy = isProxy;
        }

        /**
         * Needs handShakeCommand to be set, because its secret key is copied into the new key
         * data. The task calls this only after sending that handshake.
         */
        public void setHandshakeCmdData(HandshakeCommandData handshakeCommandResponseData) {
            this.handshakeCommandResponseData = handshakeCommandResponseData;
            this.handshakeCommandResponseData.setEncryptionKey(handShakeCommand.encryptionKey);
            Log.d(logTag, handshakeCommandResponseData + "");
        }

        public HandshakeCommandData getHandshakeKey() {
            return handshakeCommandResponseData;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public int getRemainingRetryCount() {
            return remainigRetryCount;
        }

        /**
         * No lower bound is kept here; the task's loop stops once the count is no longer positive.
         */
        public void decrementRemainingRetrycount() {
            remainigRetryCount--;
        }

        @Override
        public void setRtxExternalCmdDataStr(String extCmdData) {
            cmd.setRtxExternalCmdDataStr(extCmdData);
        }

        /* get set method  for  IOT*/

        @Override
        public String getRtxExternalCmdDataStr() {
            // Returns null instead of delegating, so code holding the wrapper must read the inner
            // command's external-API string through cmd. sendCommand and the task do exactly that.
            return null;
        }

        @Override
        public String getIotAuthToken() {
            return cmd.getIotAuthToken();
        }

        @Override
        public void setIotAuthToken(String iotAuthToken) {
            cmd.setIotAuthToken(iotAuthToken);
        }
    }

    /**
     * With an unknown frame length, a datagram at least this large signals that more follow. This
     * matches the 1024-byte send window.
     */
    private static final int UDP_MAX_DATA_SIZE = 1024;
    /**
     * Delay in milliseconds before a demo-mode command gets its empty response.
     */
    private static int DEMO_APP_PROGRESS_INTERVAL = 2000;
}
