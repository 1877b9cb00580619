/*
 * Static helpers and app-wide constants: request and alert codes, broadcast action strings,
 * preference keys, feature flags and icon lookups. getChannelTypeList, getChannelTypeListforSimu
 * and getIconType share one cached IconType list; channelsTypeList holds the entries and
 * channelsTypeListSimu records which variant they are. Asking for the other variant rebuilds the
 * list in place, so the position of an entry is its type id. getDeviceIconRes reads a second
 * lazily filled list of drawables. The remaining helpers compare dotted version strings, map the
 * default time zone to coordinates from a zone.tab asset, hex-encode an RC4 cipher output, hide
 * the soft keyboard and turn error codes into text or string resource ids.
 */
package com.belretec.somfy.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belretec.somfy.R;
import com.belretec.somfy.model.IconType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	/**
	 * Index of the gate entry in the simu channel list: it is the eighth add in
	 * getChannelTypeListforSimu, counting from 0 at roller_shutter.
	 */
	public static final int SIMU_GATE_CHANNEL_INDEX = 7;
	/**
	 * Filled once by getMyLinkIconList and read by getDeviceIconRes; a device type number is an
	 * index into it.
	 */
	private static ArrayList<Integer> myLinkIconList ;	
	/**
	 * One cache for both channel variants; channelsTypeListSimu tells which variant it currently
	 * holds.
	 */
	private static ArrayList<IconType> channelsTypeList ;
	/**
	 * True while channelsTypeList holds the simu entries; the getters compare it with the
	 * requested variant to choose between reuse and rebuild.
	 */
	private static boolean channelsTypeListSimu;
	public static final boolean IS_SOMFY_RTX = true;
	
	public static final boolean ENABLE_FIRMWARE_UPDATE = true;
	
	public static final boolean ENABLE_DEBUG = true;
	
	/**To support multiple firmware update feature*/
	public static final boolean IS_MULTIPLE_FWU_UPDATE = false;
	
	public static final String PREF_FIRMWARE_REMINDER_TIME_KEY 		= "Pref_Firmware_Reminder_Key";
	public static final String PREF_APP_VERSION_KEY						= "Pref_App_Version_Key";
	//Key to store app version for the 5.1 app 
	public static final String PREF_APP_VERSION_KEY_5_1_App 			= "Pref_App_Version_Key_for_5.1_app";
							
	public static final String BROADCAST_KEY_DEVICE_TABLE_CHANGED = "com.belretec.somfy.device";
	public static final String BROADCAST_KEY_SCENE_TABLE_CHANGED = "com.belretec.somfy.scene";
	public static final String BROADCAST_KEY_TEVENT_TABLE_CHANGED = "com.belretec.somfy.tEvent";
	public static final String BROADCAST_KEY_SOFT_AP_DEVICE_DISCOVERED = "com.belretec.somfy.sofApDeviceDiscovered";
	
	public static final int SOMFY_RTX_MAX_VISIBLE_CHANNEL = 16;
	
	public static final int UPDATE_FIRWMARE_REQ_CODE = 101 ;
	
	public static final int FWU_UPDATE_ERROR_ALERT_CODE = 34;
	public static final int ALERT_SCHEDULE_ID_MAX_REACHED = 35; 
	public static final int BLOCKED_DEVICE_FOUND_ALERT_CODE = 36;
	public static final int FWU_UPDATE_ERROR_SCHEDULE_FIRE = 27;	
	public static final int ALERT_FWU_UPDATE_SKIP_CODE=28;
	
	public static final int DELETE_REQ_CODE = 1 ;
	public static final int CONFIGURE_REQ_CODE = 2 ;
	public static final int TIME_EVENT_REQ_CODE = 3 ;
	public static final int UPDATE_PIN_CONFIRM_RESET_REQ_CODE = 4;
	public static final int SHOW_LOG_REQ_CODE = 5;
	public static final int SET_CONFIG_REQ_CODE = 6 ;
	public static final int STATUS_CONFIG_REQ_CODE = 7 ;
	public static final int CHANGE_PIN_ALERT_REQ_CODE = 8 ;
	public static final int GENERAL_ALERT_CODE = 9 ;
    public static final int SEARCH_MYLINK_PROGRESS_ALERT_REQ_CODE = 10 ;
    public static final int ALREADY_CONFIGURED_ALERT_CODE = 11 ;
    public static final int RESTORE_NO_DEVICE_FOUND_ALERT_CODE = 12 ;
    public static final int SAVE_COMMIT_ALERT_REQ_CODE = 13 ;
    public static final int ALERT_EDIT_MYLINK_CONFIRM_ALERT = 14 ;
    public static final int ALERT_RESTORE_MYLINK_ALERT = 15 ;
    public static final int ALERT_SCENE_UPDATE_COMMAND  = 16 ;
    public static final int ALERT_PASSWORD_EMPTY_CODE  = 17 ;
	public static final int ALERT_FIRMWARE_UPDATE_KEEP_CONFIG_CODE = 18;
	public static final int ALERT_FIRMWARE_UPDATE_ERACE_CONFIG_CODE = 19;
	public static final int ALERT_INVALID_PIN_ERROR_ALERT_CODE = 20;
	public static final int ALERT_CHECK_PROXY_CONNECTION_CODE  = 21 ;
	public static final int ALERT_FIRMWARE_REMINDER_INFO_ALERT_CODE = 22; 
	public static final int ALERT_FIRMWARE_UPTO_DATE_ALERT_CODE = 23; 
	public static final int ALERT_EDIT_CHANNEL_CONFIRM_ALERT = 23; 
	public static final int ALERT_FIRMWARE_UPDATE_ERASE_CONFIG_CODE = 25;
	public static final int ALERT_SCENE_ID_MAX_REACHED = 26;
	public static final int ALERT_ENTER_SSID = 27; 
	public static final int ALEXA_LOGOUT_ALERT_REQ_CODE = 30;
	public static final int ALEXA_LOGOUT_SUCCESS_ALERT_REQ_CODE = 31;
	public static final int ALEXA_SINGLE_SYSTEM_ALERT_CODE = 32;
	//Flag for Alexa support
	public static final boolean IS_ALEXA_SUPPORT = true;
	
	/**
	 * Returns the shared cached list itself, not a copy, so a caller that edits it changes what
	 * later calls and getIconType see. The non-simu list has 15 entries, ids 0 to 14.
	 */
	public static ArrayList<IconType> getChannelTypeList(boolean isSimu ){
		
		// The simu builder keeps its own reuse check, so this branch never touches the non-simu
		// entries.
		if(isSimu){
			return getChannelTypeListforSimu();
		}
		// Reuse only when the cache holds non-simu entries; a simu list in the cache is replaced,
		// so alternating variants rebuilds on every switch.
		if(channelsTypeList != null && !channelsTypeListSimu){
			return channelsTypeList;
		}
		channelsTypeList = new ArrayList<IconType>();
		// The flag is set together with the fresh list so the next reuse check matches what is
		// being filled.
		channelsTypeListSimu = false;
		
		// The order of the adds fixes each type's id: roller_shade is 0 and pergola is 14.
		// Reordering or inserting changes which entry getIconType returns for an id already in
		// use.
		channelsTypeList.add(new IconType(R.string.roller_shade, R.drawable.channel9, false,true));
		channelsTypeList.add(new IconType(R.string.drapery, R.drawable.channel2, false,true,R.string.remote_label_open,R.string.remote_label_close,R.string.empty));
		channelsTypeList.add(new IconType(R.string.sheer_horizontal, R.drawable.channel3, true,true,R.string.remote_label_open,R.string.remote_label_close,R.string.remote_label_tilt));
		channelsTypeList.add(new IconType(R.string.cellular_shade, R.drawable.channel4, false,true));
		channelsTypeList.add(new IconType(R.string.blinds, R.drawable.channel5, true,true,R.string.remote_label_open,R.string.remote_label_close,R.string.remote_label_tilt));
		channelsTypeList.add(new IconType(R.string.sky_light, R.drawable.channel6, false,true,R.string.remote_label_open,R.string.remote_label_close,R.string.empty));
		channelsTypeList.add(new IconType(R.string.projection_screen, R.drawable.channel7, false,true));
		channelsTypeList.add(new IconType(R.string.insect_screen, R.drawable.channel8, false,true));
		channelsTypeList.add(new IconType(R.string.roman_shade, R.drawable.channel1,false,true));
		channelsTypeList.add(new IconType(R.string.rolling_shutter, R.drawable.channel10,false,true));
		channelsTypeList.add(new IconType(R.string.awning, R.drawable.channel11,false,true,R.string.remote_label_in,R.string.remote_label_out,R.string.empty,true));
		channelsTypeList.add(new IconType(R.string.heater, R.drawable.channel12,true,true,R.string.remote_label_on,R.string.remote_label_off,R.string.remote_label_heat));
		channelsTypeList.add(new IconType(R.string.on_off_module, R.drawable.channel13,false,false,R.string.remote_label_on,R.string.remote_label_off,R.string.empty));
		channelsTypeList.add(new IconType(R.string.dimming_light, R.drawable.channel14,true,true,R.string.remote_label_on,R.string.remote_label_off,R.string.remote_label_bright));
		// Last entry, so getIconType also returns it for any id outside 0 to 14.
		channelsTypeList.add(new IconType(R.string.pergola, R.drawable.channel_pergola2, false,true,R.string.remote_label_in,R.string.remote_label_out,R.string.empty,false));
		
		return channelsTypeList;
	}
	
	/**
	 * Builds or reuses the 12-entry simu variant in the shared cache; ids 0 to 11 follow the order
	 * of the adds below.
	 */
	private static ArrayList<IconType> getChannelTypeListforSimu(){
		if(channelsTypeList != null && channelsTypeListSimu){
			return channelsTypeList;
		}
		else {
			// Replaces whatever list was cached, including a non-simu one, and marks the cache as
			// simu before filling it.
			channelsTypeList = new ArrayList<IconType>();
			channelsTypeListSimu = true;
			channelsTypeList.add(new IconType(R.string.roller_shutter, R.drawable.roller_shutter_rose,R.drawable.roller_shutter_rose, false,true,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.sky_light, R.drawable.skylight_rose,R.drawable.skylight_rose, false,true,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.insect_screen, R.drawable.insect_screen_rose,R.drawable.insect_screen_rose,false,true,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.awning, R.drawable.awning_rose,R.drawable.awning_rose,false,true,R.drawable.simu_stop,true));
			channelsTypeList.add(new IconType(R.string.projection_screen, R.drawable.projection_screen_rose,R.drawable.projection_screen_rose,false,true,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.vertical_screen, R.drawable.vertical_screen_rose,R.drawable.vertical_screen_rose,false,true,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.garage_door, R.drawable.garage_door_rose,R.drawable.garage_door_rose,false,true,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.gate, R.drawable.gate_rose,R.drawable.gate_rose,false,true,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.light, R.drawable.light_on_off_rose,R.drawable.light_on_off_rose,false,false,true,R.string.remote_label_on,R.string.remote_label_off,R.drawable.simu_stop));
			channelsTypeList.add(new IconType(R.string.dimming_light, R.drawable.dimming_light_rose,R.drawable.dimming_light_rose,true,true,R.string.remote_label_bright,true,R.string.remote_label_on,R.string.remote_label_off,R.drawable.dimming_lignt_stop_btn,false));
			channelsTypeList.add(new IconType(R.string.cinema_screen, R.drawable.cinema_screen_rose,R.drawable.cinema_screen_rose,false,true,R.drawable.simu_stop));
			// Last simu entry, so getIconType falls back to it for an out-of-range simu id.
			channelsTypeList.add(new IconType(R.string.other, R.drawable.other_rose, R.drawable.other_rose, true, true, R.string.remote_label_tilt, false, R.string.remote_label_up, R.string.remote_label_down, R.drawable.simu_stop, false));
			
		}
		
		return channelsTypeList;
	}
	
	/**
	 * Same 15 types in the same order as the non-simu list, with alternate drawables. It returns
	 * any cached list whatever its variant and leaves channelsTypeListSimu as it was when it
	 * builds.
	 */
	private static ArrayList<IconType> getStruxureChannelTypeList(){
		if(channelsTypeList != null){
			return channelsTypeList;
		}
		channelsTypeList = new ArrayList<IconType>();
		channelsTypeList.add(new IconType(R.string.roller_shade, R.drawable.struxure_roller_shade, false,true));
		channelsTypeList.add(new IconType(R.string.drapery, R.drawable.struxure_drapery, false,true,R.string.remote_label_open,R.string.remote_label_close,R.string.empty));
		channelsTypeList.add(new IconType(R.string.sheer_horizontal, R.drawable.struxure_sheer_horizontal, true,true,R.string.remote_label_open,R.string.remote_label_close,R.string.remote_label_tilt));
		channelsTypeList.add(new IconType(R.string.cellular_shade, R.drawable.struxure_cellular_shade, false,true));
		channelsTypeList.add(new IconType(R.string.blinds, R.drawable.struxure_blinds, true,true,R.string.remote_label_open,R.string.remote_label_close,R.string.remote_label_tilt));
		channelsTypeList.add(new IconType(R.string.sky_light, R.drawable.struxure_skylights, false,true,R.string.remote_label_open,R.string.remote_label_close,R.string.empty));
		channelsTypeList.add(new IconType(R.string.projection_screen, R.drawable.struxure_projection_screen, false,true));
		channelsTypeList.add(new IconType(R.string.insect_screen, R.drawable.struxure_insect_screen, false,true));
		channelsTypeList.add(new IconType(R.string.roman_shade, R.drawable.struxure_roman_shade, false,true));
		channelsTypeList.add(new IconType(R.string.rolling_shutter, R.drawable.struxure_rolling_shutter,false,true));
		channelsTypeList.add(new IconType(R.string.awning, R.drawable.struxure_awning,false,true,R.string.remote_label_in,R.string.remote_label_out,R.string.empty,true));
		channelsTypeList.add(new IconType(R.string.heater, R.drawable.struxure_heater,true,true,R.string.remote_label_on,R.string.remote_label_off,R.string.remote_label_heat));
		channelsTypeList.add(new IconType(R.string.on_off_module, R.drawable.struxure_on_off_module,false,false,R.string.remote_label_on,R.string.remote_label_off,R.string.empty));
		channelsTypeList.add(new IconType(R.string.dimming_light, R.drawable.struxure_diming_light,true,true,R.string.remote_label_on,R.string.remote_label_off,R.string.remote_label_bright));
		channelsTypeList.add(new IconType(R.string.pergola, R.drawable.struxure_pergola, false,true,R.string.remote_label_in,R.string.remote_label_out,R.string.empty,false));
	
		return channelsTypeList;
	}
	
	/**
	 * Resolves a type id to its IconType, first rebuilding the cache when it is empty or holds the
	 * other variant. Example: id 3 with isSimu false gives cellular_shade, and id 7 with isSimu
	 * true gives gate.
	 */
	public static IconType getIconType(int id,boolean isSimu){
		if(channelsTypeList == null || channelsTypeListSimu != isSimu){
			getChannelTypeList(isSimu);
		}
		// Out-of-range ids, negative or too large, map to the last entry instead of throwing. For
		// example, id 20 gives pergola (non-simu) or other (simu).
		if(channelsTypeList.size() > id && id >= 0){
			return channelsTypeList.get(id);
		}else{
			return channelsTypeList.get(channelsTypeList.size() - 1);
		}
	}
	
	/**
	 * Builds the 42 device drawables once; index n holds icon_(n+1)a, so type 0 maps to icon_1a
	 * and type 41 to icon_42a.
	 */
	public static ArrayList<Integer> getMyLinkIconList(){
		if(myLinkIconList != null){
			return myLinkIconList;
		}
		myLinkIconList = new ArrayList<Integer>();
		
		myLinkIconList.add(R.drawable.icon_1a);
		myLinkIconList.add(R.drawable.icon_2a);
		myLinkIconList.add(R.drawable.icon_3a);
		myLinkIconList.add(R.drawable.icon_4a);
		myLinkIconList.add(R.drawable.icon_5a);
		myLinkIconList.add(R.drawable.icon_6a);
		myLinkIconList.add(R.drawable.icon_7a);
		myLinkIconList.add(R.drawable.icon_8a);
		myLinkIconList.add(R.drawable.icon_9a);
		myLinkIconList.add(R.drawable.icon_10a);
		myLinkIconList.add(R.drawable.icon_11a);
		myLinkIconList.add(R.drawable.icon_12a);
		myLinkIconList.add(R.drawable.icon_13a);
		myLinkIconList.add(R.drawable.icon_14a);
		myLinkIconList.add(R.drawable.icon_15a);
		myLinkIconList.add(R.drawable.icon_16a);
		myLinkIconList.add(R.drawable.icon_17a);
		myLinkIconList.add(R.drawable.icon_18a);
		myLinkIconList.add(R.drawable.icon_19a);
		myLinkIconList.add(R.drawable.icon_20a);
		myLinkIconList.add(R.drawable.icon_21a);
		myLinkIconList.add(R.drawable.icon_22a);
		myLinkIconList.add(R.drawable.icon_23a);
		myLinkIconList.add(R.drawable.icon_24a);
		myLinkIconList.add(R.drawable.icon_25a);
		myLinkIconList.add(R.drawable.icon_26a);
		myLinkIconList.add(R.drawable.icon_27a);
		myLinkIconList.add(R.drawable.icon_28a);
		myLinkIconList.add(R.drawable.icon_29a);
		myLinkIconList.add(R.drawable.icon_30a);
		myLinkIconList.add(R.drawable.icon_31a);
		myLinkIconList.add(R.drawable.icon_32a);
		myLinkIconList.add(R.drawable.icon_33a);
		myLinkIconList.add(R.drawable.icon_34a);
		myLinkIconList.add(R.drawable.icon_35a);
		myLinkIconList.add(R.drawable.icon_36a);
		myLinkIconList.add(R.drawable.icon_37a);
		myLinkIconList.add(R.drawable.icon_38a);
		myLinkIconList.add(R.drawable.icon_39a);
		myLinkIconList.add(R.drawable.icon_40a);
		myLinkIconList.add(R.drawable.icon_41a);
		myLinkIconList.add(R.drawable.icon_42a);
	
		return myLinkIconList;
	}
	
	/**
	 * Simu devices all share one drawable whatever the type. Otherwise the type indexes the icon
	 * list: type 5 gives icon_6a, and type 42 or higher gives wrtsi_icon.
	 */
	public static Integer getDeviceIconRes(int deviceTye, boolean isSimu){
		if(isSimu){
			return R.drawable.simu_device_img;
		}else{
				// Makes sure the icon list exists before its size is read.
				if(myLinkIconList == null){
					getMyLinkIconList();
				}
				if(myLinkIconList.size() > deviceTye) {
					return myLinkIconList.get(deviceTye);
				} else {
					return R.drawable.wrtsi_icon;
				}
		}
	}

	/**
	 * This method will return true if application is running on ChromeOS, else false. 
	 * @return Boolean value
	 */
	public static boolean isRunningOnChrome(){
		// Either Build.BRAND or Build.MANUFACTURER is enough. The match is a case-sensitive
		// substring test for the lowercase word, and a null field is skipped.
		boolean result = false;
		String chrome = "chromium";
		String brand = Build.BRAND;
		result = brand != null && brand.contains(chrome) ? true : result;
		String manufacturer = Build.MANUFACTURER;
		result = manufacturer != null && manufacturer.contains(chrome) ? true : result;
		return result;
	}

	/**
	 * Compares firmware versions part by part between the dots, as numbers where both parts are
	 * numbers and as text otherwise, so "5.9" is below "5.10". A missing part counts as 0.
	 */
	public static int compareVersions(String a, String b) {
		// split takes a regex, so the dot is escaped. Trailing empty parts are dropped, so "1.2."
		// splits like "1.2", and "1.0" equals "1" because the missing part counts as 0. A null
		// argument throws.
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i].trim() : "0";
			String y = i < pb.length ? pb[i].trim() : "0";
			int c;
			try {
				// Parts are compared as numbers only when both parse. If either fails the pair is
				// compared as text, so "10" against "9a" is negative because '1' sorts before '9'.
				// Only the sign of the result is meaningful.
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
    
	/**
	 * Method returns the location on earth for the time zone id of the device,
	 * looked up in the zone.tab.txt asset. Returns 0,0 if no entry is found.
	 * 
	 * @param context
	 * @return
	 */
	public static Location getLocationForTimeZone(Context context){
		// Reads the asset line by line in the tz database zone.tab layout: country code,
		// coordinates, zone id, optional comment, separated by whitespace.
		BufferedReader bufferedReader = null;
		try {
			TimeZone defaultTimeZone = TimeZone.getDefault();
			AssetManager assestManager = context.getAssets();
			InputStream inputStream = assestManager.open("zone.tab.txt");
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			SomfyLog.d("TimeZoneLocation", "TimeZone="+defaultTimeZone);
			String readLine;
			while((readLine = bufferedReader.readLine()) != null){
				// A plain substring test, so the first line that contains the id anywhere wins.
				if(readLine.contains(defaultTimeZone.getID())){
					// Field 1 is the coordinate pair in ISO 6709 form, latitude sign and digits
					// followed directly by longitude sign and digits.
					String[] split = readLine.split("\\s+");
					String locationStr = split[1];
					int i = 0;
					// The search starts at index 1 to skip the latitude's own sign; the next sign
					// starts the longitude. Example: "+4852+00220" gives i = 5, latitude "+4852"
					// and longitude "+00220". If neither sign is found, i stays 0, the empty
					// latitude string makes charAt(0) throw, and the method falls back to 0,0.
					if(locationStr.indexOf("+", 1) != -1){
						i = locationStr.indexOf("+", 1);
					}else if(locationStr.indexOf("-", 1) != -1){
						i = locationStr.indexOf("-", 1);
					}
					Location location = new Location("TimeZoneLoc");
					location.setLatitude(getLocationByCoordinateStr(locationStr.substring(0, i)));
					location.setLongitude(getLocationByCoordinateStr(locationStr.substring(i, locationStr.length())));
					SomfyLog.d("TimeZoneLocation","Time Zone Location="+location);
					return location;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("TimeZoneLocation", ""+ e.getMessage());
		} finally {
			// Closing the reader also closes the wrapped asset stream; finally runs on the early
			// return too.
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when no line matched or an exception was caught.
		Location location = new Location("TimeZoneLoc");
		location.setLatitude(0.0);
		location.setLongitude(0.0);
		
		SomfyLog.d("TimeZoneLocation", "Time Zone Location="+location);
		return location;
	}
	
	
	/**
	 * The string length picks the layout, with the sign at index 0: 5 is ±DDMM, 6 is ±DDDMM, 7 is
	 * ±DDMMSS and 8 is ±DDDMMSS. Minutes are divided by 60 and seconds by 3600. "+4852" gives 48 +
	 * 52/60 ≈ 48.867. Any other length leaves the result at 0.
	 */
	private static double getLocationByCoordinateStr(String cordinateStr){
		double result = 0.00;
		
		
		switch(cordinateStr.length()){
		case 5:
			result = ((Double.valueOf(cordinateStr.substring(1, 3))) + (Double.valueOf(cordinateStr.substring(3, cordinateStr.length()))/60));
			break;
		case 6:
			result = ((Double.valueOf(cordinateStr.substring(1, 4))) + (Double.valueOf(cordinateStr.substring(4, cordinateStr.length()))/60));
			break;
		case 7:
			result = (Double.valueOf(cordinateStr.substring(1, 3))) + (Double.valueOf(cordinateStr.substring(3, 5))/60) + (Double.valueOf(cordinateStr.substring(5, cordinateStr.length()))/3600);
			break;
		case 8:
			result = (Double.valueOf(cordinateStr.substring(1, 4))) + (Double.valueOf(cordinateStr.substring(4, 6))/60) + (Double.valueOf(cordinateStr.substring(6, cordinateStr.length()))/3600);
			break;
		}
		
		// The digits were read from index 1 onward, so the sign is applied here. For example,
		// "-0740023" gives 74 + 0/60 + 23/3600 ≈ 74.0064, negated to -74.0064.
		if(cordinateStr.charAt(0) == '-'){
			result = result * -1;
		}
		return result;
	}
	
	/**
	 * A fresh cipher is made on every call, so the keystream restarts and equal inputs give equal
	 * hex outputs. If an exception is caught, the input is returned unchanged; a null input also
	 * comes back as null.
	 */
	public static String EncryptData(String data) {
		
		try {
			// Characters outside ASCII are turned into '?' by getBytes, here and for the data
			// below.
			byte bkey[] = "PLACEHOLDER_KEY".getBytes("ASCII");
			Cipher cipher = Cipher.getInstance("RC4");
			SecretKeySpec key = new SecretKeySpec(bkey, "RC4");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// RC4 is a stream cipher, so update returns one output byte per input byte and no
			// final step is needed. For an empty input update returns null, and the empty input is
			// returned as it is.
			byte[] cipherText = cipher.update(data.getBytes("ASCII"));
			if(cipherText !=null){
	            // Signum 1 keeps the number non-negative when the first byte has its high bit set.
	            // The format width of two digits per byte restores leading zeros that BigInteger
	            // drops: bytes 00 0f give 15, printed with "%04x" as "000f".
	            BigInteger bi = new BigInteger(1, cipherText);
	            String hex = String.format("%0" + (cipherText.length * 2) + "x", bi);
	            data = hex;
			}
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
        return data;
	}
	
	  /**This method will a hide a soft key pad w.r.t. view passed
	 * @param v : View for which keypad is to be hidden
	 */
	public static void hideKeypad(View v){
		// Any exception, such as a null view or a missing service, is swallowed, so the call then
		// does nothing. Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
		try {
			Context c = v.getContext();
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Exception e) {
			
		}
	}
	 
	/**
	 * The remote flag wins over the code. Codes without a case, including 7 and 0, get the same
	 * network text as the remote case; for example, (false, 8) gives "MyLink busy" and (false, 7)
	 * gives the network text.
	 */
	public static String getErrorDesc(boolean isRemoteErrorCode,int errorCode){
		
		if(isRemoteErrorCode){
			return "Network: Nodename nor servername provided, or not known";
		} else{
			switch(errorCode){
				case 1:
					return "Remote WRTSI off-line";
	
				case 2:
					return "Invalid PIN error";
	
				case 3:
					return "Scene not defined";
	
				case 4:
					return "Could not read Device Time";
	
				case 5:
					return "Invalid Device ID";
	
				case 6:
					return "Invalid Configuration error";
	
				case 8:
					return "MyLink busy";
					
				default:
					return "Network: Nodename nor servername provided, or not known";
			
			}
		}
		
	}
	
	/**
	 * Maps a status byte to a string resource id. Each case constant is cast to byte, so matching
	 * uses the signed byte value, and 0x1A gives invalid_slot_id. The default case overwrites the
	 * initial -1, so any unlisted byte, 0 included, returns firmware_default_error.
	 */
	public static int  getHRError(byte errorCode){
		int stringId = -1; 
		switch(errorCode){
			case (byte)0x02:
				stringId = R.string.invalid_pin_error;
			break;
			case (byte)0x14:
				stringId = R.string.slot_already_open;
			break;
			case (byte)0x15:
				stringId = R.string.invalid_write_offset;
			break;
			
			case (byte)0x16:
				stringId = R.string.slot_not_open;
			break;
			case (byte)0x17:
				stringId = R.string.cola_img_size_exceed;
			break;
			case (byte)0x18:
				stringId = R.string.cola_img_size_error;
			break;
			case (byte)0x19:
				stringId = R.string.invalid_md5;
			break;
			case (byte)0x1A:
				stringId = R.string.invalid_slot_id;
			break;
			case (byte)0x1B:
				stringId = R.string.cant_reboot_timed_event_fire_soon;
			break;	
			case (byte)0x1C:
				stringId = R.string.already_uploaded_version;
			break;
			default:
				stringId = R.string.firmware_default_error;
			break;
		}
	
	
		return stringId;
	}
	
}
