/*
 * Shows the car settings screen, where the switches edit a working copy of the vehicle config that
 * is written to the vehicle only when the user leaves with changes. The two static config fields
 * are shared by the activity and its nested fragment: the fragment fills them when it builds its
 * preferences, and onBackPressed reads them, so the fragment must be created before back is
 * handled. The bind-controller entry starts a background thread that turns pairing on and polls
 * the latest vehicle state, which the device-state callback stores. When pairing succeeds or times
 * out, the thread turns pairing off again.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.landaria.kbvandroid.KbvManager;

public class SettingsDeviceActivity extends RRBaseActivity {
    private static final String TAG = "SettingsDeviceActivity";
    /**
     * Snapshot of the vehicle config taken when the preferences are built; it is static so the
     * nested static fragment can set it and onBackPressed can compare against it.
     */
    private static Settings.RRConfig mCurrentRRConfig;
    /**
     * Working copy edited by the switch listeners and by the pairing thread; it is the object
     * written to the vehicle.
     */
    private static Settings.RRConfig mNewRRConfig;
    /**
     * The polling loop stops once more than this many ms have passed since polling began, after a
     * fixed 2000 ms wait; with 500 ms sleeps, checks run at about 0, 500 … 5500 ms, so an attempt
     * lasts roughly 7.5 s in total.
     */
    private static final int CONTROLLER_PAIRING_TIMEOUT_MS = 5000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_root);
        // The fragment's onCreatePreferences fills the static configs that onBackPressed depends
        // on.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new DeviceSettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sends the toolbar Up arrow through onBackPressed so it takes the same save-or-warn path
        // as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mCurrentRRConfig.equals(mNewRRConfig)) {
            // Nothing to persist
            super.onBackPressed();
            return;
        }

        // Settings.setRRConfig reports success as a boolean; only a false result keeps the user on
        // the screen with an error dialog.
        if (mCurrentRRConfig.equals(mNewRRConfig) || Settings.setRRConfig(mNewRRConfig)) {
            // No changes or set to vehicle was successful
            super.onBackPressed();
        } else {
            // Set to vehicle failed
            Tools.drawOkButtonDialog(this, null, getString(R.string.pref_config_apply_fail), new Runnable() {
                @Override
                public void run() {
                    // Confirming the dialog leaves the screen anyway, so the unsaved edits are
                    // dropped along with it.
                    SettingsDeviceActivity.super.onBackPressed();
                }
            }).show();
        }
    }

    /**
     * Hosts the car preferences and registers as a device-state delegate, so the pairing thread
     * can see whether a handset has connected.
     */
    public static class DeviceSettingsFragment extends PreferenceFragmentCompat implements KbvManager.KbvDeviceStateDelegate{
        /**
         * Set by the state callback and read by the pairing thread; while it is still null, the
         * loop treats the handset as not connected.
         */
        private KbvManager.KbvRRState mLastRRState = null;
        /**
         * Doubles as the "bind in progress" flag: it is non-null from the click until the pairing
         * thread clears it, and a second click is ignored while it is set.
         */
        private Dialog mLoadingDialog = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_device, rootKey);

            // Setup the config preferences
            mCurrentRRConfig = Settings.getRRConfig();
            // A separate copy, so that edits never touch the snapshot and the equality check on
            // back can detect changes.
            mNewRRConfig = new Settings.RRConfig(mCurrentRRConfig);

            SwitchPreferenceCompat gyroAssistPref = findPreference("pref_device_gyro_assist_default");
            gyroAssistPref.setChecked(mCurrentRRConfig.gyroSteeringDefault);
            gyroAssistPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mNewRRConfig.gyroSteeringDefault = (boolean)newValue;
                    return true;
                }
            });

            SwitchPreferenceCompat drivingBrakePref = findPreference("pref_device_driving_brake");
            drivingBrakePref.setChecked(mCurrentRRConfig.drivingBrake);
            drivingBrakePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    mNewRRConfig.drivingBrake = (boolean)newValue;
                    return true;
                }
            });

            SwitchPreferenceCompat idleWarningPref = findPreference("pref_device_idle_warning");
            // The switch shows "warning on", while the config stores the inverse flag, so a
            // checked switch means idleDisabled is false.
            idleWarningPref.setChecked(!mCurrentRRConfig.idleDisabled);
            idleWarningPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stores the inverse of the switch; turning the warning off sets idleDisabled
                    // to true.
                    mNewRRConfig.idleDisabled = !(boolean)newValue;
                    return true;
                }
            });

            Preference bindControllerPref = findPreference("pref_device_bind_controller");
            bindControllerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (mLoadingDialog != null) {
                        // Already binding a controller
                        return false;
                    }
                    // The dialog is created on the UI thread before the worker starts, and the
                    // worker's result runnables dismiss it.
                    mLoadingDialog = Tools.drawLoadingDialog(getActivity(), getString(R.string.pref_device_bind_working));
                    new Thread(mBindControllerRunnable).start();
                    return false;
                }
            });

            // Registration is what feeds mLastRRState for the pairing loop; onDestroyView removes
            // it.
            KbvManager.getInstance().addDeviceStateDelegate(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            KbvManager.getInstance().removeDeviceStateDelegate(this);
        }

        @Override
        public void onKbvNotifyRRState(KbvManager.KbvRRState rrState) {
            mLastRRState = rrState;
        }

        @Override
        public void onKbvNotifySDState(KbvManager.KbvSDState sdState) {

        }

        @Override
        public void onKbvNotifyStats(KbvManager.KbvStats stats) {

        }

        // Runnable to enable controller pairing for up to CONTROLLER_PAIRING_TIMEOUT_MS or until
        // the controller is connected.  In the event of a timeout or successful pairing, pairing
        // is disabled again.
        Runnable mBindControllerRunnable = new Runnable() {
            @Override
            public void run() {
                // First send the config
                mNewRRConfig.controllerPairingEnabled = true;
                // Sends the whole working copy, so any pending switch edits are written to the
                // vehicle along with the pairing flag.
                Settings.setRRConfig(mNewRRConfig);

                // Give the car two seconds to be ready for pairing
                try{Thread.sleep(2000);}catch (Exception e) {}

                // Monitor for pairing for up to 5 seconds
                long bindWaitStartTime = System.currentTimeMillis();
                boolean success = false;
                while(true) {
                    // Paired?
                    if (mLastRRState != null && mLastRRState.handsetConnected) {
                        success = true;
                        break;
                    }
                    // Timeout?
                    if (System.currentTimeMillis()-bindWaitStartTime > CONTROLLER_PAIRING_TIMEOUT_MS) {
                        break;
                    }
                    try {Thread.sleep(500);}catch(Exception e){}
                }
                // A screen left during the attempt has no activity any more, and nothing is shown.
                final Activity activity = getActivity();
                // Once the fragment has been detached, only the in-progress flag is cleared and no
                // dialog is shown.
                if (activity == null) {
                    mLoadingDialog = null;
                }
                else if (success) {
                    // The worker runs off the UI thread, so dismissing the dialog and showing the
                    // result are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingDialog.dismiss(); mLoadingDialog = null;
                            Tools.drawOkButtonDialog(activity, null, activity.getString(R.string.pref_device_bind_success), null);
                        }
                    });
                }
                else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingDialog.dismiss(); mLoadingDialog = null;
                            Tools.drawOkButtonDialog(activity, null, activity.getString(R.string.pref_device_bind_failed), null);
                        }
                    });
                }

                // Now disable pairing again
                mNewRRConfig.controllerPairingEnabled = false;
                // Pairing is disabled whatever the outcome, and this write again carries every
                // field of mNewRRConfig.
                Settings.setRRConfig(mNewRRConfig);
            }
        };
    }
}
