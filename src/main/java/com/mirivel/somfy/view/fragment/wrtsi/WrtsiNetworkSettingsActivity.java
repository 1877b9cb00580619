/*
 * Hosts the setup wizard screens in one fragment container, choosing on creation between the
 * start-setup and network-settings fragments by the "first_run" preference. It also passes
 * firmware-update callbacks from the bound service's firmware manager on to two listeners: a
 * wizard listener for progress, completion and errors, and a notify listener that shows or removes
 * per-device firmware rows. refreshFirmwareDeviceList clears the device-firmware list and asks the
 * firmware manager to check each eligible device. Replies come back through
 * firmwareUpdateReceiver, which updates that list and sets a status code by comparing versions.
 * The progress methods switch between a large overlay and the action-bar and immediate indicators
 * depending on tablet mode.
 */
package com.mirivel.somfy.view.fragment.wrtsi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.somfy.rtx.R;
import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.Utils;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.components.CustomActionBar;
import com.belretec.somfy.view.fragments.FragmentHolder;

import java.util.ArrayList;

public class WrtsiNetworkSettingsActivity extends ServiceBoundedFragmentActivity
				implements ProgressShowable, CustomActionBar.ActionBarListener {
	private static final String TAG = "WrtsiNetworkSettingsActivity";
	/**
	 * Same resource id that onCreate hands to FragmentHolder.setContainer, so fragments set by tag
	 * are placed in this layout's container.
	 */
	public static final int CONTAINER_ID = R.id.wrtsi_fragment_contailer;
	public static final String WRTSI_SETUP_FRAGMENT_TAG = "WrtsiStartSetup";
	public static final String WRTSI_NETWORK_SETTING_FRAGMENT_TAG = "WrtsiNetworkSettingsSetup";
	public static final String WRTSI_MYLINK_FRAGMENT_TAG = "WrtsiMyLinkSetup";
	
	public static boolean eraseDeviceEnabled = false;
	
	private CustomActionBar actionBar;
	/**
	 * Set only through setNetworkConfigAlertVisible; while true, isProgressBarVisible reports busy
	 * even when no progress view is shown.
	 */
	boolean isNetworkConfigAlertVisible;
	
	/**
	 * Both listeners are read by firmwareUpdateReceiver and may be null; every callback checks
	 * them before use.
	 */
	private Home.FirmwareUpdateNotifyListener firmwareUpdateNotifyListener;
	private IFirmwareUpdateWizardListener firmwareUpdateWizardListener;
	
	@Override
	public void onServiceBounded() {
		FragmentHolder.setServiceBounded(getSupportFragmentManager());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wrtsi_main_layout);

		// The list has to exist before firmware replies arrive, because onFirmwareDataReceived
		// adds to it without a null check.
		deviceFirmwareList = new ArrayList<DeviceFirmwareInfo>();
		actionBar = (CustomActionBar) this.findViewById(R.id.top_action_bar);
		this.actionBar.setListener(this);
		this.actionBar.setNavigationType(CustomActionBar.ActionBarListener.ActionbarType.NONE);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.setup_wiz_txt);
		// Starts hidden; on phones this also hides the action-bar indicator and immediate layout,
		// since setProgressBarVisibility touches those only for GONE.
		this.setProgressBarVisibility(View.GONE);

		// Disable touch in progress bar
		findViewById(R.id.progress_large).setOnTouchListener(
						new View.OnTouchListener() {
			        public boolean onTouch(View view, MotionEvent motionEvent) {
			            return true;
			        }
			    });

		FragmentHolder.setContainer(R.id.wrtsi_fragment_contailer);
		
		Bundle configArgs = null;
		FragmentHolder.FragmentTags tag = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing "first_run" value defaults to true, so a fresh install opens the start-setup
		// wizard; the flag is only read here.
		boolean isFirstRun = prefs.getBoolean("first_run", true);
		if (isFirstRun) {
			configArgs = new Bundle();
			// Only the start-setup path gets arguments; the network-settings fragment is set with
			// a null bundle.
			configArgs.putInt("Args_Rts_Program_Wizard_Type", 1);
			tag = FragmentHolder.FragmentTags.StartSetupWizardFragment;
		} else {
			tag = FragmentHolder.FragmentTags.WrtsiNetworkSettingsFragment;
		}
		FragmentHolder.setFragment(this, configArgs, tag, false,
						FragmentHolder.ActionType.replace, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void setTitle(CharSequence title) {
		// actionBar stays null until onCreate looks it up, so titles set before that are dropped
		// instead of throwing.
		if (actionBar != null) {
			actionBar.setTitle(title.toString());
		}
	}

	@Override
	public void setTitle(int titleId) {
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	@Override
	public void setProgressBarVisibility(int visibility) {
		// On phones only a GONE request reaches the action-bar indicator and immediate layout, so
		// this can hide them but never show them; showing goes through
		// setImmediateProgressBarVisibility. The large overlay follows every request on both
		// device types.
		if (!SomfyApplication.IS_TABLET && visibility == View.GONE) {
			this.actionBar.setProgressBarVisibility(visibility);
			findViewById(R.id.immediate_progress_layout).setVisibility(
					visibility);
		}
		findViewById(R.id.progress_large).setVisibility(visibility);
	}
	
	@Override
	public boolean isProgressBarVisible() {
		if (SomfyApplication.IS_TABLET) {
			// isShown also requires every ancestor to be visible, so a hidden parent makes the
			// overlay count as not shown.
			return findViewById(R.id.progress_large).isShown() || isNetworkConfigAlertVisible;
		} else {
			return findViewById(R.id.progress_large).isShown() || actionBar.isProgressBarVisible() || isNetworkConfigAlertVisible;
		}
	}

	@Override
	public void setImmediateProgressBarVisibility(int visibility) {
		// Phones use the action-bar indicator plus the immediate layout; tablets use the large
		// overlay instead.
		if (!SomfyApplication.IS_TABLET) {
			this.actionBar.setProgressBarVisibility(visibility);
			findViewById(R.id.immediate_progress_layout).setVisibility(
					visibility);
		} else {
			findViewById(R.id.progress_large).setVisibility(visibility);

		}

	}

	@Override
	public void setNetworkConfigAlertVisible(boolean isVisible) {
		isNetworkConfigAlertVisible = isVisible;
	}
	
	@Override
	public void onBackBtnClicked() {
	
	}

	@Override
	public void onMenuBtnClicked() {
	
	}

	@Override
	public void setActionBarVisibility(int visibility) {
		if (this.actionBar != null) {
			this.actionBar.setVisibility(visibility);
		}

	}

	@Override
	public void setProgressBarVisibility(int visibility, int isGlobal) {

	}
	
	/**
	 * With a bound service, a non-null listener attaches firmwareUpdateReceiver and null detaches
	 * any receiver. Without a service only the field is stored, and setUpdateDeviceList attaches
	 * the receiver later.
	 */
	public void setFirmwareUpdateWizardListener(IFirmwareUpdateWizardListener listener) {
		firmwareUpdateWizardListener = listener;
		if (getService() != null) {
			if (listener != null) {
				getService().getFirmwareManager().setFirmwareReceiver(firmwareUpdateReceiver);
			} else {
				getService().getFirmwareManager().setFirmwareReceiver(null);
			}
		}
	}
	
	public void setFirmwareUpdateNotifyListener(Home.FirmwareUpdateNotifyListener listener) {
		firmwareUpdateNotifyListener = listener;
	}
	
	/**
	 * The completion, progress and error callbacks post to the UI thread and read the wizard
	 * listener there, so a listener cleared in between is skipped. The two firmware-data callbacks
	 * run on the calling thread and touch the list and the notify listener directly.
	 */
	private FirmwareManager.IFirmwareReceiver firmwareUpdateReceiver = new FirmwareManager.IFirmwareReceiver() {
		@Override
		public void onUpdateComplete(final long deviceId, final String deviceName, final String currentVersion, final String latestVersion) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (firmwareUpdateWizardListener != null) {
						firmwareUpdateWizardListener.onFirmwareUpdateCompleted(deviceId, deviceName, currentVersion);
					}
				}
			});
		}
		
		@Override
		public void onInfo(long deviceId, final int infoType, final int percentageComplete) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (firmwareUpdateWizardListener != null) {
						firmwareUpdateWizardListener.onFirmwareUpdateProgress(infoType, percentageComplete);
					}
				}
			});
		}
		
		@Override
		public void onError(long deviceId, final ErrorType errorType, final byte errorNumber) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (firmwareUpdateWizardListener != null) {
						firmwareUpdateWizardListener.onFirmwareUpdateError(errorType, errorNumber);
					}
				}
			});
		}
		
		@Override
		public void onFirmwareDataReceivedError(long deviceId, ErrorType errorType, byte errorId) {
			// The error goes to the wizard first; then every list entry with this id gets an empty
			// version and status 4 and is shown again. A device missing from the list reaches only
			// the wizard.
			if (firmwareUpdateWizardListener != null) {
				firmwareUpdateWizardListener.onGetFirmwareInfoError(deviceId, errorType, errorId);
			}
			if (deviceFirmwareList != null) {
				DeviceFirmwareInfo firmwareInfo;
				for (int i = 0; i < deviceFirmwareList.size(); i++) {
					firmwareInfo = deviceFirmwareList.get(i);
					if (firmwareInfo.deviceId == deviceId) {
						firmwareInfo.version = "";
						firmwareInfo.status = 4;
						if (firmwareUpdateNotifyListener != null) {
							firmwareUpdateNotifyListener.showDeviceFirmwareInfoView(firmwareInfo);
						}
						
					}
				}
			}
		}
		
		@Override
		public void onFirmwareDataReceived(long deviceId, String deviceName,
						String version, String wrtsiVersion, String rtxBuildVersion) {
			if (firmwareUpdateWizardListener != null) {
				firmwareUpdateWizardListener.onGetFirmwareInfo(deviceId, deviceName, version, wrtsiVersion, rtxBuildVersion);
			}
			// An unknown id gets a new entry named from the configuration, or an empty name if the
			// device is not there, and is added to the list. Without a configuration the callback
			// returns after informing the wizard, so nothing is shown.
			DeviceFirmwareInfo deviceFirmware = getFirmwareInfoForDevice(deviceId);
			if (deviceFirmware == null) {
				if (getConfiguration() == null) {
					return;
				}
				Device device = getConfiguration().getDeviceById(DeviceID.fromLong(deviceId));
				deviceFirmware = new DeviceFirmwareInfo(deviceId, device == null ? "" : device.getNameWithoutType(), null, 4);
				deviceFirmwareList.add(deviceFirmware);
			}
			// wrtsiVersion is the reference, compared against rtxBuildVersion when present and
			// against version otherwise. Example: version 2.1, wrtsiVersion 2.0, no rtx build: the
			// strings differ and 2.1 sorts above, so the Simu package gets 3 and others get 1.
			if (rtxBuildVersion == null) {
				if (version.equals(wrtsiVersion)) {
					deviceFirmware.status = 3;
				} else if (Utils.compareVersions(version, wrtsiVersion) >= 0){
					// On the Simu package a device version that sorts at or above the reference
					// counts as current (status 3); other packages get status 1 for anything but
					// an exact match. The comparison is numeric per dot-separated part, so "1.9"
					// sorts below "1.10".
					if (SomfyApplication.isSimu(getPackageName())) {
						deviceFirmware.status = 3;
					} else {
						deviceFirmware.status = 1;
					}
				} else {
					deviceFirmware.status = 1;
				}
			} else {
				if (rtxBuildVersion.equals(wrtsiVersion)) {
					deviceFirmware.status = 3;
				} else if (Utils.compareVersions(rtxBuildVersion, wrtsiVersion) >= 0){
					if (SomfyApplication.isSimu(getPackageName())) {
						deviceFirmware.status = 3;
					} else {
						deviceFirmware.status = 1;
					}
				} else {
					deviceFirmware.status = 1;
				}
			}
			// The stored version is always the device version, even when the status came from
			// rtxBuildVersion.
			deviceFirmware.version = version;
			deviceFirmware.rtxBuildVersion = rtxBuildVersion;
			if (firmwareUpdateNotifyListener != null) {
				firmwareUpdateNotifyListener.showDeviceFirmwareInfoView(deviceFirmware);
			}
		}
	};
	
	/**
	 * A fresh list drops entries from any earlier pass before the new replies refill it.
	 */
	public void refreshFirmwareDeviceList(boolean includeNotLive, int deviceLastBroadcastInterval) {
		deviceFirmwareList = new ArrayList<DeviceFirmwareInfo>();
		setUpdateDeviceList(includeNotLive, deviceLastBroadcastInterval);
	}
	
	private void setUpdateDeviceList(boolean includeNotLive, int deviceLastBroadcastInterval) {
		if (getConfiguration() == null) {
			return;
		}
		
		try {
			// The receiver is attached before any check starts, so replies to those checks have
			// somewhere to go.
			getService().getFirmwareManager().setFirmwareReceiver(firmwareUpdateReceiver);
			for (Device device : getConfiguration().getAllDevicesWithEmptyName()) {
				// Outside demo mode a device that is not live is skipped unless includeNotLive is
				// set; in demo mode every device goes on.
				if (!getService().getWrtsiEvidence().isDeviceLive(device.getId()) && !SomfyApplication.isAppInDemoMode() && !includeNotLive) {
					continue;
				}
				SomfyLog.d(TAG, "setUpdateDeviceList - Update device " + device.getId());
				if (!SomfyApplication.isAppInDemoMode()) {
					long liveDeviceLastTimeStamp = getService().getWrtsiEvidence().getDiscoverdDeviceTime(device.getId());
					// Milliseconds since the device was last discovered. Example: with an interval
					// of 5000, a device seen 4000 ms ago is checked, and one seen 6000 ms ago is
					// removed from the view instead.
					long elapsedTimeInterval = System.currentTimeMillis() - liveDeviceLastTimeStamp;
					SomfyLog.d(TAG, "setUpdateDeviceList -  checkForUpdate for " + device.getId()
							+ " liveDeviceLastTimeStamp : " + liveDeviceLastTimeStamp
							+ " elapsedTimeInterval : " + elapsedTimeInterval + " deviceLastBroadcastInterval : " + deviceLastBroadcastInterval);
					if(elapsedTimeInterval <= deviceLastBroadcastInterval){
						getService().getFirmwareManager().checkForUpdate(device);
						SomfyLog.d(TAG, "setUpdateDeviceList - invoke checkForUpdate for " + device.getId());
					} else {
						SomfyLog.d(TAG, "setUpdateDeviceList - removed old device " + device.getId());
						if (firmwareUpdateNotifyListener != null) {
							// Only the id is filled in, with an empty name and version and status
							// 0, to identify the device for removeFirmwareFromView.
							DeviceFirmwareInfo deviceFirmware = new DeviceFirmwareInfo(device.getId().toLong(), "", "", 0);
							firmwareUpdateNotifyListener.removeFirmwareFromView(deviceFirmware);
						}
					}
				} else {
					// Demo mode sends no firmware request: each device gets a fixed version string
					// and status 1 and is shown at once.
					DeviceFirmwareInfo deviceFirmware = new DeviceFirmwareInfo(device.getId().toLong(), device == null ? "" : device.getNameWithoutType(), "1.15", 1);
					deviceFirmwareList.add(deviceFirmware);
					if (firmwareUpdateNotifyListener != null) {
						firmwareUpdateNotifyListener.showDeviceFirmwareInfoView(deviceFirmware);
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the pass, so devices after the failing one are not processed; the
			// error is only printed.
			e.printStackTrace();
		}
	}
}
