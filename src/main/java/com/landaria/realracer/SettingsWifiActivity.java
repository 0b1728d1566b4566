/*
 * Edits the device's Wi-Fi setup, either as its own access point or as a client of a router, and
 * applies it when the user leaves the screen. The fragment loads the current configuration into
 * the static mCurrentWifiConfig and copies it into mNewWifiConfig, and each preference listener
 * writes only to the copy. onBackPressed compares the two and, if they differ, applies the copy on
 * a worker thread, disconnects from the device and shows the result. The screen is rebuilt from
 * one of two XML resources whenever the connection type changes, so every listener is attached
 * again on each rebuild.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.landaria.kbvandroid.KbvManager;

import java.util.Arrays;

public class SettingsWifiActivity extends RRBaseActivity {

    private static final String TAG = SettingsWifiActivity.class.getSimpleName();
    /**
     * Wi-Fi names and passwords are limited to 31 characters, and passwords need at least 8; the
     * same limits feed both the editor length filters and the change listeners.
     */
    private static final int    WIFI_SSID_MAX_LENGTH = 31;
    private static final int    WIFI_PASSWORD_MIN_LENGTH = 8;
    private static final int    WIFI_PASSWORD_MAX_LENGTH = 31;
    /**
     * Fixed leading part of the access-point SSID; its length (8) is the index before which the
     * SSID editor refuses edits.
     */
    private static final String KOBOTIX_SSID_PREFIX = "KOBOTIX_";
    /**
     * Static so the activity's back handling can read what the fragment stored; both are assigned
     * in onCreatePreferences and stay unset until the fragment has built its screen.
     */
    private static Settings.WifiConfig mCurrentWifiConfig;
    private static Settings.WifiConfig mNewWifiConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishActivityOnDisconnect(false);
        setContentView(R.layout.activity_fragment_root);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new WifiSettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onBackPressed()
    {
        // Without edits the two configurations stay equal and back leaves at once; any change
        // takes the apply path, and leaving waits until the result dialog is dismissed.
        if (mCurrentWifiConfig.equals( mNewWifiConfig ) )
        {
            super.onBackPressed();
        }
        else {
            Activity thisActivity = this;
            // The apply work runs on a separate thread while a loading dialog is shown, and every
            // later UI step is posted back with runOnUiThread.
            Dialog loadingDialog =  Tools.drawLoadingDialog(thisActivity, getString(R.string.pref_wifi_applying));
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    if( mNewWifiConfig.stationMode &&  !mCurrentWifiConfig.stationMode ) {
                        // Set which regardless if the configuration succeeds we do not autoconnect to the Wifi anymore
                        NetworkManager.getInstance().setDisableAutoConnect(true);
                    } else if( !mNewWifiConfig.stationMode &&  mCurrentWifiConfig.stationMode )
                    {
                        // Remove again
                        NetworkManager.getInstance().setDisableAutoConnect(false);
                    }

                    // The device is disconnected after this call whatever its result; on success
                    // the message then asks the user to join the network named in the new
                    // configuration.
                    boolean ret = Settings.setWifiConfig(mNewWifiConfig);

                    // Disconnect from the device
                    KbvManager.getInstance().disconnectFromDevice();

                    String resultText = ""; // if ret true we set it to success below
                    if (ret) {
                        resultText = getString(R.string.pref_wifi_apply_success);
                        // The join hint is added in station mode, naming stationSSID, or in
                        // access-point mode when auto-connect is not possible, naming apSSID; for
                        // example, switching to a router called HomeNet appends the formatted
                        // message with HomeNet.
                        if (mNewWifiConfig.stationMode || !NetworkManager.canAutoconnectWifi())
                        {
                            resultText +=  "\n\n" + String.format(getString(R.string.pref_wifi_connect_network), mNewWifiConfig.stationMode ? mNewWifiConfig.stationSSID :mNewWifiConfig.apSSID);
                        }
                    } else {
                        resultText = getString(R.string.pref_config_apply_fail);
                    }
                    final String msg = resultText;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            loadingDialog.dismiss();
                            Tools.drawOkButtonDialog(thisActivity, null, msg, new Runnable() {
                                @Override
                                public void run() {
                                    // On success any auto-connected network is dropped and the app
                                    // starts over at SplashActivity, and NEW_TASK with CLEAR_TASK
                                    // discards this activity and the rest of the back stack. On
                                    // failure only this screen is closed.
                                    if( ret ) {
                                        // Delete the existing network connection if there is one
                                        NetworkManager.getInstance().removeAutoConnectedNetwork();
                                        // Restart the Splash screen in a fresh task
                                        Intent restartSplash = new Intent(getApplication(), SplashActivity.class);
                                        restartSplash.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(restartSplash);
                                    }
                                    else
                                    {
                                        SettingsWifiActivity.super.onBackPressed();
                                    }
                                }
                            }).show();
                        }
                    });
                }});
            thread.start();

        }
    }


    public static class WifiSettingsFragment extends PreferenceFragmentCompat  {

        /**
         * SSIDs reported by KbvManager, sorted once each time the fragment is created and reused
         * as both the labels and the values of the station SSID list.
         */
        String mRootKey;
        private String[] mSSIDList = null;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            mRootKey =  rootKey;

            mSSIDList = KbvManager.getWifiSSIDList();
            Arrays.sort(mSSIDList); // Sort them ascending
            // Get current Wifi settings

            mCurrentWifiConfig = Settings.getWifiConfig();
            // Edits go only to this copy, which lets onBackPressed detect changes by comparing it
            // with the unchanged current configuration.
            mNewWifiConfig = new Settings.WifiConfig(mCurrentWifiConfig); //< Make a copy


            refreshWifiPreferenceScreen();
    }

    /**
     * Drops the current screen and inflates pref_wifi_router for station mode or pref_wifi_ap for
     * access-point mode. It then fills each field from mNewWifiConfig and hooks up listeners that
     * write back into it. The connection-type list is looked up after either branch, so both
     * resources must contain pref_wifi_connection_type.
     */
    void refreshWifiPreferenceScreen()
    {
        // Clear the prior one if required
        setPreferenceScreen(null);
        // Recreate based on type
        if( mNewWifiConfig.stationMode ) {
            // Set the preference screen

            setPreferencesFromResource(R.xml.pref_wifi_router, mRootKey);

          ListPreference ssidList = (ListPreference) findPreference("pref_wifi_device_ssid");
          // The summary shows the label of the entry whose value matches, so a stationSSID missing
          // from the scanned list has no matching label.
          ssidList.setValue(mNewWifiConfig.stationSSID);
          ssidList.setEntries(mSSIDList);
          ssidList.setEntryValues(mSSIDList);
          ssidList.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            ssidList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mNewWifiConfig.stationSSID = (String) newValue;
                    return true;
                }
            });
            // Password entry

            EditTextPreference deviceWifiPasswordPref = (EditTextPreference) findPreference("pref_wifi_device_password");
            deviceWifiPasswordPref.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            deviceWifiPasswordPref.setText(mNewWifiConfig.stationPassword);
            deviceWifiPasswordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String pwd = (String)newValue;
                    // Returning false rejects the edit and keeps the previous password. The
                    // editor's length filter already stops typing at 31, so in practice this check
                    // rejects short entries such as a 7-character one.
                    if( pwd.length() >= WIFI_PASSWORD_MIN_LENGTH && pwd.length() <= WIFI_PASSWORD_MAX_LENGTH ) {
                        mNewWifiConfig.stationPassword = pwd;
                        return true;
                    }
                    else
                    {
                        Tools.drawOkButtonDialog(getActivity(), null, getString(R.string.pref_wifi_invalid_password), null).show();
                        return false;
                    }
                }
            });

            deviceWifiPasswordPref.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public void onBindEditText(@NonNull EditText editText) {
                            // The visible-password input type shows the password as plain text,
                            // without suggestions.
                            editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter( WIFI_PASSWORD_MAX_LENGTH )});
                        }
                    });

        }
        else
        {
            // Set the preference screen
            setPreferencesFromResource(R.xml.pref_wifi_ap, mRootKey);

            // Provide a dialog for the channel to use.
            ListPreference channel = (ListPreference) findPreference("pref_wifi_channel");
            channel.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            // Channel "0" in the list stands for automatic selection, so the list value comes from
            // autoChannel first and from the channel number only otherwise; for example, channel 6
            // selects "6".
            if( mNewWifiConfig.autoChannel )
            {
                channel.setValue("0");
            }
            else
            {
                channel.setValue(Integer.toString(mNewWifiConfig.channel));
            }
            channel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String channelVal = (String) newValue;
                    // Picking "0" sets autoChannel but leaves the stored channel number as it was;
                    // any other value is parsed, so "11" sets channel 11.
                    if( channelVal.contentEquals("0") )
                    {
                    // AutoChannel
                    mNewWifiConfig.autoChannel = true;
                    }else
                    {
                        mNewWifiConfig.autoChannel = false;
                        mNewWifiConfig.channel = Integer.parseInt(channelVal);
                    }

                    return true;
                }
            });

            // SSID
            EditTextPreference ssid = (EditTextPreference) findPreference("pref_wifi_ssid");
            ssid.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            ssid.setText(mNewWifiConfig.apSSID);
            ssid.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String ssidVal = (String)newValue;
                    // The SSID must be longer than the prefix and at most 31 characters:
                    // "KOBOTIX_" alone (8) is rejected and "KOBOTIX_A" (9) is accepted. The prefix
                    // text itself is not checked here; only the editor filter keeps it.
                    if( ssidVal.length() > KOBOTIX_SSID_PREFIX.length() && ssidVal.length() <= WIFI_SSID_MAX_LENGTH ) {
                        mNewWifiConfig.apSSID = ssidVal;
                        return true;
                    }
                    else
                    {
                        Tools.drawOkButtonDialog(getActivity(), null, getString(R.string.pref_wifi_invalid_ssid), null).show();
                        return false;
                    }
                }
            });
            ssid.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public void onBindEditText(@NonNull EditText editText) {
                            editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                            InputFilter inputFilter = new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                    // An edit that starts inside the first 8 characters is
                                    // replaced by the text it would overwrite, so the change is
                                    // undone; for an insertion dstart equals dend and nothing is
                                    // added. Edits from index 8 onward pass through unchanged.
                                    if( dstart < KOBOTIX_SSID_PREFIX.length())
                                    {
                                        // The SSID prefix is fixed and cannot be changed or prepended
                                        return dest.subSequence(dstart, dend );
                                    }
                                    return null; // keep original
                                }
                            };
                            // The prefix filter runs before the 31-character cap, so both apply to
                            // every edit.
                            editText.setFilters(new InputFilter[]{ inputFilter, new InputFilter.LengthFilter( WIFI_SSID_MAX_LENGTH )});
                        }
                    });

            // Wifi password
            EditTextPreference wifiPassword = (EditTextPreference) findPreference("pref_wifi_password");
            wifiPassword.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            wifiPassword.setText(mNewWifiConfig.apPassword);
            wifiPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String pwd = (String) newValue;
                    // Same 8-to-31-character rule as the station password; a rejected value leaves
                    // apPassword unchanged.
                    if ( pwd.length() >= WIFI_PASSWORD_MIN_LENGTH && pwd.length() <= WIFI_PASSWORD_MAX_LENGTH) {
                        mNewWifiConfig.apPassword = pwd;
                        return true;
                    } else {
                        Tools.drawOkButtonDialog(getActivity(), null, getString(R.string.pref_wifi_invalid_password), null).show();
                        return false;
                    }
                }
            });

            wifiPassword.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public void onBindEditText(@NonNull EditText editText) {
                            editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
                            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(WIFI_PASSWORD_MAX_LENGTH)});
                        }
                    });

        }



        // Wifi connection type
        ListPreference wifiConnectionType = (ListPreference) findPreference("pref_wifi_connection_type");
        wifiConnectionType.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
        // "1" stands for station mode and "0" for access-point mode, matching the comparison in
        // the listener below.
        wifiConnectionType.setValue( mNewWifiConfig.stationMode ? "1" : "0");
        wifiConnectionType.setOnPreferenceChangeListener((new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mNewWifiConfig.stationMode = "1".contentEquals( (String)newValue );
                // The mode is stored before the rebuild, so refreshWifiPreferenceScreen inflates
                // the resource for the new mode; values entered for the other mode stay in
                // mNewWifiConfig.
                refreshWifiPreferenceScreen();
                return true;
            }
        }) );
    }
}



}
