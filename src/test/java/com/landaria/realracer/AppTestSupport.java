package com.landaria.realracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import com.landaria.kbvandroid.KbvManager;
import com.landaria.kbvandroid.ShadowKbvManager;
import com.landaria.realracer.ui.VideoGLRenderView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the app's tests: waiting on the main looper while the car's threads work,
 * connecting to the stand-in car as the splash screen does, and reading the app's dialogs.
 */
public abstract class AppTestSupport {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, the car's threads running meanwhile. The
     * app's clock is Robolectric's, so it is moved on with the real time that passes.
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            if (waited > 15000) {
                throw new AssertionError("condition not met in time");
            }
            advance(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Real time passes, and the app's clock with it. */
    protected static void sleepReal(long ms) {
        for (long waited = 0; waited < ms; waited += 20) {
            advance(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects to the first car in range the way SplashActivity does (after the manager's init). */
    protected void connectCar(Context context) {
        KbvManager manager = KbvManager.getInstance();
        manager.setConnectionTarget(manager.scanForDevices(null)[0]);
        if (manager.connectToDevice() != 0) {
            throw new AssertionError("the stand-in car refused");
        }
        waitFor(() -> manager.getLatestRRState() != null);
    }

    /**
     * A hardware H.264 decoder in the codec list, working as the codec given, and the video
     * view's GL surface coming up, as on a phone.
     */
    protected static void startDecoder(Activity activity, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder")
                .setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{high})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder("test.avc.decoder", new ShadowMediaCodec.CodecConfig(65536, 65536, codec));
        VideoGLRenderView glView = activity.findViewById(R.id.gl_render_view);
        glView.onSurfaceCreated(null, null);
        glView.onSurfaceChanged(null, 8, 4);
        idle();
    }

    /** The message of the app's latest dialog (Tools.drawCustomButtonDialog), or null. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(R.id.alert_tv_message);
        return message == null ? null : message.getText().toString();
    }

    protected static void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    protected static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Robolectric does not reset a shadow registered through robolectric.properties, and the
     * managers are process-wide singletons: each test starts them afresh, as a new app run does.
     */
    @Before
    public void freshCarSession() {
        ShadowKbvManager.reset();
        KbvManager.getInstance().init(app());
        NetworkManager.getInstance().unpairWifi();
        NetworkManager.getInstance().setDisableAutoConnect(false);
        NetworkManager.getInstance().removeAutoConnectedNetwork();
        // FileProvider keeps the folders it resolved, and each test has its own.
        try {
            java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private final java.util.List<ActivityController<?>> mOpened = new java.util.ArrayList<>();

    /** Opens a screen; it is left (paused, stopped, destroyed) when the test ends. */
    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mOpened.add(controller);
        return controller;
    }

    @After
    public void stopCarSession() {
        for (ActivityController<?> controller : mOpened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyLeft) {
                // the test left it itself
            }
            // The stream screen stops the car's video on a worker when it pauses; that worker
            // ends here, as the screen's own onResume waits for it, before the next test connects.
            if (controller.get() instanceof HomeStreamActivity) {
                Thread pauseWorker = field(controller.get(), "mPauseAsyncTid");
                try {
                    if (pauseWorker != null) {
                        pauseWorker.join();
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        KbvManager.getInstance().disconnectFromDevice();
    }

    /** A private field of the app, read where a rule leaves nothing else to see. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
