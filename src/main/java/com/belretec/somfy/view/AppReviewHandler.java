package com.belretec.somfy.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Keeps the review-alert state as one JSON string in the default shared preferences, with the
 * fields num_of_alert_shown, next_alert_time (epoch milliseconds) and user_complete_review.
 */
public class AppReviewHandler {
	private static final String PREF_APP_REVIEW_KEY = "pref_app_review_key";

	// Method which decides whether to display the Review App alert to user or not
	public static void showAppReviewAlert(Context context, FragmentManager fragmentManager) {
		SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefJsonString = myPreferences.getString(PREF_APP_REVIEW_KEY, null);
		SomfyLog.d("AppReviewHandler", "showAppReviewAlert - PrefJsonString : " + prefJsonString);
		// A missing or empty value means the state was never set up, so this call only schedules
		// the first alert and never shows the dialog.
		if (!TextUtils.isEmpty(prefJsonString)) {
			try {
				JSONObject prefJsonObject = new JSONObject(prefJsonString);
				boolean userCompleteReview = prefJsonObject.getBoolean("user_complete_review");
				if (!userCompleteReview) {
					long nextAlertDay = prefJsonObject.getLong("next_alert_time");
					SomfyLog.d("AppReviewHandler", "showAppReviewAlert - PrefJsonString : " + prefJsonString
							+ " next Alert Time : " + getFormattedDateString(nextAlertDay));
					// The dialog is shown only once the stored time has been reached.
					if (System.currentTimeMillis() >= nextAlertDay) {
						Fragment dialogFragment = fragmentManager.findFragmentByTag("app_review_alert_dialog");
						// The tag lookup stops a second dialog from stacking on top of one that is
						// already showing.
						if (dialogFragment == null) {
							AlertDialog.Builder builder = new AlertDialog.Builder();
							builder.setAppReviewAlert();
							builder.show(fragmentManager, "app_review_alert_dialog");
							// The alert is recorded as declined as soon as it is shown, so the
							// count goes up and the next time moves forward before the user
							// answers.
							updateAppReviewAlertPref(context, false);
						}
					}
				}
			} catch (Exception e) {
			}
		} else {
			// First time opening the App, let's set the alert shown to occur on next 2 days
			Calendar myCalendar = Calendar.getInstance();
			// Two days ahead, then HOUR 0 with AM_PM set to AM gives midnight of that day; for
			// example, a call at 15:40 on the 10th stores the 12th at 00:00:00. AM_PM is needed
			// because HOUR is the 12-hour field.
			myCalendar.add(Calendar.DATE, 2);
			myCalendar.set(Calendar.HOUR, 0);
			myCalendar.set(Calendar.MINUTE, 0);
			myCalendar.set(Calendar.SECOND, 0);
			myCalendar.set(Calendar.AM_PM, Calendar.AM);

			String preferenceStringValue = getAppReviewPrefString(0, myCalendar.getTimeInMillis(), false);
			// commit() writes synchronously, so a following read sees the new value.
			myPreferences.edit().putString(PREF_APP_REVIEW_KEY, preferenceStringValue).commit();
		}
	}

	// Method to check whether the preference key to trace whether App review alert
	// is shown to user has been initiated or not
	public static void checkAppReviewPrefInitiated(Context context) {
		SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefJsonString = myPreferences.getString(PREF_APP_REVIEW_KEY, null);
		SomfyLog.d("AppReviewHandler", "checkAppReviewPrefInitiated - PrefJsonString : " + prefJsonString);
		// Same initial schedule as showAppReviewAlert; a value that already exists is left
		// untouched.
		if (TextUtils.isEmpty(prefJsonString)) {
			// Pref variable not set yet, let's set it
			Calendar myCalendar = Calendar.getInstance();
			myCalendar.add(Calendar.DATE, 2);
			myCalendar.set(Calendar.HOUR, 0);
			myCalendar.set(Calendar.MINUTE, 0);
			myCalendar.set(Calendar.SECOND, 0);
			myCalendar.set(Calendar.AM_PM, Calendar.AM);

			String preferenceStringValue = getAppReviewPrefString(0, myCalendar.getTimeInMillis(), false);
			myPreferences.edit().putString(PREF_APP_REVIEW_KEY, preferenceStringValue).commit();
		}
	}

	// Method to update the preference key to trace whether App review alert is shown to user
	// and based on it, when to require to show the App review alert, based on user interaction
	public static void updateAppReviewAlertPref(Context context, boolean userCompleteReview) {
		SharedPreferences myPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefJsonString = myPreferences.getString(PREF_APP_REVIEW_KEY, null);
		SomfyLog.d("AppReviewHandler", "updateAppReviewAlertPref - userCompleteReview : " + userCompleteReview + " PrefJsonString : "
				+ prefJsonString);
		if (!TextUtils.isEmpty(prefJsonString)) {
			try {
				JSONObject prefJsonObject = new JSONObject(prefJsonString);
				// If this key is missing, the exception is swallowed and nothing is written.
				int numOfAlertShow = prefJsonObject.getInt("num_of_alert_shown");
				String preferenceStringValue;
				if (userCompleteReview) {
					// A finished review sets the flag, and showAppReviewAlert checks that flag
					// before anything else, so no further alert is shown.
					preferenceStringValue = getAppReviewPrefString(numOfAlertShow + 1, System.currentTimeMillis(),
							userCompleteReview);
					myPreferences.edit().putString(PREF_APP_REVIEW_KEY, preferenceStringValue).commit();
				} else {
					Calendar myCalendar = Calendar.getInstance();
					if (numOfAlertShow == 0) {
						// First time user is denying and we have shown it only once, let's show it again in two weeks
						myCalendar.add(Calendar.WEEK_OF_YEAR, 2);
					} else {
						// Seems user does not want to be reminded now, let's show it again in two weeks
						myCalendar.add(Calendar.WEEK_OF_YEAR, 2);
					}
					// After alert is shown for 2 times and he still does not want to review app, we will never show it again
					if (numOfAlertShow >= 1) {
						// Resetting to now throws away the two-week offset added above.
						myCalendar = Calendar.getInstance();
						userCompleteReview = true;
					}
					// Moves the date to midnight of the target day, the same way as the initial
					// schedule.
					myCalendar.set(Calendar.HOUR, 0);
					myCalendar.set(Calendar.MINUTE, 0);
					myCalendar.set(Calendar.SECOND, 0);
					myCalendar.set(Calendar.AM_PM, Calendar.AM);
					preferenceStringValue = getAppReviewPrefString(numOfAlertShow + 1, myCalendar.getTimeInMillis(),
							userCompleteReview);
					myPreferences.edit().putString(PREF_APP_REVIEW_KEY, preferenceStringValue).commit();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Returns null only if building the JSON fails.
	 */
	private static String getAppReviewPrefString(int count, long timeInMillis, boolean userCompleteReview) {
		JSONObject preferenceJsonObject = null;
		try {
			preferenceJsonObject = new JSONObject();
			preferenceJsonObject.put("num_of_alert_shown", count);
			preferenceJsonObject.put("next_alert_time", timeInMillis);
			preferenceJsonObject.put("user_complete_review", userCompleteReview);
			SomfyLog.d("AppReviewHandler", "getAppReviewPrefString - PrefJsonString : " + preferenceJsonObject + " next alert time : "
					+ getFormattedDateString(timeInMillis));
			return preferenceJsonObject.toString();
		} catch (Exception e) {
		}
		return null;
	}

	private static String getFormattedDateString(long time) {
		// Used only for log output; the pattern uses a 12-hour clock with an AM/PM marker.
		return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(time);
	}
}
