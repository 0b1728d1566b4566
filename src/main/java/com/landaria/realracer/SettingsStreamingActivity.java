/*
 * Shows the streaming settings. WDR and quality edit a copy of the video config, which is written
 * to the vehicle on back only if it changed. Shader effect and power frequency are kept in local
 * Settings instead: the shader effect is saved the moment it changes, and the power frequency is
 * copied into the config on back. On tablets and VR headsets, the barrel-effect and
 * headset-calibration entries are hidden.
 */
package com.landaria.realracer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.landaria.realracer.ui.VideoGLRenderView;

public class SettingsStreamingActivity extends RRBaseActivity {
    private static final String TAG = "SettingsStreamingActivity";
    /**
     * Snapshot taken when the fragment builds its preferences, compared on back.
     */
    private static Settings.VideoConfig mCurrentVideoConfig;
    /**
     * Working copy edited by the WDR and quality listeners.
     */
    private static Settings.VideoConfig mNewVideoConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_root);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new StreamingSettingsFragment())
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
        // The power-frequency list has no listener, so its stored value is copied in here before
        // the comparison; changing only that value therefore still counts as a change and gets
        // written.
        mNewVideoConfig.ispPowerFrequency = Settings.getPowerFrequency(this);
        if (mCurrentVideoConfig.equals(mNewVideoConfig)) {
            // Nothing to persist
            super.onBackPressed();
            return;
        }

        // A failed write shows a dialog, and confirming it leaves the screen without saving.
        if (Settings.setVideoConfig(mNewVideoConfig)) {
            // Set to vehicle was successful
            super.onBackPressed();
        } else {
            // Set to vehicle failed
            Tools.drawOkButtonDialog(this, null, getString(R.string.pref_config_apply_fail), new Runnable() {
                @Override
                public void run() {
                    SettingsStreamingActivity.super.onBackPressed();
                }
            }).show();
        }
    }

    public static class StreamingSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_streaming, rootKey);
            // Setup the config preferences
            mCurrentVideoConfig = Settings.getVideoConfig();
            mNewVideoConfig = new Settings.VideoConfig(mCurrentVideoConfig);

            SwitchPreferenceCompat wdrPref = findPreference("pref_streaming_wdr");
            wdrPref.setChecked(mCurrentVideoConfig.wdr);
            wdrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mNewVideoConfig.wdr = (boolean) newValue;
                    return true;
                }
            });

            ListPreference qualityPref = findPreference("pref_streaming_quality");
            qualityPref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            // The list holds the quality's numeric id as a string, and the listener maps it back
            // with forId.
            qualityPref.setValue(Integer.toString(mCurrentVideoConfig.realtimeQuality.id));
            qualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mNewVideoConfig.realtimeQuality = Settings.VideoConfig.VideoQuality.forId(Integer.parseInt((String) newValue));
                    return true;
                }
            });

            ListPreference shaderPref = findPreference("pref_streaming_shader_effect");
            shaderPref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            // The shader effect is not part of the video config: it is read from and written to
            // local Settings, so leaving the screen does not send it and a failed write does not
            // affect it.
            shaderPref.setValue(Integer.toString(Settings.getShaderEffect(getActivity()).id));
            shaderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Saved as soon as the selection changes, not when the user leaves.
                    Settings.setShaderEffect(getActivity(), VideoGLRenderView.ShaderEffect.forId(Integer.parseInt((String) newValue)));
                    return true;
                }
            });

            ListPreference powerFrequencyPref = findPreference("pref_streaming_power_frequency");
            powerFrequencyPref.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            // The value is only displayed here; onBackPressed reads it back from Settings.
            powerFrequencyPref.setValue(Integer.toString(Settings.getPowerFrequency(getActivity()).id));

            Preference calibrationPref = findPreference("pref_streaming_headset_calibration");
            calibrationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), HeadsetCalibrationActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            Preference barrelEffectPref = findPreference("pref_streaming_barrel_effect");
            // Hiding the barrel-effect and calibration entries is based only on the device type.
            if (Tools.isTablet(getContext()) || Tools.isVRHeadset()) {
                barrelEffectPref.setVisible(false);
                calibrationPref.setVisible(false);
            }
        }
    }
}
