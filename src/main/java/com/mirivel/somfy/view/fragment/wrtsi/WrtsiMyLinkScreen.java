package com.mirivel.somfy.view.fragment.wrtsi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.somfy.rtx.R;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.components.MyLinkIconChooseDialog;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingActivity;
import com.belretec.somfy.view.fragment.rts.RTSProgrammingSettings;
import com.belretec.somfy.view.fragments.SomfyFragments;

/**
 * Last step of adding a myLink: the user names the newly set-up device and picks its icon. The
 * name is saved to the database and sent to the device the way the edit screen does it, then the
 * RTS channel programming starts for that device.
 * Arguments: "deviceId" (long), "ExtraSomfyV1Device" (shows the v1 icon until one is chosen) and
 * "device_update_proxy_mode", which is handed on to the programming screen.
 */
public class WrtsiMyLinkScreen extends SomfyFragments implements View.OnClickListener,
        MyLinkIconChooseDialog.MyLinkIconChooseListener, WrtsiConfigurator.IListener {

    public static final String ARGS_DEVICE_ID = "deviceId";
    public static final String ARGS_SOMFY_V1_DEVICE = "ExtraSomfyV1Device";
    public static final String ARGS_DEVICE_UPDATE_PROXY_MODE = "device_update_proxy_mode";
    private static final String ALERT_DIALOG_TAG = "WrtsiMyLinkScreenAlert";

    private Device currentDevice;
    private int selectedMyLinkType = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wrtsi_mylink_screen, container, false);
        view.findViewById(R.id.my_link_icon_img).setOnClickListener(this);
        view.findViewById(R.id.submit).setOnClickListener(this);
        return view;
    }

    @Override
    protected void onServiceBounded() {
        // The fields are filled once, so a later rebind keeps what the user typed.
        if (currentDevice != null || getArguments() == null) {
            return;
        }
        currentDevice = getConfiguration().getDeviceById(
                DeviceID.fromLong(getArguments().getLong(ARGS_DEVICE_ID, -1)));
        if (currentDevice == null) {
            Toast.makeText(getActivity(), "Device not found", Toast.LENGTH_SHORT).show();
            return;
        }
        ((EditText) getView().findViewById(R.id.my_link_name_txt)).setText(currentDevice.getNameWithoutType());
        selectedMyLinkType = currentDevice.getTypeFromName();
        showMyLinkIcon();
    }

    /**
     * Without a chosen type, and outside Simu, the plain icon shows, or the v1 icon for a v1
     * device.
     */
    private void showMyLinkIcon() {
        boolean isSimu = SomfyApplication.isSimu(getActivity().getPackageName());
        ImageView icon = (ImageView) getView().findViewById(R.id.my_link_icon_img);
        if (selectedMyLinkType < 0 && !isSimu) {
            icon.setImageResource(getArguments().getBoolean(ARGS_SOMFY_V1_DEVICE, false)
                    ? R.drawable.wrtsi_icon_v1 : R.drawable.wrtsi_icon);
        } else {
            icon.setImageResource(Utils.getDeviceIconRes(selectedMyLinkType, isSimu));
            if (isSimu) {
                icon.setBackgroundResource(R.drawable.simu_device_bg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_link_icon_img:
                MyLinkIconChooseDialog dialog = new MyLinkIconChooseDialog();
                dialog.setArguments(new Bundle());
                dialog.show(getChildFragmentManager(), "myLinkDialog");
                break;
            case R.id.submit:
                saveMyLinkDevice();
                break;
        }
    }

    @Override
    public void onClickMyLinkIconType(int selectedMyLinkType) {
        this.selectedMyLinkType = selectedMyLinkType;
        showMyLinkIcon();
    }

    /**
     * Stores the name as the edit screen does: at most 29 characters, with the icon type as a
     * ":type" suffix. The database is updated, then the device; onSetConfigResult goes on.
     */
    private void saveMyLinkDevice() {
        if (currentDevice == null || getService() == null) {
            Toast.makeText(getActivity(), "Device not found", Toast.LENGTH_SHORT).show();
            return;
        }
        String deviceName = ((EditText) getView().findViewById(R.id.my_link_name_txt)).getText().toString().trim();
        if (deviceName.length() == 0) {
            new AlertDialog.Builder().setTitle(R.string.message)
                    .setMessage(R.string.enter_device_name)
                    .setPositiveButton(R.string.ok)
                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
            return;
        }
        if (deviceName.length() >= 30) {
            deviceName = deviceName.substring(0, 29);
        }
        if (selectedMyLinkType >= 0) {
            deviceName = deviceName + ":" + selectedMyLinkType;
        }
        currentDevice.setName(deviceName);
        currentDevice.setLastChanUpdateTs((int) (System.currentTimeMillis() / 1000));
        if (getActivity() instanceof ProgressShowable) {
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.VISIBLE);
        }
        getService().getConfiguration().updateDevice(currentDevice, false, true);
        getService().getWrtsiManager().getConfigurator().setListener(this);
        getService().getWrtsiManager().getConfigurator().updateDevice(currentDevice.getId());
    }

    @Override
    public void onSetConfigResult(ErrorType errorType, byte errorCode) {
        if (getService() != null) {
            getService().getWrtsiManager().getConfigurator().setListener(null);
        }
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof ProgressShowable) {
            ((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
        }
        if (errorType != ErrorType.ET_IO && errorCode == 0) {
            moveToRtsProgramming();
        } else {
            new AlertDialog.Builder().setTitle(R.string.error)
                    .setMessage(getString(R.string.edit_mylink_settings_error_alert_msg,
                            currentDevice.getId().toString(), Utils.getErrorDesc(false, errorCode)))
                    .setPositiveButton(R.string.ok)
                    .show(getChildFragmentManager(), ALERT_DIALOG_TAG);
        }
    }

    /**
     * The programming screen restarts Home when it is done, so the setup screen closes here.
     */
    private void moveToRtsProgramming() {
        Intent intent = new Intent(getActivity(), RTSProgrammingActivity.class);
        intent.putExtra(RTSProgrammingSettings.EXTRA_DEVICE_ID, currentDevice.getId().toLong());
        intent.putExtra(RTSProgrammingSettings.EXTRA_DEVICE_NAME, currentDevice.getName());
        intent.putExtra(ARGS_DEVICE_UPDATE_PROXY_MODE, getArguments().getBoolean(ARGS_DEVICE_UPDATE_PROXY_MODE, false));
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    protected void onResumeFocus() {
        getActivity().setTitle(R.string.mylinksettings_txt);
        if (getActivity() instanceof Home) {
            ((Home) getActivity()).changeNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
            ((Home) getActivity()).slidingmenu.setSlidingEnabled(false);
        }
    }

    /**
     * The device is already set up, so there is no step to go back to.
     */
    @Override
    protected boolean canMoveToPreviousFragment() {
        return false;
    }

    @Override
    protected void showMoveBackConfirmAlert() {
    }
}
