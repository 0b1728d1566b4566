/*
 * Shows the support menu as a preference fragment inside the activity's fragment container, built
 * from the pref_support resource. Each entry gets a click listener: the tutorial replaces the menu
 * within the same container, contact goes to SupportManager, and version and firmware start their
 * own activities. The firmware entry's visibility is taken from KbvManager when the preferences
 * are created.
 */
package com.landaria.realracer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.landaria.kbvandroid.KbvManager;

/**
 * Support menu: the how-to-play tutorial, contact support, version information and, when the car
 * can take a newer firmware, the firmware update.
 */
public class SettingsSupportActivity extends RRBaseActivity {
    private static final String TAG = "SettingsSupportActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_root);
        // The menu itself is not put on the back stack, so Back on the menu leaves the activity;
        // only the tutorial is pushed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SupportSettingsFragment())
                .commit();
    }

    /**
     * Up in the toolbar goes through onBackPressed, so it behaves exactly like the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SupportSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Each key looked up below must exist in this resource, as the results are used
            // without a null check.
            setPreferencesFromResource(R.xml.pref_support, rootKey);

            Preference howToPlayPref = findPreference("pref_support_how_to_play");
            howToPlayPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    TutorialFragment tutorialFragment = new TutorialFragment();
                    // The tutorial type is set on the new fragment before it is committed, so it
                    // is already in place when the fragment is created.
                    tutorialFragment.tutorialType = TutorialFragment.TutorialType.TutorialHowToPlay;
                    // On the back stack, so Back returns to this menu.
                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, tutorialFragment)
                            .addToBackStack(null)
                            .commit();
                    // Returning true marks the click as handled, so the preference's default click
                    // action does not also run.
                    return true;
                }
            });

            Preference contactPref = findPreference("pref_support_contact");
            contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SupportManager.contactTechnicalSupport(getActivity());
                    return true;
                }
            });

            Preference versionPref = findPreference("pref_support_version");
            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), SettingsVersionInformationActivity.class));
                    return true;
                }
            });

            Preference firmwarePref = findPreference("pref_support_firmware_update");
            // Checked only here, when the preferences are built; if canUpdateFirmware changes
            // later, the entry stays as it was until the menu is created again.
            firmwarePref.setVisible(KbvManager.canUpdateFirmware());
            firmwarePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), FirmwareUpdateActivity.class);
                    // The extra is always false when the update screen is started from this menu.
                    intent.putExtra("recovery", false);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }
}
