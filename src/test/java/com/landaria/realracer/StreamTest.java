/*
 * Tests the stream screen by driving HomeStreamActivity under Robolectric against KbvManager's
 * shadow, whose static fields (throttle, battery, errorState, cardInserted, buttons and others)
 * set what the car reports. Each test sets those fields, opens the screen through openStream, and
 * then checks views, dialogs, toasts, files in the shadow's card and phone folders, or the buffers
 * a test decoder received. The helpers press and touch build raw touch events, stats and sdState
 * build KbvManager value objects through their private constructors, and startVideo attaches a
 * decoder that records each queued input in mDecoded. Three nested shadows replace GL read-back,
 * the GL view's pause and resume, and Firebase's event logging. Each of them is active only in the
 * test that names it in @Config.
 */
package com.landaria.realracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landaria.kbvandroid.KbvManager;
import com.landaria.kbvandroid.ShadowKbvManager;
import com.landaria.realracer.ui.RRSpeedGauge;
import com.landaria.realracer.ui.ToolbarBackgroundDrawable;
import com.landaria.realracer.ui.TutorialObscureView;
import com.landaria.realracer.ui.VideoGLRenderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The stream screen against the stand-in car: status, warnings, photo, video, toolbar, headset
 * mode, effects, connection loss, analytics and the live view (J6-J15, J29).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest extends AppTestSupport {

    /**
     * Set by openStream so that tests can pause, stop, destroy or restart the same activity later.
     */
    private ActivityController<HomeStreamActivity> mController;
    /**
     * The activity that openStream opened. pausingLogsTheSession reaches views through it after
     * calling openStream without keeping the return value.
     */
    private HomeStreamActivity mStream;
    /** What the decoder was given, one entry per queued input buffer. */
    private final List<byte[]> mDecoded = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs before every test, so the headset tutorial overlay stays hidden and button taps reach
     * the screen. headsetTutorialTakesTwoTapsAndIsRemembered clears the flag again before it opens
     * the stream.
     */
    @Before
    public void headsetTutorialSeen() {
        Settings.setHeadsetTutorialComplete(app(), true);
    }

    /**
     * Connects the car first, then opens the activity, so the screen's first lifecycle pass
     * already finds a connected KbvManager.
     */
    private HomeStreamActivity openStream() {
        connectCar(app());
        mController = open(HomeStreamActivity.class, null);
        mStream = mController.get();
        // NetworkManager gets the activity before pairWifi, and pairing uses the SSID and BSSID
        // held in Settings' Wi-Fi config.
        NetworkManager.getInstance().init(mStream);
        Settings.WifiConfig wifi = Settings.getWifiConfig();
        NetworkManager.getInstance().pairWifi(wifi.apSSID, wifi.apBSSID);
        // Runs the work that pairing and startup posted to the main looper, so tests begin with
        // the screen settled.
        idle();
        return mStream;
    }

    /**
     * Attaches a decoder through AppTestSupport. Its callback takes the remaining input bytes,
     * keeps a copy in mDecoded, and writes as much of them into the output buffer as will fit.
     */
    private void startVideo() {
        // Adds from this callback and the reads in waitFor both go through the synchronized list
        // in mDecoded.
        startDecoder(mStream, (in, out) -> {
            byte[] data = new byte[in.remaining()];
            in.get(data);
            mDecoded.add(data);
            out.put(data, 0, Math.min(data.length, out.remaining()));
        });
    }

    /**
     * Sends only ACTION_DOWN at (1, 1), so any view checked with this helper must act on the press
     * itself, with no release sent.
     */
    private static void press(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Sends a tap straight to the activity's onTouchEvent, down and then up 10 ms later at the
     * same point. View dispatch is skipped, so the coordinates are screen positions that the
     * activity interprets.
     */
    private static void touch(HomeStreamActivity stream, float x, float y) {
        stream.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        stream.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The app's toasts are PopupWindows whose text sits in rr_toast_text. This returns null while
     * no popup has been shown.
     */
    private String latestToast() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup == null ? null : ((TextView) popup.getContentView().findViewById(R.id.rr_toast_text)).getText().toString();
    }

    /**
     * A gauge step counts as lit when its StateListDrawable's current state set contains the given
     * colour attribute. Step 1 and step 2 attributes are the two colours.
     */
    private static boolean stepLit(LayerDrawable gauge, int stepId, int attr) {
        int[] state = ((StateListDrawable) gauge.findDrawableByLayerId(stepId)).getState();
        return Arrays.stream(state).anyMatch(s -> s == attr);
    }

    /**
     * Throttle 60 should light step 7 in the first colour but leave step 8 unlit in the second
     * colour, and it should fill the head bar to Drawable's maximum level of 10000.
     */
    @Test
    public void statusFollowsTheCar() {
        ShadowKbvManager.throttle = 60;
        ShadowKbvManager.handsetConnected = false;
        ShadowKbvManager.gyroSteering = true;
        ShadowKbvManager.battery = 45;
        HomeStreamActivity stream = openStream();
        // The window is marked visible here, as in StartTest, because the gauge is only checked
        // after the window counts as shown.
        stream.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        RRSpeedGauge gauge = stream.findViewById(R.id.speed_gauge_main);
        LayerDrawable layers = (LayerDrawable) gauge.getDrawable();
        waitFor(() -> stepLit(layers, R.id.speed_gauge_7, R.attr.speedgauge_step_1));
        assertFalse(stepLit(layers, R.id.speed_gauge_8, R.attr.speedgauge_step_2));
        assertEquals(10000, layers.findDrawableByLayerId(R.id.speed_gauge_head_filled).getLevel());

        assertFalse(stream.findViewById(R.id.controller_status_indicator).isEnabled());
        assertTrue(stream.findViewById(R.id.gyro_status_indicator).isEnabled());
        assertEquals(45, ((ImageView) stream.findViewById(R.id.battery_status_indicator)).getDrawable().getLevel());
        assertEquals("6", ((TextView) stream.findViewById(R.id.tv_wifi_channel)).getText().toString());
        ImageView signal = stream.findViewById(R.id.wifi_signal_indicator);
        // With the shadow's default frame counts the signal reaches level 5. Setting good frames
        // to 0 then drops it to level 0, the same result as the last band in signalLevelBands.
        waitFor(() -> signal.getDrawable().getLevel() == 5);
        ShadowKbvManager.goodFrames = 0;
        waitFor(() -> signal.getDrawable().getLevel() == 0);

        ShadowKbvManager.handsetConnected = true;
        waitFor(() -> stream.findViewById(R.id.controller_status_indicator).isEnabled());
    }

    @Test
    public void signalLevelBands() {
        HomeStreamActivity stream = openStream();
        ImageView signal = stream.findViewById(R.id.wifi_signal_indicator);
        // {good, dropped, repaired, level}: a dropped frame counts twice a repaired one.
        int[][] bands = {{30, 0, 0, 5}, {30, 1, 1, 4}, {30, 1, 3, 3}, {30, 5, 0, 2}, {30, 0, 20, 1},
                {30, 10, 1, 0}, {0, 0, 0, 0}};
        // Weighted losses per band, counting dropped twice and repaired once: 0 gives 5, 3 gives
        // 4, 5 gives 3, 10 gives 2, 20 gives 1 and 21 gives 0. A band with no good frames gives 0
        // whatever its losses are.
        for (int[] band : bands) {
            stream.onKbvNotifyStats(stats(band[0], band[1], band[2]));
            assertEquals(Arrays.toString(band), band[3], signal.getDrawable().getLevel());
        }
    }

    @Test
    public void gaugeStepsForAProgress() {
        HomeStreamActivity stream = openStream();
        stream.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        RRSpeedGauge gauge = stream.findViewById(R.id.speed_gauge_main);
        LayerDrawable layers = (LayerDrawable) gauge.getDrawable();
        // 15 %: half the head bar, no step.
        gauge.setRawThrottleLevel(-15);
        advance(1000);
        // 5000 is half of Drawable's 0 to 10000 level range. This expects -15 to count as 15 %,
        // the same as +15.
        assertEquals(5000, layers.findDrawableByLayerId(R.id.speed_gauge_head_filled).getLevel());
        assertFalse(stepLit(layers, R.id.speed_gauge_1, R.attr.speedgauge_step_1));
        // 100 %: steps 1-8 in the first colour, 9-15 in the second.
        gauge.setRawThrottleLevel(100);
        advance(1000);
        assertTrue(stepLit(layers, R.id.speed_gauge_8, R.attr.speedgauge_step_1));
        assertTrue(stepLit(layers, R.id.speed_gauge_9, R.attr.speedgauge_step_2));
        assertTrue(stepLit(layers, R.id.speed_gauge_15, R.attr.speedgauge_step_2));
    }

    @Test
    public void warningsToastOnceAndErrorsAreAcknowledged() {
        HomeStreamActivity stream = openStream();
        ShadowKbvManager.temperature = 55;
        waitFor(() -> app().getString(R.string.issue_warning_overheat).equals(latestToast()));
        ShadowKbvManager.battery = 10;
        waitFor(() -> app().getString(R.string.issue_warning_battery).equals(latestToast()));
        // Holds the battery toast so that a later battery level still under the threshold can be
        // shown to reuse it rather than raise a new one.
        PopupWindow batteryToast = shadowOf(app()).getLatestPopupWindow();
        ShadowKbvManager.battery = 9;
        // Waits until level 9 has reached the manager's latest state. Otherwise the popup check
        // below could pass only because the update had not arrived yet.
        waitFor(() -> KbvManager.getInstance().getLatestRRState().carBatteryLevel == 9);
        assertEquals(batteryToast, shadowOf(app()).getLatestPopupWindow());

        ShadowKbvManager.errorState = 2;
        waitFor(() -> app().getString(R.string.issue_critical_overheat).equals(dialogMessage()));
        // The screen should report error state 2 back to the car as acknowledged when it shows the
        // critical dialog.
        assertEquals(2, ShadowKbvManager.acknowledgedErrorState);
        clickDialogButton(R.id.alert_button_primary);

        ShadowKbvManager.cardFormatted = false;
        waitFor(() -> app().getString(R.string.storage_sd_unformatted).equals(dialogMessage()));
        clickDialogButton(R.id.alert_button_primary);
        // The card is formatted and then unformatted again. The screen should not raise the dialog
        // a second time, and the video view should still be shown.
        ShadowKbvManager.cardFormatted = true;
        waitFor(() -> KbvManager.getInstance().getLatestSDState().sdFormatted);
        ShadowKbvManager.cardFormatted = false;
        waitFor(() -> !KbvManager.getInstance().getLatestSDState().sdFormatted);
        assertEquals(null, dialogMessage());
        assertTrue(stream.findViewById(R.id.gl_render_view).isShown());
    }

    @Test
    public void photoGoesToTheCardWhenItIsUsable() {
        HomeStreamActivity stream = openStream();
        press(stream.findViewById(R.id.layout_take_picture));
        waitFor(() -> app().getString(R.string.toast_took_snapshot).equals(latestToast()));
        // With the card usable, the photo lands only in the card folder and the phone folder stays
        // empty.
        assertEquals(1, ShadowKbvManager.sdFolder().listFiles(File::isFile).length);
        assertEquals(0, ShadowKbvManager.phoneFolder().listFiles(File::isFile).length);
        // Leaving the screen takes the toast with it.
        PopupWindow toast = shadowOf(app()).getLatestPopupWindow();
        assertTrue(toast.isShowing());
        // Tearing down the activity must dismiss a toast that is still showing.
        mController.pause().stop().destroy();
        assertFalse(toast.isShowing());
    }

    @Test
    @Config(shadows = TwoToneReadBack.class)
    public void photoWithoutACardIsTakenFromTheScreen() {
        // With no card inserted, the photo comes from the GL read-back that TwoToneReadBack
        // supplies.
        ShadowKbvManager.cardInserted = false;
        HomeStreamActivity stream = openStream();
        startVideo();
        press(stream.findViewById(R.id.layout_take_picture));
        VideoGLRenderView glView = stream.findViewById(R.id.gl_render_view);
        // Robolectric runs no GL thread, so frames are drawn by hand inside the wait until the
        // snapshot toast appears.
        waitFor(() -> {
            glView.onDrawFrame(null);
            return app().getString(R.string.toast_took_snapshot).equals(latestToast());
        });
        File[] photos = ShadowKbvManager.phoneFolder().listFiles(File::isFile);
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith(".jpg"));
        // The video frame at the decoder's size, whatever the view's, and the right way up.
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // The photo measures 1280 by 720, the decoder size that this setup expects. A point near
        // the top must be red and one near the bottom must be blue, which shows the bottom-first
        // rows were turned the right way up.
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        assertTrue(Color.red(photo.getPixel(640, 10)) > 200 && Color.blue(photo.getPixel(640, 10)) < 50);
        assertTrue(Color.blue(photo.getPixel(640, 710)) > 200 && Color.red(photo.getPixel(640, 710)) < 50);
    }

    /** The GPU's read-back, bottom row first: what was drawn is red above and blue below. */
    @Implements(GLES20.class)
    public static class TwoToneReadBack extends ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // GL read-back returns rows from the bottom up, so the rows written first form the
            // bottom half. Those get blue pixels, bytes 0, 0, 255 in RGBA order with full alpha,
            // and the later rows get red.
            for (int row = 0; row < height; row++) {
                byte[] rgba = row < height / 2 ? new byte[]{0, 0, (byte) 255, (byte) 255} : new byte[]{(byte) 255, 0, 0, (byte) 255};
                // Each put moves the buffer's position forward by 4, so width times height puts
                // fill 4 bytes for every pixel in order.
                for (int column = 0; column < width; column++) {
                    ((ByteBuffer) pixels).put(rgba);
                }
            }
        }
    }

    @Test
    public void screenshotDropsTheAlphaOfEachPixel() {
        // A 3 by 1 RGBA capture holds 12 bytes. After the fourth byte of each pixel is dropped, 9
        // RGB bytes remain.
        HomeStreamActivity stream = openStream();
        ByteBuffer rgba = ByteBuffer.allocate(12);
        rgba.put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        stream.onScreenshotCaptured(rgba, 3, 1);
        KbvManager.KbvRealtimeDecodedVideoFrame frame = stream.onKbvRequestRealtimeDecodedFrame();
        assertArrayEquals(new byte[]{1, 2, 3, 5, 6, 7, 9, 10, 11}, frame.buf);
        // The frame reports 1280 by 720 rather than the 3 by 1 capture, matching the photo test's
        // size.
        assertEquals(1280, frame.width);
        assertEquals(720, frame.height);
    }

    @Test
    public void videoTogglesAndStopsWhenTheScreenPauses() {
        HomeStreamActivity stream = openStream();
        View record = stream.findViewById(R.id.record_indicator_main);
        press(stream.findViewById(R.id.layout_take_video));
        waitFor(() -> KbvManager.isVideoRecordingRemote() && record.getVisibility() == View.VISIBLE
                && !AppTestSupport.<Boolean>field(stream, HomeStreamActivity.class, "mRecordVideoPending"));
        press(stream.findViewById(R.id.layout_take_video));
        waitFor(() -> !KbvManager.isVideoRecordingRemote() && record.getVisibility() == View.INVISIBLE);
        File[] clips = ShadowKbvManager.sdFolder().listFiles(f -> f.getName().endsWith(".h264"));
        assertEquals(1, clips.length);

        // The handset's buttons act on a press, not while held.
        ShadowKbvManager.buttons = KbvManager.KbvRRState.RR_HANDSET_BTN_TOGGLE_VIDEO;
        // The held handset button starts exactly one recording. Real time passes while it is still
        // held, and the recording must still be running afterwards, showing that holding the
        // button does not toggle it again.
        waitFor(KbvManager::isVideoRecordingRemote);
        sleepReal(500);
        assertTrue(KbvManager.isVideoRecordingRemote());
        // Pausing the screen stops the remote recording, which leaves a second .h264 clip on the
        // card.
        mController.pause();
        assertFalse(KbvManager.isVideoRecordingRemote());
        assertEquals(2, ShadowKbvManager.sdFolder().listFiles(f -> f.getName().endsWith(".h264")).length);
        mController.resume();
        // The button is released and the wait lasts until the car's state shows it released. Only
        // after that is the photo button set, so the screen sees a new press.
        ShadowKbvManager.buttons = 0;
        waitFor(() -> KbvManager.getInstance().getLatestRRState().handsetButtonState == 0);
        ShadowKbvManager.buttons = KbvManager.KbvRRState.RR_HANDSET_BTN_TAKE_PHOTO;
        waitFor(() -> ShadowKbvManager.sdFolder().listFiles(f -> f.getName().endsWith(".jpg")).length == 1);
    }

    @Test
    public void cardOrPhoneRule() {
        // {inserted, formatted, lowSpace, locked, recordToSD}: only all good records on the card.
        boolean[][] cases = {{true, true, false, false, true}, {false, true, false, false, true},
                {true, false, false, false, true}, {true, true, true, false, true}, {true, true, false, true, true},
                {true, true, false, false, false}};
        // Each case writes the record-to-card preference with commit, which writes synchronously,
        // so the press below reads the new value. The SD state is then fed directly to the screen.
        HomeStreamActivity stream = openStream();
        for (int i = 0; i < cases.length; i++) {
            boolean[] c = cases[i];
            android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                    .putBoolean("pref_record_to_microsd", c[4]).commit();
            stream.onKbvNotifySDState(sdState(c[0], c[1], c[2], c[3]));
            press(stream.findViewById(R.id.layout_take_video));
            waitFor(() -> KbvManager.isVideoRecordingRemote() || KbvManager.isVideoRecordingLocal());
            // Only case 0 has every condition good, so it alone records remotely. The other cases
            // must fall back to local recording.
            assertEquals("case " + i, i == 0, KbvManager.isVideoRecordingRemote());
            press(stream.findViewById(R.id.layout_take_video));
            // The button takes presses again once the stop has finished.
            waitFor(() -> !KbvManager.isVideoRecordingRemote() && !KbvManager.isVideoRecordingLocal()
                    && !AppTestSupport.<Boolean>field(stream, HomeStreamActivity.class, "mRecordVideoPending"));
        }
    }

    /**
     * KbvStats' constructor is private and takes eight ints. good, dropped and repaired fill the
     * first three slots, and the other five are 0.
     */
    private static KbvManager.KbvStats stats(int good, int dropped, int repaired) {
        try {
            java.lang.reflect.Constructor<KbvManager.KbvStats> constructor = KbvManager.KbvStats.class
                    .getDeclaredConstructor(int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(good, dropped, repaired, 0, 0, 0, 0, 0);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError, so they fail the test instead of being
            // declared as checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * The private constructor puts lowSpace in its second slot and formatted in its third. The
     * call below passes the values in that order, not in the order of this helper's parameters.
     */
    private static KbvManager.KbvSDState sdState(boolean inserted, boolean formatted, boolean lowSpace, boolean locked) {
        try {
            java.lang.reflect.Constructor<KbvManager.KbvSDState> constructor = KbvManager.KbvSDState.class
                    .getDeclaredConstructor(boolean.class, boolean.class, boolean.class, boolean.class, int.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(inserted, lowSpace, formatted, locked, 1000, 2000);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void toolbarHidesAfterFourSecondsAndOpensScreens() {
        HomeStreamActivity stream = openStream();
        View toolbar = stream.findViewById(R.id.bottom_toolbar);
        advance(3900);
        assertEquals(ConstraintSet.PARENT_ID, ((ConstraintLayout.LayoutParams) toolbar.getLayoutParams()).bottomToBottom);
        advance(200);
        assertEquals(ConstraintSet.PARENT_ID, ((ConstraintLayout.LayoutParams) toolbar.getLayoutParams()).topToBottom);
        // Any tap on the screen brings the toolbar back at once.
        touch(stream, 10, 10);
        assertEquals(ConstraintSet.PARENT_ID, ((ConstraintLayout.LayoutParams) toolbar.getLayoutParams()).bottomToBottom);

        // Each toolbar button starts its activity on the press alone. nextStarted reads the class
        // name of the started activity.
        press(stream.findViewById(R.id.layout_media));
        assertEquals(MediaFolderActivity.class.getName(), nextStarted(stream));
        press(stream.findViewById(R.id.layout_settings));
        assertEquals(SettingsRootActivity.class.getName(), nextStarted(stream));
        press(stream.findViewById(R.id.wifi_signal_indicator));
        assertEquals(SettingsWifiActivity.class.getName(), nextStarted(stream));

    }

    /**
     * NATIVE graphics mode is used so that the draw really puts pixels into the bitmap for the
     * alpha checks. The tolerance of 2 allows for rounding of 128.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toolbarBackgroundTakesASetAlphaOnce() {
        ToolbarBackgroundDrawable background = new ToolbarBackgroundDrawable(app());
        Bitmap drawn = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 40, 20);
        background.setAlpha(128);
        background.draw(new Canvas(drawn));
        assertEquals(128, Color.alpha(drawn.getPixel(20, 10)), 2);
        // A later alpha at the same size is not held back by the first.
        background.setAlpha(255);
        drawn.eraseColor(Color.TRANSPARENT);
        background.draw(new Canvas(drawn));
        assertEquals(255, Color.alpha(drawn.getPixel(20, 10)));
    }

    @Test
    public void headsetModeOffersCalibrationOnceAndTheRearCamera() {
        // The first switch to headset mode swaps the main gauge for the two VR gauges and offers
        // calibration. Confirming it opens HeadsetCalibrationActivity.
        HomeStreamActivity stream = openStream();
        View headset = stream.findViewById(R.id.layout_headset);
        press(headset);
        assertEquals(View.VISIBLE, stream.findViewById(R.id.speed_gauge_vrLeft).getVisibility());
        assertEquals(View.VISIBLE, stream.findViewById(R.id.speed_gauge_vrRight).getVisibility());
        assertEquals(View.INVISIBLE, stream.findViewById(R.id.speed_gauge_main).getVisibility());
        assertEquals(app().getString(R.string.headset_calibration_prompt), dialogMessage());
        clickDialogButton(R.id.alert_button_primary);
        assertEquals(HeadsetCalibrationActivity.class.getName(), nextStarted(stream));

        View root = stream.findViewById(R.id.constraint_layout_stream);
        // A tap at half the width and 90 % of the height opens the rear camera preview while
        // headset mode is on.
        touch(stream, root.getWidth() * 0.5f, root.getHeight() * 0.9f);
        assertEquals(RearCameraPreviewActivity.class.getName(), nextStarted(stream));

        press(headset);
        assertEquals(View.VISIBLE, stream.findViewById(R.id.speed_gauge_main).getVisibility());
        assertEquals(View.INVISIBLE, stream.findViewById(R.id.speed_gauge_vrLeft).getVisibility());
        // The second switch into headset mode offers no calibration, and a tap at 10 % of the
        // width opens nothing.
        press(headset);
        assertEquals(null, dialogMessage());
        touch(stream, root.getWidth() * 0.1f, root.getHeight() * 0.9f);
        assertEquals(null, nextStarted(stream));
    }

    @Test
    public void headsetTutorialTakesTwoTapsAndIsRemembered() {
        // Overrides the @Before setting so that the tutorial overlay appears on this screen.
        Settings.setHeadsetTutorialComplete(app(), false);
        HomeStreamActivity stream = openStream();
        TutorialObscureView tutorial = stream.findViewById(R.id.tutorial_obscure_view);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        // The overlay starts below the window's top, as under a status bar.
        tutorial.setTranslationY(40);
        // Draws the overlay once into a bitmap of its own size before any taps are sent.
        tutorial.draw(new Canvas(Bitmap.createBitmap(tutorial.getWidth(), tutorial.getHeight(), Bitmap.Config.ARGB_8888)));
        View button = stream.findViewById(R.id.layout_headset);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Taps on the screen at the button's place: the overlay takes them.
        View window = stream.getWindow().getDecorView();
        // Events go through the decor view in window coordinates, 2 px inside the headset button,
        // so the overlay sits in their path.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0);
        MotionEvent release = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at[0] + 2, at[1] + 2, 0);
        window.dispatchTouchEvent(tap);
        window.dispatchTouchEvent(release);
        idle();
        assertEquals(View.VISIBLE, stream.findViewById(R.id.speed_gauge_vrLeft).getVisibility());
        // The first tap turns VR on through the overlay and moves on to the second message. The
        // expected text is that string with its square brackets removed.
        assertEquals(app().getString(R.string.headset_tutorial_2).replace("[", "").replace("]", ""),
                ((TextView) tutorial.findViewById(R.id.tutorial_content_message)).getText().toString());
        window.dispatchTouchEvent(tap);
        window.dispatchTouchEvent(release);
        idle();
        // The second tap ends the tutorial and turns VR off again, offers no calibration, and
        // stores the tutorial as complete.
        assertEquals(View.GONE, tutorial.getVisibility());
        assertEquals(View.VISIBLE, stream.findViewById(R.id.speed_gauge_main).getVisibility());
        assertEquals(null, dialogMessage());
        assertTrue(Settings.getHeadsetTutorialComplete(app()));
        // Then the button itself takes the tap: VR on, and calibration offered.
        window.dispatchTouchEvent(tap);
        idle();
        assertEquals(View.VISIBLE, stream.findViewById(R.id.speed_gauge_vrLeft).getVisibility());
        assertEquals(app().getString(R.string.headset_calibration_prompt), dialogMessage());
        mController.pause().stop().destroy();
        // A new activity reads the stored flag, so the overlay stays gone.
        HomeStreamActivity again = open(HomeStreamActivity.class, null).get();
        assertEquals(View.GONE, again.findViewById(R.id.tutorial_obscure_view).getVisibility());
    }

    @Test
    public void rearCameraPreviewShowsTheBackCameraAndBackReturns() {
        // The front camera is registered as id 0 and the back camera as id 1, so opening id 1
        // shows that the back camera was chosen.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        ActivityController<RearCameraPreviewActivity> controller = Robolectric.buildActivity(RearCameraPreviewActivity.class).setup();
        RearCameraPreviewActivity preview = controller.get();
        // Without the permission the screen first asks for CAMERA. A pause and resume after the
        // grant lets it open the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ViewGroup content = preview.findViewById(android.R.id.content);
        android.view.SurfaceView surface = (android.view.SurfaceView) content.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates a surface, so each callback is told by hand that
        // the surface exists, which starts the preview.
        for (android.view.SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = field(preview, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());

        // Back finishes the activity, and the pause that follows must release the camera.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void longPressPicksAnEffect() {
        // The down event is never followed by an up, so advancing 1000 ms counts as a long press,
        // which opens the effect list.
        HomeStreamActivity stream = openStream();
        stream.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        advance(1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The list has one row per ShaderEffect value. Row 2 is sepia, and choosing it saves the
        // effect and sets the render view's mEffect.
        assertEquals(VideoGLRenderView.ShaderEffect.values().length, list.getAdapter().getCount());
        assertEquals(app().getString(R.string.shader_sepia), list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        assertEquals(VideoGLRenderView.ShaderEffect.Sepia, Settings.getShaderEffect(app()));
        assertEquals(VideoGLRenderView.ShaderEffect.Sepia, field(stream.findViewById(R.id.gl_render_view), "mEffect"));
    }

    @Test
    public void lostConnectionShowsTheWifiTutorialAndReconnects() {
        HomeStreamActivity stream = openStream();
        View error = stream.findViewById(R.id.wifi_tutorial_frame);
        View reconnect = stream.findViewById(R.id.reconnect_tutorial_frame);
        View video = stream.findViewById(R.id.gl_render_view);
        idle();
        // idle calls on both sides of dropLink let the screen settle and then handle the lost link
        // before the wait begins.
        ShadowKbvManager.dropLink();
        idle();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, video.getVisibility());

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network callbacks registered before the tap are kept, so the wait below can spot the
        // new one that the reconnect attempt registers.
        List<Object> before = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        ViewPager pager = error.findViewById(R.id.tutorial_pager);
        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.tutorial_button1).performClick();
        assertEquals(View.VISIBLE, reconnect.getVisibility());
        assertEquals(View.INVISIBLE, error.getVisibility());
        waitFor(() -> shadowOf(connectivity).getNetworkCallbacks().stream().anyMatch(cb -> !before.contains(cb)));
        // No car is in range, so after 5000 ms the attempt gives up and the Wi-Fi tutorial comes
        // back.
        advance(5000);
        assertEquals(View.VISIBLE, error.getVisibility());

        ((View) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.tutorial_button1).performClick();
        // With one car in range, the second attempt succeeds, and the video view returns while the
        // reconnect frame hides.
        ShadowKbvManager.carsInRange = 1;
        waitFor(() -> video.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, reconnect.getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "com.google.firebase.analytics", shadows = RecordingAnalytics.class)
    public void pausingLogsTheSession() {
        // The events map is static and shared across tests, so it is cleared before this test.
        RecordingAnalytics.events.clear();
        ShadowKbvManager.battery = 80;
        openStream();
        // The session starts with the first state the car sends after the screen resumes.
        ShadowKbvManager.throttle = 10;
        // Waits until the first car state after resume has arrived. The test comment above says
        // that state starts the session and fixes batteryStart at 80.
        waitFor(() -> KbvManager.getInstance().getLatestRRState().throttlePercentage == 10);
        press(mStream.findViewById(R.id.layout_headset));
        // 3000 ms of clock time is expected to log as a duration of 3. The session is logged when
        // the screen pauses.
        advance(3000);
        mController.pause();
        Bundle session = RecordingAnalytics.events.get("Session1");
        assertNotNull(session);
        assertEquals(80, session.getInt("batteryStart"));
        assertEquals(3, session.getInt("duration"));
        assertEquals("Direct", session.getString("connectionType"));
        assertTrue(RecordingAnalytics.events.get("Session2").getBoolean("vrUsed"));
        assertEquals(6, RecordingAnalytics.events.get("Session2").getInt("wifiChannel"));
    }

    /** Keeps the events the app logs, in place of Firebase's upload. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Maps each event name to its bundle. A repeated name overwrites the earlier bundle, so
         * only the last event of each name is kept.
         */
        static final java.util.Map<String, Bundle> events = new java.util.HashMap<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            events.put(name, params);
        }
    }

    @Test
    @Config(shadows = PausingGLThread.class)
    public void liveViewFeedsTheDecoderFromTheConfigOn() {
        // The offsets expect a 4-byte start code, a 9-byte SPS, another start code and then the
        // PPS header at 17. The key-frame entry repeats the SPS and a 4-byte PPS before its slice
        // header at 25.
        HomeStreamActivity stream = openStream();
        startVideo();
        waitFor(() -> mDecoded.size() >= 2);
        // First the codec config (SPS and PPS), then the latest key frame with its IDR slice.
        assertEquals(0x67, mDecoded.get(0)[4] & 0xFF);
        assertEquals(0x68, mDecoded.get(0)[4 + 9 + 4] & 0xFF);
        assertEquals(0x65, mDecoded.get(1)[4 + 9 + 4 + 4 + 4] & 0xFF);
        assertTrue(stream.findViewById(R.id.gl_render_view).isShown());

        // Another screen, then Back: a new decoder gets the stream, again from the config on.
        mController.pause().stop();
        mDecoded.clear();
        mController.restart().start().resume();
        waitFor(() -> mDecoded.size() >= 2);
        assertEquals(0x67, mDecoded.get(0)[4] & 0xFF);
    }

    /**
     * Android's GL thread as far as the screen goes: a paused view gives up its EGL context, so
     * resuming it creates the surface anew; an unpaused view keeps its context when it returns.
     */
    @Implements(VideoGLRenderView.class)
    public static class PausingGLThread extends ShadowGLSurfaceView {
        /**
         * The real GL view is cast to Renderer so the shadow can replay surface creation itself.
         * onSurfaceChanged is given an 8 by 4 size.
         */
        @RealObject
        private GLSurfaceView mView;
        /**
         * Set by onPause and cleared by the next onResume, so a resume without a pause before it
         * replays nothing.
         */
        private boolean mContextLost;

        @Implementation
        protected void onPause() {
            mContextLost = true;
        }

        @Implementation
        protected void onResume() {
            if (mContextLost) {
                mContextLost = false;
                ((GLSurfaceView.Renderer) mView).onSurfaceCreated(null, null);
                ((GLSurfaceView.Renderer) mView).onSurfaceChanged(null, 8, 4);
            }
        }
    }

    @Test
    public void feedingParsesSpsAndPpsAndDropsFramesBeforeThem() {
        // The link is dropped and the kept units are cleared, so the decoder receives only the
        // units fed below.
        HomeStreamActivity stream = openStream();
        idle();
        ShadowKbvManager.dropLink();
        idle();
        // Drops the units the manager kept while no decoder was there.
        KbvManager.getInstance().toggleRealtimeVideoStreaming(false);
        startVideo();
        byte[] pFrame = {0, 0, 0, 1, 0x41, 9, 9, 9};
        // This P frame arrives before any SPS or PPS and must be dropped, which is why only three
        // buffers are expected.
        stream.feedH264VideoData(0, 1000, pFrame, pFrame.length);
        byte[] config = {0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4, 5, 0, 0, 0, 1, 0x65, 6, 7};
        stream.feedH264VideoData(1, 2000, config, config.length);
        stream.feedH264VideoData(2, 3000, pFrame, pFrame.length);
        waitFor(() -> mDecoded.size() == 3);
        // The config is queued as its own input first, then the whole unit, then the later P
        // frame. mSpsBuffer and mPpsBuffer each hold the bytes shown, read by reflection from
        // H264VideoActivity.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4, 5, 0}, mDecoded.get(0));
        assertArrayEquals(config, mDecoded.get(1));
        assertArrayEquals(pFrame, mDecoded.get(2));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 2, 3}, (byte[]) field(stream, H264VideoActivity.class, "mSpsBuffer"));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68, 4, 5, 0}, (byte[]) field(stream, H264VideoActivity.class, "mPpsBuffer"));
    }

}
