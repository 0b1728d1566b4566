/*
 * Shows the media item in the static TARGET_IMAGE as a full-screen bitmap and offers an export
 * menu. onCreate finishes at once if no item was handed in, otherwise reads the item's bytes,
 * decodes and displays them. The toolbar auto-hides 1.5 s after a successful load, and every
 * touch-down cancels that timer and toggles the toolbar. Export, context menu and permission
 * callbacks are routed to the MediaItemOperations singleton, which reports back through
 * mediaItemOperationsCompleted.
 */
package com.landaria.realracer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.landaria.kbvandroid.KbvManager;

/**
 * Simple activity for showing a single image: TARGET_IMAGE, which must be set before this activity
 * starts. The toolbar hides itself after a delay, and each tap toggles it.
 */
public class ImageViewerActivity extends RRBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, MediaItemOperations.MediaItemOperationsDelegate {

    private static final String TAG = "ImageViewerActivity";

    /**
     * Static, so it must be assigned by the caller before launching and is shared by every
     * instance in the process.
     */
    public static KbvManager.KbvMediaItem TARGET_IMAGE;

    private ImageView mImageView;
    /**
     * Created during construction on the main thread, so the posted hide runs on the UI thread.
     */
    private Handler mToolbarHideHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen restored after the process was killed has no image handed to it.
        if (TARGET_IMAGE == null) {
            finish();
            return;
        }
        setFinishActivityOnDisconnect(false);
        setContentView(R.layout.activity_image_viewer);

        mImageView = findViewById(R.id.image_viewer_img);

        loadTargetImage();
    }

    /**
     * Returns early on null, empty or undecodable data, leaving the view blank and the toolbar
     * visible with no auto-hide scheduled.
     */
    void loadTargetImage() {
        byte[] imageData = TARGET_IMAGE.readMediaItemContents();
        if (imageData == null || imageData.length == 0) {
            return;
        }

        Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bmp == null) {
            return;
        }

        mImageView.setImageBitmap(bmp);

        // hide the toolbar after a short delay
        mToolbarHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1500 ms after the bitmap is set unless a touch cancels it first.
                showToolbar(false);
            }
        }, 1500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_player_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // back button
            onBackPressed();
            return true;
        } else if (itemId == R.id.media_action_export) {
            // Anchors the operations menu to the export item's view and passes this activity as
            // the delegate that receives completion.
            MediaItemOperations.getInstance().showMediaItemOperationsMenu(this,
                    findViewById(R.id.media_action_export),
                    TARGET_IMAGE,
                    false,
                    this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem){
        // The singleton gets first chance at context items; only unhandled ones reach the
        // superclass.
        if (MediaItemOperations.getInstance().onContextItemSelected(menuItem)) {
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        MediaItemOperations.getInstance().onContextMenuClosed(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to MediaItemOperations, which started the requests for
        // export.
        MediaItemOperations.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void mediaItemOperationsCompleted(int menuItemId, boolean success, Dialog pd) {
        // The operation may report without a dialog, so pd is dismissed only when present.
        if (pd!=null) pd.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mToolbarHideHandler.removeCallbacksAndMessages(null);   // cancel any pending auto-hide
        // Only the down event toggles, so one tap flips the toolbar once rather than again on move
        // or up.
        if (event.getAction()== MotionEvent.ACTION_DOWN) {
            showToolbar(!getSupportActionBar().isShowing());
        }

        return super.onTouchEvent(event);
    }
    private void showToolbar(boolean bShow)
    {
        // No-op when the toolbar already matches the requested state.
        if (getSupportActionBar().isShowing()==bShow) {
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (bShow) actionBar.show();
        else actionBar.hide();
    }
}
