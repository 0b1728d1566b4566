/*
 * Covers the screen with a tutorial layout that leaves a rounded hole over one target view,
 * outlines the hole with a pulsing white stroke, and reports taps inside the target to a callback.
 * The hole, outline and hit rectangle are computed once, on the first draw, from where the target
 * is then, so setPunchedThroughView must be called before the view first draws. Each draw posts a
 * redraw 30 ms later, which drives the pulse, and detaching cancels it. setTutorialMessage fills
 * the message text in the inflated layout.
 */
package com.landaria.realracer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.landaria.realracer.R;
import com.landaria.realracer.Tools;

public class TutorialObscureView extends ConstraintLayout {
    private View mPunchedThroughView;
    private Path mClipMask = null;
    private Path mOutlinePath = null;
    private RectF mPunchedThroughViewCoordinates = null;
    private TutorialObscureViewCallbacks mTutorialObscureViewCallbacks;
    private Handler mTimerHandler = new Handler();
    private TextView mContentMessage;
    /**
     * Posted after each draw; its invalidate causes the next draw, which posts it again, so
     * redrawing continues while attached.
     */
    Runnable mPeriodicInvalidateRunnable =
            new Runnable() {
                public void run() {
                    invalidate();
                }
            };
    private static final int ALPHA_STEP = 6;
    private static final int OUTLINE_STROKE = 7;
    /**
     * Alpha of the white stroke, moved by ALPHA_STEP per draw between 64 and 255; mAlphaDirection
     * true means rising. From 64 it reaches 255 after 32 draws and returns to 64 after 32 more.
     */
    private int mAlpha = 64;
    private boolean mAlphaDirection = true;


    public TutorialObscureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TutorialObscureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TutorialObscureView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    public interface TutorialObscureViewCallbacks {
        void punchedThroughViewTapped();
    }

    public void setPunchedThroughView(View punchedThroughView) {
        mPunchedThroughView = punchedThroughView;
    }

    public void setTutorialObscureViewCallbacks(
            TutorialObscureViewCallbacks tutorialObscureViewCallbacks) {
        this.mTutorialObscureViewCallbacks = tutorialObscureViewCallbacks;
    }

    /**
     * contentMessage must not be null, since toString is called on it.
     */
    public void setTutorialMessage(CharSequence contentMessage) {
        // Could receive a markup message from a strings resources string so check and
        // format appropriately.
        mContentMessage.setText(Tools.parseBoldTaggedText(contentMessage.toString()));
    }

    private void init() {
        // Inflate into this view.
        View v = inflate(getContext(), R.layout.headset_tutorial_overlay, this);
        // With this view as root the layout is attached here and inflate returns this view, so the
        // lookup searches the inflated children.
        mContentMessage =  v.findViewById(R.id.tutorial_content_message);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Left non-null after the first draw, so later moves or resizes of the target are not
        // picked up.
        if (mClipMask == null) {
            // Don't need to calculate everytime for the same view.
            mClipMask = new Path();
            mOutlinePath = new Path();
            int coords[] = new int[2];
            int ownCoords[] = new int[2];
            // The target's window coordinates are made local to this view, as the canvas and the
            // touch events of onTouchEvent are.
            mPunchedThroughView.getLocationInWindow(coords);
            getLocationInWindow(ownCoords);
            coords[0] -= ownCoords[0];
            coords[1] -= ownCoords[1];
            // Hit rectangle for taps: the target's measured size at its local position.
            mPunchedThroughViewCoordinates = new RectF(coords[0], coords[1], coords[0] + mPunchedThroughView.getMeasuredWidth(), coords[1] + mPunchedThroughView.getMeasuredHeight());
            // The hole extends 5.25 to 6.25 px beyond the target on each side, with 20 px corner
            // radii.
            mClipMask.addRoundRect(coords[0] - 5.25f, coords[1] - 6.25f, coords[0] + mPunchedThroughView.getMeasuredWidth() + 6.25f, coords[1] + mPunchedThroughView.getMeasuredHeight() + 6.25f, 20.0f, 20.0f, Path.Direction.CW);
            mOutlinePath.addRoundRect(coords[0] - 3, coords[1] - 3, coords[0] + mPunchedThroughView.getMeasuredWidth() - 3, coords[1] + mPunchedThroughView.getMeasuredHeight() - 3, 20.0f, 20.0f, Path.Direction.CW);
        }

        // First draw an outline.
        Paint outlinePaint = new Paint();
        outlinePaint.setStrokeWidth(OUTLINE_STROKE);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);
        canvas.drawPath(mOutlinePath, outlinePaint);

        // Now draw a white annotating line over the top that's transparent.
        Paint whiteLinePaint = new Paint();
        whiteLinePaint.setStrokeWidth(OUTLINE_STROKE);
        whiteLinePaint.setColor(Color.WHITE);
        whiteLinePaint.setStyle(Paint.Style.STROKE);
        whiteLinePaint.setAntiAlias(true);
        whiteLinePaint.setAlpha(mAlpha);
        canvas.drawPath(mOutlinePath, whiteLinePaint);

        // Work out next alpha.
        if (mAlphaDirection) {
            mAlpha += ALPHA_STEP;
            if (mAlpha >= 255) {
                mAlpha = 255;
                mAlphaDirection = false;
            }
        } else {
            mAlpha -= ALPHA_STEP;
            if (mAlpha <= 64) {
                mAlpha = 64;
                mAlphaDirection = true;
            }
        }
        // Keep the children from drawing over the punched-through area.
        canvas.clipPath(mClipMask, Region.Op.DIFFERENCE);
        super.dispatchDraw(canvas);
        mTimerHandler.postDelayed(mPeriodicInvalidateRunnable, 30);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Null until the first draw, so taps before it are ignored; only ACTION_DOWN is
            // tested.
            if (mPunchedThroughViewCoordinates != null) {
                float x = event.getX();
                float y = event.getY();

                if ((x >= mPunchedThroughViewCoordinates.left) && (x <= mPunchedThroughViewCoordinates.right) && (y >= mPunchedThroughViewCoordinates.top) && (y <= mPunchedThroughViewCoordinates.bottom)) {
                    // Requires a callback to have been set.
                    mTutorialObscureViewCallbacks.punchedThroughViewTapped();
                }
            }
        }
        // Taps inside or outside the target still go on to the default handling.
        return super.onTouchEvent(event);
    }
}
