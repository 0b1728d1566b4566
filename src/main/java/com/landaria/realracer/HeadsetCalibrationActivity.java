/*
 * Runs a headset calibration screen that holds the motors disengaged, streams realtime video into
 * a GL view and lets the user tune the VR scale. onCreate saves the entry gyro setting, sets the
 * motor override, loads the stored scale and starts streaming on a worker thread. Pinch gestures
 * and steering notifications both adjust mTargetVrScale, clamp it to 0.8–1 and push it to the GL
 * view. onPause persists the scale, onDestroy restores the gyro and motor overrides, and leaving
 * always goes through onBackPressed, which stops streaming before finishing.
 */
package com.landaria.realracer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import com.landaria.kbvandroid.KbvManager;
import com.landaria.realracer.ui.VideoGLRenderView;

import java.nio.ByteBuffer;

/**
 * Activity for calibrating the VR headset. It opens with the motors held disengaged and realtime
 * video streaming. The VR scale is tuned by pinching or by steering, and kept between 0.8 and 1.
 */
public class HeadsetCalibrationActivity extends RRBaseActivity implements VideoGLRenderView.Callback,
        KbvManager.KbvDeviceStateDelegate, KbvManager.KbvRealtimeVideoDelegate  {

    private static final String TAG = "HeadsetCalibrationActivity";

    private VideoGLRenderView mVideoGLView;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Scale sent to the GL view, kept within 0.8–1 by both adjusters, read from Settings in
     * onCreate and written back in onPause.
     */
    private float mTargetVrScale;
    private ScaleGestureDetector mScaleGestureDetector;
    private boolean gyroEnabledInit;    // gyro enabled setting on entry

    /**
     * Set once by onBackPressed so repeated back presses or aux-button notifications start only
     * one shutdown thread.
     */
    private boolean mExiting = false;
    private KbvManager.KbvRRState mLastRRState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishActivityOnDisconnect(false);
        setContentView(R.layout.activity_headset_calibration);

        mLastRRState = KbvManager.getInstance().getLatestRRState();
        // mLastRRState is dereferenced directly, so the manager must already hold a state; the
        // value is saved so onDestroy can restore it.
        gyroEnabledInit = mLastRRState.gyroSteeringEnabled;

        Settings.RRConfig config = Settings.getRRConfig();
        // Read-modify-write of the shared config: the motors stay disengaged for the whole
        // calibration, and onDestroy clears this with an override value of false.
        config.enableDisengageMotorsOverride = true;
        config.overrideDisengageMotorValue = true;
        Settings.setRRConfig(config);

        mTargetVrScale = Settings.getVrScale(this);

        mVideoGLView = findViewById(R.id.gl_render_view);
        mVideoGLView.init(this);

        // Applies the stored scale before any gesture or steering input; the same call is repeated
        // with each new scale.
        mVideoGLView.setConfig(false, VideoGLRenderView.ShaderEffect.None, true, mTargetVrScale);

        mScaleGestureDetector = new ScaleGestureDetector(this, new MyOnScaleGestureListener());

        KbvManager.getInstance().addDeviceStateDelegate(this);
        KbvManager.getInstance().addRealtimeVideoDelegate(this);
        // Streaming is toggled on a separate thread so onCreate returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                KbvManager.getInstance().toggleRealtimeVideoStreaming(true);
            }
        }).start();

        Tools.drawOkButtonDialog(this, null, getString(R.string.headset_calibration_instructions), null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the tuned scale even if the activity is never destroyed normally;
        // onCreate reads it back next time.
        Settings.setVrScale(this, mTargetVrScale);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Delegates are removed before the settings are restored so no further state or video
        // callbacks reach a destroyed activity.
        KbvManager.getInstance().removeDeviceStateDelegate(this);
        KbvManager.getInstance().removeRealtimeVideoDelegate(this);

        // restore gyro enabled setting
        Settings.RRConfig config = Settings.getRRConfig();
        config.enableGyroSteeringEnabledOverride = true;
        config.overrideGyroSteeringEnabledValue = gyroEnabledInit;

        config.enableDisengageMotorsOverride = true;
        config.overrideDisengageMotorValue = false;
        Settings.setRRConfig(config);
    }

    @Override
    public void onBackPressed() {
        if (mExiting) {
            return;
        }

        mExiting = true;
        // The dialog stays up until the worker thread has stopped streaming and posted the finish.
        final Dialog loadingDialog = Tools.drawLoadingDialog(this, getString(R.string.generic_please_wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                KbvManager.getInstance().toggleRealtimeVideoStreaming(false);

                // Dismissing the dialog and finishing must run on the UI thread, not the worker.
                HeadsetCalibrationActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        loadingDialog.dismiss();
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // back button
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to the detector; the detector's result is ignored and the superclass
        // result returned.
        mScaleGestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public void onVideoGLTexCreated(SurfaceTexture surfaceTexture) {
        // Draw the dummy video frame to the preview surface
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.dummy_frame);
        // The bitmap's size becomes the texture buffer size, and the bitmap is drawn once through
        // a temporary Surface that is released straight after posting.
        mSurfaceTexture = surfaceTexture;
        surfaceTexture.setDefaultBufferSize(bmp.getWidth(), bmp.getHeight());
        Surface surface = new Surface(surfaceTexture);

        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(bmp, 0, 0, new Paint());
        surface.unlockCanvasAndPost(canvas);
        surface.release();
    }

    @Override
    public void onKbvNotifyStats(KbvManager.KbvStats stats) {

    }

    @Override
    public void onKbvNotifyRRState(KbvManager.KbvRRState rrState) {
        mLastRRState = rrState;

        // The handset's aux button exits the activity, the same way the back button does.
        if ((mLastRRState.handsetButtonState & KbvManager.KbvRRState.RR_HANDSET_BTN_AUX)!=0) {
            onBackPressed();
            return;
        }

        // Dead zone: a reading of 39 leaves the scale unchanged, while 40 lowers it by 40/30000 ≈
        // 0.0013.
        if (Math.abs(mLastRRState.steeringPercentage)<40) {
            mLastRRState.steeringPercentage = 0;
        }

        // Positive steering shrinks the scale and negative grows it; at a reading of 100 each
        // notification moves it about 0.0033, so going from 1 to 0.8 takes about 60 notifications.
        mTargetVrScale -= (float)mLastRRState.steeringPercentage / 30000;
        if (mTargetVrScale > 1) mTargetVrScale = 1f;
        if (mTargetVrScale < .8) mTargetVrScale = .8f;

        mVideoGLView.setConfig(false, VideoGLRenderView.ShaderEffect.None, true, mTargetVrScale);
    }

    @Override
    public void onKbvNotifySDState(KbvManager.KbvSDState sdState) {
    }

    @Override
    public KbvManager.KbvRealtimeDecodedVideoFrame onKbvRequestRealtimeDecodedFrame(){
        return null;
    }

    @Override
    public void onKbvFeedRealtimeVideoData(int frameNo, long receiveTime, byte[] buf, int szSample) {

    }

    @Override
    public void onScreenshotCaptured(ByteBuffer pixels, int width, int height) {

    }

    public class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
        public void onScaleEnd(ScaleGestureDetector detector) {}

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spreading fingers gives a factor above 1, e.g. 1.08 → -0.08, and dividing by 4
            // raises the scale by 0.02; pinching at 0.92 lowers it by 0.02.
            float scaleFactor = 1 - detector.getScaleFactor();

            mTargetVrScale -= scaleFactor / 4;
            if (mTargetVrScale > 1) mTargetVrScale = 1f;
            if (mTargetVrScale < .8) mTargetVrScale = .8f;

            mVideoGLView.setConfig(false, VideoGLRenderView.ShaderEffect.None, true, mTargetVrScale);

            return true;
        }
    }
}
