/*
 * Shows the four steps and the progress of a firmware update run by the bound service's firmware
 * manager, and keeps the screen on while the screen is visible. The activity registers itself as
 * the manager's receiver once the service is bound and again on each resume, asks the manager to
 * refresh the state, and unregisters on pause. The manager reports steps through onInfo and ends
 * with onUpdateComplete or onError. Back navigation stays blocked until one of those two end
 * callbacks runs, and a click on the button of the result dialog closes the screen.
 */
package com.belretec.somfy.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belretec.somfy.R;
import com.belretec.somfy.behavior.ErrorType;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.view.commonActivities.ServiceBoundedFragmentActivity;

public class FirmwareStatus extends ServiceBoundedFragmentActivity implements
		FirmwareManager.IFirmwareReceiver, AlertDialog.OnDialogButtonClick {

	public static final String TAG = "FirmwareStatus Screen";
	public static final String EXTRA_STEP_KEY = "firmware_update_step_key";
	public static final String EXTRA_PROGRESS_KEY = "firmware_progress_key";
	public static final String EXTRA_BACK_KEY = "firmware_back_enable_key";

	int passedColor;
	TextView step1, step2, step3, step4;
	ProgressBar progress;
	/**
	 * The last step reported to onInfo, saved with the instance state so that a recreated screen
	 * can replay it.
	 */
	int step;
	/**
	 * Stays false until the update completes or fails. onBackPressed only lets the user leave once
	 * it is true, and the value is kept across recreation through the saved state.
	 */
	private boolean backEnabled;

	@Override
	public void onServiceBounded() {
		Log.i(TAG, "on serviceConnected");
		getService().getFirmwareManager().setFirmwareReceiver(this);
		// Runs on first binding. onResume repeats the same two calls, but only when the service is
		// already available there.
		getService().getFirmwareManager().refreshUpdateState();
	}

	@Override
	protected void onStop() {
		SomfyLog.v(TAG, "on stop isbound " + mBound);
		Window window = getWindow();
		// Releases the keep-screen-on flag that onCreate and onResume add.
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		if (backEnabled) {
			super.onBackPressed();
		} else {
			Toast.makeText(
					FirmwareStatus.this,
					"Update in progress, please wait until the process is finished",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(EXTRA_STEP_KEY, step);
		// Saves the bar's current value, since onInfo writes the progress only for step 3.
		outState.putInt(EXTRA_PROGRESS_KEY, progress.getProgress());
		outState.putBoolean(EXTRA_BACK_KEY, backEnabled);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_status);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// get views
		step1 = (TextView) findViewById(R.id.step1);
		step2 = (TextView) findViewById(R.id.step2);
		step3 = (TextView) findViewById(R.id.step3);
		step4 = (TextView) findViewById(R.id.step4);
		progress = (ProgressBar) findViewById(R.id.step_progress);
		((TextView) findViewById(R.id.title))
				.setText(R.string.firmware_status_update_title);

		passedColor = getResources().getColor(R.color.firmware_passed_step);

		// manage bundle
		if (savedInstanceState != null) {
			// Replays the saved step through onInfo, with a device id of 0, so the labels get back
			// their enabled state and colors. The saved progress only takes effect when the step
			// is 3, because only that case sets the bar.
			step = savedInstanceState.getInt(EXTRA_STEP_KEY, 1);
			onInfo(0, step, savedInstanceState.getInt(EXTRA_PROGRESS_KEY, 0));
			// A missing entry defaults to false, which keeps back navigation blocked.
			backEnabled = savedInstanceState.getBoolean(EXTRA_BACK_KEY, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (getService() != null) {
			getService().getFirmwareManager().setFirmwareReceiver(this);
			getService().getFirmwareManager().refreshUpdateState();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getService() != null) {
			// Clearing the receiver while paused stops the manager from calling into this screen
			// until onResume sets the receiver again.
			getService().getFirmwareManager().setFirmwareReceiver(null);
		}
	}

	@Override
	public void onFirmwareDataReceived(long deviceId, String deviceName,
			String currentVersion, String newVersion,
			String newVersionAllFWs) {
	}

	@Override
	public void onFirmwareDataReceivedError(long deviceId, ErrorType type,
			byte errCode) {
	}

	@Override
	public void onInfo(long deviceId, int state, int progressPercentage) {
		SomfyLog.v(TAG, "on Info: step=" + state + " value="
				+ progressPercentage);
		step = state;
		// Each step colors the earlier steps with the passed color and enables the labels up to
		// itself. For example, state 3 with a value of 40 colors steps 1 and 2, enables step 3,
		// sets the bar to 40 and keeps step 4 disabled. Values outside 1 to 4 only update the step
		// field.
		switch (state) {
			case 1:
				step2.setEnabled(false);
				step3.setEnabled(false);
				step4.setEnabled(false);
				break;
			case 2:
				step1.setTextColor(passedColor);
				step2.setEnabled(true);
				step3.setEnabled(false);
				step4.setEnabled(false);
				break;
			case 3:
				step1.setTextColor(passedColor);
				step2.setEnabled(true);
				step2.setTextColor(passedColor);
				step3.setEnabled(true);
				progress.setProgress(progressPercentage);
				step4.setEnabled(false);
				break;
			case 4:
				step1.setTextColor(passedColor);
				step2.setEnabled(true);
				step2.setTextColor(passedColor);
				step3.setEnabled(true);
				step3.setTextColor(passedColor);
				step4.setEnabled(true);
				break;
			default:
				break;
		}

	}

	@Override
	public void onUpdateComplete(long deviceId, String deviceName,
			String newVersion, String extra) {
		// Enables back navigation and hides the spinner before the result dialog is shown.
		backEnabled = true;
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		new AlertDialog.Builder()
				.setTitle(R.string.firmware_update_title)
				.setMessage(
						getString(R.string.firmware_update_complete,
								deviceName, newVersion))
				.setPositiveButton(R.string.ok)
				.show(getSupportFragmentManager(), TAG);

	}

	@Override
	public void onError(long deviceId, ErrorType type, byte errCode) {
		backEnabled = true;
		// IO errors use the text resource carried by the error type. Any other type maps the error
		// code to a readable string through Utils.getHRError.
		String errorMsg = type == ErrorType.ET_IO ? getString(type.txtResId)
				: getString(Utils.getHRError(errCode));
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		new AlertDialog.Builder()
				.setTitle(R.string.firmware_update_title)
				.setMessage(
						getString(R.string.firmware_update_error, errorMsg))
				.setPositiveButton(R.string.ok)
				.show(getSupportFragmentManager(), TAG);
	}

	@Override
	public void onClick(int dialogId, int whichButton, long timeStamp) {
		// A click on any dialog button, whatever its id or button, closes the screen.
		FirmwareStatus.this.finish();
	}

}
