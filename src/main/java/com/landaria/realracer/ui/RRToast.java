/*
 * Shows a short message as a popup near the top of an activity's window and dismisses it after 2
 * or 10 seconds, or earlier if the window's root view detaches. The constructor inflates the
 * message view and sets its text; show must then be called on a thread with a looper, since it
 * posts its timed dismissal to a new Handler.
 */
package com.landaria.realracer.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.landaria.realracer.R;
import com.landaria.realracer.Tools;

/*
 * A notification that appears and disappears after a short period.
 */

public class RRToast {

    /**
     * Toast.LENGTH_SHORT means short; any other value means long.
     */
    private static final int RR_TOAST_SHORT = 2000; // 2 second
    private static final int RR_TOAST_LONG = 10000; // 10 second
    private static final String TAG = "RRToast";
    private static final float TOAST_YPOS_FACTOR_PHONE = 0.08f;
    private static final float TOAST_YPOS_FACTOR_TABLET = 0.05f;
    private Activity mContext;
    private View mRootView;
    private int mDuration;
    private PopupWindow mPopupWindow;

    public RRToast(Activity context, String text, int duration) {
        mContext = context;
        mDuration = duration;
        LayoutInflater layoutInflater =
                mContext.getLayoutInflater();
        // Inflated without a parent, so the layout's root parameters are not applied; show gives
        // the popup wrap-content sizing instead.
        mRootView = layoutInflater.inflate(R.layout.rr_toast,
                null,
                false);
        ((TextView) mRootView.findViewById(R.id.rr_toast_text)).setText(text);
    }

    public RRToast(Activity context, int contentTextResId, int duration) {
        this(context, context.getString(contentTextResId), duration);
    }

    public void show() {
        ViewGroup container = (ViewGroup) mContext.getWindow().getDecorView().getRootView();
        // Not focusable, so the popup does not take focus from the activity.
        mPopupWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setAnimationStyle(R.style.ToastAnimations);

        // Calculate position. If it's a big screen, 5% otherwise 8%;
        final float yPosFactor = Tools.isTablet(mContext) ? TOAST_YPOS_FACTOR_TABLET : TOAST_YPOS_FACTOR_PHONE;
        // E.g. a 2000 px tall phone window puts the popup 160 px below the top.
        final float yPos = container.getHeight() * yPosFactor;
        mPopupWindow.showAtLocation(container, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) yPos);
        // The toast goes with its activity's window, so it never outlives the activity; a later
        // dismiss of a toast already gone does nothing.
        final View.OnAttachStateChangeListener dismissWithWindow = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                mPopupWindow.dismiss();
            }
        };
        // Dismisses the popup if the window goes away before the timer fires.
        container.addOnAttachStateChangeListener(dismissWithWindow);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is removed first so the container keeps no reference to it after
                // the timed dismissal.
                container.removeOnAttachStateChangeListener(dismissWithWindow);
                mPopupWindow.dismiss();
            }
        }, mDuration == Toast.LENGTH_SHORT ? RR_TOAST_SHORT : RR_TOAST_LONG);
    }
}
