/*
 * Runs the live driving screen. It passes H.264 video packets from KbvManager to the inherited
 * decoder, and updates gauges and status icons from device-state callbacks. It also handles a
 * bottom toolbar of capture, media, settings and headset buttons. onResume registers the
 * connection and device-state delegates, and videoDecoderReady starts streaming and adds the video
 * delegate. onPause removes all three delegates, stops any recording and stops streaming on a
 * background thread that the next onResume joins. A main-thread Handler runs the blinking record
 * indicator, the toolbar auto-hide and the reconnect timeout, and session counters are logged as
 * two analytics events on pause.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landaria.kbvandroid.KbvManager;
import com.landaria.realracer.ui.RRSpeedGauge;
import com.landaria.realracer.ui.RRToast;
import com.landaria.realracer.ui.ToolbarBackgroundDrawable;
import com.landaria.realracer.ui.TutorialObscureView;
import com.landaria.realracer.ui.VideoGLRenderView.ShaderEffect;

import java.nio.ByteBuffer;

/**
 * Only the Wi-Fi tutorial fragment is given this activity as its callback target, so
 * tutorialButtonPressed is reached from that tutorial alone.
 */
public class HomeStreamActivity extends H264VideoActivity 
        implements KbvManager.KbvConnectionDelegate, KbvManager.KbvRealtimeVideoDelegate, KbvManager.KbvDeviceStateDelegate,
                   TutorialFragment.TutorialCallbacks {

    private static final String TAG = "HomeStreamActivity";

    /**
     * Delay before the toolbar hides after a resume; the headset button and the end of the headset
     * tutorial use a shorter 1000 ms delay instead.
     */
    private static final int BOTTOM_TOOLBAR_AUTO_HIDE_MS = 4000;

    private Activity mContext;
    /**
     * Microseconds from the monotonic clock at the last received video packet; -1 until the first
     * one arrives.
     */
    private long mLastVideoFrameTime = -1;
    /**
     * Starts true to match a toolbar that is shown when the layout loads; showToolbar compares
     * against it to skip transitions that would change nothing.
     */
    private boolean mBottomToolbarOpen = true;

    private View mBottomToolbar;
    private View mMediaFolderBtn;
    private View mSettingsBtn;
    private View mHeadsetBtn;
    private View mTakePictureBtn;
    private View mTakeVideoBtn;
    private View mWifiBtn;

    /**
     * One gauge for the normal view and a left/right pair for VR; setVrModeEnabled shows one set
     * and hides the other, and all three get the same throttle value.
     */
    private RRSpeedGauge mSpeedGaugeMain;
    private RRSpeedGauge mSpeedGaugeVrLeft;
    private RRSpeedGauge mSpeedGaugeVrRight;

    private ConstraintLayout mRootConstraintView;

    private View mControllerStatusIndicator;
    private ImageView mGyroStatusIndicator;
    private ImageView mBatteryStatusIndicator;
    private ImageView mWifiSignalIndicator;

    private ImageView mRecordIndicatorMain;
    private ImageView mRecordIndicatorVrLeft;
    private ImageView mRecordIndicatorVrRight;

    private ImageView mHeadsetIndicator;
    private TextView mWifiChannelTextView;

    private FrameLayout mWifiTutorialView;
    private FrameLayout mReconnectTutorialView;

    private Drawable mRecordIndicatorImg1;
    private Drawable mRecordIndicatorImg2;

    private GestureDetector mGestureDetector;

    /**
     * Made visible only while a toolbar transition runs, and set back to GONE in onTransitionEnd.
     */
    private View mAnimationOnGLViewHack;

    /**
     * Pixels from the GL view's last screenshot, four bytes per pixel, kept so that
     * onKbvRequestRealtimeDecodedFrame can repack them.
     */
    private ByteBuffer mScreenshotBitmap;
    /**
     * Set on the main thread when a capture starts and cleared on a worker thread when it ends;
     * while set, further presses are ignored. A local snapshot keeps it set until
     * onScreenshotCaptured's thread finishes.
     */
    private boolean mTakeScreenshotPending = false;
    private boolean mRecordVideoPending = false;
    private boolean mVrModeEnabled = false;
    private boolean mZoomModeEnabled;
    /**
     * Makes the unformatted-card dialog appear at most once per activity instance.
     */
    private boolean mSdUnformattedWarning = false;

    /**
     * Share of the width used by both VR halves together, reloaded in onResume; with 0.8 each half
     * anchor gets 40% and each VR gauge gets 16%.
     */
    private float mVrScale = 1;

    private ShaderEffect mSelectedShaderEffect = ShaderEffect.None;

    /**
     * True from the end of onResume until onPause; onKbvDisconnected uses it to choose between the
     * error view and the reconnect view.
     */
    private boolean mActivityIsActive = false;
    /**
     * Thread that stops streaming after onPause; onResume joins it so that the stop has finished
     * before the screen is set up again.
     */
    private Thread mPauseAsyncTid = null;
    private WifiManager mWifiManager;

    /**
     * Created without a looper, so it binds to the thread that builds the activity (the main
     * thread), and every runnable posted to it may touch views.
     */
    private Handler mTimerHandler = new Handler();

    /**
     * Latest device states, null until the first notification. Capture presses are dropped while
     * mLastSDState is null, and mLastRRState is the previous state used for button edge detection.
     */
    private KbvManager.KbvSDState mLastSDState = null;
    private KbvManager.KbvRRState mLastRRState = null;
    
    /**
     * Polls the recording state every 100 ms while resumed. It shows either the main indicator or
     * the VR pair, and swaps the two images about once a second so that the indicator blinks.
     */
    Runnable mRecordIndicatorRunnable =  new Runnable() {
        private static final int IMAGE_SWITCH_PERIOD_MS = 1000;
        // Wall-clock milliseconds of the last image swap; starting at 0 makes the first visible
        // tick swap at once.
        long lastSwitchTime = 0;
        @Override
        public void run() {
            // Local or remote recording both count as recording.
            int newVisibility = ((KbvManager.isVideoRecordingRemote() || KbvManager.isVideoRecordingLocal()) ? View.VISIBLE : View.INVISIBLE);

            if(mVrModeEnabled) {
                // Only the left VR view is checked, because the right one is always changed
                // together with it. The main indicator is hidden here so that it doesn't stay on
                // after a switch into VR.
                if(mRecordIndicatorVrLeft.getVisibility() != newVisibility) {
                    mRecordIndicatorMain.setVisibility(View.INVISIBLE);
                    mRecordIndicatorVrLeft.setVisibility(newVisibility);
                    mRecordIndicatorVrRight.setVisibility(newVisibility);

                    mRecordIndicatorVrLeft.requestLayout();
                    mRecordIndicatorVrRight.requestLayout();
                }

                if (mRecordIndicatorVrLeft.getVisibility() == View.VISIBLE) {
                    long curTime = System.currentTimeMillis();
                    // Example: with lastSwitchTime at 5000, the swap happens on the first 100 ms
                    // tick at or after 6000.
                    if (curTime >= lastSwitchTime + IMAGE_SWITCH_PERIOD_MS) {
                        lastSwitchTime = curTime;
                        // Compares by reference; this works because only these two loaded drawable
                        // instances are ever set on the indicators in this class.
                        if(mRecordIndicatorVrLeft.getDrawable() == mRecordIndicatorImg1) {
                            mRecordIndicatorVrLeft.setImageDrawable(mRecordIndicatorImg2);
                            mRecordIndicatorVrRight.setImageDrawable(mRecordIndicatorImg2);
                        } else {
                            mRecordIndicatorVrLeft.setImageDrawable(mRecordIndicatorImg1);
                            mRecordIndicatorVrRight.setImageDrawable(mRecordIndicatorImg1);
                        }
                    }
                }
            } else {
                if(mRecordIndicatorMain.getVisibility() != newVisibility) {
                    mRecordIndicatorVrLeft.setVisibility(View.INVISIBLE);
                    mRecordIndicatorVrRight.setVisibility(View.INVISIBLE);
                    mRecordIndicatorMain.setVisibility(newVisibility);
                    mRecordIndicatorMain.requestLayout();
                }

                if (mRecordIndicatorMain.getVisibility() == View.VISIBLE) {
                    long curTime = System.currentTimeMillis();
                    if (curTime >= lastSwitchTime + IMAGE_SWITCH_PERIOD_MS) {
                        lastSwitchTime = curTime;
                        if (mRecordIndicatorMain.getDrawable() == mRecordIndicatorImg1) {
                            mRecordIndicatorMain.setImageDrawable(mRecordIndicatorImg2);
                        } else {
                            mRecordIndicatorMain.setImageDrawable(mRecordIndicatorImg1);
                        }
                    }
                }
            }

            // Reposts itself, so the single post in onResume keeps it running until onPause clears
            // the handler.
            mTimerHandler.postDelayed(this, 100);
        }
    };


    /**
     * Does nothing while the headset tutorial is in progress; the tutorial's last step schedules a
     * new hide on its own.
     */
    Runnable mBottomToolbarAutohideRunnable = new Runnable() {
        @Override
        public void run() {
            if(mHeadsetTutorialState != HeadsetTutorialState.HEADSET_TUTORIAL_HIDDEN) {
                return;
            }
            showToolbar(false);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // The action bar starts hidden; setViewMode shows it again for the reconnect and error
        // views.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().hide();

        // tutorialButtonPressed uses it to check whether Wi-Fi is on before choosing how to
        // reconnect.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        setContentView(R.layout.activity_home_stream);

        mWifiTutorialView = findViewById(R.id.wifi_tutorial_frame);
        mReconnectTutorialView = findViewById(R.id.reconnect_tutorial_frame);

        mBottomToolbar = findViewById(R.id.bottom_toolbar);

        mSpeedGaugeMain = findViewById(R.id.speed_gauge_main);
        mSpeedGaugeVrLeft = findViewById(R.id.speed_gauge_vrLeft);
        mSpeedGaugeVrRight = findViewById(R.id.speed_gauge_vrRight);

        mRootConstraintView = findViewById(R.id.constraint_layout_stream);

        mAnimationOnGLViewHack = findViewById(R.id.animation_on_glview_hack);

        mControllerStatusIndicator = findViewById(R.id.controller_status_indicator);
        mGyroStatusIndicator = findViewById(R.id.gyro_status_indicator);
        mBatteryStatusIndicator = findViewById(R.id.battery_status_indicator);
        mWifiSignalIndicator = findViewById(R.id.wifi_signal_indicator);

        mRecordIndicatorMain = findViewById(R.id.record_indicator_main);
        mRecordIndicatorVrLeft = findViewById(R.id.record_indicator_vrLeft);
        mRecordIndicatorVrRight = findViewById(R.id.record_indicator_vrRight);

        mWifiChannelTextView = findViewById(R.id.tv_wifi_channel);
        mHeadsetIndicator = findViewById(R.id.btn_headset);

        mBottomToolbar.setBackground(new ToolbarBackgroundDrawable(this));

        // Loaded once so that the blink runnable can tell the two images apart by reference.
        mRecordIndicatorImg1 = getResources().getDrawable(R.drawable.btn_video_rec_1);
        mRecordIndicatorImg2 = getResources().getDrawable(R.drawable.btn_video_rec_2);

        mRecordIndicatorMain.setImageDrawable(mRecordIndicatorImg1);
        mRecordIndicatorVrLeft.setImageDrawable(mRecordIndicatorImg1);
        mRecordIndicatorVrRight.setImageDrawable(mRecordIndicatorImg1);

        // The detector sees activity-level touches first in onTouchEvent; its listener handles
        // only long presses.
        mGestureDetector = new GestureDetector(this, new MyGestureListener());

        Typeface typeFace = ResourcesCompat.getFont(this, R.font.roboto_boldcondenseditalic);
        ((TextView) findViewById(R.id.text_take_video)).setTypeface(typeFace);
        ((TextView) findViewById(R.id.text_take_picture)).setTypeface(typeFace);
        ((TextView) findViewById(R.id.text_media)).setTypeface(typeFace);
        ((TextView) findViewById(R.id.text_settings)).setTypeface(typeFace);
        ((TextView) findViewById(R.id.text_headset)).setTypeface(typeFace);

        mTakeVideoBtn = findViewById(R.id.layout_take_video);
        // Each toolbar button acts on ACTION_DOWN and consumes it. The action fires at touch-down,
        // and the touch never reaches the activity's onTouchEvent toolbar toggle.
        mTakeVideoBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                takeVideoPressed();
                return true;
            }
        });

        // The signal icon doubles as a button into the Wi-Fi settings screen.
        mWifiBtn = findViewById(R.id.wifi_signal_indicator);
        mWifiBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                Intent intent = new Intent(HomeStreamActivity.this.getApplication(), SettingsWifiActivity.class);
                startActivity(intent);
                return true;
            }
        });

        mTakePictureBtn = findViewById(R.id.layout_take_picture);
        mTakePictureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                takeSnapshotPressed();
                return true;
            }
        });

        mMediaFolderBtn = findViewById(R.id.layout_media);
        mMediaFolderBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                Intent intent = new Intent(HomeStreamActivity.this.getApplication(), MediaFolderActivity.class);
                startActivity(intent);
                return true;
            }
        });

        mSettingsBtn = findViewById(R.id.layout_settings);
        mSettingsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                Intent intent = new Intent(HomeStreamActivity.this.getApplication(), SettingsRootActivity.class);
                startActivity(intent);
                return true;
            }
        });

        mHeadsetBtn = findViewById(R.id.layout_headset);
        mHeadsetBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // Toggles VR, then restarts the hide countdown at one second.
                setVrModeEnabled(!mVrModeEnabled);
                toolbarAutoHide(1000);

                // The flag is saved before the dialog is shown, so the calibration offer appears
                // once even if the user answers no or dismisses it.
                if (!Settings.getHeadsetCalibrationPromptComplete(mContext)) {
                    Settings.setHeadsetCalibrationPromptComplete(mContext, true);
                    Tools.drawCustomButtonDialog(mContext, null,
                            getString(R.string.headset_calibration_prompt),
                            getString(R.string.generic_yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(mContext, HeadsetCalibrationActivity.class);
                                    startActivity(intent);
                                }
                            },
                            getString(R.string.generic_no),
                            null);
                }

                return true;
            }
        });

        if (Tools.isTablet(this) || Tools.isVRHeadset()) {
            // Button is only used on phones.
            mHeadsetBtn.setVisibility(View.INVISIBLE);
        }

        // Load tutorials
        {
            // The two tutorial frames start hidden; setViewMode shows at most one of them at a
            // time.
            TutorialFragment tutorialFragment = new TutorialFragment();
            tutorialFragment.tutorialType = TutorialFragment.TutorialType.TutorialWifi;
            tutorialFragment.tutorialCallbacks = this;
            getSupportFragmentManager().beginTransaction().replace(R.id.wifi_tutorial_frame, tutorialFragment).commit();
            mWifiTutorialView.setVisibility(View.INVISIBLE);
        }

        {
            TutorialFragment fragment = new TutorialFragment();
            fragment.tutorialType = TutorialFragment.TutorialType.TutorialReconnect;
            getSupportFragmentManager().beginTransaction().replace(R.id.reconnect_tutorial_frame, fragment).commit();
            mReconnectTutorialView.setVisibility(View.INVISIBLE);
        }

        // Runs only on phones where the tutorial is unfinished. The first tap on the highlighted
        // headset button turns VR on and shows the second message. The second tap hides the
        // overlay, turns VR off, schedules the toolbar hide and saves completion.
        if (!Settings.getHeadsetTutorialComplete(mContext) && !Tools.isTablet(this) && !Tools.isVRHeadset()) {

            final TutorialObscureView tutorialObscureView = findViewById(R.id.tutorial_obscure_view);
            tutorialObscureView.setVisibility(View.VISIBLE);
            tutorialObscureView.setPunchedThroughView(mHeadsetBtn);
            tutorialObscureView.setTutorialMessage(getString(R.string.headset_tutorial_1));
            tutorialObscureView.setTutorialObscureViewCallbacks(new TutorialObscureView.TutorialObscureViewCallbacks() {
                @Override
                public void punchedThroughViewTapped() {
                    // States move FIRST, then SECOND, then HIDDEN; a tap in HIDDEN changes
                    // nothing.
                    if (mHeadsetTutorialState == HeadsetTutorialState.HEADSET_TUTORIAL_FIRST) {
                        tutorialObscureView.setTutorialMessage(getString(R.string.headset_tutorial_2));
                        mHeadsetTutorialState = HeadsetTutorialState.HEADSET_TUTORIAL_SECOND;
                        setVrModeEnabled(true);
                    } else if (mHeadsetTutorialState == HeadsetTutorialState.HEADSET_TUTORIAL_SECOND) {
                        mHeadsetTutorialState = HeadsetTutorialState.HEADSET_TUTORIAL_HIDDEN;
                        tutorialObscureView.setVisibility(View.GONE);
                        setVrModeEnabled(false);
                        toolbarAutoHide(1000);
                        Settings.setHeadsetTutorialComplete(mContext, true);
                    }
                }
            });

            // While the state is not HIDDEN, the auto-hide runnable returns early and the toolbar
            // stays open.
            mHeadsetTutorialState = HeadsetTutorialState.HEADSET_TUTORIAL_FIRST;
        }

        initH264VideoRendering(0);
    }

    /**
     * Although declared after onCreate, this is initialized when the activity is constructed, so
     * it is already HIDDEN when onCreate reads or changes it.
     */
    private HeadsetTutorialState mHeadsetTutorialState = HeadsetTutorialState.HEADSET_TUTORIAL_HIDDEN;

    private enum HeadsetTutorialState {
        HEADSET_TUTORIAL_FIRST,
        HEADSET_TUTORIAL_SECOND,
        HEADSET_TUTORIAL_HIDDEN
    }

    @Override
    protected void onPause() {
        // Stops whichever recording is active; local is checked first, and only one kind is
        // stopped.
        if(KbvManager.isVideoRecordingLocal()) {
            KbvManager.setVideoRecordingLocal(false);
        } else if (KbvManager.isVideoRecordingRemote()) {
            KbvManager.setVideoRecordingRemote(false);
        }

        // Null removes every pending runnable on this handler: the blink loop, the auto-hide and
        // the reconnect timeout.
        mTimerHandler.removeCallbacksAndMessages(null);

        // Delegates are removed before streaming is stopped, so no further frames or states are
        // delivered to the paused screen.
        KbvManager.getInstance().removeRealtimeVideoDelegate(this);
        KbvManager.getInstance().removeConnectionDelegate(this);
        KbvManager.getInstance().removeDeviceStateDelegate(this);

        // onResume joins this thread before it registers the delegates again.
        mPauseAsyncTid = new Thread(new Runnable() {
            @Override
            public void run() {
                KbvManager.getInstance().toggleRealtimeVideoStreaming(false); // don't call from mainthread
            }
        });
        mPauseAsyncTid.start();

        // Logs the session while the last RR state is still stored; it returns at once if no RR
        // state arrived after the last resume.
        analyticsEnd();

        mVideoGLView.onPause();
        super.onPause();

        // Cleared after super.onPause; onKbvDisconnected reads it.
        mActivityIsActive = false;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Replaced in analyticsBegin and again after analyticsEnd logs. Anything counted on it between
     * onResume and the first RR state goes to the object that analyticsBegin then discards.
     */
    private SessionAnalytics mSessionAnalytics = new SessionAnalytics();
    /**
     * Set in onResume and consumed by the next RR state, because analyticsBegin reads the battery
     * level from that state.
     */
    private boolean mPendingAnalyticsStart = false;
    
    /**
     * Mutable holder of session counters and flags; running becomes true only in analyticsBegin,
     * and analyticsEnd logs only when it is true.
     */
    private class SessionAnalytics {
        /**
         * Wall-clock milliseconds; analyticsEnd reports their difference in whole seconds.
         */
        public long startTicks = 0;
        public long endTicks = 0;
        
        public int goodFrames = 0;
        /**
         * Sum of dropped and repaired frames from each stats report, each counted once.
         */
        public int badFrames = 0;
        public boolean vrUsed = false;
        public boolean cameraUsed = false;
        public boolean gyroUsed = false;
        public boolean disconnected = false;
        public boolean zoomMode = false;
        public int batteryStart = 0;
        public int batteryEnd = 0;
        public int picturesTaken = 0;
        public int videosTaken = 0;
        public String lastShaderEffect = "None";

        public boolean running = false;

        public SessionAnalytics() {
        }
    }

    @Override
    protected void onResume() {
        // Starts the blink loop; the removeCallbacksAndMessages call in onPause stops it.
        mTimerHandler.post(mRecordIndicatorRunnable);

        toolbarAutoHide(BOTTOM_TOOLBAR_AUTO_HIDE_MS);

        // Waits for the stop-streaming thread from the last pause, then forgets it; an
        // interruption while waiting is ignored.
        if (mPauseAsyncTid != null) {
            try {
                mPauseAsyncTid.join();
            } catch (Exception e) { }

            mPauseAsyncTid = null;
        }

        // The video delegate is not added here; videoDecoderReady adds it when it starts the
        // stream.
        KbvManager.getInstance().addConnectionDelegate(this);
        KbvManager.getInstance().addDeviceStateDelegate(this);

        mVideoGLView.onResume();
        super.onResume();

        // Re-read on every resume, so changes made in the settings screens apply on return.
        mZoomModeEnabled = Settings.getZoomMode(this);
        mSelectedShaderEffect = Settings.getShaderEffect(this);
        mVrScale = Settings.getVrScale(this);

        // Each VR anchor gets half of mVrScale and each VR gauge a fifth of it; with 1 the anchors
        // split the width 50/50 and each gauge takes 20%.
        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(mRootConstraintView);
        constraints.constrainPercentWidth(R.id.vrAnchorLeft, mVrScale / 2f);
        constraints.constrainPercentWidth(R.id.vrAnchorRight, mVrScale / 2f);
        constraints.constrainPercentWidth(R.id.speed_gauge_vrLeft, mVrScale * 0.2f);
        constraints.constrainPercentWidth(R.id.speed_gauge_vrRight, mVrScale * 0.2f);
        constraints.applyTo(mRootConstraintView);

        // All four display options are pushed together; setVrModeEnabled and the shader dialog
        // call setConfig the same way.
        mVideoGLView.setConfig(mZoomModeEnabled, mSelectedShaderEffect, mVrModeEnabled, mVrScale);

        // Goes onto the current object, which analyticsBegin later replaces; analyticsBegin sets
        // vrUsed again from mVrModeEnabled.
        if (mVrModeEnabled) {
            mSessionAnalytics.vrUsed = true;
        }

        mActivityIsActive = true;
        mPendingAnalyticsStart = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Shown only while the action bar is visible, which is in the reconnect and error views.
        menuInflater.inflate(R.menu.wifi_bar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.wifi_action_help:
                Intent intent = new Intent(this, SettingsSupportActivity.class);
                startActivity(intent);
                return true;

            case R.id.wifi_action_media_folder:
                Intent mediaIntent = new Intent(HomeStreamActivity.this.getApplication(), MediaFolderActivity.class);
                HomeStreamActivity.this.startActivity(mediaIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void tutorialButtonPressed(int slide, int button) {

        setViewMode(ViewMode.VIEW_MODE_RECONNECT);

        if (!mWifiManager.isWifiEnabled()) {

            Tools.drawCustomButtonDialog(this, null, getString(R.string.splash_wifi_not_enabled),
                    getString(R.string.generic_ok), new Runnable() {
                        @Override
                        public void run() {
                            // Runs only when the user presses OK; the dialog has no second button.
                            NetworkManager.getInstance().attemptScanAutoConnectWifi(mNetworkManagerResultCallback);
                        }
                    }, null, null);

        } else {
            NetworkManager.getInstance().attemptReconnectPairedWifi(mNetworkManagerResultCallback);
        }
    }

    /**
     * Removing first leaves a single pending hide, so each call restarts the countdown instead of
     * stacking timers.
     */
    private void toolbarAutoHide(int ms) {
        mTimerHandler.removeCallbacks(mBottomToolbarAutohideRunnable);
        mTimerHandler.postDelayed(mBottomToolbarAutohideRunnable, ms);
    }

    @Override
    void videoDecoderReady() {
        KbvManager.getInstance().toggleRealtimeVideoStreaming(true);
        KbvManager.getInstance().addRealtimeVideoDelegate(this);
    }

    @Override
    void videoFrameRendered() {
    }

    private void doScreenshotCapturedToast() {
        new RRToast(this, R.string.toast_took_snapshot, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles recording on a worker thread. A press is dropped if an earlier one is still pending
     * or if no SD state has arrived. If nothing is recording, it records to the card when the card
     * exists, is formatted, is not low on space, is not locked and the record-to-SD setting is on;
     * otherwise it records locally.
     */
    private void takeVideoPressed() {
        if (mRecordVideoPending || mLastSDState == null) {
            return;
        }

        mRecordVideoPending = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (KbvManager.isVideoRecordingLocal()) {
                    KbvManager.setVideoRecordingLocal(false);
                } else if (KbvManager.isVideoRecordingRemote()) {
                    KbvManager.setVideoRecordingRemote(false);
                } else {
                    // Example: a card that exists and is formatted but is locked sends the
                    // recording to local.
                    if (mLastSDState.sdCardExist && mLastSDState.sdFormatted && !mLastSDState.sdLowSpace && !mLastSDState.sdLocked && Settings.getRecordToSD(getApplication())) {
                        KbvManager.setVideoRecordingRemote(true);
                        mSessionAnalytics.videosTaken++;
                    } else {
                        KbvManager.setVideoRecordingLocal(true);
                        mSessionAnalytics.videosTaken++;
                    }
                }

                mRecordVideoPending = false;
            }
        }).start();
    }

    /**
     * Uses the same card conditions as video. The card path clears the pending flag itself. The
     * local path asks the GL view for a screenshot and leaves the flag set until
     * onScreenshotCaptured's worker finishes.
     */
    private void takeSnapshotPressed() {
        if (mTakeScreenshotPending || mLastSDState == null) {
            return;
        }

        mTakeScreenshotPending = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mLastSDState.sdCardExist && mLastSDState.sdFormatted && !mLastSDState.sdLowSpace && !mLastSDState.sdLocked && Settings.getRecordToSD(getApplication())) {

                    // A return of 0 is the only result that shows the confirmation toast.
                    if (KbvManager.takeVideoSnapshotRemote() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doScreenshotCapturedToast();
                            }
                        });
                    }

                    mTakeScreenshotPending = false;

                } else {
                    // The result of this will kick off the local screenshot taking process after it is obtained asynchronously from the GPU
                    mVideoGLView.requestScreenshot();
                }
                // Counted once for each accepted press, whatever the capture result.
                mSessionAnalytics.picturesTaken++;
            }
        }).start();
    }

    @Override
    public void onScreenshotCaptured(ByteBuffer bitmap, int width, int height) {

        mScreenshotBitmap = bitmap;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (KbvManager.takeVideoSnapshotLocal() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            doScreenshotCapturedToast();
                        }
                    });
                }

                mTakeScreenshotPending = false;
            }
        }).start();
    }

    @Override
    public KbvManager.KbvRealtimeDecodedVideoFrame onKbvRequestRealtimeDecodedFrame() {

        byte[] srcBytes = mScreenshotBitmap.array();
        byte[] trimmedBitmap = new byte[srcBytes.length - mScreenshotBitmap.arrayOffset()];

        System.arraycopy(srcBytes, mScreenshotBitmap.arrayOffset(), trimmedBitmap, 0, trimmedBitmap.length);
        int bytesPerPixel = 3;
        int bytesPerPixelAlpha = 4;

        // Integer division drops a trailing partial pixel: 10 bytes give 2 pixels, so 6 output
        // bytes.
        srcBytes = new byte[(trimmedBitmap.length / bytesPerPixelAlpha) * bytesPerPixel];

        // Drop the alpha channel of each pixel
        for (int i = 0; i < srcBytes.length / bytesPerPixel; i++) {
            // Example: for pixel 1, output bytes 3 to 5 take source bytes 4 to 6, and source byte
            // 7 is skipped.
            srcBytes[i * 3 + 0] = trimmedBitmap[i * 4 + 0];
            srcBytes[i * 3 + 1] = trimmedBitmap[i * 4 + 1];
            srcBytes[i * 3 + 2] = trimmedBitmap[i * 4 + 2];
        }

        return new KbvManager.KbvRealtimeDecodedVideoFrame(srcBytes, 1280, 720);
    }

    /**
     * Lists every ShaderEffect with the current one checked. Choosing one saves it, applies it to
     * the GL view immediately and closes the dialog. List positions are used as ids both for
     * labels and for the checked item.
     */
    private void doShaderSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle(R.string.shader_select_title);

        builder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        String[] shaderLabels = new String[ShaderEffect.values().length];

        for(int i = 0; i < shaderLabels.length; i++) {
            shaderLabels[i] = ShaderEffect.forId(i).getLabel(this);
        }

        builder.setSingleChoiceItems(shaderLabels, mSelectedShaderEffect.id, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                mSelectedShaderEffect = ShaderEffect.forId(index);
                Settings.setShaderEffect(HomeStreamActivity.this, mSelectedShaderEffect);
                mVideoGLView.setConfig(mZoomModeEnabled, mSelectedShaderEffect, mVrModeEnabled, mVrScale);
                dialog.dismiss();
            }
        });

        builder.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            // Example: on a 2000 by 1000 view, the camera area is x from 800 to 1200 with y at
            // least 600.
            if(mVrModeEnabled && x >= mRootConstraintView.getWidth() * 0.4f && x <= mRootConstraintView.getWidth() *0.6f && y >= mRootConstraintView.getHeight() *0.6f) {
                mSessionAnalytics.cameraUsed = true;
                startActivity(new Intent(this, RearCameraPreviewActivity.class));
            } else {
                mTimerHandler.removeCallbacks(mBottomToolbarAutohideRunnable);
                showToolbar(!mBottomToolbarOpen);
            }
        }

        return super.onTouchEvent(event);
    }

    // **********************************************************************************************
    // *
    // * KbvConnectionDelegate

    @Override
    public void onKbvConnected(KbvManager.KbvDevice device) {
        // Switching to the stream view also cancels any pending reconnect timeout; the channel
        // shown is the one in the saved Wi-Fi config.
        setViewMode(ViewMode.VIEW_MODE_STREAM);

        Settings.WifiConfig wifiConfig = Settings.getWifiConfig();
        mWifiChannelTextView.setText(Integer.toString(wifiConfig.channel));
    }

    @Override
    public void onKbvDisconnected(KbvManager.KbvDevice device) {
        if (mActivityIsActive) {
            setViewMode(ViewMode.VIEW_MODE_CONNECTION_ERROR);
            mSessionAnalytics.disconnected = true;
        } else {
            setViewMode(ViewMode.VIEW_MODE_RECONNECT);
        }
    }

    // **********************************************************************************************
    // *
    // * KbvRealtimeVideoDelegate

    @Override
    public void onKbvFeedRealtimeVideoData(final int flags, long timestamp, byte buf[], int len) {
        // Microseconds, taken from the monotonic nanosecond clock.
        mLastVideoFrameTime = System.nanoTime() / 1000;
        feedH264VideoData(flags, timestamp, buf, len);
    }

    // **********************************************************************************************
    // *
    // * KbvDeviceStateDelegate

    @Override
    public void onKbvNotifySDState(final KbvManager.KbvSDState sdState) {
        // Stored first so that capture presses can use it; a card that is present but unformatted
        // triggers the warning only once.
        mLastSDState = sdState;
        
        if (mLastSDState.sdCardExist && !mLastSDState.sdFormatted && !mSdUnformattedWarning) {
            mSdUnformattedWarning = true;
            String message = getString(R.string.storage_sd_unformatted);
            Tools.drawOkButtonDialog(HomeStreamActivity.this, null, message, null);
        }
    }

    @Override
    public void onKbvNotifyRRState(final KbvManager.KbvRRState rrState) {
        mSpeedGaugeMain.setRawThrottleLevel(rrState.throttlePercentage);
        mSpeedGaugeVrLeft.setRawThrottleLevel(rrState.throttlePercentage);
        mSpeedGaugeVrRight.setRawThrottleLevel(rrState.throttlePercentage);

        mControllerStatusIndicator.setEnabled(rrState.handsetConnected);
        mGyroStatusIndicator.setEnabled(rrState.gyroSteeringEnabled);
        // The battery icon's drawable level is set straight from the reported value.
        mBatteryStatusIndicator.getDrawable().setLevel(rrState.carBatteryLevel);

        if(rrState.gyroSteeringEnabled) {
            mSessionAnalytics.gyroUsed = true;
        }
        
        // The AND with the negated previous state keeps only the buttons that went from released
        // to pressed. For example, last 0b01 and now 0b11 gives 0b10, so holding a button does not
        // fire it again. No edge is seen on the first state, because there is nothing to compare
        // it with. The two checks below test the whole current state, not just the new bits, so
        // the photo button wins whenever it is held.
        if (mLastRRState != null && (rrState.handsetButtonState & ~mLastRRState.handsetButtonState) != 0) {
            if ((rrState.handsetButtonState & KbvManager.KbvRRState.RR_HANDSET_BTN_TAKE_PHOTO) != 0) {
                takeSnapshotPressed();
            } else if ((rrState.handsetButtonState & KbvManager.KbvRRState.RR_HANDSET_BTN_TOGGLE_VIDEO) != 0) {
                takeVideoPressed();
            }
        }

        // This must be stored before analyticsBegin runs below, because analyticsBegin reads the
        // battery level from mLastRRState.
        mLastRRState = rrState;

        // The first RR state after a resume starts the session.
        if(mPendingAnalyticsStart) {
            mPendingAnalyticsStart = false;
            analyticsBegin();
        }
    }

    @Override
    public void onKbvNotifyStats(final KbvManager.KbvStats kbvStats) {
        int wifiSignalStrength = 0; // 0 to 5

        int bad = kbvStats.droppedFrames * 2 + kbvStats.repairedFrames;

        if (kbvStats.goodFrames == 0) {
            wifiSignalStrength = 0;
        } else if (bad == 0) {
            wifiSignalStrength = 5;
        } else if (bad <= 3) {
            wifiSignalStrength = 4;
        } else if (bad <= 5) {
            wifiSignalStrength = 3;
        } else {
            if (bad <= 10) {
                wifiSignalStrength = 2;
            } else if (bad <= 20) {
                wifiSignalStrength = 1;
            }
        }

        mWifiSignalIndicator.getDrawable().setLevel(wifiSignalStrength);

        mSessionAnalytics.goodFrames += kbvStats.goodFrames;
        // Analytics count bad frames unweighted, unlike the signal level above.
        mSessionAnalytics.badFrames += kbvStats.droppedFrames + kbvStats.repairedFrames;
    }

    // ********************* ViewMode types ***************** //

    private enum ViewMode {
        VIEW_MODE_STREAM,
        VIEW_MODE_RECONNECT,
        VIEW_MODE_CONNECTION_ERROR
    }

    // ********************* ViewMode controls ***************** //

    private void setViewMode(ViewMode viewMode) {
        // Cancelled first, so that only the reconnect branch below can arm it again, and each such
        // call restarts the 5 s countdown.
        mTimerHandler.removeCallbacks(mReconnectViewModeRunnable);

        if (viewMode == ViewMode.VIEW_MODE_STREAM) {
            mVideoGLView.setVisibility(View.VISIBLE);
            mReconnectTutorialView.setVisibility(View.INVISIBLE);
            mWifiTutorialView.setVisibility(View.INVISIBLE);
            // Animation is turned off so the bar appears or disappears instantly.
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().hide();

            // The screen is kept on only while streaming; the other modes and onPause clear the
            // flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (viewMode == ViewMode.VIEW_MODE_CONNECTION_ERROR) {
            mVideoGLView.setVisibility(View.INVISIBLE);
            mReconnectTutorialView.setVisibility(View.INVISIBLE);
            mWifiTutorialView.setVisibility(View.VISIBLE);
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().show();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (viewMode == ViewMode.VIEW_MODE_RECONNECT) {
            mVideoGLView.setVisibility(View.INVISIBLE);
            mReconnectTutorialView.setVisibility(View.VISIBLE);
            mWifiTutorialView.setVisibility(View.INVISIBLE);
            getSupportActionBar().setShowHideAnimationEnabled(false);
            getSupportActionBar().show();

            // If nothing moves the view on within 5 s, mReconnectViewModeRunnable switches to the
            // error view.
            mTimerHandler.postDelayed(mReconnectViewModeRunnable, 5 * 1000);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ********************* NetworkManager notification methods ***************** //

    private NetworkManager.AutoConnectResult mNetworkManagerResultCallback = new NetworkManager.AutoConnectResult() {
        @Override
        public void onWifiAutoConnectResult(final boolean didConnect) {
            // The view change is posted to the main thread. A successful connect still shows
            // reconnect mode, and then waits for onKbvConnected to switch to streaming or for the
            // 5 s timeout.
            HomeStreamActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewMode(didConnect ? ViewMode.VIEW_MODE_RECONNECT : ViewMode.VIEW_MODE_CONNECTION_ERROR);
                }
            });
        }
    };

    /**
     * Posted only by the reconnect branch of setViewMode.
     */
    private Runnable mReconnectViewModeRunnable = new Runnable() {
        @Override
        public void run() {
            setViewMode(ViewMode.VIEW_MODE_CONNECTION_ERROR);
        }
    };

    /**
     * Only long presses are handled; they open the shader chooser.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {


        @Override
        public void onLongPress(MotionEvent e) {
           doShaderSelectionDialog();
        }
    }

    private void showToolbar(final boolean shouldShow) {
        // Returning early avoids starting a transition that would change nothing.
        if(mBottomToolbarOpen == shouldShow) {
            return;
        }

        // Stays visible for the length of the transition and is set GONE in onTransitionEnd;
        // cancel leaves it as it is.
        mAnimationOnGLViewHack.setVisibility(View.VISIBLE);
        AutoTransition autoTransition = new AutoTransition();
        autoTransition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(@NonNull androidx.transition.Transition transition) {
            }

            @Override
            public void onTransitionEnd(@NonNull androidx.transition.Transition transition) {
                mAnimationOnGLViewHack.setVisibility(View.GONE);
            }

            @Override
            public void onTransitionCancel(@NonNull androidx.transition.Transition transition) {
            }

            @Override
            public void onTransitionPause(@NonNull androidx.transition.Transition transition) {
            }

            @Override
            public void onTransitionResume(@NonNull androidx.transition.Transition transition) {
            }
        });
        // Must run before applyTo so that the constraint changes below are animated.
        TransitionManager.beginDelayedTransition(mRootConstraintView, autoTransition);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(mRootConstraintView);

        // Shown: the toolbar is pinned to the parent's bottom and the main gauge sits on top of
        // it. Hidden: the toolbar's top is pinned to the parent's bottom, which places it just
        // below the screen, and the gauge drops to speed_gauge_anchor. Each branch clears the
        // opposite edge so that only one vertical constraint is active.
        if (shouldShow) {
            constraints.clear(R.id.bottom_toolbar, ConstraintSet.TOP);
            constraints.connect(R.id.bottom_toolbar, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraints.connect(R.id.speed_gauge_main, ConstraintSet.BOTTOM, R.id.bottom_toolbar, ConstraintSet.TOP);
        } else {
            constraints.connect(R.id.bottom_toolbar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraints.connect(R.id.speed_gauge_main, ConstraintSet.BOTTOM, R.id.speed_gauge_anchor, ConstraintSet.TOP);
            constraints.clear(R.id.bottom_toolbar, ConstraintSet.BOTTOM);
        }

        constraints.applyTo(mRootConstraintView);
        mBottomToolbarOpen = shouldShow;
    }

    /**
     * Sets the flag, marks VR as used, pushes the new config to the GL view, and swaps the headset
     * icon and the gauges. The record indicators follow on the next blink tick.
     */
    void setVrModeEnabled(boolean enabled) {
        mVrModeEnabled = enabled;

        if (mVrModeEnabled) {
            mSessionAnalytics.vrUsed = true;
        }

        mVideoGLView.setConfig(mZoomModeEnabled, mSelectedShaderEffect, mVrModeEnabled, mVrScale);

        if (mVrModeEnabled) {
            mHeadsetIndicator.setImageResource(R.drawable.btn_headset_on);
            mSpeedGaugeMain.setVisibility(View.INVISIBLE);
            mSpeedGaugeVrLeft.setVisibility(View.VISIBLE);
            mSpeedGaugeVrRight.setVisibility(View.VISIBLE);
            mSpeedGaugeVrLeft.requestLayout();
            mSpeedGaugeVrRight.requestLayout();

        } else {
            mHeadsetIndicator.setImageResource(R.drawable.btn_headset_off);
            mSpeedGaugeMain.setVisibility(View.VISIBLE);
            mSpeedGaugeVrLeft.setVisibility(View.INVISIBLE);
            mSpeedGaugeVrRight.setVisibility(View.INVISIBLE);
            mSpeedGaugeMain.requestLayout();
        }
    }

    /**
     * Replaces the session object, stamps the start time and the car battery level, and marks the
     * session as running.
     */
    void analyticsBegin() {
        mSessionAnalytics = new SessionAnalytics();
        mSessionAnalytics.startTicks = System.currentTimeMillis();
        mSessionAnalytics.batteryStart = mLastRRState.carBatteryLevel;
        // A session that starts in VR has used it, even if it is never toggled.
        mSessionAnalytics.vrUsed = mVrModeEnabled;
        mSessionAnalytics.running = true;
    }

    /**
     * Logs two events, Session1 and Session2, then replaces the session object so that later calls
     * return early until analyticsBegin runs again. The Wi-Fi and RR configs are read at the end,
     * not at the start.
     */
    void analyticsEnd() {

        if(!mSessionAnalytics.running) {
            return;
        }

        mSessionAnalytics.endTicks = System.currentTimeMillis();
        // running is only set by analyticsBegin, which requires an RR state, so mLastRRState is
        // non-null here.
        mSessionAnalytics.batteryEnd = mLastRRState.carBatteryLevel;
        mSessionAnalytics.lastShaderEffect = mSelectedShaderEffect.getLabel(this);
        mSessionAnalytics.zoomMode = mZoomModeEnabled;

        Settings.WifiConfig wifiConfig = Settings.getWifiConfig();
        Settings.RRConfig rrConfig = Settings.getRRConfig();

        Bundle bundle1 = new Bundle();
        // Example: a start of 10000 ms and an end of 75500 ms give 65 seconds, truncated.
        bundle1.putInt("duration", (int)((mSessionAnalytics.endTicks - mSessionAnalytics.startTicks) / 1000));
        // Share of good frames among all counted frames: 90 good and 10 bad give 1 - 10/100 = 0.9.
        bundle1.putFloat("linkQuality", 1f - (float) mSessionAnalytics.badFrames / (float) (mSessionAnalytics.goodFrames + mSessionAnalytics.badFrames));
        bundle1.putInt("batteryStart", mSessionAnalytics.batteryStart);
        bundle1.putInt("batteryEnd", mSessionAnalytics.batteryEnd);
        bundle1.putInt("picturesTaken", mSessionAnalytics.picturesTaken);
        bundle1.putInt("videosTaken", mSessionAnalytics.videosTaken);
        bundle1.putBoolean("disconnected", mSessionAnalytics.disconnected);
        bundle1.putString("connectionType", wifiConfig.stationMode ? "Router" : "Direct");
        FirebaseAnalytics.getInstance(this).logEvent("Session1", bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putBoolean("vrUsed", mSessionAnalytics.vrUsed);
        bundle2.putBoolean("cameraUsed", mSessionAnalytics.cameraUsed);
        bundle2.putBoolean("gyroUsed", mSessionAnalytics.gyroUsed);
        bundle2.putBoolean("zoomMode", mSessionAnalytics.zoomMode);
        bundle2.putString("lastShaderEffect", mSessionAnalytics.lastShaderEffect);
        bundle2.putInt("wifiChannel", wifiConfig.channel);
        bundle2.putBoolean("drivingBrake", rrConfig.drivingBrake);
        // Reported inverted, so idleWarning is true when idleDisabled is false.
        bundle2.putBoolean("idleWarning", !rrConfig.idleDisabled);
        FirebaseAnalytics.getInstance(this).logEvent("Session2", bundle2);

        // A new object has running set to false, so a second analyticsEnd logs nothing.
        mSessionAnalytics = new SessionAnalytics();
    }
}
