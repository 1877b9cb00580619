/*
 * Starts a device firmware update by sending a reboot command through the command handler, then
 * turns the reply into update state and callbacks. The shared response receiver reacts only to the
 * reboot command code and parses the generic error byte from the reply. A zero byte marks the
 * update as initiated and reports info. A nonzero byte, or an I/O error, is reported through
 * onError instead.
 */
package com.belretec.somfy.behavior.firmware;

import android.content.res.AssetManager;

import com.google.gson.JsonObject;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.IRtxFirmwareManager;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.proto.commands.GenericRspParser;
import com.belretec.somfy.behavior.proto.commands.ParseException;
import com.belretec.somfy.behavior.proto.commands.firmware.RebootColaCmd;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.view.SomfyLog;

public class FirmwareManagerRTX implements IRtxFirmwareManager {

    private static final String TAG = "FirmwareManagerRTX";
    /**
     * Optional callback target; every use checks it for null, so without one the outcome shows
     * only in the state and the log.
     */
    protected FirmwareManager.IFirmwareReceiver firmwareRecv = null;
    /**
     * Starts at IDLE, and this class moves it only to UPDATE_INITIATED, after the device accepts
     * the reboot.
     */
    private FirmwareManager.UpdateState state = FirmwareManager.UpdateState.IDLE;
    protected CommandHandler cmdHandler;
    protected IConfiguration configuration;

    protected CommandHandler.IResponseReceiver firmwareInfoResponseRecv = new CommandHandler.IResponseReceiver() {

        // Responses to other command codes fall through untouched, so this receiver can be handed
        // to other commands without side effects.
        @Override
        public void onResponse(ICommand whichCommand, IResponse response,
                JsonObject originalRequest) {
            // response to the reboot command
            if (whichCommand.getCmdCode() == ProtoConstants.CMD_SMF_REBOOT_COLA) {
                if (!response.isIoError()) {
                    try {
                        // A zero error byte means the device accepted the reboot.
                        byte code = GenericRspParser.parseGenericErrorResponse(response.data());
                        if (code == 0) {
                            state = FirmwareManager.UpdateState.UPDATE_INITIATED;
                            if (firmwareRecv != null) {
                                // The device id comes from the command's destination, so the
                                // report is tied to the device that was addressed.
                                firmwareRecv.onInfo(whichCommand.getDestination().getId().toLong(),
                                        1, 0);
                            }

                        } else {

                            SomfyLog.e(TAG, "Failed to reboot device"+code);
                            if (firmwareRecv != null) {
                                firmwareRecv.onError(whichCommand.getDestination().getId().toLong(),
                                        ErrorType.ET_PROTO, code);
                            }

                        }
                    } catch (ParseException e) {
                        // A parse failure is only printed: no callback fires and the state stays
                        // unchanged.
                        e.printStackTrace();
                    }
                } else {
                    SomfyLog.w(TAG, "IOError on getFirmareInfoCmd.");
                    if (firmwareRecv != null) {
                        // Transport failures use ET_IO with a fixed code 1, kept apart from
                        // device-sent codes, which go out as ET_PROTO.
                        firmwareRecv.onError(whichCommand.getDestination().getId().toLong(),
                                ErrorType.ET_IO, (byte) 1);
                    }

                }
            }

        }
    };


    public FirmwareManagerRTX(IConfiguration configuration, CommandHandler cmdHandler, AssetManager am) {

        this.configuration = configuration;
        this.cmdHandler = cmdHandler;
    }


    @Override
    public void initiateUpdateDevice(IDeviceAccessData deviceAccName) {
        SomfyLog.v(TAG, "initiate update -> reboot");
        cmdHandler.sendCommand(new RebootColaCmd(deviceAccName), firmwareInfoResponseRecv);
    }

}
