/*
 * Shows a read-only settings screen with the app's own version, followed by version pairs reported
 * by KbvManager. The activity only places the fragment in its container and makes the toolbar home
 * button act as back. The fragment builds its preference screen in code and adds one
 * StaticPreference row per version entry, so no XML layout lists the entries.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.landaria.kbvandroid.KbvManager;
import com.landaria.realracer.ui.StaticPreference;

public class SettingsVersionInformationActivity extends RRBaseActivity {

    private static final String TAG = SettingsVersionInformationActivity.class.getSimpleName();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishActivityOnDisconnect(false);
        setContentView(R.layout.activity_fragment_root);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new VersionInformationFragment( this) )
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow behaves like the back key instead of using parent-activity
        // navigation; every other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public static class VersionInformationFragment extends PreferenceFragmentCompat  {

        private Preference mAppVersionPref;
        /**
         * Context used to build the screen and its rows; the one-argument constructor supplies it,
         * otherwise it is filled from the attached activity.
         */
        private Activity mContext;

        public VersionInformationFragment( Activity context) {
            mContext = context;
        }

        /**
         * Used when the system restores the fragment; the context is then the activity it is
         * attached to.
         */
        public VersionInformationFragment() {
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // After a system restore the no-argument constructor leaves this null, so the attached
            // activity is used instead.
            if (mContext == null) {
                mContext = getActivity();
            }
            PreferenceScreen prefScreen;
            prefScreen = getPreferenceManager().createPreferenceScreen(mContext);

            // Add the app version information
            StaticPreference appVerPref = new StaticPreference(mContext);
            appVerPref.setTitle(R.string.pref_support_app_version);
            // Get the version string
            String version;
            int versionCode;

            String versionString = "";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version = pInfo.versionName;
                versionCode = pInfo.versionCode;

            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the version name falls back to empty, so the row
                // shows just "v".
                version = "";
                versionCode = 0;
                e.printStackTrace();
            }

            // A versionName of "1.2.0" becomes the summary "v1.2.0".
            versionString = String.format( "v%s", version );

            appVerPref.setSummary(versionString);
            appVerPref.setIconSpaceReserved(false);
            prefScreen.addPreference(appVerPref);

            // Other version information from the KBV Lib, as title/summary pairs
            String[] versions = KbvManager.getDeviceComponentVersions();
            if( versions != null ) {
                // Entries are read two at a time, with index i as a row title and i+1 as its
                // summary, so an array of four strings yields two rows; a null array adds none.
                for( int i = 0; i < versions.length; i += 2) {
                    StaticPreference subVerPref = new StaticPreference(mContext);
                    subVerPref.setTitle(versions[i]);
                    subVerPref.setSummary(versions[i+1]);
                    subVerPref.setIconSpaceReserved(false);
                    prefScreen.addPreference(subVerPref);
                }
            }

            // Set the preference screen
            setPreferenceScreen(prefScreen);
        }
    }

}
