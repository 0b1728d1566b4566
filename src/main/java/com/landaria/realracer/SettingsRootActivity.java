/*
 * Shows the top-level settings menu, where each of five entries opens its own settings activity.
 * Nothing is edited here, so the screen needs no save-on-back logic.
 */
package com.landaria.realracer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsRootActivity extends RRBaseActivity {
    private static final String TAG = "SettingsRootActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the same fragment-container layout that the other settings screens use.
        setContentView(R.layout.activity_fragment_root);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new RootSettingsFragment())
                .commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Routes the toolbar Up arrow into the normal back handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Connects each preference key in pref_root to the activity it starts.
     */
    public static class RootSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_root, rootKey);

            Preference streamingPref = findPreference("pref_section_streaming");
            streamingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each intent is built from getActivity(), so the fragment must be attached
                    // when the click arrives.
                    Intent intent = new Intent(getActivity(), SettingsStreamingActivity.class);
                    startActivity(intent);
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            Preference recordPref = findPreference("pref_section_record");
            recordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), SettingsRecordActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            // The "car" section key leads to SettingsDeviceActivity, not an activity named after
            // cars.
            Preference carPref = findPreference("pref_section_car");
            carPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), SettingsDeviceActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            Preference wifiPref = findPreference("pref_section_wifi");
            wifiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), SettingsWifiActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            Preference supportPref = findPreference("pref_section_support");
            supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), SettingsSupportActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }
}
