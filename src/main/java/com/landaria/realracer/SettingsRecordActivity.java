/*
 * Shows the recording settings: the looping and clip-length controls edit a copy of the video
 * config, and that copy is written with Settings.setVideoConfig on back only if it differs from
 * the snapshot. The fragment also listens for SD card state. A card that is absent, unformatted or
 * locked disables every recording control and the entry to the SD details screen, and a card that
 * is present, formatted and unlocked enables them. Both configs are static fields that the
 * fragment sets when it builds its preferences and that the activity reads on back.
 */
package com.landaria.realracer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.landaria.kbvandroid.KbvManager;

public class SettingsRecordActivity extends RRBaseActivity {
    private static final String TAG = "SettingsRecordActivity";
    /**
     * Snapshot read when the preferences are built, used only to detect changes on back.
     */
    private static Settings.VideoConfig mCurrentVideoConfig;
    /**
     * Working copy changed by the listeners and written on back.
     */
    private static Settings.VideoConfig mNewVideoConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_root);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new RecordSettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // If the config is unchanged, the screen closes without writing anything.
        if (mCurrentVideoConfig.equals(mNewVideoConfig)) {
            // Nothing to persist
            super.onBackPressed();
            return;
        }

        // When the write fails, the user sees a dialog, and confirming it still leaves the screen
        // without saving.
        if (Settings.setVideoConfig(mNewVideoConfig)) {
            // Set to vehicle was successful
            super.onBackPressed();
        } else {
            // Set to vehicle failed
            Tools.drawOkButtonDialog(this, null, getString(R.string.pref_config_apply_fail), new Runnable() {
                @Override
                public void run() {
                    SettingsRecordActivity.super.onBackPressed();
                }
            }).show();
        }
    }

    public static class RecordSettingsFragment extends PreferenceFragmentCompat implements KbvManager.KbvDeviceStateDelegate {
        /**
         * This switch gets no checked state from the config and no change listener; the code only
         * enables it or disables it and changes its summary based on the SD state.
         */
        SwitchPreferenceCompat mRecordMicroSDPref = null;
        SwitchPreferenceCompat mRecordLoopingPref = null;
        ListPreference mRecordLengthPref = null;
        /**
         * The SD details entry is disabled together with the recording controls when no usable
         * card is reported.
         */
        Preference mSdPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_record, rootKey);

            // Setup the config preferences
            mCurrentVideoConfig = Settings.getVideoConfig();
            mNewVideoConfig = new Settings.VideoConfig(mCurrentVideoConfig);

            mRecordMicroSDPref = findPreference("pref_record_to_microsd");

            mRecordLoopingPref = findPreference("pref_record_looping");
            mRecordLoopingPref.setChecked(mCurrentVideoConfig.sdRecordLooping);
            mRecordLoopingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mNewVideoConfig.sdRecordLooping = (boolean)newValue;
                    return true;
                }
            });

            mRecordLengthPref = findPreference("pref_record_length");
            mRecordLengthPref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            // The list stores strings and the config stores an int, so the value is converted both
            // ways, for example a length of 60 becomes "60" here and parseInt turns it back into
            // 60.
            mRecordLengthPref.setValue(Integer.toString(mCurrentVideoConfig.sdRecordLength));
            mRecordLengthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The string is parsed as an int, so the list's entry values must be integer
                    // strings.
                    mNewVideoConfig.sdRecordLength = Integer.parseInt((String)newValue);
                    return true;
                }
            });

            mSdPreference = findPreference("pref_device_microsd");
            mSdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the screen that shows the card's capacity and free space.
                    Intent intent = new Intent(getActivity(), SettingsSdActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            // Until the first SD notification arrives, the controls keep whatever enabled state
            // the XML gives them.
            KbvManager.getInstance().addDeviceStateDelegate(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            KbvManager.getInstance().removeDeviceStateDelegate(this);
        }

        @Override
        public void onKbvNotifyRRState(KbvManager.KbvRRState rrState) {

        }

        @Override
        public void onKbvNotifySDState(KbvManager.KbvSDState sdState) {
            // All three conditions must hold: for example, a present and formatted card that is
            // locked still takes the else branch and disables every control.
            if(sdState.sdCardExist && sdState.sdFormatted && !sdState.sdLocked) {
                mRecordMicroSDPref.setEnabled(true);
                // Clears the "no card" summary that the else branch may have set earlier.
                mRecordMicroSDPref.setSummary("");
                mRecordLoopingPref.setEnabled(true);
                mRecordLengthPref.setEnabled(true);
                mSdPreference.setEnabled(true);
            } else {
                mRecordMicroSDPref.setEnabled(false);
                mRecordMicroSDPref.setSummary(R.string.pref_record_no_microsd);
                mRecordLoopingPref.setEnabled(false);
                mRecordLengthPref.setEnabled(false);
                mSdPreference.setEnabled(false);
            }
        }

        @Override
        public void onKbvNotifyStats(KbvManager.KbvStats stats) {

        }
    }
}
