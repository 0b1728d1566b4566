/*
 * Shows the SD card's total capacity and free space, which the device-state callbacks update every
 * time a new SD state arrives.
 */
package com.landaria.realracer;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.landaria.kbvandroid.KbvManager;

public class SettingsSdActivity extends RRBaseActivity {
    private static final String TAG = "SettingsSdActivity";
    private KbvManager.KbvSDState mSDState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_root);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SdSettingsFragment())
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

    public static class SdSettingsFragment extends PreferenceFragmentCompat implements KbvManager.KbvDeviceStateDelegate {
        private Preference mCapacityPref;
        private Preference mAvailablePref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_sd, rootKey);

            // Both summaries stay as the XML defines them until the first SD notification.
            mCapacityPref = findPreference("pref_sd_capacity");
            mAvailablePref = findPreference("pref_sd_available");

            // Registering here is what drives the summary updates; onDestroyView unregisters.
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
            // Integer division truncates the value, so 30436 MB is shown as "29 GB", while the
            // free space keeps one decimal, so 15872 MB becomes "15.5 GB"; String.format uses the
            // default locale for the decimal separator.
            mCapacityPref.setSummary(String.format("%d GB", sdState.totalSpaceMB / 1024));
            mAvailablePref.setSummary(String.format("%.1f GB", (float)sdState.freeSpaceMB / 1024));
        }

        @Override
        public void onKbvNotifyStats(KbvManager.KbvStats stats) {

        }
    }
}
