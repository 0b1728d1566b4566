/*
 * The camera is opened from onResume when the CAMERA permission is already granted, or from the
 * permission result once it is granted. The preview starts only when both the opened camera and a
 * created surface exist, since openCamera and surfaceCreated can each come first and both call
 * startPreview. The surface callbacks keep mSurfaceReady current, and onPause stops and releases
 * the camera so the next onResume opens it afresh.
 */
package com.landaria.realracer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the phone's rear camera full screen, so a headset user can see around them. The camera is
 * held only while this screen is in front; Back returns to the stream.
 */
@SuppressWarnings("deprecation")
public class RearCameraPreviewActivity extends RRBaseActivity implements SurfaceHolder.Callback {
    private static final String TAG = "RearCameraPreviewActivity";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private SurfaceView mPreviewView;
    private Camera mCamera = null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview does nothing while it is
     * false.
     */
    private boolean mSurfaceReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        mPreviewView = new SurfaceView(this);
        setContentView(mPreviewView);
        mPreviewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // The answer arrives in onRequestPermissionsResult, which opens the camera only if the
            // one permission asked for was granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the field lets openCamera open again on the next resume, as it returns
            // early while a camera is held.
            mCamera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request that is cancelled can come back with an empty result array, so only exactly
        // one grant opens the camera.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    private void openCamera() {
        // Both onResume and the permission result can reach here, so an already held camera is
        // kept rather than opened twice.
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                // Only the first back-facing camera is used; with none, mCamera stays null and
                // startPreview returns at once.
                mCamera = Camera.open(id);
                break;
            }
        }
        startPreview();
    }

    /**
     * Runs once both the camera and the surface are there, whichever comes last.
     */
    private void startPreview() {
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mPreviewView.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
    }
}
