/*
 * Draws a throttle gauge from one layered drawable: a clipped head bar fills over the first 30% of
 * progress and 15 state-list step layers light up over the rest. setRawThrottleLevel only sets a
 * target; a handler loop ticking every 20 ms while the window is visible moves the displayed level
 * toward it in fixed steps and redraws. Rising moves faster than falling. Every constructor runs
 * init, which builds the layers before any progress is drawn.
 */
package com.landaria.realracer.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.landaria.realracer.R;

/**
 * A throttle gauge drawn from a layered drawable.
 */

public class RRSpeedGauge extends AppCompatImageView {
    private static final String TAG = "RRSpeedGauge";

    private LayerDrawable mLayerDrawable;
    private ClipDrawable mHeadFilledClippedDrawable;
    private StateListDrawable mStepDrawables[];
    /**
     * Layer ids of the step layers in display order; the array's length sets how many steps the
     * gauge has.
     */
    private static final int STEP_DRAWABLES[] = {R.id.speed_gauge_1, R.id.speed_gauge_2, R.id.speed_gauge_3, R.id.speed_gauge_4, R.id.speed_gauge_5, R.id.speed_gauge_6, R.id.speed_gauge_7, R.id.speed_gauge_8, R.id.speed_gauge_9, R.id.speed_gauge_10, R.id.speed_gauge_11, R.id.speed_gauge_12, R.id.speed_gauge_13, R.id.speed_gauge_14, R.id.speed_gauge_15};
    /**
     * A state set carrying neither step attribute, used for unlit steps.
     */
    private static final int STATE_STEP_EMPTY[] = {0};
    private static final int STATE_STEP_1[] = {R.attr.speedgauge_step_1};
    private static final int STATE_STEP_2[] = {R.attr.speedgauge_step_2};

    private static final float RRSPEED_FIRST_BAR_RATIO = .3f; // Take the first x% for the 1st bar.
    private Handler mUpdateHandler = new Handler();
    /**
     * mTargetLevel is where the gauge is heading and mDisplayLevel is what is drawn, both as
     * fractions where 1.0 means a raw level of 100.
     */
    private float mTargetLevel = 0.0f;
    private float mDisplayLevel = 0.0f;
    private static final int VIEW_UPDATE_FREQUENCY_MS = 20;
    /**
     * Change per tick of the displayed level: a full rise from 0 to 1 takes about 10 ticks (about
     * 200 ms), a full fall about 13 ticks (about 260 ms).
     */
    private static final float ACCEL_SPEED = 0.1f;
    private static final float DECEL_SPEED = 0.08f;

    private Runnable mUpdateViewRunnable = new Runnable() {
        @Override
        public void run() {
            displayLoop();
            // Reposting itself keeps the loop going until the handler's callbacks are removed.
            mUpdateHandler.postDelayed(mUpdateViewRunnable, VIEW_UPDATE_FREQUENCY_MS);
        }
    };

    public RRSpeedGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RRSpeedGauge(Context context) {
        super(context);
        init();
    }

    public RRSpeedGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            // Pending posts are cleared first, so becoming visible again does not start a second
            // loop.
            mUpdateHandler.removeCallbacksAndMessages(null);
            mUpdateHandler.postDelayed(mUpdateViewRunnable, VIEW_UPDATE_FREQUENCY_MS);
        } else {
            if (visibility == View.GONE) {
                mUpdateHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void displayLoop() {

        if (mDisplayLevel != mTargetLevel) {
            // Animate it.
            if (mTargetLevel > mDisplayLevel) {
                // Clamping to the target keeps the step from overshooting, so redrawing stops once
                // the level lands exactly on it.
                mDisplayLevel = Math.min(mDisplayLevel + ACCEL_SPEED, mTargetLevel);
            } else {
                mDisplayLevel = Math.max(mDisplayLevel - DECEL_SPEED, mTargetLevel);
            }
            setDisplayProgress(mDisplayLevel);
        }
    }

    private void init() {
        Resources r = getResources();
        LayerDrawable speedGaugeDrawable = (LayerDrawable) r.getDrawable(R.drawable.rr_speed_gauge);
        Drawable headFilledClippedDrawable = speedGaugeDrawable.findDrawableByLayerId(R.id.speed_gauge_head_filled);
        // Any idea why mHeadFilledClippedDrawable needs to be a member to make the clip
        // work later on?
        mHeadFilledClippedDrawable = new ClipDrawable(headFilledClippedDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        speedGaugeDrawable.setDrawableByLayerId(R.id.speed_gauge_head_filled, mHeadFilledClippedDrawable);
        mLayerDrawable = speedGaugeDrawable;

        mStepDrawables = new StateListDrawable[STEP_DRAWABLES.length];
        for (int i = 0; i < STEP_DRAWABLES.length; ++i) {
            mStepDrawables[i] = (StateListDrawable) mLayerDrawable.findDrawableByLayerId(STEP_DRAWABLES[i]);
        }
        setImageDrawable(mLayerDrawable);
        setDisplayProgress(0.0f);
    }

    /**
     *
     * @param level the raw progress level (0 to 100)
     */
    public void setRawThrottleLevel(int level) {
        // The sign is dropped, so -50 and 50 both aim at 0.5; values above 100 give targets above
        // 1.0, which setDisplayProgress caps at a full gauge.
        mTargetLevel = Math.abs(level) / 100.0f;
    }

    private void setDisplayProgress(float progress) {
        // Head filled bar.
        float headFilledLevel = Math.min(progress / RRSPEED_FIRST_BAR_RATIO, 1.0f);
        // ClipDrawable levels run 0 to 10000; e.g. progress 0.15 gives 0.15 / 0.3 = 0.5 and level
        // 5000, half the head bar.
        mHeadFilledClippedDrawable.setLevel((int) (10000.0 * headFilledLevel));

        int incrementalStepsCount;

        if (progress > RRSPEED_FIRST_BAR_RATIO) {
            // Maps the remaining 70% onto the steps, plus one so the first step lights as soon as
            // progress passes 0.3: progress 0.5 gives (0.2 / 0.7) * 15 = 4.28, cut to 4, plus 1 =
            // 5 steps; progress 1.0 gives 16, capped at 15.
            incrementalStepsCount = Math.min((int) (((progress - RRSPEED_FIRST_BAR_RATIO) / (1.0f - RRSPEED_FIRST_BAR_RATIO)) * mStepDrawables.length) + 1, mStepDrawables.length);
        } else {
            incrementalStepsCount = 0;
        }
        // Slightly tricky logic here as we're using a list state rather than a clipped drawable
        // effectively working out how many steps to put in the 2nd state and the rest in the 1st
        // state & empty ones in normal state.
        for (int i = 0; i < mStepDrawables.length; ++i) {
            if (i < incrementalStepsCount) {
                // The first 8 lit steps take the first step state and any from the ninth on take
                // the second.
                if (i < 8)
                    mStepDrawables[i].setState(STATE_STEP_1);
                else
                    mStepDrawables[i].setState(STATE_STEP_2);
            } else {
                mStepDrawables[i].setState(STATE_STEP_EMPTY);
            }
        }
    }
}
