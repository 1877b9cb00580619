/*
 * Launch screen that forwards returning users straight to Home, or on a first run shows the
 * welcome layout with start and join buttons. On that first run it may also open the MyLink
 * upgrade wizard based on stored version preferences, sizes button text and the logo for the
 * screen and brand, and asks for location permission. A long press held on both buttons together
 * turns on demo mode, seeds the database through addTestDevices and addDemoSceneSchedule, and
 * opens Home. The click and long-press state the buttons share is rebuilt in onResume, so the
 * press list exists only after the first resume. addTestDevices is static and needs only a
 * Context; with isDemoMode false it saves the device without the demo scene and schedule.
 */
package com.belretec.somfy.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsActivity;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.behavior.proto.ProtoConstants;
import com.belretec.somfy.model.CommandType;
import com.belretec.somfy.model.Device;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.IconType;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.SceneChannelSettings;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.model.sqlManager.DBManager;
import com.belretec.somfy.model.sqlManager.SceneChannelSettingsDBManager;
import com.belretec.somfy.view.commonActivities.SomfyActivity;
import com.belretec.somfy.view.components.VersionBasedDrawables;
import com.belretec.somfy.view.fragments.FragmentHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class WelcomeScreen extends SomfyActivity {
    /**
     * Key of the default shared preference read in onCreate; when it is absent it counts as true,
     * so a fresh install shows the welcome layout.
     */
    public static final String FIRST_RUN_PREF = "first_run";
    /**
     * Preference key that the two-button long press sets to true before Home is started.
     */
    public static final String APP_DEMO_MODE = "App_Demo_Mode";
    /**
     * Points at the live instance between onCreate and onDestroy, and is null otherwise.
     */
    public static WelcomeScreen welcomeScreenInstance=null;
    /**
     * Built once when the class loads, so SomfyApplication's context must already exist; it names
     * applicationLog.txt inside an APP_NAME/APP_NAMELog folder under the external files directory.
     */
    private static final Uri uri=Uri.fromFile(new File(SomfyApplication.getContext().getExternalFilesDir("")+"/" +SomfyApplication.APP_NAME +"/"+SomfyApplication.APP_NAME+"Log/", "applicationLog.txt"));
    private static final boolean ADD_DUMMY_DATA=false;
    String Tag="WelcomScreen";
    private boolean showAppReviewAlert;
    /**
     * Alternates on each click: the first click launches a screen (unless a demo long press
     * already fired) and sets it, and the next click only clears it; onResume resets it to false.
     */
    private boolean clickEventTriggered;
    private boolean longPressEventTriggered;
    /**
     * Buttons currently held in a long press; two entries trigger demo mode.
     */
    private ArrayList<View> longPressEventList;
    String appVersion,appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the database singleton with this activity before any branch below reads or
        // writes it.
        DBManager.getInstance(this);
        welcomeScreenInstance=this;

        Calendar cal = Calendar.getInstance();
        // Strips the scheme so the log shows a plain file path.
        String fileLocatiom=uri.toString().replace("file://","");
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = prefs.getBoolean(FIRST_RUN_PREF, true);
        long installTime=0;

        try {
            appVersion = SomfyApplication.getAppVersionName(this);
            appName = getString(getPackageManager().getApplicationInfo(getPackageName(), 0).labelRes);
            // If the package lookup fails, installTime stays 0 and the timestamp below formats
            // time 0.
            installTime=getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String installTimeStamp = DateFormat.format("MMM dd yyyy hh:mm:ss", installTime).toString();
        SomfyLog.d(Tag,getAppDetailsLog()+" File Path="+fileLocatiom);
        // Returning users skip the welcome layout entirely: Home is started and this activity
        // finishes, so none of the setup below runs.
        if (!firstRun) {
            startActivity(new Intent(this, Home.class));
            finish();
            showAppReviewAlert=false;
        } else {
            setContentView(R.layout.welcome_screen);

            // Both version keys default to -1, so on a fresh install -1 <= versionCode and the
            // upgrade wizard opens. Both keys are then set to Integer.MAX_VALUE with synchronous
            // commits, which keeps the check false on later first-run launches.
            if(!SomfyApplication.isSimu(getPackageName())){
                SharedPreferences prefManager=PreferenceManager.getDefaultSharedPreferences(this);
                try {
                    int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    int appVersion=prefManager.getInt("Pref_App_Version_Key", -1);
                    if(appVersion <= version){
                        prefManager.edit().putInt("Pref_App_Version_Key", Integer.MAX_VALUE).commit();
                        prefManager.edit().putInt("Pref_App_Version_Key_for_5.1_app", Integer.MAX_VALUE).commit();
                        Bundle bundleFrag = new Bundle();
                        bundleFrag.putInt("Args_Rts_Program_Wizard_Type", 4);
                        FragmentHolder.setContainer(R.id.firmware_wizard_view_pager_container);
                        FragmentHolder.setFragment(this, bundleFrag, FragmentHolder.FragmentTags.MyLinkUpgradeWizard, false, FragmentHolder.ActionType.replace, false);
                    }
                    else{
                            // Reached when the main key is already past versionCode; if the 5.1
                            // key is still -1, the wizard opens once with the from-5.0 flag, and
                            // that key is then set to Integer.MAX_VALUE.
                            appVersion=prefManager.getInt("Pref_App_Version_Key_for_5.1_app", -1);
                            if(appVersion <= version){
                                prefManager.edit().putInt("Pref_App_Version_Key_for_5.1_app", Integer.MAX_VALUE).commit();
                                Bundle bundleFrag = new Bundle();
                                bundleFrag.putInt("Args_Rts_Program_Wizard_Type", 4);
                                bundleFrag.putBoolean("args_app_update_from_5_0_app",true);
                                FragmentHolder.setContainer(R.id.firmware_wizard_view_pager_container);
                                FragmentHolder.setFragment(this, bundleFrag, FragmentHolder.FragmentTags.MyLinkUpgradeWizard, false, FragmentHolder.ActionType.replace, false);
                            }

                    }
               } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
               }
            }
            // Shrinks long labels on normal and large screens only: 21 to 29 characters get size
            // 15 (normal) or 20 (large), 30 or more get 11 or 18, and 20 or fewer keep the layout
            // size. For example, a 25-character label on a normal screen becomes 15.
            if(SomfyApplication.isNormalScreen(getResources()) || SomfyApplication.isLargeScreen(getResources())) {
                int textLength = ((Button) findViewById(R.id.welcome_start_new_system_btn)).getText().length();
                if (textLength > 20 && textLength < 30) {
                    ((Button) findViewById(R.id.welcome_start_new_system_btn)).setTextSize(SomfyApplication.isNormalScreen(getResources()) ? 15 : 20);
                } else if (textLength >= 30) {
                    ((Button) findViewById(R.id.welcome_start_new_system_btn)).setTextSize(SomfyApplication.isNormalScreen(getResources()) ? 11 : 18);
                }

                // The same length thresholds are applied to the join button.
                textLength = ((Button) findViewById(R.id.welcome_join_exist_btn)).getText().length();
                if (textLength > 20 && textLength < 30) {
                    ((Button) findViewById(R.id.welcome_join_exist_btn)).setTextSize(SomfyApplication.isNormalScreen(getResources()) ? 15 : 20);
                } else if (textLength >= 30) {
                    ((Button) findViewById(R.id.welcome_join_exist_btn)).setTextSize(SomfyApplication.isNormalScreen(getResources()) ? 11 : 18);
                }
            }
            int bgColor=new VersionBasedDrawables.GetDrawables(this).getAppBasedBgColor(false);
                findViewById(R.id.main_lyt).setBackgroundColor(bgColor);

            // Simu tablets swap in the Simu logo and Simu phones only resize the logo from
            // dimension resources; other tablets use the tablet logo, and other phones keep the
            // layout's image.
            if (SomfyApplication.isSimu(getPackageName())) {
                if (SomfyApplication.IS_TABLET)
                    ((ImageView) findViewById(R.id.welcome_screen_logo)).setImageResource(R.drawable.simu_home_logo);
                else{
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.simu_welcome_logo_img_width),
                            getResources().getDimensionPixelOffset(R.dimen.simu_welcome_logo_img_height));
                    findViewById(R.id.welcome_screen_logo).setLayoutParams(layoutParams);
                }
            } else {
                if (SomfyApplication.IS_TABLET)
                    ((ImageView) findViewById(R.id.welcome_screen_logo)).setImageResource(R.drawable.somfy_tablet_logo);
            }

            // Both buttons share one listener, so their long presses collect in the same list.
            findViewById(R.id.welcome_start_new_system_btn).setOnLongClickListener(longClickListener);
            findViewById(R.id.welcome_join_exist_btn).setOnLongClickListener(longClickListener);
            findViewById(R.id.welcome_send_app_log_txt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendLogs();
                }
            });

            // Only the first-run path sets this to true.
            showAppReviewAlert=true;
            // Asks for the permissions in LOCATION_PERMISSION and shows the given rationale; 126
            // is the request code that comes back with the result.
            EasyPermissions.requestPermissions(this,"App Needs access your " +
                            "Location and storage",
                    126,
                    WrtsiNetworkSettingsFragment.LOCATION_PERMISSION);
        }
    }

    /**
     * Handler for the start-new-system button. Removing v from the long-press list means a
     * released button no longer counts toward the two-button gesture.
     */
    public void onGetStartedClick(View v) {



        longPressEventList.remove(v);
        if(!clickEventTriggered){
            clickEventTriggered=true;
            // Nothing is launched if the demo gesture has already started Home.
            if(!longPressEventTriggered) {
                startActivity(new Intent(this, WrtsiNetworkSettingsActivity.class));
            }
        }else{
            clickEventTriggered=false;
        }
    }

    /**
     * Handler for the join button, with the same list removal, click toggle and long-press check
     * as onGetStartedClick; it opens JoinExistSystem.
     */
    public void onJoinExistBtnClicked(View v) {
        longPressEventList.remove(v);
        if(!clickEventTriggered){
            clickEventTriggered=true;
            if(!longPressEventTriggered)
                startActivity(new Intent(this, JoinExistSystem.class));
        }else{
            clickEventTriggered=false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }


    @Override
    protected void onResume() {
        // Resets the gesture state each time the screen returns, so a half-finished gesture or a
        // toggled click does not carry over.
        super.onResume();
        clickEventTriggered=false;
        longPressEventTriggered=false;
        longPressEventList=new ArrayList<>();
    }

    /**
     * Stores a single scene with a fixed name and a literal UUID through DBManager.
     */
    void addScenes(){
        Scene scene=new Scene();
        scene.setName("test scene");
        scene.setUUID("SceneUUID");
        DBManager.getInstance(getApplicationContext()).addScene(scene,false,true);
    }

    // Long-pressing both buttons switches the app into demo mode
    View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
                // Returning false below leaves the long press unconsumed, so releasing a button
                // also fires its click, which removes it from this list. Both buttons must
                // therefore be held at once for the list to reach two.
                longPressEventList.add(view);
                if(longPressEventList.size()==2){
                    longPressEventTriggered = true;
                    // commit writes the demo flag synchronously before Home starts.
                    PreferenceManager.getDefaultSharedPreferences(WelcomeScreen.this).edit().putBoolean(APP_DEMO_MODE, true).commit();
                    // Seeds a device along with the demo scene and schedule.
                    addTestDevices(WelcomeScreen.this,true);
                    Intent intent = new Intent(WelcomeScreen.this, Home.class);
                    intent.putExtra("RTSProgrammingFirstConfig", true);
                    startActivity(intent);
                    finish();
                }
            return false;
        }
    };

    /**
     * Creates one device with preset channels and saves it. When isDemoMode is true it also saves
     * a demo scene and timed event for that device; the saved device is returned.
     */
    public static Device addTestDevices(Context context,boolean isDemoMode) {
        SomfyLog.i("WelcomeScreen", ">>>>>>>App In Demo Mode<<<<<<");
        // This is set before the Device is constructed below.
        if(SomfyApplication.isSimu(context.getPackageName()))
            ProtoConstants.FIELD_CHANNEL_COUNT=25;
        // id is one past the current device count, for example 2 when one device exists, and it
        // feeds both the DeviceID and the name.
        long id= DBManager.getInstance(context).getDevicesCount()+1;
        Device device = new Device(DeviceID.fromLong(0xAAAA0000 + id));
        if (SomfyApplication.isSimu(context.getPackageName())) {

            int index = -1;
            int maxIndex = Utils.getChannelTypeList(SomfyApplication.isSimu(context.getPackageName())).size();

            // Fills channels 0 to 11 with types that cycle from 0 to maxIndex-1, each named after
            // its icon type. With maxIndex 5 the types run 0,1,2,3,4,0,1,2,3,4,0,1.
            for(int i=0;i<12;i++){
                index++;
                if(maxIndex<(index+1)){
                    index=0;
                }
                IconType iconType=Utils.getIconType(index, true);
                device.getChannels().get(i).setName(iconType.getName(context.getResources()));
                device.getChannels().get(i).setType(index);
                device.getChannels().get(i).setProgrammed(true);
            }
        } else {
            // Other builds set only the first five channels, each with a fixed name string and
            // type.
            device.getChannels().get(0).setName(context.getString(R.string.roller_shade));
            device.getChannels().get(0).setType(0);
            device.getChannels().get(0).setProgrammed(true);
            device.getChannels().get(1).setName(context.getString(R.string.awning));
            device.getChannels().get(1).setType(10);
            device.getChannels().get(1).setProgrammed(true);
            device.getChannels().get(2).setName(context.getString(R.string.dimming_light));
            device.getChannels().get(2).setType(13);
            device.getChannels().get(2).setProgrammed(true);
            device.getChannels().get(3).setName(context.getString(R.string.heater));
            device.getChannels().get(3).setType(11);
            device.getChannels().get(3).setProgrammed(true);
            device.getChannels().get(4).setName(context.getString(R.string.projection_screen));
            device.getChannels().get(4).setType(6);
            device.getChannels().get(4).setProgrammed(true);
        }
        // With id 2 the name is the app name followed by 2:9.
        device.setName(context.getString(R.string.app_name) + id + ":9");
        device.setAddress("0123abc");
        device.setDevicePin((short)13330);
        DBManager.getInstance(context).addDevice(device,true);
        if(isDemoMode)
            addDemoSceneSchedule(context, device);
        return device;
    }

    /**
     * Builds a scene named Morning whose channel data sends CMD_UP to the device's first channel
     * and CMD_DOWN to its second, saves it, then saves an enabled timed event that refers to the
     * scene.
     */
    private static void addDemoSceneSchedule(Context context, Device device) {
        Scene demoScene=new Scene();
        demoScene.setId(1);
        demoScene.setName("Morning");
        demoScene.setUUID(UUID.randomUUID().toString());
        byte[] sceneData=Scene.getEmptySceneChannelByte();
        SceneChannelSettings sceneChannelSetting;
        sceneData=SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(sceneData,device.getChannels().get(0).getIndex(), CommandType.CMD_UP.getCmdCode());
        sceneChannelSetting=new SceneChannelSettings(demoScene.getId(), device.getId(), sceneData);
        demoScene.addChannelSetting(sceneChannelSetting);

        // Feeds the sceneData returned by the first update back in, and the result replaces this
        // device's setting in the scene through updateChannelSetting.
        sceneData=SceneChannelSettingsDBManager.getUpdattedChannelDataIndex(sceneData, device.getChannels().get(1).getIndex(), CommandType.CMD_DOWN.getCmdCode());
        sceneChannelSetting = new SceneChannelSettings(demoScene.getId(), device.getId(), sceneData);
        demoScene.updateChannelSetting(sceneChannelSetting);

        // The scene is stored first; the timed event below links to it only through its UUID.
        DBManager.getInstance(context).addScene(demoScene,false,true);

        TimedEvent timedEvent=new TimedEvent();
        timedEvent.setUUID(UUID.randomUUID().toString());
        timedEvent.setName("Every Day");
        // Stored as given, together with the name Every Day and time of day 0.
        timedEvent.setDaysOfWeek(127);
        timedEvent.setTimeOfDay(0);
        ArrayList<String> sceneUUIDList=new ArrayList<>();
        sceneUUIDList.add(demoScene.getUUID());
        timedEvent.setScenes(sceneUUIDList);
        timedEvent.setIsEnabled(true);
        DBManager.getInstance(context).addTEvent(timedEvent, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so it does not point at a destroyed activity.
        welcomeScreenInstance=null;
    }
}
