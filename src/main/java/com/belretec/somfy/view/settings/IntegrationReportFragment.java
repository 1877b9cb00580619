/*
 * Builds an integration report listing each device's targets and the system's scenes, shows it in
 * a list grouped under sticky headers, and lets the user send it as text through a share chooser.
 * When the service binds, onServiceBounded chooses between two request paths. With a system ID and
 * no proxy-status device, one external API request for targets goes through the Wrtsi manager, and
 * its reply triggers a second request for scenes. Otherwise IoT commands go to devices one at a
 * time: each reply handler removes the answered device from a queue and sends to the next, targets
 * first and then scenes. Parsed replies become report records appended to the adapter, whose list
 * is the same object the email button reads, while a one-shot background task fills the system ID,
 * pin and IP address summary shown above the list and placed at the top of the email.
 */
package com.belretec.somfy.view.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.GenericDeviceConnection;
import com.belretec.somfy.behavior.firmware.VersionMetadata;
import com.belretec.somfy.behavior.proto.ICommand;
import com.belretec.somfy.behavior.proto.IResponse;
import com.belretec.somfy.behavior.uidummy.DummyConnectionManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiManager;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceAccessDataVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.components.CustomButton;
import com.belretec.somfy.view.fragments.SomfyFragments;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class IntegrationReportFragment extends SomfyFragments {
    private static final String TAG = "IntegrationReportFragment";
    /**
     * HTML summary of system ID, pin and IP address that opens the email text; it stays empty
     * until getIpAddressTask finishes, so a send before that carries no summary.
     */
    String deviceDataStr = "";
    private RtxIntegrationReportAdapter rtxIntegrationReportAdapter;
    /**
     * Read from the fragment arguments; when empty, onServiceBounded uses the per-device IoT path
     * for online or proxy devices, and the summary shows the proxy URL instead of the connection's
     * address.
     */
    private String currentSystemId = "";
    /**
     * Points at the adapter's own list once the adapter is built, so the email button reads
     * exactly the records shown on screen; this initial empty list is replaced at that point.
     */
    private ArrayList<RtxIntegrationReportModel> integrationEmailReportList = new ArrayList<RtxIntegrationReportModel>();
    /**
     * Set by the reply handlers; onServiceBounded checks it so a later rebind of the service does
     * not request and append the same records again.
     */
    private boolean isAlreadyReportReceived;
    /**
     * Queue of devices still awaiting a mylink.status.info IoT command; its head is the device
     * whose request is in flight and is removed when that reply arrives.
     */
    List<IDeviceAccessData> proxyDeviceList;
    /**
     * Queue for the config.scene.list commands, filled with the same devices and drained only
     * after the target queue is empty.
     */
    List<IDeviceAccessData> proxySceneDeviceList;
    /**
     * Handles the reply to the single external mylink.status.info request: adds one record per
     * target, enables the email button, starts the summary task and then asks for the scene list.
     */
    private WrtsiManager.RtxExternalCommandApiListener rtxExternalCommandApiListener = new WrtsiManager.RtxExternalCommandApiListener() {
        @Override
        public void onRtxExternalApicommandReceived(ErrorType Error, IDeviceAccessData deviceObject, String cmdResponse) {
            try {

                if (getActivity() instanceof ProgressShowable){
                    ((ProgressShowable)getActivity()).setProgressBarVisibility(View.GONE);
                }

                // Detaches this handler; getIntegrationSceneReport below installs the scene
                // handler for the next external request.
                if(getService() != null) {
                    getService().getWrtsiManager().setRtxExternalCmdApiListener(null);
                }
                SomfyLog.d("RTX_Command", "onRtxExternalApicommandReceived Error=" + Error + " apiCmdRes=" + cmdResponse);
                isAlreadyReportReceived = true;
                if (rtxIntegrationReportAdapter != null) {
                    // A reply that is null, not JSON, or lacks a result array throws here, and the
                    // outer catch then skips the button, the summary and the scene request as
                    // well.
                    JSONObject jsonObj = new JSONObject(cmdResponse);
                    JSONArray resultArr = jsonObj.getJSONArray("result");
                    if (resultArr != null) {
                        for (int i = 0; i < resultArr.length(); i++) {
                            try {
                                JSONObject cmdObj = resultArr.getJSONObject(i);
                                if (cmdObj != null && cmdObj.has("targetID")) {
                                    String devIdStr = cmdObj.getString("targetID");
                                    // The device part of a target ID is the text before the first
                                    // dot, read as hex: "1A2B.3" gives "1A2B", which parses to
                                    // 6699. A non-hex prefix throws, and the inner catch drops
                                    // only that entry.
                                    String deviceId = ""+(devIdStr.split("\\."))[0];
                                    // Without a configuration no name can be looked up, so the
                                    // entry is dropped rather than added unnamed.
                                    if (getConfiguration() != null) {
                                        long deviceKey = Long.parseLong("" + deviceId, 16);
                                        String deviceName = getConfiguration().getDeviceNameByID(deviceKey);
                                        rtxIntegrationReportAdapter.addIntagratonData(new RtxIntegrationReportModel(deviceKey, cmdObj.toString(), deviceName));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // getView() is null once the view is destroyed; the lookup then throws and the
                // outer catch skips the summary task and the scene request.
                CustomButton rtx_integration_email_btn = (CustomButton) getView().findViewById(R.id.rtx_integration_email_btn);
                rtx_integration_email_btn.setEnabled(true);
                try {
                    // An AsyncTask instance can run only once, so a repeated execute throws; the
                    // catch ignores that and the summary already built stays.
                    getIpAddressTask.execute(deviceObject);
                } catch(Exception err) {
                }
                // Scenes are requested only after the target reply, so on this path target records
                // precede scene records in the list.
                getIntegrationSceneReport();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Handles the reply to the external mylink.scene.list request: each entry with a sceneID
     * becomes a scene record with device ID -1, which places them all under one Scene group. This
     * is the last step of the external path, so it ends by enabling the email button.
     */
    private WrtsiManager.RtxExternalCommandApiListener rtxExternalSceneCommandApiListener = new WrtsiManager.RtxExternalCommandApiListener() {
                @Override
                public void onRtxExternalApicommandReceived(ErrorType Error, IDeviceAccessData deviceObject, String cmdResponse) {
                    try {

                        if (getActivity() instanceof ProgressShowable){
                            ((ProgressShowable)getActivity()).setProgressBarVisibility(View.GONE);
                        }

                        if(getService() != null) {
                            getService().getWrtsiManager().setRtxExternalCmdApiListener(null);
                        }
                        SomfyLog.d("RTX_Command", "rtxExternalSceneCommandApiListener - onRtxExternalApicommandReceived Error=" + Error + " apiCmdRes=" + cmdResponse);
                        isAlreadyReportReceived = true;
                        if (rtxIntegrationReportAdapter != null) {
                            JSONObject jsonObj = new JSONObject(cmdResponse);
                            JSONArray resultArr = jsonObj.getJSONArray("result");
                            if (resultArr != null) {
                                for (int i = 0; i < resultArr.length(); i++) {
                                    try {
                                        JSONObject cmdObj = resultArr.getJSONObject(i);
                                        if (cmdObj != null && cmdObj.has("sceneID")) {
                                            rtxIntegrationReportAdapter.addIntagratonData(new RtxIntegrationReportModel(cmdObj.toString()));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        CustomButton rtx_integration_email_btn = (CustomButton) getView().findViewById(R.id.rtx_integration_email_btn);
                        rtx_integration_email_btn.setEnabled(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

    /**
     * Handles one device's target reply on the IoT path and advances the queues: the next target
     * request while devices remain, otherwise the first scene request. The advance sits outside
     * the try, so a reply that fails to parse still moves the chain on.
     */
    private CommandHandler.IResponseReceiver iApiSystemInfoCommandReceiver = new CommandHandler.IResponseReceiver() {
        @Override
        public void onResponse(ICommand iotCommand, IResponse iotResponse, JsonObject iotCommandResponse) {
            try {
                SomfyLog.d(TAG, "iApiSystemInfoCommandReceiver - iotCommandResponse=" + iotCommandResponse);
                // The head is the device this reply belongs to, because target requests are only
                // sent for proxyDeviceList.get(0); removing it first makes the new head the next
                // device to ask.
                if (!proxyDeviceList.isEmpty()){
                    proxyDeviceList.remove(0);
                }
                // A null response adds nothing and leaves isAlreadyReportReceived unchanged, but
                // the chain still advances below.
                if (iotCommandResponse != null) {
                    if (rtxIntegrationReportAdapter != null) {
                        String responseData = iotCommandResponse.toString();
                        JSONObject jsonObj = new JSONObject(responseData);
                        JSONArray resultArr = jsonObj.getJSONArray("result");
                        if (resultArr != null) {
                            for (int i = 0; i < resultArr.length(); i++) {
                                try {
                                    JSONObject cmdObj = resultArr.getJSONObject(i);
                                    if (cmdObj != null && cmdObj.has("targetID")) {
                                        String devIdStr = cmdObj.getString("targetID");
                                        String deviceId = "" + (devIdStr.split("\\."))[0];
                                        if (getConfiguration() != null) {
                                            long deviceKey = Long.parseLong("" + deviceId, 16);
                                            String deviceName = getConfiguration().getDeviceNameByID(deviceKey);
                                            rtxIntegrationReportAdapter.addIntagratonData(new RtxIntegrationReportModel(deviceKey, cmdObj.toString(), deviceName));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    isAlreadyReportReceived = true;
                }
            } catch (Exception ex) {
            }
            // With devices A and B: A's reply sends to B; B's reply finds the target queue empty
            // and sends scenes to A, whose reply then sends scenes to B.
            if (!proxyDeviceList.isEmpty()) {
                sendSystemInfoIApiCommand(proxyDeviceList.get(0));
            }else if(!proxySceneDeviceList.isEmpty()){
                sendIApiSceneListIApiCommand(proxySceneDeviceList.get(0));
            }
        }
    };

    /**
     * Handles one device's scene reply, the last stage of the IoT path, and sends the next scene
     * request while the scene queue still holds devices.
     */
    private CommandHandler.IResponseReceiver iApiSceneListCommandReceiver = new CommandHandler.IResponseReceiver() {
        @Override
        public void onResponse(ICommand iotCommand, IResponse iotResponse, JsonObject iotCommandResponse) {
            try {
                // Same head removal as the target handler: the head is the device that just
                // answered.
                if (!proxySceneDeviceList.isEmpty()){
                    proxySceneDeviceList.remove(0);
                }

                if(getService() != null) {
                    getService().getWrtsiManager().setRtxExternalCmdApiListener(null);
                }
                SomfyLog.d(TAG, "iApiSceneListCommandReceiver - onRtxExternalApicommandReceived iotCommandResponse=" + iotCommandResponse);
                isAlreadyReportReceived = true;
                if (rtxIntegrationReportAdapter != null) {
                    // A null response throws here; the outer catch swallows it, leaving the button
                    // as it was, and the code below still advances the queue.
                    String responseData = iotCommandResponse.toString();
                    JSONObject jsonObj = new JSONObject(responseData);
                    JSONArray resultArr = jsonObj.getJSONArray("result");
                    if (resultArr != null) {
                        for (int i = 0; i < resultArr.length(); i++) {
                            try {
                                JSONObject cmdObj = resultArr.getJSONObject(i);
                                if (cmdObj != null && cmdObj.has("sceneID")) {
                                    rtxIntegrationReportAdapter.addIntagratonData(new RtxIntegrationReportModel(cmdObj.toString()));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Enabled after every scene reply, so the button works once the first device's
                // scenes are in, even while later devices are still pending.
                CustomButton rtx_integration_email_btn = (CustomButton) getView().findViewById(R.id.rtx_integration_email_btn);
                rtx_integration_email_btn.setEnabled(true);
            } catch (Exception e) {
            }

            // The progress indicator shown at the start of the chain is hidden only when no scene
            // requests remain.
            if(!proxySceneDeviceList.isEmpty()){
                sendIApiSceneListIApiCommand(proxySceneDeviceList.get(0));
            } else {
                if (getActivity() instanceof ProgressShowable){
                    ((ProgressShowable)getActivity()).setProgressBarVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Builds the HTML summary of system ID, pin and IP address off the main thread and shows it
     * above the list. Being a single field instance, it runs at most once per fragment, and later
     * execute calls throw.
     */
    private AsyncTask <IDeviceAccessData, Void, String> getIpAddressTask = new AsyncTask <IDeviceAccessData, Void, String>() {
        @Override
        protected String doInBackground(IDeviceAccessData... deviceAccessData) {
            // The summary is built here and handed to the field the email text starts with in
            // onPostExecute. It starts empty so a lookup that fails before the first line leaves it empty.
            String deviceDataStr = "";
            // Any failure, such as no bound service, returns whatever part of the summary was
            // built so far.
            try {
                IDeviceAccessData currentDeviceAccessData = deviceAccessData[0];
                // Looks up the connection for this device's ID, pin and firmware version; a null
                // connection leaves out the IP address line.
                GenericDeviceConnection genericDeviceConnection = getService().getConnectionManager().getDeviceConnection(new DeviceAccessDataVO(currentDeviceAccessData.getId(), currentDeviceAccessData.getDevicePin(), currentDeviceAccessData.getDeviceFirmwareMajorVersion(), currentDeviceAccessData.getDeviceFirmwareMinorVersion()), false, false);
                deviceDataStr = "<b>System ID &nbsp&nbsp: &nbsp&nbsp</b>" + currentSystemId;
                // The pin is cast to int before printing, so it appears as a whole number.
                deviceDataStr += "<br/><b>System Pin : &nbsp&nbsp</b>" + (int) currentDeviceAccessData.getDevicePin();
                if (genericDeviceConnection != null) {
                    String IpAddress = genericDeviceConnection.getIpAddress();
                    // With no system ID the summary shows the proxy URL in place of the
                    // connection's own address.
                    if (TextUtils.isEmpty(currentSystemId)){
                        IpAddress = DummyConnectionManager.proxyUrl;
                    }
                    deviceDataStr += "<br/><b>IP address &nbsp: &nbsp&nbsp</b>" + IpAddress;
                }
            } catch(Exception ex) {
            }
            return deviceDataStr;
        }

        @Override
        protected void onPostExecute(String deviceDataStr) {
            // doInBackground never returns null, so the text is set whenever the view still exists,
            // possibly to an empty string.
            IntegrationReportFragment.this.deviceDataStr = deviceDataStr;
            if (deviceDataStr != null && getView() != null) {
                TextView systemInfoText = (TextView) getView().findViewById(R.id.rtx_device_info_txt);
                systemInfoText.setText(Html.fromHtml(deviceDataStr));
            }
        }
    };

    /**
     * Inflates the report layout, reads the system ID argument and attaches a fresh adapter to the
     * sticky-header list. The email button starts disabled and is enabled by the reply handlers
     * once a reply has been handled.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.rtx_integration_report, null);

        if (getArguments() != null) {
            Bundle args = getArguments();
            // A missing key falls back to an empty ID, which selects the per-device IoT path.
            currentSystemId = args.getString(RTXIntegerationFragment.RTX_BUNDLE_ARGS, "");
        }
        StickyListHeadersListView stickyListView = (StickyListHeadersListView) layout.findViewById(R.id.rtx_integeration_report_list);
        stickyListView.setDrawingListUnderStickyHeader(true);
        stickyListView.setAreHeadersSticky(true);
        // The adapter constructor points integrationEmailReportList at its list, so this must
        // happen before any reply can add records.
        rtxIntegrationReportAdapter = new RtxIntegrationReportAdapter();
        stickyListView.setAdapter(rtxIntegrationReportAdapter);
        ((CustomButton) layout.findViewById(R.id.rtx_integration_email_btn)).setEnabled(false);
        ((CustomButton) layout.findViewById(R.id.rtx_integration_email_btn)).setOnClickListener(new View.OnClickListener() {
            // Builds the email as HTML, starting with the summary, then every record, adding a
            // heading wherever the device ID differs from the previous record's.
            @Override
            public void onClick(View v) {
                try {
                    String htmlData = "";
                    htmlData += deviceDataStr;
                    htmlData += "<br/>";
                    // Starts at 0, so the first record opens a group unless its ID is 0.
                    long deviceKey = 0;
                    for (int i = 0; i < integrationEmailReportList.size(); i++) {
                        JSONObject jsonObject = new JSONObject(integrationEmailReportList.get(i).integrationReport);
                        if (deviceKey != integrationEmailReportList.get(i).deviceId) {
                            deviceKey = integrationEmailReportList.get(i).deviceId;
                            htmlData += "<br/>";
                            String deviceId = "" + integrationEmailReportList.get(i).deviceId;
                            if (!deviceId.equals("-1")) {
                                try {
                                    // The heading shows the ID as upper-case hex without leading
                                    // zeros: target "00AB.1", stored as 171, prints "AB".
                                    deviceId = "" + Long.toHexString(integrationEmailReportList.get(i).deviceId);
                                    deviceId = deviceId.toUpperCase();
                                } catch(Exception ex) {
                                }
                                try {
                                    htmlData += "<b><u>" + deviceId + "&nbsp;&nbsp;&nbsp;&nbsp;" + integrationEmailReportList.get(i).deviceName + "</u></b>";
                                } catch(Exception ex) {
                                    htmlData += "<b><u>" + integrationEmailReportList.get(i).deviceId + "</u></b>";
                                }
                            } else {
                                // Scene records all carry ID -1, so consecutive scenes form one
                                // group under this single heading.
                                htmlData += "<b><u>Scene</u></b>";
                            }
                            htmlData += "<br/>";
                        } else if (deviceKey == -1) {
                            // Each further scene record lands here; the first one turns the
                            // heading plural, and later ones find nothing left to replace.
                            htmlData = htmlData.replace("<u>Scene</u>", "<u>Scenes</u>");
                        }
                        // Target records print their target ID and name; a record without a name
                        // makes getString throw, and the outer catch then abandons the whole
                        // email.
                        if (jsonObject.has("targetID")) {
                            htmlData += "<b>Target :</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + jsonObject.getString("targetID");
                            htmlData += "<br/><b>Name &nbsp;:</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + jsonObject.getString("name");
                            htmlData += "<br/>";
                        }
                        if (jsonObject.has("sceneID")) {
                            String sceneId = "" + jsonObject.getString("sceneID");
                            try {
                                // The decimal scene ID is turned into hex, then bytes, then text,
                                // then reversed; "25185" first becomes hex "6261". If any step
                                // throws, sceneId keeps the value reached so far, so the raw or
                                // hex form is shown.
                                sceneId = "" + Long.toHexString(Long.parseLong(sceneId));
                                byte[] byteArray = VersionMetadata.hexStringToByteArray(sceneId);
                                sceneId = new String(byteArray, "UTF_8");
                                sceneId = new StringBuffer(sceneId).reverse().toString();
                            } catch (Exception ex1) {
                            }
                            htmlData += "<b>ID &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b>" + sceneId;
                            htmlData += "<br/><b>Name &nbsp;:</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + jsonObject.getString("name");
                            htmlData += "<br/>";
                        }
                    }
                    // The text/plain send intent carries the HTML converted to styled text, and
                    // the chooser lets the user pick any app that accepts it.
                    Intent intent2 = new Intent(Intent.ACTION_SEND);
                    intent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rtx_integeration_report));
                    intent2.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlData));
                    intent2.setType("text/plain");
                    startActivity(Intent.createChooser(intent2, "Send Email"));
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return layout;
    }

    /**
     * Starts collecting the report once the service is bound, unless a reply was already handled.
     * With a system ID, the external request is used only when no device reports proxy status;
     * otherwise, or without a system ID, the IoT queues are filled and the chain started.
     */
    @Override
    protected void onServiceBounded() {
        JSONObject jsonObj = new JSONObject();
        if (!isAlreadyReportReceived) {
            List<Device> allDevices = getConfiguration().getAllDevices();
            if (currentSystemId.length() > 0) {
                proxyDeviceList = new ArrayList<>();
                proxySceneDeviceList=new ArrayList<>();
                if (allDevices != null) {
                    for (Device device : allDevices) {
                        // Only proxy-status devices are counted here; this list picks the path and
                        // is rebuilt below if the IoT path is taken.
                        if (getService().getWrtsiEvidence().getDeviceConnectionStatus(device.getId()).equals("Status_Proxy")) {
                            proxyDeviceList.add(device);
                            proxySceneDeviceList.add(device);
                        }
                    }
                }
                SomfyLog.d(TAG, "proxyDeviceList : "+ proxyDeviceList);
                if (proxyDeviceList.isEmpty()) {
                    // JSON-RPC request for the status of every target ("*.*"), authorised by the
                    // trimmed system ID.
                    String josnReqData = "{\"jsonrpc\":\"2.0\",\"method\":\"mylink.status.info\",\"id\":1,\"params\":{\"targetID\":\"*.*\",\"auth\":\"" + currentSystemId.trim() + "\"}}";
                    Log.d("RTX_Command", "josnReqData=" + josnReqData);

                    if (getActivity() instanceof ProgressShowable){
                        ((ProgressShowable)getActivity()).setProgressBarVisibility(View.VISIBLE);
                    }

                    // The listener is set before sending so the reply reaches
                    // rtxExternalCommandApiListener.
                    getService().getWrtsiManager().setRtxExternalCmdApiListener(rtxExternalCommandApiListener);
                    // The request goes with the full set of device access data from the
                    // configuration.
                    getService().getWrtsiManager().sendRtxExternalApiCommand(getConfiguration().getDeviceAccessData(null), josnReqData);
                }else{
                    // Once any proxy device exists, the queues are refilled with every configured
                    // device, not only the proxy ones.
                    proxyDeviceList = new ArrayList<>();
                    proxySceneDeviceList = new ArrayList<>();
                    if (allDevices != null) {
                        for (Device device : allDevices) {
                            proxyDeviceList.add(device);
                            proxySceneDeviceList.add(device);
                        }
                    }

                    startIapisystemInfoCommand();
                }
            } else {
                proxyDeviceList = new ArrayList<>();
                proxySceneDeviceList = new ArrayList<>();
                if (allDevices != null) {
                    for (Device device : allDevices) {
                        // Without a system ID only devices with proxy or online status are queued;
                        // if none qualify nothing is requested, no progress shows and the email
                        // button stays disabled.
                        if (getService().getWrtsiEvidence().getDeviceConnectionStatus(device.getId()).equals("Status_Proxy")
                                || getService().getWrtsiEvidence().getDeviceConnectionStatus(device.getId()).equals("Status_Online")) {
                            proxyDeviceList.add(device);
                            proxySceneDeviceList.add(device);
                        }
                    }
                }
                if (!proxyDeviceList.isEmpty()){
                    startIapisystemInfoCommand();
                }
            }
        }
    }

    /**
     * Requires a non-empty proxyDeviceList, which both callers ensure. Shows progress, starts the
     * summary task for the first device and sends that device's target request, whose reply drives
     * the rest of the chain.
     */
    private void startIapisystemInfoCommand(){
        if (getActivity() instanceof ProgressShowable){
            ((ProgressShowable)getActivity()).setProgressBarVisibility(View.VISIBLE);
        }
        try {
            getIpAddressTask.execute(proxyDeviceList.get(0));
        } catch(Exception ex) {
        }
        sendSystemInfoIApiCommand(proxyDeviceList.get(0));
    }

    private void sendSystemInfoIApiCommand(IDeviceAccessData deviceAccessData){
        // Without a bound service or an auth token nothing is sent, so no reply arrives to advance
        // the queues.
        String token = IotAuthManager.getDeviceAuthToken(getActivity(), null, null);
        if (getService() != null && token != null) {
            JsonObject paramsObj = new JsonObject();
            // The device ID followed by ".*" asks for all targets of this one device.
            paramsObj.addProperty("targetID", deviceAccessData.getId().getDeviceId() + ".*");
            JsonObject iotJsonObj = new JsonObject();
            iotJsonObj.add("params", paramsObj);
            // Each IoT command gets its own id from IotConfigCommands, unlike the fixed id 1 of
            // the external requests.
            iotJsonObj.addProperty("id", IotConfigCommands.getUniqueId());
            iotJsonObj.addProperty("method", "mylink.status.info");
            iotJsonObj.addProperty("jsonrpc", "2.0");
            getService().getWrtsiManager().sendIotCommand(deviceAccessData, iotJsonObj.toString(), token, iApiSystemInfoCommandReceiver);
        }
    }

    /**
     * Sends config.scene.list for one device with the scene handler as receiver, under the same
     * service and token checks as the target command; the method locks the fragment instance.
     */
    private synchronized void sendIApiSceneListIApiCommand(IDeviceAccessData deviceAccessData){
        SomfyLog.d(TAG, "sendIApiSceneListIApiCommand");
        String token = IotAuthManager.getDeviceAuthToken(getActivity(), null, null);
        if (getService() != null && token != null) {
            JsonObject paramsObj = new JsonObject();
            paramsObj.addProperty("targetID", deviceAccessData.getId().getDeviceId());
            paramsObj.addProperty("auth", "");
            JsonObject iotJsonObj = new JsonObject();
            iotJsonObj.add("params", paramsObj);
            iotJsonObj.addProperty("id", IotConfigCommands.getUniqueId());
            iotJsonObj.addProperty("method", "config.scene.list");
            iotJsonObj.addProperty("jsonrpc", "2.0");
            SomfyLog.d(TAG, "sendIApiSceneListIApiCommand deviceID : "+ deviceAccessData.getId().getDeviceId() + " Request params : "+ iotJsonObj.toString());
            getService().getWrtsiManager().sendIotCommand(deviceAccessData, iotJsonObj.toString(), token, iApiSceneListCommandReceiver);
        }
    }

    /**
     * Sends the external mylink.scene.list request for all targets with the scene listener
     * attached; it is called only from the external target handler. If the configuration returns
     * no access data set, nothing is sent and the progress indicator stays visible.
     */
    private void getIntegrationSceneReport() {
        String josnReqData = "{\"jsonrpc\":\"2.0\",\"method\":\"mylink.scene.list\",\"id\":1,\"params\":{\"targetID\":\"*.*\",\"auth\":\"" + currentSystemId.trim() + "\"}}";
        Log.d("RTX_Command", "josnReqData=" + josnReqData);

        if (getActivity() instanceof ProgressShowable){
            ((ProgressShowable)getActivity()).setProgressBarVisibility(View.VISIBLE);
        }

        Set<IDeviceAccessData> deviceAccessDataSet = getConfiguration().getDeviceAccessData(null);

        if(deviceAccessDataSet != null){
            getService().getWrtsiManager().setRtxExternalCmdApiListener(rtxExternalSceneCommandApiListener);
            getService().getWrtsiManager().sendRtxExternalApiCommand(deviceAccessDataSet, josnReqData);
        }
    }

    /**
     * Always allows leaving this screen.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        return true;
    }

    @Override
    protected void showMoveBackConfirmAlert() {
    }

    @Override
    protected void onResumeFocus() {
    }

    /**
     * One report row: a target or scene record kept as its JSON text, with the device ID used for
     * grouping and headings. Scene records use device ID -1 and no name.
     */
    private class RtxIntegrationReportModel {
        private long deviceId;
        private String integrationReport;
        private String deviceName;
        public RtxIntegrationReportModel(long deviceId, String integrationReport, String deviceName) {
            this.deviceId = deviceId;
            this.integrationReport = integrationReport;
            this.deviceName = deviceName;
        }
        public RtxIntegrationReportModel(String integrationReport) {
            this.deviceId = -1;
            this.integrationReport = integrationReport;
            this.deviceName = null;
        }

        /**
         * Two records with the same device ID count as equal; otherwise the identity comparison
         * decides.
         */
        @Override
        public boolean equals(Object o) {
            try {
                if (o instanceof RtxIntegrationReportModel) {
                    if (this.deviceId == ((RtxIntegrationReportModel) o).deviceId) {
                        return true;
                    }
                }
            } catch(Exception ex) {
            }
            return super.equals(o);
        }
    }

    /**
     * Feeds the sticky-header list: each record is one row whose text is rebuilt from its JSON,
     * and each header shows the hex device ID and name or a Scene label.
     */
    private class RtxIntegrationReportAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
        private LayoutInflater inflater;
        private ArrayList<RtxIntegrationReportModel> integrationReportList = new ArrayList<RtxIntegrationReportModel>();
        private int[] mSectionIndices;
        public RtxIntegrationReportAdapter() {
            // Shares this list object with the email button through the outer field, so both
            // always see the same records.
            integrationEmailReportList = integrationReportList;
        }
        @Override
        public int getCount() {
            return integrationReportList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // The inflater is kept in a field because getHeaderView inflates with it too, so
                // headers depend on a row having been created first.
                inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.rtx_integration_list_adapter, parent, false);
                holder.reportContentTxt = (TextView) convertView.findViewById(R.id.rtx_report_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Clears recycled text first, so a record that fails to parse or has neither key
                // shows blank instead of a previous row's text.
                holder.reportContentTxt.setText("");
                JSONObject jsonObject = new JSONObject(integrationReportList.get(position).integrationReport);
                if (jsonObject.has("targetID")) {
                    String rpt = "<b>Target :</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + jsonObject.getString("targetID");
                    rpt += "<br/><b>Name &nbsp;:</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + jsonObject.getString("name");
                    holder.reportContentTxt.setText(Html.fromHtml(rpt));
                } else if (jsonObject.has("sceneID")) {
                    String sceneId = "" + jsonObject.getString("sceneID");
                    // The numeric scene ID holds its text bytes in reverse order
                    try {
                        sceneId = "" + Long.toHexString(Long.parseLong(sceneId));
                        byte[] byteArray = VersionMetadata.hexStringToByteArray(sceneId);
                        sceneId = new String(byteArray, "UTF_8");
                        sceneId = new StringBuffer(sceneId).reverse().toString();
                    } catch(Exception ex) {
                    }
                    String rpt = "<b>ID &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</b>" + sceneId;
                    rpt += "<br/><b>Name &nbsp;:</b>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + jsonObject.getString("name");
                    holder.reportContentTxt.setText(Html.fromHtml(rpt));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;

        }

        /**
         * Labels a group: a positive device ID with a name gives upper-case hex, two spaces and
         * the name, e.g. 6699 and "Kitchen" give "1A2B  Kitchen". Any other record, including a
         * device record without a name, is labelled Scene, or Scenes when the list holds more than
         * one scene record.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.amzn_alexa_list_header_view, parent, false);
                holder.text = (TextView) convertView;
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            if ((integrationReportList.get(position).deviceId > 0) && (integrationReportList.get(position).deviceName != null)) {
                String deviceKey = "" + integrationReportList.get(position).deviceId;
                try {
                    deviceKey = "" + Long.toHexString(integrationReportList.get(position).deviceId);
                    deviceKey = deviceKey.toUpperCase();
                } catch(Exception ex) {
                }
                if (getConfiguration() != null) {
                    try {
                        deviceKey += "  " + integrationReportList.get(position).deviceName;
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
                holder.text.setText(deviceKey);
            } else {
                holder.text.setText("Scene");
                if (getSceneCount() > 1){
                    holder.text.setText("Scenes");
                }
            }

            return convertView;
        }

        /**
         * Counts records with device ID -1 under the same lock addIntagratonData takes, so the
         * header can choose the singular or plural label.
         */
        private int getSceneCount(){
            int sceneCnt = 0;
            if (integrationReportList != null){
                synchronized (integrationReportList) {
                    for (RtxIntegrationReportModel ele : integrationReportList) {
                        if (ele.deviceId == -1){
                            sceneCnt++;
                        }
                    }
                }
            }
            return sceneCnt;
        }

        /**
         * The library groups adjacent rows with the same header ID under one header, so all scene
         * records (ID -1) share one, as do consecutive targets of one device.
         */
        @Override
        public long getHeaderId(int i) {
            //return DeviceId as header Id
            return integrationReportList.get(i).deviceId;
        }

        /**
         * Section indexing is fixed: every position maps to section 0 and every section to
         * position 0, while getSections offers two labels.
         */
        @Override
        public int getPositionForSection(int i) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return new String[] {"Channels", "Scenes"};
        }

        /**
         * Appends a record under the list lock and notifies the list so it redraws; null records
         * are ignored. Nothing here removes records, so each reply only adds.
         */
        public void addIntagratonData(RtxIntegrationReportModel integrationReportData) {
            if ((integrationReportData != null)) {
                synchronized (integrationReportList) {
                    integrationReportList.add(integrationReportData);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Caches the row's text view so recycled rows skip the findViewById lookup.
         */
        private class ViewHolder {
            private TextView reportContentTxt;
        }

        private class HeaderViewHolder {
            TextView text;
        }
    }
}
