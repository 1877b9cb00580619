/*
 * A bound Android service that builds and owns the objects used to talk to devices and returns
 * itself to clients as ISupportService through SupportBinder. onCreate sets protocol limits for
 * the app variant and makes sure a device PIN exists. It then creates the configuration, a
 * DummyConnectionManager, a command handler, a firmware manager, a configurator, evidence, a Wrtsi
 * manager and discovery. Evidence is wired in as the listener of both the command handler and
 * discovery. A delayed runnable later asks evidence for the config of non-live devices, a receiver
 * handles auth-token fetch requests, and a preference listener pushes PIN changes into evidence.
 * Unbinding or destruction stops discovery and removes the pending runnable, the preference
 * listener and the evidence callbacks.
 */
package com.belretec.somfy.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.behavior.CommandHandler;
import com.belretec.somfy.behavior.IConfiguration;
import com.belretec.somfy.behavior.IConnectionManager;
import com.belretec.somfy.behavior.IWrtsiManager;
import com.belretec.somfy.behavior.configuration.ConfigurationManager;
import com.belretec.somfy.behavior.discovery.NetUtil;
import com.belretec.somfy.behavior.discovery.WrtsiDiscovery;
import com.belretec.somfy.behavior.firmware.FirmwareManager;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.behavior.uidummy.DummyConnectionManager;
import com.belretec.somfy.behavior.wrtsi.WrtsiConfigurator;
import com.belretec.somfy.behavior.wrtsi.WrtsiEvidence;
import com.belretec.somfy.behavior.wrtsi.WrtsiManager;
import com.belretec.somfy.iot.IotAuthManager;
import com.belretec.somfy.iot.IotConfigCommands;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.view.SomfyLog;

import java.security.SecureRandom;
import java.util.ArrayList;

public class SupportService extends Service implements ISupportService {

	private static final String TAG = "SupportService";

	public final static String CFG_DEV_PREF = "cfg_device";
	public final static String PIN_PREF = "device_pin";
	public final static int GET_CONFIG_LIVE_WAIT = 10000;

	private final SupportBinder binder = new SupportBinder();
	protected IConnectionManager conMgr = null;
	protected IWrtsiManager wrtsiMgr = null;
	protected IConfiguration config = null;
	protected CommandHandler cmdHandler = null;
	protected FirmwareManager firmwareManager;
	protected WrtsiDiscovery discovery = null;
	protected WrtsiEvidence evidence = null;
	protected WrtsiConfigurator configurator;
	protected PrefListener prefListener;

	Handler handler;

	public static final String ACTION_BRADCAST_RECEIVER_FETCH_AUTH_TOKEN = "action_auth_token_fetch_receiver";
	public static final String ACTION_BRADCAST_INTENT_EXTRA_DEVICE_ID = "auth_token_fetch_extra_device_id";

	/**
	 * Both the receiver and its filter exist from construction; the filter matches only the
	 * auth-token fetch action.
	 */
	AuthTokenFetchReceiver authTokenFetchReceiver = new AuthTokenFetchReceiver();

	IntentFilter intent = new IntentFilter(
			ACTION_BRADCAST_RECEIVER_FETCH_AUTH_TOKEN);

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Called once all clients have unbound, so the service's background work stops before the
		// framework's default handling runs.
		stopService();
		return super.onUnbind(intent);
	}

	public static void generateAppPin(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		if(!prefs.contains(PIN_PREF)){
			SecureRandom random = new SecureRandom();
			// nextFloat is in [0,1), so after scaling and rounding the value is 0 to 9999; the
			// branches below pad it to four digits, for example 0.05 → 499.95 → 500 → 5000, 7 →
			// 7000 and 0 → 1000.
			float inst = random.nextFloat();
			inst = inst * 9999;
			int pin = Math.round(inst);
			if(pin <= 999 && pin > 99){
				pin *= 10;
			}else if(pin <= 99 && pin > 9){
				pin *= 100;
			}else if(pin <= 9 && pin > 0){
				pin *= 1000;
			}else if(pin == 0){
				pin = 1000;
			}
			// A PIN is written only when none is stored yet, and the device-configured flag is
			// reset to false with it; commit writes synchronously, so onCreate can read the PIN
			// right after.
			prefs.edit().putInt(PIN_PREF, pin).putBoolean(CFG_DEV_PREF, false).commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		registerAuthTokenReceiver();

		prefListener = new PrefListener();
		
		// The else branch assigns 25 to both counts after 5 and 20, so both variants end with 25
		// channels and 25 scenes and differ only in the proxy URL.
		if (SomfyApplication.isSimu(getPackageName())) {
			ProtoConstants.FIELD_CHANNEL_COUNT = 25;
			ProtoConstants.SUN_OFFSET = 120;
			ProtoConstants.FIELD_MAX_SCENE_COUNT = 25;

			DummyConnectionManager.proxyUrl = "relay-two.example";
		} else {
			ProtoConstants.FIELD_CHANNEL_COUNT = 5; 
			ProtoConstants.SUN_OFFSET = 120;
			ProtoConstants.FIELD_MAX_SCENE_COUNT = 20;
			
			DummyConnectionManager.proxyUrl = "relay-one.example"; 
			ProtoConstants.FIELD_CHANNEL_COUNT = 25;
			ProtoConstants.FIELD_MAX_SCENE_COUNT = 25;

		}

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean isDummyMode = sharedPref.getBoolean("App_Demo_Mode", false);

		// This must run before the read below so that a first start gets a generated PIN rather
		// than the default 0; a four-digit PIN fits the short cast.
		SupportService.generateAppPin(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		short pin = (short) prefs.getInt(PIN_PREF, 0);

		// The listener is registered before evidence is built, which is why PrefListener returns
		// early while evidence is null.
		prefs.registerOnSharedPreferenceChangeListener(prefListener);

		config = new ConfigurationManager(getApplicationContext());
		conMgr = new DummyConnectionManager();

		cmdHandler = new CommandHandler(conMgr, null);
		firmwareManager = new FirmwareManager(config, cmdHandler, getAssets(),
				getApplicationContext());

		NetUtil netUtil = new NetUtil(getBaseContext());
		handler = new Handler();
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		configurator = new WrtsiConfigurator(this, config, cmdHandler);
		evidence = new WrtsiEvidence(configurator, firmwareManager, pin, netUtil);
		wrtsiMgr = new WrtsiManager(config, cmdHandler, wifiManager, configurator, evidence);
		discovery = new WrtsiDiscovery(handler, (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE),
				netUtil, isDummyMode);


		// Evidence receives device-connection events from the command handler and discovery
		// results from discovery, which makes it the central point for device state.
		cmdHandler.setDevConListener(evidence);
		discovery.setListener(evidence);

		((DummyConnectionManager) conMgr).setWrtsiEvidence(evidence);
		
		
		// The device-config request runs 5000 ms after creation; stopService removes it so it
		// cannot run after teardown.
		handler.postDelayed(getProxiDeviceConfigRunnable, 5000);
		evidence.checkIsBroadcastReceived(GET_CONFIG_LIVE_WAIT);
			
	}
	
	
	
	
	Runnable getProxiDeviceConfigRunnable = new Runnable() {
		
		@Override
		public void run() {
			evidence.getConfigForNonLiveDevices(config.getDeviceAccessData(null));
		}
	};

	
	private void registerAuthTokenReceiver() {
		intent.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// RECEIVER_NOT_EXPORTED means only broadcasts from inside this app reach the receiver.
		registerReceiver(authTokenFetchReceiver, intent,
				Context.RECEIVER_NOT_EXPORTED);
		SomfyLog.d(TAG, "registerAuthTokenReceiver");
	}
	
	private void unRegisterBroadcaseReceiver() {
		try {
			// The exception is caught because unregistering a receiver that is not registered
			// throws IllegalArgumentException.
			unregisterReceiver(authTokenFetchReceiver);
			SomfyLog.d(TAG, "unRegisterBroadcaseReceiver");
		} catch (Exception e) {// receiver may not be registered
		}
	}

	private class AuthTokenFetchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SomfyLog.d(TAG, "AuthTokenFetchReceiver  >>>>>>>>>>>>>>>> Call IAPI info commmand");
			if (intent.getAction().equals(
					ACTION_BRADCAST_RECEIVER_FETCH_AUTH_TOKEN)) {
				// A missing extra gives 0, which is still turned into a DeviceID and looked up.
				long longExtra = intent.getLongExtra(
						ACTION_BRADCAST_INTENT_EXTRA_DEVICE_ID, 0);
				DeviceID deviceID = DeviceID.fromLong(longExtra);
				Device device = config.getDeviceById(deviceID);

				SomfyLog.d(TAG, "AuthTokenFetchReceiver  >>>>>>>>>>>>>>>> Call IAPI info commmand>>>>>>>> deviceID : " +  deviceID +" device : " + device);
				
				// For a known device with a stored token, an IotConfigCommands is built; for an
				// unknown device, the stored token is cleared and tokens are requested for every
				// configured device.
				if (device != null) {
					String iotAuthToken = IotAuthManager.getDeviceAuthToken(context,
							null, null);

					SomfyLog.d(TAG, "AuthTokenFetchReceiver  >>>>>>>>>>>>>>>> Call IAPI info commmand>>>>>>>> iotAuthToken present : " + (iotAuthToken != null));

					if (iotAuthToken != null) {
						SomfyLog.d(TAG, "AuthTokenFetchReceiver  >>>>>>>>>>>>>>>> Call IAPI info commmand>>>>>>>> ");

						new IotConfigCommands(
								wrtsiMgr, config,evidence,1,
								new ArrayList<>(),
								iotAuthToken, null,false);
					}
				} else {
					IotAuthManager.setDeviceAuthToken(context, null, null, 0);
					IotAuthManager.getDeviceAuthToken(context,
							config.getAllDevices(), null);
				}
			}
		}
	}

	@Override
	public IConnectionManager getConnectionManager() {
		return conMgr;
	}

	@Override
	public IWrtsiManager getWrtsiManager() {
		return wrtsiMgr;
	}

	@Override
	public IConfiguration getConfiguration() {
		return config;
	}

	public class SupportBinder extends Binder {
		/**
		 * Hands bound clients this same service instance, typed as the interface.
		 */
		public ISupportService getService() {
			return SupportService.this;
		}
	}

	@Override
	public void onDestroy() {
		unRegisterBroadcaseReceiver();
		stopService();
	}

	/**
	 * Reached from both onUnbind and onDestroy; setting prefListener to null stops the listener
	 * being unregistered a second time.
	 */
	private void stopService() {
		discovery.stopServer();
		handler.removeCallbacks(getProxiDeviceConfigRunnable);
		if (prefListener != null) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(prefListener);
			prefListener = null;
		}
		evidence.removeCallbacks();
	}
	

	@Override
	public WrtsiEvidence getWrtsiEvidence() {
		return evidence;
	}
	
	protected class PrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Ignores a null key, any key other than the PIN, and any change that arrives before
			// evidence has been created.
			if(key == null || key.compareTo(PIN_PREF) != 0 || evidence == null){
				return;
			}
			Log.i(TAG, "PIN update.");
			evidence.updatePin((short)prefs.getInt(PIN_PREF, 0));
		}
	}
	
	@Override
	public FirmwareManager getFirmwareManager() {
		return this.firmwareManager;
	}
}
