package com.belretec.somfy.view.fragment.rts;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.firmware.IFirmwareProgressCompleteListener;
import com.belretec.somfy.behavior.firmware.IFirmwareUpdateWizardListener;
import com.belretec.somfy.behavior.proto.commands.ConfigDataVO;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.Home;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;
import com.belretec.somfy.view.fragments.SomfyFragments;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment for the setup wizard. After a firmware update it verifies device configuration in three
 * steps and migrates scene and schedule UUIDs to four-digit numeric ids.
 */
public class SetupWizardFragment extends SomfyFragments implements View.OnClickListener,
		WrtsiEvidence.IChromiumSoftApListener, AlertDialog.OnDialogButtonClick,
		FirmwareManager.IFirmwareUpdateCountListener, IFirmwareProgressCompleteListener, IFirmwareUpdateWizardListener,
		Home.GetFirmwareUpdateAvailDevCountListener, WrtsiConfigurator.IListener,
		WrtsiEvidence.RtxFmuBroadcastReceivedListener, WrtsiEvidence.IVerifyDeviceConfigForFwUpdate,
		IWrtsiManager.IotCommandResponseListener {
	/**
	 * Counts verify calls since the last reset. It is incremented before the retry check, so at
	 * most eight calls are made with a nonzero errCode.
	 */
	private int verifyDeviceConfigTryCount = 0;
	private Device updatingDevice = null;
	/**
	 * Three snapshots of one device's config. The first verified read is the baseline. The second
	 * confirms the baseline before the update starts. The third is read once the update is done.
	 */
	private ConfigDataVO deviceConfigUpodatedV2 = null;
	private ConfigDataVO deviceConfigUpodatedV2Backup1 = null;
	private ConfigDataVO deviceConfigUpodatedV2Backup2 = null;


	/**
	 * Stamps the change time in whole seconds and force-saves the device. When the firmware update
	 * has completed, it also migrates non-numeric scene and schedule UUIDs and repeats the stamp
	 * for every other device those scenes touch.
	 */
	public void updateDeviceTime(final Device updatedDevice, boolean softUpdate ,final boolean isUpdateFirmwareCompleted) {
		if (updatedDevice != null) {
			SomfyLog.d("SomfyRTX", "||||||||| Updating Device configuration for v2 support " + updatedDevice.getId() + " configScene : " + isUpdateFirmwareCompleted);
			updatedDevice.setLastChanUpdateTs((int) (System.currentTimeMillis() / 1000));
			long time = System.currentTimeMillis() / 1000;
			SomfyLog.d("DeviceDB", "update device scene time>>>>>>>>>>\t" + 5);
			getService().getConfiguration().updateDevice(updatedDevice, softUpdate, true);
			getConfiguration().updateDeviceConfigForceSave(updatedDevice.getId(), true);
			if (isUpdateFirmwareCompleted) {
				Set<Long> set = new HashSet<>();
				for(Scene scene: getService().getConfiguration().getDeviceScenes(updatedDevice.getId()).getSceneSet()) {
					String oldUUID = scene.getUUID();

					// A UUID that parses as an int has already been migrated and is skipped.
					try {
						Integer.parseInt(oldUUID);
					}catch (NumberFormatException e){
						// Non-numeric UUIDs are migrated to a short numeric scene id
						String scene_id = getUserIdentifySceneID();

						// Five or more digits means the four-digit id space is used up. The alert
						// is shown, and migration of this scene continues.
						if(scene_id.length()>4){
							AlertDialog.Builder builder = new AlertDialog.Builder(26, 0);
							builder.setTitle(R.string.error).setMessage("Maximum scenes reached.")
									.setPositiveButton(R.string.ok)
									.show(getChildFragmentManager(), "SceneAlertTag");
						}
						// An earlier mapping for this old UUID is reused, so the same scene gets
						// the same id on every device. Otherwise the new id is recorded as the
						// mapping.
						String newUuid = getService().getConfiguration().getNewUuidForOldUuid(oldUUID);
						String name = scene.getName()!=null?scene.getName():"";
						SomfyLog.d("SomfyRTX", name+"|"+oldUUID+" Scene Migeration newUuid="+newUuid+" sceneId="+scene_id);
						if (TextUtils.isEmpty(newUuid)) {
							scene.setUUID(scene_id);
							getService().getConfiguration().setNewSceneUUID(oldUUID,scene_id);
						}else{
							scene.setUUID(newUuid);
							scene_id = newUuid;
						}

						// Schedules that point at the old scene UUID are moved to the new id
						// before the scene is saved.
						List<TimedEvent> scedulesforSceneId = getConfiguration().getScedulesforSceneId(oldUUID);
						for (TimedEvent schedule : scedulesforSceneId) {
							SomfyLog.d("SomfyRTX","Update Schedule scene id for " + schedule);
							getConfiguration().updateJoinSceneUUID(schedule,scene_id,oldUUID);
						}
						getConfiguration().saveScene(scene, false, true);
						SomfyLog.d("SomfyRTX","Edit Scene uuid="+scene_id);
						// Only migrated scenes add their channel devices to the follow-up set.
						List<SceneChannelSettings> channelSettings = scene.getChannelsettings();
						if (channelSettings != null) {
							for (SceneChannelSettings channel : channelSettings) {
								if (channel != null) {
									set.add(channel.getDeviceId().toLong());
								}
							}
						}
					}


				}




				Set<TimedEvent> eventSet = getService().getConfiguration().getDeviceTEvents(updatedDevice.getId()).getEventSet();

				for (TimedEvent event: eventSet) {
					String oldUUID = event.getUUID();
					try {
						Integer.parseInt(oldUUID);
					}catch (NumberFormatException e){
						String scene_id = getUserIdentifyScheduleID();
						if(scene_id.length()>4){
							AlertDialog.Builder builder = new AlertDialog.Builder(35, 0);
							builder.setTitle(R.string.error).setMessage("Maximum schedules reached.")
									.setPositiveButton(R.string.ok)
									.show(getChildFragmentManager(), "SceneAlertTag");
						}
						String newUuid = getService().getConfiguration().getNewScheduleUuidForOldUuid(oldUUID);
						String name = event.getName() != null ? event.getName() : "";
						SomfyLog.d("SomfyRTX", name+"|"+oldUUID+" Schedule Migeration newUuid="+newUuid+" scheduleId="+scene_id);
						if (TextUtils.isEmpty(newUuid)) {
							event.setUUID(scene_id);
							getService().getConfiguration().setNewScheduleUUID(oldUUID,scene_id);
						}else{
							event.setUUID(newUuid);
							scene_id = newUuid;
						}
						getConfiguration().updateSchedule(event, updatedDevice.getId(), true);
						SomfyLog.d("SomfyRTX","Edit Scene uuid="+scene_id);
					}
				}
				SomfyLog.d("SomfyRTX", "||||||||||||||||updateConfigDeviceList" + set + "||||||||||||||||||||||||||");
				// Recursive calls pass false, so the recursion stops after one level. deviceId
				// unboxes here, so the comparison is by value.
				for (Long deviceId : set) {
					if (deviceId != updatedDevice.getId().toLong()) {
						Device deviceById = getConfiguration().getDeviceById(DeviceID.fromLong(deviceId));
						updateDeviceTime(deviceById, softUpdate, false);
					}
				}
			}
		}
	}

	/**
	 * The next id is left-padded to four digits. For example, a last max of 6 gives "0007", 41
	 * gives "0042", and 9999 gives "10000".
	 */
	private String getUserIdentifySceneID() {
		long scene_id = getConfiguration().getLastMaxIdNumber() + 1;
		String scene = scene_id+"";
		if (scene.length() == 1) {
			scene = "000"+scene;
		}else if (scene.length() == 2) {
			scene = "00"+scene;
		}else if (scene.length() == 3) {
			scene = "0"+scene;
		}
		return scene;
	}

	private String getUserIdentifyScheduleID() {
		long scene_id = getConfiguration().getLastScheduleMaxIdNumber() + 1;
		String scene = scene_id+"";
		if (scene.length() == 1) {
			scene = "000"+scene;
		}else if (scene.length() == 2) {
			scene = "00"+scene;
		}else if (scene.length() == 3) {
			scene = "0"+scene;
		}
		SomfyLog.d("SetupWizardFragment", "getUserIdentifyScheduleID" + " - scheduleId : " + scene);
		return scene;
	}

	@Override
	public void onBroadcaseReceived(IDeviceAccessData updatedDevice) {
		try {
			if (getService() == null) return;

			SomfyLog.d("SetupWizardFragment","onBroadcaseReceived" + " - device" + updatedDevice.getId());
			// Both listeners are dropped first, so a repeated broadcast does not restart progress.
			getService().getWrtsiEvidence().setRtxFmuBroadcastReceivedListener(null);
			getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
			// If the view is already gone this throws, and the error is only logged.
			ViewPager viewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
			viewPager.setCurrentItem(2);
			startFirmwareUpdateProgress(false, 0);
			ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
		}catch (Exception e) {
			SomfyLog.d("SetupWizardFragment","onBroadcaseReceived" + " - Error : " + e.getMessage());
		}
	}

	/**
	 * This is a three-stage state machine, selected by which snapshot is still null. The listener
	 * is cleared on entry, and every re-verify call passes this again.
	 */
	@Override
	public void onDeviceConfigVerified(final DeviceID deviceId, final ConfigDataVO deviceConfigdata) {
		if (getService() != null) getService().getWrtsiEvidence().setVerifyDeviceConfigurationListener(null);
		SomfyLog.d("SetupWizardFragment", "onDeviceConfigVerified" + " - deviceId=" + deviceId + " ConfigDataVO=" + deviceConfigdata);
		SomfyLog.d("SetupWizardFragment", "onDeviceConfigVerified" + " - deviceConfigUpodatedV2 : " + deviceConfigUpodatedV2 +
				" deviceConfigUpodatedV2Backup1 : " + deviceConfigUpodatedV2Backup1 + " deviceConfigUpodatedV2Backup2 : " + deviceConfigUpodatedV2Backup2 + " verifyDeviceConfigTryCount : " + verifyDeviceConfigTryCount);

		++verifyDeviceConfigTryCount;
		if (deviceConfigdata != null && getService() != null) {
			SomfyLog.d("SetupWizardFragment", "onDeviceConfigVerified" + " - ConfigDataVO Error code : " + (int) deviceConfigdata.errCode);
			// A nonzero errCode is retried with the same device until the counter reaches eight.
			// The branches below are only reached once the call stops retrying.
			if (deviceConfigdata.errCode != 0 && verifyDeviceConfigTryCount < 8) {
				getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
				return;
			}
		}

		if (deviceConfigUpodatedV2 == null) {
			if (deviceConfigdata == null) {
				SomfyLog.d("SetupWizardFragment", "update failed due to deviceConfiguration NULL >>>>> " + 1);
				showFirmwareUpdateFailView(true);
			}else if (deviceConfigdata.errCode == 0) {
				deviceConfigUpodatedV2 = deviceConfigdata;
				if(getService()!=null && getService().getWrtsiEvidence() != null) {
					// The counter is reset so the confirming read gets its own eight tries.
					verifyDeviceConfigTryCount = 0;
					getService().getWrtsiEvidence().verifyDeviceConfiguration(updatingDevice, this);
				}

			}
		}else if (deviceConfigUpodatedV2Backup1 == null) {
			if (deviceConfigdata == null) {
				showFirmwareUpdateFailView(true);
			}else if (deviceConfigdata.errCode == 0) {
				deviceConfigUpodatedV2Backup1 = deviceConfigdata;
				// Two reads taken back to back must match before the firmware update starts. A
				// mismatch fails the wizard.
				if (compareDeviceConfiguration(deviceConfigUpodatedV2, deviceConfigUpodatedV2Backup1)) {
					Log.d("SetupWizardFragment", " 3>>>>>>call startFirmwareUpdate");
					startFirmwareUpdate(false);
				}else {
					SomfyLog.d("SetupWizardFragment", "update failed due to deviceConfiguration NULL >>>>> " + 2);
					showFirmwareUpdateFailView(true);
				}
			}
		}else if (deviceConfigUpodatedV2Backup2 == null) {
			// A null result is stored here too. compareDeviceConfiguration then throws on it,
			// catches that, and returns false, so it takes the mismatch branch.
			deviceConfigUpodatedV2Backup2 = deviceConfigdata;
			if (compareDeviceConfiguration(deviceConfigUpodatedV2, deviceConfigUpodatedV2Backup2)) {
				if (getService() != null) getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
				SomfyLog.d("SetupWizardFragment", "Successfully Update Config");
				ViewPager viewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
				viewPager.setCurrentItem(2);
				getConfiguration().updateDeviceConfigForceSave(updatingDevice.getId(), false);
				ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
			}else {
				SomfyLog.d("SetupWizardFragment", "update failed due to deviceConfiguration NULL >>>>> " + 3);
				if (getService() != null) getService().getWrtsiEvidence().setFirmwareCompleteListener(null);
				ViewPager viewPager = (ViewPager) getView().findViewById(R.id.setup_wizard_view_pager);
				viewPager.setCurrentItem(2);
				ServiceBoundedFragmentActivity.firmwareUpdateProgress = false;
			}
		}
	}




	/**
	 * Each section is compared only when both configs carry it. Any exception, such as a null
	 * array, counts as a mismatch.
	 */
	private boolean compareDeviceConfiguration(ConfigDataVO config1, ConfigDataVO config2) {
		try {
			if (config1.channelData != null && config2.channelData != null) {
				SomfyLog.d("Sempercon", "config 1 channel name=" + Arrays.toString(config1.channelData.channelNames)+"\n"+"config 2 channel name=" + Arrays.toString(config2.channelData.channelNames));
				if (config1.channelData.channelNames.length != config2.channelData.channelNames.length) return false;
				for (int i = 0 ; i < config1.channelData.channelNames.length ; ++i) {
					if (!compareString(config1.channelData.channelNames[i], config2.channelData.channelNames[i])) return false;
				}

				SomfyLog.d("Sempercon", "config 1 channel type=" + Arrays.toString(config1.channelData.channelTypes)+"\n"+"config 2 channel type=" + Arrays.toString(config2.channelData.channelTypes));
				if (config1.channelData.channelTypes.length != config2.channelData.channelTypes.length) return false;
				for (int i = 0 ; i < config1.channelData.channelTypes.length ; ++i) {
					if (config1.channelData.channelTypes[i] != config2.channelData.channelTypes[i]) return false;
				}
			}

			if (config1.sceneData != null && config2.sceneData != null) {
				SomfyLog.d("Sempercon", "Config 1 scene count=" + (int) config1.sceneData.sceneCount + "\n" + "Config 2 scene count=" + (int) config2.sceneData.sceneCount);
				if (config1.sceneData.sceneCount != config2.sceneData.sceneCount) return false;
				// Scenes are matched by UUID, not by position, so the order may differ. If a UUID
				// appears twice, the last entry wins.
				Map<String, byte[]> sceneNameAndCommands = new LinkedHashMap<String, byte[]>();
				for (int i = 0 ; i < config1.sceneData.sceneCount ; ++i) {
					SomfyLog.d("Sempercon", "Config 1 scene name="+config1.sceneData.scenes[i].stringUUID + " Config 1 scene commands=" + Arrays.toString(config1.sceneData.scenes[i].binChanSettings));
					sceneNameAndCommands.put(config1.sceneData.scenes[i].stringUUID, config1.sceneData.scenes[i].binChanSettings);
				}

				for (int i = 0 ; i < config2.sceneData.sceneCount ; ++i) {
					SomfyLog.d("Sempercon", "Config 2 scene name="+config2.sceneData.scenes[i].stringUUID + " Config 2 scene commands=" + Arrays.toString(config2.sceneData.scenes[i].binChanSettings));
					if (!sceneNameAndCommands.containsKey(config2.sceneData.scenes[i].stringUUID)) return false;
					if (!compareByteArray(sceneNameAndCommands.get(config2.sceneData.scenes[i].stringUUID), config2.sceneData.scenes[i].binChanSettings)) return false;
				}

			}

			if (config1.eventData != null && config2.eventData != null) {
				SomfyLog.d("Sempercon", "Config 1 schedule length=" + config1.eventData.events.length + "\n" + "Config 2 schedule length=" + config2.eventData.events.length);
				if (config1.eventData.eventCount != config2.eventData.eventCount) return false;
				Map<String, Integer> eventNameAndCommandCount = new LinkedHashMap<String,  Integer>();
				for (int i = 0 ; i < config1.eventData.eventCount ; ++i) {
					String sceneUUID = config1.eventData.events[i].stringUUID;
					SomfyLog.d("Sempercon", "Config 1 schedule name="+sceneUUID + " Config 1 schedule commands=" + (int) config1.eventData.events[i].sceneCount);
					eventNameAndCommandCount.put(sceneUUID, (int) config1.eventData.events[i].sceneCount);
					// Old long schedule UUIDs may have been migrated; register the new UUID too
					if (sceneUUID.length()>4) {
						String newUUID = getConfiguration().getNewScheduleUuidForOldUuid(sceneUUID);
						if (!TextUtils.isEmpty(newUUID)) {
							SomfyLog.d("Sempercon", "Migrated Config 1 schedule name="+newUUID + " Config 1 schedule commands=" + (int) config1.eventData.events[i].sceneCount);
							eventNameAndCommandCount.put(newUUID, (int) config1.eventData.events[i].sceneCount);
						}
					}

				}

				for (int i = 0 ; i < config2.eventData.eventCount ; ++i) {
					SomfyLog.d("Sempercon", "Config 2 scene name="+config2.eventData.events[i].stringUUID + " Config 2 scene commands=" + (int) config2.eventData.events[i].sceneCount);
					if (!eventNameAndCommandCount.containsKey(config2.eventData.events[i].stringUUID)) return false;
					if (eventNameAndCommandCount.get(config2.eventData.events[i].stringUUID).intValue() != config2.eventData.events[i].sceneCount) return false;
				}

			}
		}catch(Exception e) {
			SomfyLog.e("SetupWizardFragment", "compareDeviceConfiguration" + " - Error", e);
			return false;
		}

		return true;
	}

	/**
	 * A null on either side counts as a match.
	 */
	private boolean compareString(String config1, String config2) {
		if (config1 == null || config2 == null) return true;
		try {
			return config1.equals(config2);
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * Only the shared prefix is compared. For example, {1,2,3} against {1,2} is equal. A null
	 * array lands in the catch and returns false.
	 */
	private boolean compareByteArray(byte[] config1, byte[] config2) {

		try {
			if (config1.length == config2.length) {
				return Arrays.equals(config1, config2);
			}else if (config1.length > config2.length) {
				SomfyLog.d("Sempercon", "1>>>>compare byte array>>>>>" + Arrays.toString(config1)+"|"+
						Arrays.toString(config2));
				for (int i = 0; i < config2.length ; i++) {
					if (config1[i] != config2[i]) {
						return false;
					}
				}
				return true;
			}else if (config1.length < config2.length) {
				SomfyLog.d("Sempercon", "2>>>>compare byte array>>>>>" + Arrays.toString(config1)+"|"+
						Arrays.toString(config2));
				for (int i = 0; i < config1.length ; i++) {
					if (config1[i] != config2[i]) {
						return false;
					}
				}
				return true;
			}
		}catch(Exception e) {
		}
		return false;
	}

	/**
	 * Handles a one-shot response: both listeners are cleared before anything is shown.
	 */
	@Override
	public void onReceiveIotCommandResponse(ErrorType error, JsonObject receivedJson) {
		// Dialogs need the child fragment manager, so a detached fragment stops here.
		if (getActivity() == null) {
			return;
		}
		if (getService() != null) {
			getService().getWrtsiManager().setRtsExecListener(null);
			getService().getWrtsiManager().setIotCommandResponseListener(null);
		}
		if (getActivity() instanceof ProgressShowable) {
			SomfyLog.e("SetupWizardFragment", "onReceiveIotCommandResponse - hide progress bar");
			((ProgressShowable) getActivity()).setProgressBarVisibility(View.GONE);
		}
		SomfyLog.d("SetupWizardFragment", "onReceiveIotCommandResponse - ErrorType : " + error + " response : " + receivedJson);
		// A transport success can still carry an error message in the JSON. A null body goes to
		// the else branch, even with ET_NONE.
		if (error == ErrorType.ET_NONE && receivedJson != null) {
			String responseErrorMessage = IotAuthManager.getResponseErrorMessage(receivedJson);
			if (responseErrorMessage != null) {
				new AlertDialog.Builder()
						.setTitle(R.string.message)
						.setNegativeButton(R.string.ok)
						.setMessage(responseErrorMessage)
						.show(getChildFragmentManager(),"Alert_Dialog");
			}
		}else {
			new AlertDialog.Builder()
					.setTitle(R.string.error)
					.setNegativeButton(R.string.ok)
					.setMessage(getString(R.string.remote_command_send_error, getString(error.txtResId)))
					.show(getChildFragmentManager(),"Alert_Dialog");
		}
	}

	/**
	 * These callbacks are required by the listener interfaces and do nothing here.
	 */
	@Override
	public void onGetFirmwareInfo(long loadSmartCodesDeviceId, String oldSuffixName, String newSuffixName, String latestName, String copyFile) {

	}

	@Override
	public void onGetFirmwareInfoError(long reloadSmartCodesDeviceId, ErrorType errorType, byte errorCode) {

	}

	@Override
	public void onSoftApDisconnectedInChroumAp() {

	}
}
