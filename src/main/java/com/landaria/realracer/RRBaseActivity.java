/*
 * Base activity that keeps the screen in immersive full screen, shows a centered custom title in
 * the action bar, and reacts to KBV device events. Full screen is set in onCreate and reapplied in
 * onResume and after a context menu closes. It is also reapplied 500 ms after the system reports
 * any of the hiding flags cleared. While resumed, the activity is registered as issue and
 * connection delegate. Warnings appear as toasts and fatal errors as an OK dialog, and a
 * disconnect finishes the activity unless a subclass turned that off.
 */
package com.landaria.realracer;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.landaria.kbvandroid.KbvManager;
import com.landaria.realracer.ui.RRToast;

public class RRBaseActivity extends AppCompatActivity
    implements View.OnSystemUiVisibilityChangeListener, KbvManager.KbvIssueNotificationDelegate, KbvManager.KbvConnectionDelegate
{
    private static final String TAG = "RRBaseActivity";

    private TextView mTitleTextView;

    /**
     * Read only in onKbvDisconnected. Subclasses clear it through setFinishActivityOnDisconnect to
     * stay open when the device drops.
     */
    private boolean mFinishActivityOnDisconnect = true;
    protected void setFinishActivityOnDisconnect(boolean finish)
    {
        mFinishActivityOnDisconnect = finish;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate because requestWindowFeature only works before any
        // content is added to the window.
        setupFullscreen();

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        // Setup the custom action bar
        mTitleTextView = new AppCompatTextView(getApplicationContext());
        mTitleTextView.setSingleLine();

        ActionBar.LayoutParams p = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;

        final ActionBar bar = getSupportActionBar();

        // Copies the action bar's current title into the custom view, since only the custom view
        // is shown below.
        mTitleTextView.setText(bar.getTitle());

        bar.setCustomView(mTitleTextView, p);
        // setDisplayOptions replaces the whole option mask, so home-as-up is enabled further down,
        // after this call. Enabling it earlier would be wiped here.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // My App name
        mTitleTextView.setTextAppearance(R.style.AppTitleTextAppearance);
        mTitleTextView.setTextColor(Color.WHITE);

        // My custom appbar background
        bar.setBackgroundDrawable(getDrawable(R.drawable.actionbar_background));

        // My custom back icon
        bar.setHomeAsUpIndicator(R.drawable.actionbar_home_btn);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        hideSystemUI();
        // Delegates are added on resume and removed on pause, so only the foreground activity gets
        // KBV notices. A paused activity is not finished through this delegate.
        KbvManager.getInstance().addIssueNotificationDelegate(this);
        KbvManager.getInstance().addConnectionDelegate(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        KbvManager.getInstance().removeIssueNotificationDelegate(this);
        KbvManager.getInstance().removeConnectionDelegate(this);
    }

    /**
     * onContextMenuClosed does not receive a call to
     * onSystemUiVisibilityChange and thus fullscreen mode will be lost when
     * returning to the activity This method will restore full screen mode upon
     * context menu close
     */
    @Override
    public void onContextMenuClosed(Menu menu)
    {
        super.onContextMenuClosed(menu);
        hideSystemUI();
    }

    public void setActionBarTitle(String title)
    {
        mTitleTextView.setText(title);
    }

    public String getActionBarTitle()
    {
        return mTitleTextView.getText().toString();
    }

    private void setupFullscreen()
    {
        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Remove notification bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hideSystemUI();
    }

    public void hideSystemUI()
    {
        View decorView = getWindow().getDecorView();

        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly without clearing these flags. The
        // two navigation flags hide the navigation bar and lay content out behind it.
        int uiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(uiFlags);
    }
    
    private void hideSystemUiDelayed(int delay) 
    {
        View decor = getWindow().getDecorView();
        // The handler is null while the decor view is not attached, and then nothing is scheduled.
        // Removing the pending runnable first keeps at most one queued, so a burst of changes
        // restarts the delay instead of stacking calls.
        Handler handler = decor.getHandler();
        if(handler != null)
        {
            handler.removeCallbacks(mHideSystemUiRunnable);
            handler.postDelayed(mHideSystemUiRunnable, delay);
        }
    }

    private final Runnable mHideSystemUiRunnable = new Runnable()
    {
        @Override
        public void run() 
        {
            hideSystemUI();
        }
    };

    @Override
    public void onSystemUiVisibilityChange(int visibility) 
    {
        // Masks out the three hiding flags and compares the result with the full set; if any flag
        // is missing, the bars are hidden again after 500 ms. For example, a visibility of 0 after
        // the user reveals the bars masks to 0, which differs, so a re-hide is scheduled.
        if((visibility & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) != (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
        {
            hideSystemUiDelayed(500);
        }
    }

    @Override
    public void onKbvConnected(KbvManager.KbvDevice connectedTo)
    {
    }

    @Override
    public void onKbvNotifyWarning(KbvManager.KbvIssueNotificationDelegate.KbvWarning warning)
    {
        String msg = null;
        // Only the two known warnings map to text; any other value leaves msg null.
        switch(warning)
        {
            case WARNING_BATTERY_LOW:
                msg = getString(R.string.issue_warning_battery);
                break;
            case WARNING_OVERHEAT:
                msg = getString(R.string.issue_warning_overheat);
                break;
        }

        new RRToast(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onKbvNotifyFatalError(KbvManager.KbvIssueNotificationDelegate.KbvFatalError fatalError)
    {
        String msg = null;
        switch(fatalError)
        {
            case FATAL_ERROR_BATTERY_CRITICAL:
                msg = getString(R.string.issue_critical_battery);
                break;
            case FATAL_ERROR_OVERHEAT_CRITICAL:
                msg = getString(R.string.issue_critical_overheat);
                break;
        }

        // Fatal errors use a dialog that needs an OK tap, where warnings only show a long toast.
        Tools.drawOkButtonDialog(this, null, msg, null);
    }

    @Override
    public void onKbvDisconnected(KbvManager.KbvDevice disconnectedFrom)
    {
        if(mFinishActivityOnDisconnect)
        {
            finish();
        }
    }
}
