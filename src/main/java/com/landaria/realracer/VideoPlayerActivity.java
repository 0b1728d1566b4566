/*
 * Shows a video clip from the device with a play/pause button, a seek slider and position text, on
 * top of the H.264 rendering that the parent class sets up. onCreate needs TARGET_VIDEO to be set
 * before the activity starts. The clip is loaded only when videoDecoderReady is called. Playback
 * info and frame data then arrive through the delegates registered in onResume and removed in
 * onPause. Playback info updates mLastPlaybackInfo, which gates the controls, and each frame feeds
 * the decoder and moves the slider. The export action unloads the clip and saves its position, and
 * mediaItemOperationsCompleted reloads it and seeks back there.
 */
package com.landaria.realracer;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.slider.Slider;
import com.landaria.kbvandroid.KbvManager;

// VideoPlayerActivity plays a video from the KbV device. H264VideoActivity
// takes care of setting up the display surface for rendering video.
// VideoPlayerActivity is responsible for the video controls (play, pause,
// seek etc) and for responding to user interaction and to playback data.
public class VideoPlayerActivity extends H264VideoActivity
    implements KbvManager.KbvConnectionDelegate,
               KbvManager.KbVideoPlaybackDelegate,
               ActivityCompat.OnRequestPermissionsResultCallback,
               MediaItemOperations.MediaItemOperationsDelegate {

    private static final String         TAG                   = VideoPlayerActivity.class.getSimpleName();
    /**
     * Buffer length in seconds, passed to every loadVideoFile call.
     */
    private static final double         VIDEO_BUFFER_SECONDS  = 2.0;

    /**
     * Set by the caller before the activity starts and cleared in onDestroy; onCreate finishes at
     * once when it is null.
     */
    public static KbvManager.KbvMediaItem TARGET_VIDEO;

    /**
     * While true, setPlaybackPosition updates only the slider range, so incoming positions never
     * move the thumb under the user's finger.
     */
    private boolean                     mSliderTrackingTouch = false;
    /**
     * Holds pending auto-hide runnables; a touch or a STOPPED state removes all of them.
     */
    private Handler                     mToolbarHideHandler = new Handler();

    private View                        mVideoControlsToolbar;
    private Slider                      mPlaybackSlider;
    private Drawable                    mPlayIconDrawable;
    private Drawable                    mPauseIconDrawable;
    private TextView                    mPlaybackPositionText;
    private ImageButton                 mPlayPauseButton;
    private View                        mLoadingContainerView;
    /**
     * Made visible only while a toolbar animation runs.
     */
    private View                        mAnimationOnGLViewHack;
    /**
     * Stays null until the first playback info arrives; until then the play button and the slider
     * release do nothing.
     */
    private KbvManager.KbVideoPlaybackInfo mLastPlaybackInfo = null;
    /**
     * -1 means nothing is saved, and videoDecoderReady seeks only when this is 0 or more. The
     * value is never reset, so once an export has saved a position, later decoder-ready calls also
     * seek there.
     */
    private double                      mSavedPlaybackPosition = -1.0;

    void setLoadingMessageState(boolean show) {
        mLoadingContainerView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The range is compared as float and updated before the tracking check, so a changed duration
     * applies even during a drag. For example, a duration of 125.5 sets valueTo to 125.5, and
     * later calls with the same duration leave it alone.
     */
    void setPlaybackPosition(double playbackPosition, double fileDuration) {
        if ((float)mPlaybackSlider.getValueTo() != (float)fileDuration) {
            mPlaybackSlider.setValueTo((float)fileDuration);
        }
        if (mSliderTrackingTouch) {
            return;
        }
        mPlaybackSlider.setValue((float)playbackPosition);
        mPlaybackPositionText.setText(String.format(
                    "%s/%s",
                    Tools.secondsDurationToString(playbackPosition),
                    Tools.secondsDurationToString(fileDuration)));
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, so the icon matches what a
     * tap will do.
     */
    void setPlayPauseState(boolean isPlaying) {
        if (isPlaying) {
            mPlayPauseButton.setImageDrawable(mPauseIconDrawable);
        } else {
            mPlayPauseButton.setImageDrawable(mPlayIconDrawable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen restored after the process was killed has no clip handed to it.
        if (TARGET_VIDEO == null) {
            finish();
            return;
        }
        // Leaves the decision on disconnect to onKbvDisconnected instead of the parent class.
        setFinishActivityOnDisconnect(false);

        setContentView(R.layout.activity_video_player);
        mPlayIconDrawable = getResources().getDrawable(R.drawable.icon_play);
        mPauseIconDrawable = getResources().getDrawable(R.drawable.icon_pause);
        mVideoControlsToolbar = findViewById(R.id.video_player_controls_toolbar);
        mLoadingContainerView = findViewById(R.id.loading_container_view);
        mAnimationOnGLViewHack = findViewById(R.id.animation_on_glview_hack);

        mPlaybackSlider = findViewById(R.id.playback_slider);
        mPlaybackSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
                mSliderTrackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                // For 1000 ms after release, position updates still skip the slider, so the thumb
                // stays at the chosen value while the seek takes effect.
                mPlaybackSlider.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mSliderTrackingTouch = false;
                            }
                        }, 1000);

                if (mLastPlaybackInfo == null) {
                    return;
                }

                // The slider's range is the file duration, so its value is a position in seconds.
                KbvManager.seekVideoFile(mPlaybackSlider.getValue());
            }
        });

        mPlaybackPositionText = findViewById(R.id.playback_position_text);

        mPlayPauseButton = findViewById(R.id.play_pause_button);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLastPlaybackInfo == null) {
                    return;
                }

                // Idle and buffering match no case, so a tap then does nothing.
                int state = mLastPlaybackInfo.playbackState;
                switch (state) {
                case KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_PLAYING:
                    KbvManager.pauseVideoFile();
                    break;
                case KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_PAUSED:
                    KbvManager.playVideoFile();
                    break;
                case KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_STOPPED: // finished, restart from the beginning
                    KbvManager.seekVideoFile(0);
                    break;
                }
            }
        });

        // we report 30 fps for all videos.
        initH264VideoRendering(30 /* fps */);
        // The loading view stays until videoFrameRendered sees the first frame.
        setLoadingMessageState(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.media_player_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The home arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.media_action_export) {
            // unload the video while the user is choosing an action and
            // remember the playback position so it can be restored afterwards.
            // Before the first playback info nothing has played yet.
            mSavedPlaybackPosition = (mLastPlaybackInfo == null) ? 0.0 : mLastPlaybackInfo.playbackPosition;
            // Export works on the unloaded clip; mediaItemOperationsCompleted reloads it when the
            // operation ends.
            KbvManager.unloadVideoFile();
            // The menu is anchored to the export action's view, and this activity receives the
            // completion callback.
            MediaItemOperations.getInstance().showMediaItemOperationsMenu(
                    this, findViewById(R.id.media_action_export),
                    TARGET_VIDEO, false, this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // MediaItemOperations gets each context item first; only items it does not handle reach
        // the superclass.
        if (MediaItemOperations.getInstance().onContextItemSelected(item)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        MediaItemOperations.getInstance().onContextMenuClosed(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to MediaItemOperations; the superclass is not called.
        MediaItemOperations.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void mediaItemOperationsCompleted(int operation, boolean success, Dialog dialog) {
        // A dialog may be absent, so null is allowed here.
        if (dialog != null) {
            dialog.dismiss();
        }
        // reload the video and restore the position we last played.
        KbvManager.loadVideoFile(TARGET_VIDEO, VIDEO_BUFFER_SECONDS);
        // Seeks to the position saved when export began, or to 0 if no playback info had arrived
        // by then.
        KbvManager.seekVideoFile(mSavedPlaybackPosition);
    }

    @Override
    protected void onPause() {
        // Stop playback.
        KbvManager.unloadVideoFile();

        // unregister connection delegates
        KbvManager.getInstance().removeConnectionDelegate(this);
        // Once removed, no playback info or frames arrive while the activity is paused, and the
        // clip has already been unloaded above.
        KbvManager.getInstance().removeVideoPlaybackDelegate(this);

        mVideoGLView.onPause();
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        // Register connection delegates.
        KbvManager.getInstance().addConnectionDelegate(this);
        // Registration is undone in onPause, so each pause and resume pair adds these delegates
        // exactly once.
        KbvManager.getInstance().addVideoPlaybackDelegate(this);

        mVideoGLView.onResume();
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Clearing the static target means a later re-creation without a new target finishes in
        // onCreate.
        super.onDestroy();
        // release the reference to the video
        TARGET_VIDEO = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Any touch cancels a pending auto-hide, while only ACTION_DOWN toggles the toolbar.
        mToolbarHideHandler.removeCallbacksAndMessages(null);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            showToolbar(mVideoControlsToolbar.getVisibility() != View.VISIBLE);
        }

        return super.onTouchEvent(motionEvent);
    }

    /**
     * Returns early when the toolbar is already in the requested state, so repeated auto-hide
     * posts are harmless. Hiding uses INVISIBLE, so the toolbar keeps its layout space, and the
     * action bar follows the toolbar.
     */
    private void showToolbar(boolean show) {
        boolean isShowing = (mVideoControlsToolbar.getVisibility() == View.VISIBLE);
        if (isShowing == show) {
            return;
        }

        // The cover view appears before the animation starts and is hidden again in
        // onAnimationEnd.
        mAnimationOnGLViewHack.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, show ? R.anim.bottom_toolbar_show : R.anim.bottom_toolbar_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // a view covers the GL view only while the animation is
                // running; remove it once the animation is done.
                mAnimationOnGLViewHack.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mVideoControlsToolbar.startAnimation(animation);
        // The visibility is set right after the animation starts, so the animation plays while the
        // view already has its final state.
        mVideoControlsToolbar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        ActionBar bar = getSupportActionBar();
        if (show) {
            bar.show();
        } else {
            bar.hide();
        }
    }

    @Override
    void videoDecoderReady() {
        // Runs once the parent class has its decoder ready; the clip is loaded here, not in
        // onCreate.
        KbvManager.loadVideoFile(TARGET_VIDEO, VIDEO_BUFFER_SECONDS);
        if (mSavedPlaybackPosition >= 0) {
            KbvManager.seekVideoFile(mSavedPlaybackPosition);
        }
    }

    @Override
    void videoFrameRendered() {
        // Hides the loading view on the first rendered frame after it was shown, whether it was
        // shown in onCreate or for buffering.
        if (mLoadingContainerView.getVisibility() == View.VISIBLE) {
            setLoadingMessageState(false);
        }
    }

    @Override
    public void onKbvNotifySavedVideoPlaybackInfo(KbvManager.KbVideoPlaybackInfo playbackInfo) {
        // Stored on the calling thread before the UI work is posted; the click and slider handlers
        // read it from here.
        mLastPlaybackInfo = playbackInfo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int state = playbackInfo.playbackState;
                // Idle updates neither position nor controls.
                if (state == KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_IDLE) {
                    return;
                }

                setPlaybackPosition(playbackInfo.playbackPosition, playbackInfo.duration);

                // Buffering counts as playing for the icon; the next rendered frame hides the
                // loading view again.
                if (state == KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_BUFFERING) {
                    setLoadingMessageState(true);
                    setPlayPauseState(true);
                } else if (state == KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_PAUSED) {
                    setPlayPauseState(false);
                } else if (state == KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_PLAYING) {
                    setPlayPauseState(true);
                    // auto hide the toolbar while playing
                    mToolbarHideHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showToolbar(false);
                        }
                    }, 2500);
                } else if (state == KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_STOPPED) {
                    setPlayPauseState(false);
                    mToolbarHideHandler.removeCallbacksAndMessages(null);
                    // After the clip ends, the toolbar stays visible so the play button can
                    // restart from 0.
                    showToolbar(true);
                }
            }
        });
    }

    @Override
    public void onKbvFeedSavedVideoData(int frameNo, double pts, byte[] data, int dataLen) {
        // pts is in seconds and the decoder takes microseconds, for example 1.5 s becomes 1500000.
        feedH264VideoData(frameNo, (long)(pts * 1000000), data, dataLen);
        // Each frame's pts becomes the position, so the slider moves with every frame between
        // playback info updates.
        mLastPlaybackInfo.playbackPosition = pts;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPlaybackPosition(mLastPlaybackInfo.playbackPosition, mLastPlaybackInfo.duration);
            }
        });
    }

    @Override
    public void onKbvConnected(KbvManager.KbvDevice device) {

    }

    @Override
    public void onKbvDisconnected(KbvManager.KbvDevice device) {
        // Only a clip on the microSD card closes the player on disconnect. Phone clips stay open.
        if (TARGET_VIDEO.mediaSource == KbvManager.KbvMediaItem.KBV_MEDIA_SOURCE_SD) {
            finish();
        }
    }
}
