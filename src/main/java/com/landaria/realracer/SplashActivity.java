package com.landaria.realracer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landaria.kbvandroid.KbvManager;

/**
 * Launch activity that initialises the application, scans for a device and connects to it
 *
 */
public class SplashActivity extends RRBaseActivity implements Runnable, TutorialFragment.TutorialCallbacks {
    private static final String TAG = "SplashActivity";

    /**
     * Retries after the first attempt, so a device gets at most 4 connection attempts (1 + 3)
     * before connectToDevice gives up.
     */
    private static final int CONNECTION_RETRIES = 3;

    private FrameLayout mWifiTutorialView;
    private TextView    mStatusText;
    private Activity    mActivity;
    private WifiManager mWifiManager;
    private boolean     mWifiTutorialShowing      = false;

    // Member control flags
    private volatile boolean mConnectionThreadRunning     = false;
    private volatile boolean mWifiScanThreadRunning       = false;
    private volatile boolean mActivityRunning             = false;
    private Dialog  mWarningDialog               = null;
    private Thread  mConnectionThread            = null;
    private Thread  mWifiScanThread              = null;

    // We only want to send a "scan and auto-connect" command to wifi once on launch
    static private boolean mWifiAutoconnectPending  = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends first-time users to onboarding before any service is set up; the return leaves
        // every other member of this activity uninitialised.
        if(!Settings.getOnboardingComplete(this)) {
            startActivity(new Intent(SplashActivity.this, FirstRunActivity.class));
            finish();
            return;
        }
        
        mActivity = this;

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The action bar stays hidden on the scan screen and is shown only while the wifi tutorial
        // is visible.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_splash);

        // Init and setup the connection required services.
        KbvManager.getInstance().init(this);
        NetworkManager.getInstance().init(this);

        // Ensure any active Wifi connections/bindings are destroyed. Scanned connections will still be valid
        NetworkManager.getInstance().unpairWifi();

        mStatusText = findViewById(R.id.splash_status_text);
        mStatusText.setTextAppearance(R.style.AppTitleTextAppearance);
        mStatusText.setText(R.string.splash_scanning);

        mWifiTutorialView = findViewById(R.id.wifi_tutorial_frame);

        TutorialFragment tutFrag = new TutorialFragment();
        tutFrag.tutorialType  = TutorialFragment.TutorialType.TutorialConnect;
        // Registering this activity routes the tutorial's button taps to tutorialButtonPressed.
        tutFrag.tutorialCallbacks = this;
        getSupportFragmentManager().beginTransaction().replace(R.id.wifi_tutorial_frame, tutFrag).commit();

        // Begin with tutorial landing page hidden and scan screen
        // top-level until scan timeout expires
        mWifiTutorialView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Kill the connection thread to prevent it interfering with other activities
        mConnectionThreadRunning = false;
        // While false, the airplane/location watcher keeps waiting instead of dismissing its
        // dialog and starting a scan.
        mActivityRunning         = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes both wifi watcher loops exit at their next check; each one then clears
        // mWifiScanThread itself.
        mWifiScanThreadRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        mActivityRunning = true;

        // Ensure any existing connection attempt is finished before proceeding
        if(mConnectionThread != null) {
            try {
                // Blocks the UI thread until the previous run() returns; this relies on onPause
                // having cleared mConnectionThreadRunning, so the loop ends after its current scan
                // or sleep.
                mConnectionThread.join();
            } catch (Exception e) { }
        }

        // If we restarted this activity from a crash dialog, display a notification instead of starting the thread
        if(this.getIntent().hasExtra("uncaughtException")) {
            Tools.drawOkButtonDialog(this,
                    null,
                    getString(R.string.splash_recovered_crash),
                    new Runnable() {
                    @Override
                    public void run() {
                        startScanThread();
                        // Removing the extra means the crash notice is shown only once, not again
                        // on the next resume.
                        getIntent().removeExtra("uncaughtException");
                    }
                });
        } else if (DeviceCompat.checkNeedWiFiFlightModeWarning(this) || DeviceCompat.checkNeedWifiLocationWarning(this)) {
            // Check if we need to warn the user about airplane mode / location services
            if((mWarningDialog != null) || (mWifiScanThread != null)) {
                // A warning dialog and/or a watcher thread is already active
                // Only start scanning if no watcher thread is running
                if (mWifiScanThread == null) {
                    // A dialog is up but no watcher is running, so nothing else will start
                    // scanning.
                    startScanThread();
                }
            } else {
                // There's no airplane warning, but there should be
                mWifiScanThreadRunning = true;
                // The watcher redraws the warning when the airplane/location state changes, and
                // starts scanning once the state has settled.
                mWifiScanThread = new Thread(mAirplaneAndLocationWithWifiScanRunnable);
                mWifiScanThread.start();
                drawWifiPerformanceDialog();
            }
        } else {
            // No airplane mode or request wifi location
            // Check wifi status as normal
            if (!mWifiManager.isWifiEnabled()) {
                if ((mWarningDialog != null) || (mWifiScanThread != null)) {
                    // We are already warning the user and/or a thread is already doing something
                    // Only start scanning if no watcher thread is running
                    if (mWifiScanThread == null) {
                        startScanThread();
                    }
                } else {
                    // Warn the user that their wifi is not turned on and wait for it to be enabled
                    mWifiScanThreadRunning = true;
                    mWifiScanThread = new Thread(mWifiScanRunnable);
                    mWifiScanThread.start();
                    mWarningDialog = Tools.drawCustomButtonDialog(this,
                            null,
                            getString(R.string.splash_wifi_not_enabled),
                            getString(R.string.generic_ignore),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Stops the wifi watcher loop so it cannot call
                                    // startScanThread a second time.
                                    mWifiScanThreadRunning = false;
                                    startScanThread();
                                }
                            },
                            null,
                            null
                    );
                }
            } else {
                // Device has normal wifi connectivity, proceed as normal
                if (mWifiScanThread == null) {
                    // Skipped while a watcher thread is alive, because that thread starts the scan
                    // itself.
                    startScanThread();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wifi_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wifi_action_help: {
                Intent settingsIntent = new Intent(SplashActivity.this, SettingsSupportActivity.class);
                startActivity(settingsIntent);
                break;
            }
            case R.id.wifi_action_media_folder: {
                Intent intent = new Intent(getApplication(), MediaFolderActivity.class);
                startActivity(intent);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void startScanThread() {
        // Guards against two connection threads scanning at once; run() clears the flag when it
        // ends.
        if(mConnectionThreadRunning) {
            return;
        }

        mConnectionThreadRunning = true;
        mConnectionThread = new Thread(this);
        mConnectionThread.start();
    }

    void drawWifiPerformanceDialog(){
        if(mWarningDialog != null) {
            // Only one warning dialog is kept; the previous one is dismissed before mWarningDialog
            // is replaced.
            mWarningDialog.dismiss();
        }

        String text = null;
        boolean showSettingsLink = false;
        boolean doSetWide = false;

        // Check if we need to ask the user to take any action about wifi
        if (DeviceCompat.checkNeedWiFiFlightModeWarning(this) && DeviceCompat.checkNeedWifiLocationWarning(this)) {
            // With both warnings active, the text becomes a numbered list and the dialog is
            // widened to fit it.
            text = String.format(
                    "%s1. %s\n\n2. %s",
                    getString(R.string.splash_wifi_performance_warning_intro),
                    getString(R.string.splash_wifi_flight_mode_warning),
                    getString(R.string.splash_wifi_location_warning)
            );
            showSettingsLink = true;
            doSetWide = true;
        } else if(DeviceCompat.checkNeedWifiLocationWarning(this)) {
            text = String.format(
                    "%s%s",
                    getString(R.string.splash_wifi_performance_warning_intro),
                    getString(R.string.splash_wifi_location_warning)
            );
            showSettingsLink = true;
        } else if(DeviceCompat.checkNeedWiFiFlightModeWarning(this)) {
            text = String.format(
                    "%s%s",
                    getString(R.string.splash_wifi_performance_warning_intro),
                    getString(R.string.splash_wifi_flight_mode_warning)
            );
        }

        SpannableStringBuilder formattedText = Tools.parseBoldTaggedText(text);

        // We need to make the "tap here" in the location services warning clickable
        if(showSettingsLink) {
            // This literal must appear, with the same case, in the location warning text after
            // bold tags are parsed; the clickable span is placed wherever indexOf finds it.
            String tapHere = "Tap HERE";
            int start = formattedText.toString().indexOf(tapHere);
            formattedText.setSpan(new LocationSettingsClickableSpan(), start, start + tapHere.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mWarningDialog = Tools.drawCustomButtonDialog(this,
                null,
                formattedText,
                null,
                null,
                null,
                null
        );

        if(doSetWide) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(mWarningDialog.getWindow().getAttributes());
            // Sets the dialog to 60% of the screen width; for example, 1080 px wide gives
            // (int)(1080 * 0.6) = 648 px.
            lp.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.6);
            mWarningDialog.getWindow().setAttributes(lp);
        }
    }

    private void showWifiTutorial(boolean showTutorial) {
       // Returning early avoids repeated visibility and action bar changes when callers ask for
       // the same state again, as the 5 s timeout in run() does on every poll.
       if(showTutorial == mWifiTutorialShowing) {
           // Already in the requested state, early exit
           return;
       }

        if(showTutorial) {
            // Showing tutorial, show action bar and tutorial
            mWifiTutorialView.setVisibility(View.VISIBLE);
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().show();
        } else {
            // Hiding tutorial, hide action bar and show status text
            mWifiTutorialView.setVisibility(View.INVISIBLE);
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().hide();
        }

        mWifiTutorialShowing = showTutorial;
    }

    /**
     * This method runs in the main app thread. Called by TutorialFragment instance on button
     * clicks/taps. See TutorialFragment for more details.
     */
    @Override
    public void tutorialButtonPressed(int slide, int button) {
        // The result is ignored here; run() is the place that reacts to a failed auto-connect by
        // showing the tutorial.
        final NetworkManager.AutoConnectResult cb = new NetworkManager.AutoConnectResult() {
            @Override
            public void onWifiAutoConnectResult(boolean result) {
                // The result is not used here
            }
        };

        if(!mWifiManager.isWifiEnabled()) {
            // The auto-connect is sent only after the user dismisses the dialog with OK.
            mWarningDialog = Tools.drawCustomButtonDialog(this,
                    null,
                    getString(R.string.splash_wifi_not_enabled),
                    getString(R.string.generic_ok),
                    new Runnable() {
                        @Override
                        public void run() {
                            NetworkManager.getInstance().attemptScanAutoConnectWifi(cb);
                        }
                    },
                    null,
                    null
            );
        } else {
            // Wifi is turned on, send auto-connect command to wifi module
            NetworkManager.getInstance().attemptScanAutoConnectWifi(cb);
        }
    }

    /**
     * Method attempts to connect to the supplied device.
     * A failed attempt is retried up to 3 times.
     *
     * Note: This method blocks and should not run on the main threads
     *
     * @param device The KbvDevice to connect to.
     */
    int connectToDevice(KbvManager.KbvDevice device) {
        int  status                = 0;
        int  retries               = 0;

        KbvManager.getInstance().setConnectionTarget(device);

        // Each pass is one connection attempt. KBV_ERROR_INVALID_IDENT means connected with an
        // invalid identity, which still proceeds like KBV_ERROR_OK. Any other status is retried until
        // CONNECTION_RETRIES is used up.
        while(true) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWifiTutorial(false);
                    mStatusText.setText(R.string.splash_connecting);
                }
            });

            status = KbvManager.getInstance().connectToDevice();

            if(status == KbvManager.KBV_ERROR_OK) {
                break;
            } else if(status == KbvManager.KBV_ERROR_INVALID_IDENT) {
                // Connected, but the device identity is not valid
                break;
            } else if(retries >= CONNECTION_RETRIES || !mActivityRunning) {
                // The failing status goes back to the caller, which shows it through
                // handleFailedConnection. A paused screen stops the retries at once.
                return status;
            } else {
                retries++;
            }
        }

        // Have executed connection attempt, no longer need to continue wifi scanning loop.
        // Will either exit or prepare for activity switch
        Settings.WifiConfig wifiConfig = Settings.getWifiConfig();
        if(!wifiConfig.stationMode) {
            // Only keep the wifi bind if we are in AP mode, unnecessary otherwise as we're connected to a local network
            NetworkManager.getInstance().pairWifi(wifiConfig.apSSID, wifiConfig.apBSSID);
        }

        Bundle b = new Bundle();
        // Tells analytics whether the device identity was accepted (false only for KBV_ERROR_INVALID_IDENT).
        b.putBoolean("identValid", (status != KbvManager.KBV_ERROR_INVALID_IDENT));

        String infoString = KbvManager.getInstance().getLastDeviceInfoString();
        // Expects "key=value" pairs separated by ", "; spaces in keys become underscores, so "a
        // b=1, c=2" logs a_b=1 and c=2.
        String infoTokens[] = infoString.split(", ");
        for(String token:infoTokens) {
            String fields[] = token.split("=");
            String key = fields[0].replaceAll(" ", "_");
            b.putString(key, fields[1]);
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("DeviceFound", b);

        // Starting the next activity has to happen on the UI thread, because this method runs on a
        // worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                launchHomeStreamActivity();
            }
        });

        // Returns KBV_ERROR_OK even for an invalid identity, so callers never show the failure
        // dialog once a connection was made.
        return KbvManager.KBV_ERROR_OK;
    }

    private void launchHomeStreamActivity() {
        Intent streamIntent = new Intent(getApplication(), HomeStreamActivity.class);
        // Clearing the task removes this activity from the back stack, so Back from the stream
        // screen does not return to scanning.
        streamIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(streamIntent);
        overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void handleFailedConnection(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // KBV_ERROR_MCU_COMMS offers firmware recovery; answering No goes back to scanning.
                if(errorCode == KbvManager.KBV_ERROR_MCU_COMMS) {
                    Tools.drawCustomButtonDialog(
                            mActivity,
                            null,
                            getString(R.string.splash_attempt_m0_recovery),
                            getString(R.string.generic_yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent recIntent = new Intent(getApplication(), FirmwareUpdateActivity.class);
                                    recIntent.putExtra("recovery", true);
                                    recIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(recIntent);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                            },
                            getString(R.string.generic_no),
                            new Runnable() {
                                @Override
                                public void run() {
                                    startScanThread();
                                }
                            }
                    );
                } else {
                    Tools.drawOkButtonDialog(mActivity,
                            null,
                            String.format(getString(R.string.splash_connection_failed), Math.abs(errorCode)),
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Dismissing the failure dialog restarts scanning, since run()
                                    // has already ended.
                                    startScanThread();
                                }
                            });
                }
            }
        });
    }

    // Runs on the connection thread. Scans for devices every 500ms until
    // devices are found or the thread is stopped
    @Override
    public void run() {
        // Start of the 5 s window before the tutorial is shown when no device has been found.
        long                 startTime = System.currentTimeMillis();

        while(mConnectionThreadRunning) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusText.setText(R.string.splash_scanning);
                }
            });

            final KbvManager.KbvDevice[] devices = KbvManager.getInstance().scanForDevices(null);
            if (devices.length == 0) {
                // The flag is static, so the wifi auto-connect is sent at most once per process,
                // even when this activity is recreated.
                if(mWifiAutoconnectPending){
                    mWifiAutoconnectPending = false;
                    NetworkManager.getInstance().attemptScanAutoConnectWifi(new NetworkManager.AutoConnectResult() {
                        @Override
                        public void onWifiAutoConnectResult(boolean result) {
                            if(!result) {
                                // Wifi connect failed, have user take action
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWifiTutorial(true);
                                    }
                                });
                            }
                        }
                    });

                }

                // Polls every 500 ms while no device is visible.
                try {Thread.sleep(500);} catch (Exception e) {}

                // Wait instead 5 seconds for a device to be found
                // before showing the wifi tutorial to troubleshoot
                if(mWifiTutorialView.getVisibility() != View.VISIBLE) {
                    // Once 5000 ms have passed with no device, the tutorial is requested on each
                    // poll; showWifiTutorial ignores repeated requests.
                    if (System.currentTimeMillis() > (startTime + 5000)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWifiTutorial(true);
                            }
                        });
                    }
                }
            } else {
                if (devices.length == 1) {
                    // A single device is connected directly on this thread; connectToDevice blocks
                    // until it succeeds or runs out of retries.
                    int status = connectToDevice(devices[0]);
                    if(status != KbvManager.KBV_ERROR_OK) {
                        handleFailedConnection(status);
                    }
                } else {
                    // Multiple devices were found, show a dialog with the devices for the user to select
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                            builder.setTitle(R.string.splash_multiple_devices);
                            builder.setCancelable(false);

                            // A final copy that the click listener below can capture.
                            final KbvManager.KbvDevice[] devices_inner = devices;

                            String[] stringArray = new String[devices.length];

                            for (int i = 0; i < devices.length; i++) {
                                stringArray[i] = devices[i].deviceName;
                            }

                            // -1 leaves no device preselected, so the user has to tap one.
                            builder.setSingleChoiceItems(stringArray, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, final int i) {
                                    dialogInterface.dismiss();
                                    // The click arrives on the UI thread, and connectToDevice
                                    // blocks, so the connection runs on its own thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int status = connectToDevice(devices_inner[i]);
                                            if(status != KbvManager.KBV_ERROR_OK) {
                                                handleFailedConnection(status);
                                            }
                                        }
                                    }).start();

                                }
                            });

                            builder.show();
                        }
                    });
                }

                // Scanning always stops once any device is found; a failed connection restarts it
                // through the dialogs in handleFailedConnection.
                break;
            }
        }

        // Cleared so startScanThread can start a new connection thread later.
        mConnectionThreadRunning = false;
    }

    // A runnable for this activity:
    // Watches for user changes to airplane mode / location services state while waiting for
    // wifi on / off while scan thread is not yet active
    private Runnable mAirplaneAndLocationWithWifiScanRunnable = new Runnable() {
        @Override
        public void run() {
            // Baseline state, used so the dialog is redrawn only when one of these checks changes.
            boolean initialWifiFlightMode   = DeviceCompat.checkNeedWiFiFlightModeWarning(mActivity);
            boolean initialLocationServices = DeviceCompat.checkNeedWifiLocationWarning(mActivity);
            long confirmationMs = -1;
            while(mWifiScanThreadRunning) {
                boolean flightModeConfirmed = DeviceCompat.checkNeedWiFiFlightModeWarning(mActivity);
                boolean locationServicesConfirmed = DeviceCompat.checkNeedWifiLocationWarning(mActivity);

                if((flightModeConfirmed != initialWifiFlightMode) || (locationServicesConfirmed != initialLocationServices)) {
                    initialWifiFlightMode = flightModeConfirmed;
                    initialLocationServices = locationServicesConfirmed;
                    // If both warnings have cleared, the current dialog stays up until the wifi
                    // condition below releases it.
                    if(flightModeConfirmed || locationServicesConfirmed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                drawWifiPerformanceDialog();
                            }
                        });
                    }
                }

                // Continues only when airplane mode is on, wifi is enabled, and background wifi
                // scanning is not always available.
                if((android.provider.Settings.Global.getInt(mActivity.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0) && mWifiManager.isWifiEnabled() && !mWifiManager.isScanAlwaysAvailable()) {

                    if(confirmationMs < 0) {
                        // Start timing the confirmation period
                        confirmationMs = System.currentTimeMillis();
                    }

                    // The state must hold for 1000 ms while the activity is resumed; with 500 ms
                    // sleeps, that takes about two to three polls after it is first seen.
                    if ((System.currentTimeMillis() < confirmationMs + 1000) || !mActivityRunning) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        continue;
                    }

                    // After the state has held for 1s, dismiss the warning and start the scan thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mWarningDialog was set by drawWifiPerformanceDialog before this
                            // watcher could reach this point.
                            mWarningDialog.dismiss();
                            mWarningDialog = null;
                            startScanThread();
                        }
                    });
                    break;
                } else {
                    try {Thread.sleep(500);} catch (Exception e) {}
                    // Resets the timer, so the 1 s confirmation starts over if the state lapses.
                    confirmationMs = -1;
                }

            }

            // Clearing the reference lets onResume start a new watcher or call startScanThread.
            mWifiScanThread = null;
            mWifiScanThreadRunning = false;
        }
    };

    // A runnable for this activity:
    // Watches for waiting for user to enable wifi, then will dismiss warning and scan for wifi
    // Only runs if the airplane / location services warnings are not triggered
    private Runnable mWifiScanRunnable = new Runnable() {
        @Override
        public void run() {
            while(mWifiScanThreadRunning) {
               if(!mWifiManager.isWifiEnabled()) {
                   // Waits in 500 ms steps until the user turns wifi on.
                   try {Thread.sleep(500);} catch (Exception e) {}
               } else {
                   // Wifi is enabled, start the scan thread
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           mWarningDialog.dismiss();
                           mWarningDialog = null;
                           startScanThread();
                       }
                   });
                   break;
               }
            }

            mWifiScanThread = null;
            mWifiScanThreadRunning = false;
        }
    };

    private class LocationSettingsClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View view) {
            // Opens the system location settings screen from the "Tap HERE" link.
            SplashActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }
}
