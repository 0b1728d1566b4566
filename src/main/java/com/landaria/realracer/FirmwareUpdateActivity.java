/*
 * Shows a progress screen while KbvManager updates or recovers firmware on a background thread.
 * When it finishes, a dialog restarts the app at SplashActivity in a cleared task. onCreate
 * chooses recovery from the "recovery" extra and refuses to start if the latest reported
 * carBatteryLevel is below 50; otherwise it starts run() on a new thread. The activity hands
 * itself to KbvManager as the Tools.GenericNativeCallback, and the progress values arriving there
 * are forwarded to the progress bar. Back presses are ignored throughout.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landaria.kbvandroid.KbvManager;

public class FirmwareUpdateActivity extends RRBaseActivity implements Tools.GenericNativeCallback, Runnable {
    private static final String TAG = "FirmwareUpdateActivity";
    /**
     * Percentage threshold; a level of 49 blocks the update, and 50 allows it.
     */
    private static final int UPDATE_MIN_BATTERY_LEVEL = 50;
    private ProgressBar mProgress;
    private Activity mContext;
    /**
     * False unless the launching intent carries "recovery" set to true.
     */
    private boolean mRecoveryMode;

    public FirmwareUpdateActivity() {
        mContext = this;
        mRecoveryMode = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("recovery")) {
            mRecoveryMode = bundle.getBoolean("recovery");
        }
        setFinishActivityOnDisconnect(false);
        setContentView(R.layout.activity_firmware_update);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        TextView title = findViewById(R.id.label_bottom);
        title.setTextAppearance(R.style.AppBoldTextAppearance);
        mProgress = findViewById(R.id.progress_bar);

        KbvManager.KbvRRState lastState = KbvManager.getInstance().getLatestRRState();
        // When no state has been reported yet, the battery check is skipped and the update starts.
        if(lastState!=null) {
            int batteryLevel = lastState.carBatteryLevel;
            if(batteryLevel<UPDATE_MIN_BATTERY_LEVEL) {
                String message = getString(R.string.update_battery_low);
                // Battery too low to update, send the user back home
                Tools.drawOkButtonDialog(FirmwareUpdateActivity.this, null, message,
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent mainIntent = new Intent(getApplication(),HomeStreamActivity.class);
                                // Clearing the task means the user cannot navigate back into this
                                // screen.
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                            }
                        });
                // Returning here means the worker thread is never started.
                return;
            }
        }

        // The KbvManager call waits for its result code, so it runs off the UI thread.
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public void onBackPressed() {
        /* Not allowed to go back */
    }

    @Override
    public void run() {
        int result;
        if(mRecoveryMode) {
            result = KbvManager.recoverFirmware(this);
        }
        else {
            result = KbvManager.updateFirmware(this);
        }
        String message;
        // 0 is success; any other code is inserted into the update_failed format string, so e.g.
        // -3 is shown in the message.
        if(result==0) {
            message = getString(R.string.update_success);
        }
        else {
            message = String.format(getString(R.string.update_failed),result);
        }
        // Dialogs must be created on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tools.drawOkButtonDialog(mContext, null, message,
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent mainIntent = new Intent(getApplication(),SplashActivity.class);
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                            }
                        });
            }
        });
    }

    @Override
    public int genericNativeCallback(final int progress, int status, int errorCode, int context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views may only be changed on the UI thread. status, errorCode and context are
                // ignored, and 0 is always returned.
                mProgress.setProgress(progress);
            }
        });
        return 0;
    }

}
