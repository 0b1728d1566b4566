package com.landaria.realracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.landaria.kbvandroid.ShadowKbvManager;
import com.landaria.realracer.ui.RRSpeedGauge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * J1: the app starts as a user launches it: the application prepares the bridge, the launcher
 * scans, connects to the stand-in car and opens the stream screen, whose gauge follows the car.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void launcherConnectsToTheCarAndTheGaugeFollowsTheThrottle() {
        assertTrue(new File(app().getCacheDir(), "realracer_credits_sonix.mp4").exists());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        Settings.setOnboardingComplete(app(), true);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomeStreamActivity.class.getName(), next.getComponent().getClassName());

        HomeStreamActivity stream = open(HomeStreamActivity.class, next).get();
        ShadowKbvManager.throttle = 100;
        RRSpeedGauge gauge = stream.findViewById(R.id.speed_gauge_main);
        LayerDrawable layers = (LayerDrawable) gauge.getDrawable();
        // Robolectric leaves activity windows marked GONE; a phone's window is shown.
        stream.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        waitFor(() -> {
            advance(40);
            return layers.findDrawableByLayerId(R.id.speed_gauge_head_filled).getLevel() == 10000;
        });
    }
}
