/*
 * Handles a broadcast by posting a firmware-update reminder notification, unless a snooze time
 * stored in the default shared preferences is still in the future. The small icon depends on
 * whether the package is the Simu variant. Tapping the notification opens Home as a launcher
 * entry, and the notification then dismisses itself. The channel ID is built from the app-name
 * string. On Android O and later the channel is created just before the notification is posted.
 */
package com.belretec.somfy.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.R;
import com.belretec.somfy.view.Home;

public class FirmwareReminderService extends BroadcastReceiver {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "FirmwareReminderService";
	
	/**
	 * A fixed ID, so each new reminder replaces the one already shown rather than stacking.
	 */
	public static final int REMAINDER_NOTIFICATION_ID = 111; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = context.getString(R.string.app_name);
		Boolean isSimu = SomfyApplication.isSimu(context.getPackageName());
				
		int appIcon = isSimu ? R.drawable.simu_launcher_icon : R.drawable.somfy_notification_icon;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With the default Long.MAX_VALUE, a key that was never written always passes the check
		// below, so no reminder appears until some code stores a time that has passed.
		long snoozeTime = sharedPrefs.getLong("Pref_Firmware_Reminder_Key", Long.MAX_VALUE);
		
		// check if currently in snooze
		if (snoozeTime > System.currentTimeMillis()) {
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, Home.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is needed to start an activity from outside an activity context; SINGLE_TOP
		// reuses Home when it is already on top.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification notification = new NotificationCompat.Builder(context,
				packageName + "_fwu_remainder").setContentIntent(contentIntent)
				.setTicker(context.getString(R.string.firmware_reminder_notification_content_title_txt))
				.setSmallIcon(appIcon)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(context.getString(R.string.firmware_reminder_notification_title_txt))
				.setContentText(context.getString(R.string.firmware_reminder_notification_sub_title_txt))
				.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The channel ID must match the packageName + "_fwu_remainder" given to the builder;
		// creating a channel that already exists again leaves it unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(packageName +
					"_fwu_remainder", "firmware_remainder_notification_chanel", NotificationManager.IMPORTANCE_DEFAULT));
		}
		notificationManager.notify(REMAINDER_NOTIFICATION_ID, notification);
	}
}
