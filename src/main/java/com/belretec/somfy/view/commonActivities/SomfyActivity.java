/*
 * A base activity for the app's screens. Before creation it fixes the screen orientation and the
 * stored UI language. It keeps a touch mask and the soft keyboard in step with EditText focus, and
 * it collects logcat output into a log file that the user can share. It also finds and joins the
 * app's Wi-Fi network: searchForAppNetwork starts a scan, onWifiScanCompleted picks the strongest
 * matching result, connectWiFi joins it, and a supplicant-state receiver's listener ends the flow.
 * One Handler timeout is posted and removed along that path, so any stall ends in the error
 * dialog.
 */
package com.belretec.somfy.view.commonActivities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mirivel.somfy.SomfyApplication;
import com.mirivel.somfy.view.fragment.wrtsi.WrtsiNetworkSettingsFragment;
import com.belretec.somfy.R;
import com.belretec.somfy.logs.LogGetter;
import com.belretec.somfy.service.FirmwareReminderService;
import com.belretec.somfy.view.AlertDialog;
import com.belretec.somfy.view.ProgressShowable;
import com.belretec.somfy.view.SomfyLog;
import com.belretec.somfy.view.fragment.rts.SetupWizardFragment;
import com.belretec.somfy.view.fragments.FragmentHolder;
import com.belretec.somfy.view.fragments.RemoteLeftMenuFragment;
import com.belretec.somfy.view.settings.LanguageSettingsFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

public class SomfyActivity extends FragmentActivity implements WifiScanReceiver.IWifiScanReceiverListener {
    /**
     * Created lazily in setKeypadDetectHandler and reused, so removeCallbacks can cancel a pending
     * keypad check before a new one is posted.
     */
    private Handler keyoadDetectHandler;
    private WifiManager wifiManager;
    /**
     * Scan-results receiver. It is kept across onPause/onResume (unregistered with false,
     * re-registered before Q) and set to null only by unregisterWifiReceiver(true).
     */
    private WifiScanReceiver wifiReciever;
    /**
     * Scans still allowed before giving up. registerWifiReceiver(true) sets it to 3, and each
     * onWifiScanCompleted call lowers it by one.
     */
    private int wifiScanRetryCount;
    /**
     * Shared by the scan wait (10 s) and the connection wait (15 s). Both post the same runnable,
     * so one removeCallbacks cancels either wait.
     */
    private Handler wifiSacnTimeoutHandler = new Handler();
    /**
     * Runs 500 ms after an EditText gains focus. If an EditText still has focus, it shows the mask
     * and forces the keyboard open when the library reports it closed.
     */
    private Runnable KeypadDetectRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isKeypadVisible = KeyboardVisibilityEvent.isKeyboardVisible(SomfyActivity.this);
            View currentFocusedView = getCurrentFocus();
            Log.d("View_Focus", "KeypadDetectRunnable - isKeypadVisible : " + isKeypadVisible + " current focusedView : " + currentFocusedView);
            if (currentFocusedView instanceof EditText) {
                keypadMaskLayout.setVisibility(View.VISIBLE);
                if (!isKeypadVisible) {
                    UIUtil.showKeyboard(SomfyActivity.this, (EditText) currentFocusedView);
                }
            }
        }
    };
    /**
     * Overlay view with id keypad_mask_layout, looked up after each setContentView. It stays null
     * when the layout lacks that id, which turns off all mask handling.
     */
    private View keypadMaskLayout;
    /**
     * Fires when no scan result or connection confirmation arrives in time. It drops the scan
     * receiver, hides the progress bar and shows the failure dialog.
     */
    private Runnable wifiSacnTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            SomfyLog.d("SomfyWifiConnect", "wifiSacnTimeoutRunnable");
            unregisterWifiReceiver(true);
            if (SomfyActivity.this instanceof ProgressShowable) {
                ((ProgressShowable)SomfyActivity.this).setProgressBarVisibility(View.GONE);
            }
            showAppWifiConnectError();
        }
    };
    /**
     * Supplicant-state receiver from the most recent registerReceiverForWifiConnection call.
     * connectToDesiredNetwork and onDestroy unregister it.
     */
    private WifiBroadcastReceiver wifiBroadcastReceiver;
    /**
     * Ends the connection flow. It cancels the timeout and hides the progress bar, then resumes
     * the setup wizard if that fragment is visible.
     */
    private WifiStateChangedListener WifiStateChangedListener = new WifiStateChangedListener() {
        @Override
        public void disconnectFromMyLink() {
        }

        @Override
        public void connectToDesiredNetwork(final boolean isConnectedToDesiredNetwork) {
            // Every step is wrapped so that a receiver that was already unregistered, or a missing
            // wizard view, cannot throw out of the broadcast callback.
            try {
                SomfyLog.d("SomfyWifiConnect", "connectToDesiredNetwork - success : " + isConnectedToDesiredNetwork);
                try {
                    unregisterReceiver(wifiBroadcastReceiver);
                } catch (Exception e){}
                wifiSacnTimeoutHandler.removeCallbacks(wifiSacnTimeoutRunnable);
                if (SomfyActivity.this instanceof ProgressShowable) {
                    ((ProgressShowable)SomfyActivity.this).setProgressBarVisibility(View.GONE);
                }
                SetupWizardFragment setupWizardFragment = (SetupWizardFragment) getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.StartSetupWizardFragment.name());
                if (setupWizardFragment != null && setupWizardFragment.isVisible()) {
                    // On Q and above the wizard's search button is clicked only after a confirmed
                    // connection. Below Q it is clicked whatever the result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (isConnectedToDesiredNetwork) {
                            setupWizardFragment.getView().findViewById(R.id.start_setup_search_mylink_btn).performClick();
                        }
                    } else
                        setupWizardFragment.getView().findViewById(R.id.start_setup_search_mylink_btn).performClick();
                }
            } catch (Exception e) {
            } finally {
                // Removed again in finally, so the timeout is cancelled even if an earlier step
                // threw.
                wifiSacnTimeoutHandler.removeCallbacks(wifiSacnTimeoutRunnable);
            }
        }
    };
    /**
     * Set by searchForAppNetwork on Q and above. onResume then starts connection monitoring once,
     * on return from the system Wi-Fi panel.
     */
    boolean requestWifiChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SomfyLog.i("Sempercon", this.getClass().getSimpleName() + " onCreate");
        if (SomfyApplication.IS_TABLET) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Language choice: a stored "Default_Language" wins. Otherwise the device locale is used
        // when supported for the package flavour, else English, and the choice is stored so later
        // launches skip this. Example: with the isSimu package and device locale cs,
        // CZECH_LANGUAGE_CODE is stored. Without it and a device locale of de, en is stored.
        String language = Locale.ENGLISH.getLanguage();
        SharedPreferences toRead = PreferenceManager.getDefaultSharedPreferences(this);
        if (toRead.getString("Default_Language", null) != null) {
            language = toRead.getString("Default_Language", null);
        } else {
            Locale currentAppLocale = getResources().getConfiguration().locale;
            if (SomfyApplication.isSimu(getPackageName()) && (
            currentAppLocale.getLanguage().equals(LanguageSettingsFragment.ENGLISH_LANGUAGE_CODE) || currentAppLocale.getLanguage().equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE) || currentAppLocale.getLanguage().equals(LanguageSettingsFragment.GERMAN_LANGUAGE_CODE)
                    || currentAppLocale.getLanguage().equals("pl") || currentAppLocale.getLanguage().equals("es") || currentAppLocale.getLanguage().equals("cs") || currentAppLocale.getLanguage().equals("nl")
                    )) {
                language = currentAppLocale.getLanguage().equals("cs") ? LanguageSettingsFragment.CZECH_LANGUAGE_CODE : currentAppLocale.getLanguage();
            }
            else if (!SomfyApplication.isSimu(getPackageName()) && (
                    currentAppLocale.getLanguage().equals(LanguageSettingsFragment.FRENCH_LANGUAGE_CODE) || currentAppLocale.getLanguage().equals("es"))) {
                language = currentAppLocale.getLanguage();
            }
            toRead.edit().putString("Default_Language", language).commit();
        }
        // Applied before super.onCreate, so resources loaded during activity creation already use
        // the chosen locale.
        setAppLocaleLanguage(language);
        // Kept for the scan path in searchForAppNetwork and onWifiScanCompleted.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Subclasses must set their layout through these overrides so the mask is found and its
        // touch and focus listeners are attached.
        keypadMaskLayout = findViewById(R.id.keypad_mask_layout);
        setChildFocusChangeListener();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        keypadMaskLayout = findViewById(R.id.keypad_mask_layout);
        setChildFocusChangeListener();
    }

    /**
     * Returns only the language part of the current configuration locale, for example fr, with no
     * country.
     */
    public static String getCurrentAppLanguageCode(Resources resourse) {
        Locale currentAppLocale = resourse.getConfiguration().locale;
        return currentAppLocale.getLanguage();
    }

    public void setAppLocaleLanguage(String language) {
        SomfyLog.d("CHECK", "Lanuage " + language);
        // Czech is stored under its country code; the locale takes the language code.
        if (LanguageSettingsFragment.CZECH_LANGUAGE_CODE.equals(language)) {
            language = "cs";
        }
        // Locale.setDefault changes the process-wide default. The three updateConfiguration calls
        // then push the locale into the base, application and activity resources, so strings read
        // through any of them match.
        Locale localeLangugeCode = new Locale(language);
        Locale.setDefault(localeLangugeCode);
        Configuration config = new Configuration();
        config.locale = localeLangugeCode;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SomfyLog.i("Sempercon", this.getClass().getSimpleName() + " onDestroy");
        // Cancels any pending timeout, then releases both Wi-Fi receivers. Unregister failures are
        // swallowed because either receiver may already be gone.
        wifiSacnTimeoutHandler.removeCallbacks(wifiSacnTimeoutRunnable);
        unregisterWifiReceiver(true);
        try {
            if (wifiBroadcastReceiver != null) {
                unregisterReceiver(wifiBroadcastReceiver);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onStart() {
        // Turns on the app's own debug logging each time an activity becomes visible.
        SomfyLog.SOMFY_DEBUG_ENABLE = true;
        super.onStart();
        SomfyLog.i("Sempercon", this.getClass().getSimpleName() + " in Foreground");
    }

    @Override
    protected void onPause() {
        SomfyLog.i("Sempercon", this.getClass().getSimpleName() + " in Background");
        Log.d("View_Focus", "onPause - isKeyboardVisible : " + KeyboardVisibilityEvent.isKeyboardVisible(SomfyActivity.this));
        // Hides the mask and keyboard and clears focus, so no stale overlay or keyboard remains
        // when the screen returns.
        if (keypadMaskLayout != null) {
            keypadMaskLayout.setVisibility(View.GONE);
        }
        if(KeyboardVisibilityEvent.isKeyboardVisible(SomfyActivity.this)){
            UIUtil.hideKeyboard(SomfyActivity.this);
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
        }
        // Passes false so the receiver object is kept and onResume can register it again.
        if (wifiReciever != null) {
            unregisterWifiReceiver(false);
        }
        super.onPause();
    }

    /**
     * Returns three days ahead at 12:00:00 AM, with HOUR and AM_PM both set to 0. Example: a call
     * on Monday at 3 pm gives Thursday 00:00:00. Milliseconds are left as they were.
     */
    public Calendar getFirmwareReminderInterval() {
        Calendar  calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 3);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.AM_PM, 0);
        Log.d("TEST","Alarm reminder date = "+new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(calendar.getTimeInMillis()));
        return calendar;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null) {
            // A configuration change can bring back the system locale, so the stored language is
            // applied again.
            String language = PreferenceManager.getDefaultSharedPreferences(this).getString("Default_Language", null);
            setAppLocaleLanguage(language);
        }
    }

    /**
     * Maps a channel type name in any of the listed languages to the string for the current UI
     * language. Example: "Rollladen" returns R.string.roller_shutter in the active locale.
     * Unmatched names come back unchanged. channelName must not be null, because a switch on a
     * null String throws NullPointerException.
     */
    public String getChannelNameForLanguage(String channelName) {
        switch (channelName) {
            case "Roller Shutter":
            case "Rolluik":
            case "Volet Roulant":
            case "Rollladen":
            case "Roleta zewnętrzna":
            case "Roleta":
                channelName = getString(R.string.roller_shutter);
                break;
            case "Roller Shade":
            case "Persiana enrollable":
            case "Menu déroulant":
                channelName = getString(R.string.roller_shade);
                break;
            case "Blinds":
            case "Persianas":
            case "Volets":
                channelName = getString(R.string.blinds);
                break;
            case "Rolling Shutter":
            case "Shutter":
            case "Volet roulant":
                channelName = getString(R.string.rolling_shutter);
                break;
            case "Awning":
            case "Markýza":
            case "Auvent":
            case "Store terrasse":
            case "Zonnescherm":
            case "Markise":
            case "Toldo":
            case "Markiza tarasowa":
                channelName = getString(R.string.awning);
                break;
            case "Vertical screen":
            case "Textilní roleta":
            case "Verticaal scherm":
            case "Vertikal-Sonnenschutz":
            case "Store droit":
            case "Pionowa osłona przeciwsłoneczna":
                channelName = getString(R.string.vertical_screen);
                break;
            case "Roman Shade":
            case "Store romain":
            case "Persiana Romana":
                channelName = getString(R.string.roman_shade);
                break;
            case "Sheer Horizontal":
            case "Sheer horizontal":
            case "Volets horizontaux transparents":
                channelName = getString(R.string.sheer_horizontal);
                break;
            case "Drapery":
            case "Cortina":
            case "Double-rideau":
                channelName = getString(R.string.drapery);
                break;
            case "Cinema screen":
            case "Projekční plátno":
            case "Ecran de cinéma":
            case "Kinoleinwand":
            case "Bioscoopscherm":
            case "Ekran kinowy":
                channelName = getString(R.string.cinema_screen);
                break;
            case "Cellular Shade":
            case "Stores cellulaires":
            case "Perisiana celular":
                channelName = getString(R.string.cellular_shade);
                break;
            case "Insect screen":
            case "Síť proti hmyzu":
            case "Hor":
            case "Moskitiera":
            case "Insektenschutzrollo":
            case "Mosquitero":
            case "Moustiquaire":
                channelName = getString(R.string.insect_screen);
                break;
            case "Projection screen":
            case "Écran de projection":
            case "Store à projection":
            case "Markýzoleta":
            case "Fallarmmarkise":
            case "Pantalla de proyección":
            case "Projectiescherm":
            case "Markiza okienna pionowa":
                channelName = getString(R.string.projection_screen);
                break;
            case "Skylight":
            case "Střešní okno":
            case "Jour de toiture":
            case "Dakraam":
            case "Domo":
            case "Volet roulant de toit":
            case "Dachfensterrollladen":
            case "Świetlik":
                channelName = getString(R.string.sky_light);
                break;
            case "Gate":
            case "Brána":
            case "Poort":
            case "Portail":
            case "Brama wjazdowa":
            case "Eingangstor":
                channelName = getString(R.string.gate);
                break;
            case "Garage door":
            case "Garážová vrata":
            case "Garagedeur":
            case "Porte de garage":
            case "Brama garażowa":
            case "Garagentor":
                channelName = getString(R.string.garage_door);
                break;
            case "Light ON OFF":
            case "Světlo zap/vyp":
            case "ON OFF lumière":
            case "Licht AAN UIT":
            case "Światło WŁ. WYŁ.":
            case "Licht EIN AUS":
                channelName = getString(R.string.light);
                break;
            case "ON/OFF Module":
            case "Modulo ON/OFF":
            case "Module MARCHE/ARRÊT":
                channelName = getString(R.string.on_off_module);
                break;
            case "Dimming Light":
            case "Licht Dimmen":
            case "Variateur lumière":
            case "Lumière tamisée":
            case "Dimlicht":
            case "Stmívání světla":
            case "Światło ze ściemniaczem":
                channelName = getString(R.string.dimming_light);
                break;
            case "Heater":
            case "Calenfactor":
            case "Chauffage":
                channelName = getString(R.string.heater);
                break;
            case "Other":
            case "Inne":
            case "Jiné":
            case "Andere":
            case "Anderes":
            case "Autre":
                channelName = getString(R.string.other);
                break;
        }
        return channelName;
    }

    public void sendLogs() {
        // onPreExecute runs on the UI thread and makes sure the log file exists. doInBackground
        // appends to it, and onPostExecute shares it. If the file could not be made, logFile stays
        // null and the FileOutputStream call throws. That is caught, so false is returned and the
        // toast is shown.
        AsyncTask<Void, Void, Boolean> testAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            private File logFile = null;

            @Override
            protected void onPreExecute() {
                if (SomfyActivity.this instanceof ProgressShowable) {
                    ((ProgressShowable)SomfyActivity.this).setProgressBarVisibility(View.VISIBLE);
                }
                try {
                    File folder = new File(LogGetter.GET_LOGS_URI.getAbsoluteFile() + "/" + SomfyApplication.APP_NAME + "Log");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    logFile = new File(folder.getAbsolutePath() + "/applicationLog.txt");
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }
                } catch (Exception e) {}
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // getLogFromDevice returns null on IOException; the string concatenation then
                // writes the text "null".
                String somfyLog = "" + getLogFromDevice();
                try {
                    FileOutputStream fos = new FileOutputStream(logFile, true);
                    OutputStreamWriter output = new OutputStreamWriter(fos);
                    output.append("\r\n--------------Starting Read Somfy Log From LogCat---------------\r\n");
                    output.append("" + somfyLog);
                    output.append("\r\n--------------Fetched Somfy Log From LogCat---------------------\r\n");
                    output.append(getAppDetailsLog() + "\n");
                    output.flush();
                    output.close();
                    // 8388608 bytes is 8 × 1024 × 1024, that is 8 MiB. A larger file is cut back
                    // to its tail by trimFileSize.
                    if (logFile.length() > 8388608L) {
                        trimFileSize(logFile);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (SomfyActivity.this instanceof ProgressShowable) {
                    ((ProgressShowable)SomfyActivity.this).setProgressBarVisibility(View.GONE);
                }
                if (success) {
                    // The FileProvider authority must match the provider declared for the app, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(SomfyActivity.this,"com.belretec.somfy.provider",logFile);
                    Intent emailIntent1 = new Intent(Intent.ACTION_SEND);
                    emailIntent1.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_app_log_email_txt));
                    emailIntent1.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_logs_email_extra_txt));
                    emailIntent1.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent1.setType("text/plain");
                    Intent chooser = Intent.createChooser(emailIntent1, "Send Email");
                    // Every activity that can answer the chooser gets read and write access to the
                    // file URI. Without this, the receiving app could not open the attachment.
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser,PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    startActivity(chooser);
                } else {
                    Toast.makeText(SomfyActivity.this, "Can't attach File", Toast.LENGTH_SHORT).show();
                }
                // Set once the share attempt ends, whether or not it succeeded.
                RemoteLeftMenuFragment.SHOW_MENU = true;
            }
        };
        testAsyncTask.execute();
    }

    private StringBuffer getLogFromDevice() {
        StringBuffer somfyLog = new StringBuffer();
        // -d dumps the current buffer and exits, so readLine reaches end of stream. "-v time" adds
        // timestamps, and "*:v" includes every tag at verbose level.
        String[] progs = new String[]{"logcat", "-d", "-v", "time", "*:v"};
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(progs);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line;
            while ((line = reader.readLine()) != null) {
                somfyLog.append(line).append("\r\n");
            }
        } catch (IOException e) {
            SomfyLog.i("LOG_CAT", "Error reading from process " + progs[0]);
            // Returns null on a read error. The finally block still closes the reader and destroys
            // the process.
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignore) {}
            try {
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception ignore) {}
        }
        return somfyLog;
    }

    /**
     * Writes a new file with the original first line plus a "File Size Trimmed" marker, then
     * copies the tail and renames the new file over the original. The skip is counted from after
     * the first line, so a 9 MiB file skips 1 MiB of the rest, and the tail kept is just under 8
     * MiB.
     */
    private void trimFileSize(File toTrim) {
        try {
            FileOutputStream fos;
            File folder = new File(LogGetter.GET_LOGS_URI.getAbsoluteFile() + "/" + SomfyApplication.APP_NAME + "Log");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File newFile = new File(folder.getAbsolutePath() + "/temp_Log.txt");
            if (!newFile.exists()) {
                newFile.createNewFile();
            }
            fos = new FileOutputStream(newFile);
            RandomAccessFile raf = new RandomAccessFile(toTrim, "r");
            long writePosition = raf.getFilePointer();
            String headerString = raf.readLine() + "\r\nFile Size Trimmed <" + SomfyLog.getLogDate() + ">\r\n";
            fos.write(headerString.getBytes());
            raf.skipBytes((int) (raf.length() - 8388608L));
            long readPosition = raf.getFilePointer();
            byte[] buff = new byte[1024];
            int n;
            // Copies in 1024-byte chunks. Each loop ends by seeking to readPosition, so the next
            // read continues right after the bytes just copied.
            while (-1 != (n = raf.read(buff))) {
                raf.seek(writePosition);
                fos.write(buff, 0, n);
                readPosition += n;     // update file pointer
                writePosition += n;    // update file pointer
                raf.seek(readPosition);
            }
            raf.close();
            fos.flush();
            fos.close();
            newFile.renameTo(toTrim);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first child of the content frame, the view inflated by setContentView, or null
     * if that lookup fails.
     */
    protected View getActivityRoot() {
        try {
            ViewGroup viewGroup =  (ViewGroup) findViewById(android.R.id.content);
            return viewGroup.getChildAt(0);
        } catch (Exception e) {}
        return null;
    }

    private void setChildFocusChangeListener() {
        if (keypadMaskLayout == null) return;
        // On ACTION_UP it hides the keyboard and clears focus, except in regions that
        // WrtsiNetworkSettingsFragment claims. It returns false so the touch still reaches the
        // views under the mask.
        keypadMaskLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        Fragment lastVisibleFragment = FragmentHolder.getLastVisibleFragment(getSupportFragmentManager());
                        if (lastVisibleFragment != null && lastVisibleFragment instanceof WrtsiNetworkSettingsFragment) {
                            if (((WrtsiNetworkSettingsFragment) lastVisibleFragment).checkKeypadMaskTouchRegion(event.getX(), event.getY())) {
                                return false;
                            }
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        if (getCurrentFocus() != null) {
                            getCurrentFocus().clearFocus();
                        }
                    }
                } catch (Exception e) {}
                return false;
            }
        });
        // Every focus change first hides the mask. Focus moving to an EditText schedules the
        // delayed keypad check; focus moving anywhere else closes an open keyboard.
        getActivityRoot().getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {

            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                keypadMaskLayout.setVisibility(View.GONE);
                boolean isKeypadVisible = KeyboardVisibilityEvent.isKeyboardVisible(SomfyActivity.this);
                SomfyLog.d("View_Focus", "onGlobalFocusChanged - oldFocus : " + oldFocus + " newFocus : " + newFocus + " isKeypadVisible : " + isKeypadVisible);
                if (newFocus instanceof EditText) {
                    setKeypadDetectHandler();
                } else {
                    if (isKeypadVisible) {
                        UIUtil.hideKeyboard(SomfyActivity.this);
                    }
                }

            }
        });
    }

    private void setKeypadDetectHandler() {
        if (keyoadDetectHandler == null) {
            keyoadDetectHandler = new Handler();
        }
        // Removing before posting leaves at most one check pending, and rapid focus changes
        // restart the 500 ms wait.
        keyoadDetectHandler.removeCallbacks(KeypadDetectRunnable);
        keyoadDetectHandler.postDelayed(KeypadDetectRunnable, 500);
    }

    /**
     * True when either the mask is shown or the library sees the keyboard. Any exception yields
     * false.
     */
    public boolean isKeypadVisible() {
        boolean isKeypadVisible = false;
        try {
            boolean isKeyboardVisible = KeyboardVisibilityEvent.isKeyboardVisible(SomfyActivity.this);
            boolean isMaskShown = keypadMaskLayout != null && keypadMaskLayout.isShown();
            Log.d("View_Focus", "isKeypadVisible - isKeypadVisible : " + isKeyboardVisible + " keypadMaskLayout visible : " + isMaskShown);
            if (isMaskShown || isKeyboardVisible) {
                isKeypadVisible = true;
            }
        } catch (Exception e) {}
        return isKeypadVisible;
    }

    public String getAppDetailsLog() {
        String appVersion = "";
        String buildDate = "";
        String appName = "";
        try {
            appVersion = SomfyApplication.getAppVersionName(this);
            // buildDate is filled from the package's firstInstallTime. If the package lookup
            // fails, the values not yet set stay empty strings.
            appName = getString(this.getPackageManager().getApplicationInfo(this.getPackageName(), 0).labelRes);
            long timestamp = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).firstInstallTime;
            buildDate = DateFormat.format("MMM dd yyyy hh:mm:ss", timestamp).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "App Name:" + appName + " Version:" + appVersion + " Version Code : 119 Build Date <" + buildDate + ">  OS Version : "+Build.VERSION.SDK_INT + " Model : "+Build.MODEL;
    }

    @Override
    public void onWifiScanCompleted(Intent intent) {
        wifiSacnTimeoutHandler.removeCallbacks(wifiSacnTimeoutRunnable);
        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + "=> SomfyWifiConnect - onWifiScanCompleted wifiScanRetryCount : " + wifiScanRetryCount);
        // Retry trace: 3, then 2 after the first empty scan, which posts a 10 s timeout. A later
        // scan cancels it and lowers the count to 1, then to 0 on the third empty scan, which
        // shows the error. The runnable shows the error earlier if no scan arrives within 10 s.
        wifiScanRetryCount--;
        List<ScanResult> wifiScanList = wifiManager.getScanResults();
        List<ScanResult> appWifiList = new ArrayList<>();
        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + "=> SomfyWifiConnect - onWifiScanCompleted wifiScanList : " + wifiScanList + " intent : " + intent.getExtras());
        for (ScanResult result : wifiScanList) {
            // calculateSignalLevel with 5 levels maps the dBm reading to a bucket from 0 to 4; it
            // is used only for logging.
            int level = WifiManager.calculateSignalLevel(result.level, 5);
            SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + "=> network - ScanResult : " + result.SSID + " level : " + result.level + " range : " + level);
            if (result.SSID.contains("Somfy")) {
                SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + "=> App network - ScanResult : " + result.SSID + " level : " + result.level + " range : " + level);
                appWifiList.add(result);
            }
        }
        if (appWifiList.size() > 0) {
            // Sorted strongest first, so element 0 is the best candidate. Example: -40 dBm comes
            // before -70 dBm.
            Collections.sort(appWifiList, new SignalStrengthComparator());
            for (ScanResult sortedResult : appWifiList) {
                int level = WifiManager.calculateSignalLevel(sortedResult.level, 5);
                SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + "=> Sorted App network - ScanResult : " + sortedResult.SSID + " level : " + sortedResult.level + " range : " + level);
            }
            connectWiFi(appWifiList.get(0));
        } else {
            if (wifiScanRetryCount == 0) {
                unregisterWifiReceiver(true);
                showAppWifiConnectError();
            } else {
                SomfyLog.d("SomfyWifiConnect", "no app network found, wait for next scan result");
                wifiSacnTimeoutHandler.postDelayed(wifiSacnTimeoutRunnable, 10000L);
            }
        }
    }

    private void showAppWifiConnectError() {
        new AlertDialog.Builder().setTitle(R.string.message).setMessage(R.string.failed_info)
                .setPositiveButton(R.string.ok).setButtonClickListener(new AlertDialog.OnDialogButtonClick() {
            @Override
            public void onClick(int buttonId, int actionId, long notificationId) {
                // OK returns the visible setup wizard to its not-found view. Nothing happens if
                // the wizard is not shown.
                SetupWizardFragment setupWizardFragment = (SetupWizardFragment) getSupportFragmentManager().findFragmentByTag(FragmentHolder.FragmentTags.StartSetupWizardFragment.name());
                if (setupWizardFragment != null && setupWizardFragment.isVisible()) {
                    setupWizardFragment.showMyLinkNotFoundView();
                }
            }
        }).show(getSupportFragmentManager(), "SomfyActivityTag");
    }

    public void connectWiFi(final ScanResult scanResult) {
        final String networkSSID = scanResult.SSID;
        try {
            // Scanning stops and the scan receiver is dropped before connecting, so later scan
            // results cannot start a second connection.
            unregisterWifiReceiver(true);
            SomfyLog.v("SomfyWifiConnect", "Connecting to network - SSID " + scanResult.SSID + " Security : " + scanResult.capabilities + " Level " + scanResult.level);
            WifiManager wifiManager1 = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // The specifier matches on SSID only, so it requests an open network. Removing the
                // internet capability lets a network without internet access satisfy the request.
                WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder().setSsid(networkSSID).build();
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifier)
                        .build();
                if (cm != null) {
                    SomfyLog.d("SomfyWifiConnect", "requestNetwork");
                    cm.requestNetwork(request, new ConnectivityManager.NetworkCallback(){
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            SomfyLog.d("SomfyWifiConnect", "requestNetwork - onAvailable");
                            // Binding the process routes this app's sockets over the requested
                            // network even though it has no internet access.
                            cm.bindProcessToNetwork(network);
                            registerReceiverForWifiConnection(networkSSID);
                            SomfyLog.d("SomfyWifiConnect", "monitor for wifi connection");
                            // Waits 15 s for the supplicant receiver to report the desired network
                            // before the timeout shows the error.
                            wifiSacnTimeoutHandler.postDelayed(wifiSacnTimeoutRunnable, 15000L);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            SomfyLog.d("SomfyWifiConnect", "requestNetwork - onUnavailable");
                        }
                    });
                }
                // monitoring starts from onAvailable once the requested network is up
                return;
            } else {
                WifiConfiguration conf = new WifiConfiguration();
                // WifiConfiguration expects the SSID wrapped in double quotes. The same quoted
                // form is matched against the saved networks below.
                conf.SSID = "\"" + networkSSID + "\"";
                conf.status = WifiConfiguration.Status.ENABLED;
                conf.priority = 40;
                Log.v("DEBUG", "Configuring OPEN network");
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.clear();
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiManager1.addNetwork(conf);
                List<WifiConfiguration> networkList = wifiManager1.getConfiguredNetworks();
                for (WifiConfiguration savedConfigNetwork : networkList) {
                    SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + " - getConfiguredNetwork : " + savedConfigNetwork.SSID + " app network : " + networkSSID);
                    if (savedConfigNetwork.SSID != null && savedConfigNetwork.SSID.equalsIgnoreCase("\"" + networkSSID + "\"")) {
                        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + " - connecting to network : " + networkSSID);
                        boolean isDisconnected = wifiManager1.disconnect();
                        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + " - isDisconnected : " + isDisconnected);
                        // Disconnect, then enable with disableOthers true, then reconnect makes
                        // the platform move to this saved network.
                        boolean isEnabled = wifiManager1.enableNetwork(savedConfigNetwork.networkId, true);
                        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + " - isEnabled : " + isEnabled);
                        boolean isConnectSuccess = wifiManager1.reconnect();
                        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + " - isReconnected : " + isConnectSuccess);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached on the pre-Q path even after an exception, so the 15 s timeout still ends a
        // failed attempt with the error dialog.
        registerReceiverForWifiConnection(networkSSID);
        SomfyLog.d("SomfyWifiConnect", "monitor for wifi connection");
        wifiSacnTimeoutHandler.postDelayed(wifiSacnTimeoutRunnable, 15000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the scan receiver kept by onPause, but only below Q, because on newer
        // versions the scan path is not used.
        if (wifiReciever != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                registerWifiReceiver(false);
            }
        }
        if (requestWifiChange) {
            requestWifiChange = false;
            registerReceiverForWifiConnection(SomfyApplication.APP_WIFI_NAME);
        }
    }

    public void searchForAppNetwork() {
        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + " searchForAppNetwork");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestWifiChange = true;
            Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
            // On Q and above the user chooses the network in the system Wi-Fi panel, and onResume
            // starts monitoring when control returns.
            startActivityForResult(panelIntent, 555);
        } else {
            if (checkLocationServiceEnabled()) {
                if (SomfyActivity.this instanceof ProgressShowable) {
                    ((ProgressShowable)SomfyActivity.this).setProgressBarVisibility(View.VISIBLE);
                }
                // Registered before startScan so the first results are not missed. Passing true
                // resets the retry count to 3.
                registerWifiReceiver(true);
                if (!wifiManager.isWifiEnabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        startActivityForResult(panelIntent, 0);
                    } else {
                        wifiManager.setWifiEnabled(true);
                    }
                }
                // Dropping the current connection before scanning lets the later enableNetwork and
                // reconnect take over cleanly.
                wifiManager.disconnect();
                boolean isScanStarted = wifiManager.startScan();
                SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + " searchForAppNetwork - startScan : " + isScanStarted);
            } else {
                // Without an enabled location provider the platform may return no scan results, so
                // the user is sent to location settings instead.
                new AlertDialog.Builder().setTitle(R.string.message).setMessage(R.string.location_permission_message)
                        .setPositiveButton(R.string.ok).setButtonClickListener(new AlertDialog.OnDialogButtonClick() {
                    @Override
                    public void onClick(int buttonId, int actionId, long notificationId) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }).show(getSupportFragmentManager(), "SomfyActivityTag");
            }
        }
    }

    public boolean checkLocationServiceEnabled() {
        boolean isEnabled = true;
        // Below P this returns true. From P up to the version before TIRAMISU it needs the network
        // or GPS provider on. From TIRAMISU on it returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return true;
            }
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    public void registerWifiReceiver(boolean isScanStarted) {
        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + "=> registerWifiReceiver - wifiReciever : " + wifiReciever + " fromButtonClick : " + isScanStarted);
        // One receiver instance is reused, and its listener is this activity.
        if (wifiReciever == null) {
            wifiReciever = new WifiScanReceiver();
            wifiReciever.setWifiScanReceiverListener(SomfyActivity.this);
        }
        registerReceiver(wifiReciever,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The count is reset only for a new search. onResume passes false, so a scan running
        // across a pause keeps its remaining retries.
        if (isScanStarted) {
            wifiScanRetryCount = 3;
        }
    }

    public void unregisterWifiReceiver(boolean cancelTimeout) {
        SomfyLog.d("SomfyWifiConnect", this.getClass().getSimpleName() + "=> unregisterWifiReceiver - onFinish : " + cancelTimeout + " wifiReciever : " + wifiReciever);
        try {
            // Exceptions such as unregistering a receiver that is not registered are caught and
            // printed. Passing true also drops the reference, so onResume will not register it
            // again.
            if (wifiReciever != null) {
                unregisterReceiver(wifiReciever);
            }
            if (cancelTimeout) {
                wifiReciever = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "Remind me later": the reminder falls due a day from now (Home shows it once that time has
     * passed), and an alarm then wakes FirmwareReminderService to post the notification.
     */
    public void setFirmwareUpdateReminder() {
        // INTERVAL_DAY is 86,400,000 ms, so the stored time and the alarm are both exactly 24
        // hours from now.
        long reminderTime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("Pref_Firmware_Reminder_Key", reminderTime).commit();
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call.
        // AlarmManager.set then replaces the earlier alarm instead of adding a second one.
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0, new Intent(this, FirmwareReminderService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, reminderTime, reminder);
    }

    private void registerReceiverForWifiConnection(String desiredSSID) {
        // Makes a new receiver on each call and stores it in wifiBroadcastReceiver. Supplicant
        // state changes are forwarded to WifiStateChangedListener.
        wifiBroadcastReceiver = new WifiBroadcastReceiver();
        wifiBroadcastReceiver.setDesiredNetwork(desiredSSID, true);
        wifiBroadcastReceiver.setWifiStateChangedListener(WifiStateChangedListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(wifiBroadcastReceiver, intentFilter);
    }

    /**
     * Orders scan results by signal level in dBm, highest first. The string copies are used only
     * in the log line.
     */
    class SignalStrengthComparator implements Comparator<ScanResult> {
        @Override
        public int compare(ScanResult a, ScanResult b) {
            String signalStrengthA = "" + a.level;
            String signalStrengthB = "" + b.level;
            SomfyLog.d("SomfyWifiConnect", getClass().getSimpleName() + "=> SignalStrengthComparator - scanResultLhs : " + signalStrengthA + " scanResultRhs : " + signalStrengthB);
            return Integer.compare(b.level, a.level);
        }
    }
}
