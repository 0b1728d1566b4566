/*
 * Drives the app's start-up screens under Robolectric, with ShadowKbvManager's static fields
 * deciding how many cars a scan finds, what code a connect returns, and the car's battery,
 * firmware, temperature and error readings. Each test launches SplashActivity, FirstRunActivity,
 * FirmwareUpdateActivity or a settings screen, then waits on the main looper until a dialog
 * appears or an activity start is queued. It then asserts on that dialog's message, the started
 * intent, values saved in Settings or the link state of the KbvManager instance. The before-hook
 * marks onboarding done, so most tests go straight to scanning. The helpers at the end trap
 * System.exit and let wall-clock time pass for work that runs off the main looper.
 */
package com.landaria.realracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.landaria.kbvandroid.KbvManager;
import com.landaria.kbvandroid.ShadowKbvManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Start and connect: onboarding, scanning and connecting, the Wi-Fi help, the crash notice,
 * firmware update and recovery, and the app going to the background (J2-J5, J27, J30).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTestSupport {

    /**
     * Runs before every test, so the splash screen skips onboarding unless a test clears the flag
     * itself, as the first-launch test does.
     */
    @Before
    public void onboarded() {
        Settings.setOnboardingComplete(app(), true);
    }

    /**
     * Launches the splash screen through the shared open helper with a plain intent; the overload
     * below takes a prepared intent, such as the relaunch intent from the crash handler.
     */
    private SplashActivity launch() {
        return launch(new Intent(app(), SplashActivity.class));
    }

    private SplashActivity launch(Intent intent) {
        return open(SplashActivity.class, intent).get();
    }

    @Test
    public void firstLaunchShowsOnboardingUntilItsLastButton() {
        // Undoes the before-hook, so the splash screen must route to onboarding instead of
        // scanning.
        Settings.setOnboardingComplete(app(), false);
        // Android ends an activity that finishes in onCreate without resuming it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // nextStarted yields the class name of the activity the splash queued, or null when none
        // was queued; here it must be onboarding.
        assertEquals(FirstRunActivity.class.getName(), nextStarted(splash));
        assertTrue(splash.isFinishing());

        FirstRunActivity firstRun = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        ViewPager pager = firstRun.findViewById(R.id.tutorial_pager);
        int slides = pager.getAdapter().getCount();
        // The tutorial has 15 slides, and the tab dots must match the adapter's count one to one.
        assertEquals(15, slides);
        assertEquals(slides, ((TabLayout) firstRun.findViewById(R.id.firstrun_tab_dots)).getTabCount());

        // The first button on slide index 8 requests the camera permission and leaves onboarding
        // open.
        View headsetSlide = (View) pager.getAdapter().instantiateItem(pager, 8);
        headsetSlide.findViewById(R.id.tutorial_button1).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(firstRun).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(firstRun.isFinishing());
        View welcome = (View) pager.getAdapter().instantiateItem(pager, 0);
        // Slide 0 has its button row gone, so the first slide offers no button to press.
        assertEquals(View.GONE, welcome.findViewById(R.id.tutorial_layout_buttons).getVisibility());

        // Only the last slide's first button finishes onboarding, records completion in Settings
        // and returns to the splash screen.
        View lastSlide = (View) pager.getAdapter().instantiateItem(pager, slides - 1);
        lastSlide.findViewById(R.id.tutorial_button1).performClick();
        assertTrue(firstRun.isFinishing());
        assertEquals(SplashActivity.class.getName(), nextStarted(firstRun));
        assertTrue(Settings.getOnboardingComplete(app()));

        // With no car in range and the flag now saved, a fresh launch queues no other activity, so
        // onboarding is not shown a second time.
        ShadowKbvManager.carsInRange = 0;
        assertNull(nextStarted(launch()));
    }

    @Test
    public void oneCarIsConnectedAndItsInfoSaved() {
        // With the shadow's default scan result no picker appears: the splash connects and moves
        // on to HomeStreamActivity.
        SplashActivity splash = launch();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(HomeStreamActivity.class.getName(), nextStarted(splash));
        assertTrue(KbvManager.getInstance().isConnected());
        // The saved device info lists the name, SKU, firmware and build, then each component's
        // version, in exactly this order and format.
        assertEquals("name=KOBOTIX_RR01, sku=RR-01, firmware=1.12, build=112, Firmware=1.12, Camera=2.1, "
                + "Motor controller=1.4", Settings.getLastDeviceInfoString(app()));
    }

    @Test
    public void twoCarsAreOfferedAndThePickedOneConnected() {
        // Two cars in range make the splash show a list dialog of their names instead of
        // connecting at once.
        ShadowKbvManager.carsInRange = 2;
        SplashActivity splash = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("KOBOTIX_RR01", list.getAdapter().getItem(0));
        assertEquals("KOBOTIX_RR02", list.getAdapter().getItem(1));
        // Picks position 1, so the second car's name must lead the saved device info.
        list.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(HomeStreamActivity.class.getName(), nextStarted(splash));
        assertTrue(Settings.getLastDeviceInfoString(app()).startsWith("name=KOBOTIX_RR02"));
    }

    @Test
    public void aRefusingCarShowsTheCodeAndOkScansAgain() {
        // A refusal of -7 fails every attempt; the message shows the code as 7, without its sign,
        // and the splash makes four attempts before giving up.
        ShadowKbvManager.refusal = -7;
        SplashActivity splash = launch();
        waitFor(() -> dialogMessage() != null);
        assertEquals(app().getString(R.string.splash_connection_failed, 7), dialogMessage());
        assertEquals(4, ShadowKbvManager.connectAttempts);

        // Clearing the refusal before OK lets the renewed scan connect and go on to the home
        // screen.
        ShadowKbvManager.refusal = 0;
        clickDialogButton(R.id.alert_button_primary);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(HomeStreamActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void aCarNeedingRecoveryOffersIt() {
        // KBV_ERROR_MCU_COMMS is the refusal that makes the splash offer recovery rather than show
        // an error code.
        ShadowKbvManager.refusal = KbvManager.KBV_ERROR_MCU_COMMS;
        SplashActivity splash = launch();
        waitFor(() -> dialogMessage() != null);
        assertEquals(app().getString(R.string.splash_attempt_m0_recovery), dialogMessage());
        // Kept so that the wait below can tell the next dialog apart from this one.
        Dialog offer = ShadowDialog.getLatestDialog();

        // No: scanning starts again, and the car refuses again.
        clickDialogButton(R.id.alert_button_support);
        // Waits for a different dialog instance, because the old one still has a message and would
        // satisfy the check at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != offer && dialogMessage() != null);
        clickDialogButton(R.id.alert_button_primary);
        // Accepting the repeated offer starts FirmwareUpdateActivity with the recovery extra set
        // to true.
        Intent recovery = shadowOf(splash).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), recovery.getComponent().getClassName());
        assertTrue(recovery.getBooleanExtra("recovery", false));
    }

    @Test
    public void connectionRetriesFourTimesAndTakesAnInvalidIdentity() {
        // Connects once and then disconnects, so connectToDevice can be called directly on the
        // splash with the first scanned car.
        SplashActivity splash = launch();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        KbvManager.getInstance().disconnectFromDevice();
        KbvManager.KbvDevice car = KbvManager.getInstance().scanForDevices(null)[0];

        ShadowKbvManager.connectAttempts = 0;
        // A refusal of -3 is retried four times and then returned unchanged.
        ShadowKbvManager.refusal = -3;
        assertEquals(-3, splash.connectToDevice(car));
        assertEquals(4, ShadowKbvManager.connectAttempts);

        ShadowKbvManager.connectAttempts = 0;
        // An invalid identity is not retried: the single attempt returns 0, yet the manager still
        // records the error as its last one.
        ShadowKbvManager.refusal = KbvManager.KBV_ERROR_INVALID_IDENT;
        assertEquals(0, splash.connectToDevice(car));
        assertEquals(1, ShadowKbvManager.connectAttempts);
        assertEquals(KbvManager.KBV_ERROR_INVALID_IDENT, KbvManager.getInstance().getLastKbvError());
    }

    @Test
    public void wifiOffWarnsAndIgnoreScansAnyway() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off the splash warns first and does not scan until the primary button is
        // pressed.
        wifi.setWifiEnabled(false);
        SplashActivity splash = launch();
        assertEquals(app().getString(R.string.splash_wifi_not_enabled), dialogMessage());
        // Nothing is queued while the warning is up.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        clickDialogButton(R.id.alert_button_primary);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(HomeStreamActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void noCarForFiveSecondsShowsTheWifiTutorialWhoseButtonRequestsTheCarsNetwork() {
        // With no car in range the Wi-Fi tutorial frame starts invisible, then turns visible after
        // a wait, and the action bar is shown with it.
        ShadowKbvManager.carsInRange = 0;
        SplashActivity splash = launch();
        View tutorial = splash.findViewById(R.id.wifi_tutorial_frame);
        assertEquals(View.INVISIBLE, tutorial.getVisibility());
        waitFor(() -> tutorial.getVisibility() == View.VISIBLE);
        assertTrue(splash.getSupportActionBar().isShowing());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Copies the network callbacks already registered, so the wait below can spot the one that
        // the tutorial button adds.
        List<Object> before = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        View slide = (View) pager.getAdapter().instantiateItem(pager, 0);
        slide.findViewById(R.id.tutorial_button1).performClick();
        // The tutorial's first button must register a new ConnectivityManager network callback,
        // i.e. request a network.
        waitFor(() -> shadowOf(connectivity).getNetworkCallbacks().stream().anyMatch(cb -> !before.contains(cb)));

        // The action bar's help item and media folder item each start their own screen.
        splash.onOptionsItemSelected(new RoboMenuItem(R.id.wifi_action_help));
        assertEquals(SettingsSupportActivity.class.getName(), nextStarted(splash));
        splash.onOptionsItemSelected(new RoboMenuItem(R.id.wifi_action_media_folder));
        assertEquals(MediaFolderActivity.class.getName(), nextStarted(splash));
    }

    @Test
    public void anUncaughtExceptionReopensTheSplashScreenWithANotice() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The app installs CustomExceptionHandler as the default handler; the test calls it
        // directly instead of crashing a thread.
        assertTrue(handler instanceof CustomExceptionHandler);
        SecurityManager before = System.getSecurityManager();
        // ExitTrap turns the handler's System.exit into a SecurityException, caught below, and
        // finally restores the previous manager so that later code in the run can exit as usual.
        System.setSecurityManager(new ExitTrap());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
            // the handler ends the process here
        } finally {
            System.setSecurityManager(before);
        }
        // The handler queues a relaunch of SplashActivity on the application, with the exception's
        // stack trace in the stacktrace extra.
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getStringExtra("stacktrace").contains("boom"));

        // Launched with that intent, the splash shows the recovered-crash notice and starts
        // nothing until OK is pressed.
        SplashActivity splash = launch(reopen);
        assertEquals(app().getString(R.string.splash_recovered_crash), dialogMessage());
        assertNull(shadowOf(splash).peekNextStartedActivity());
        clickDialogButton(R.id.alert_button_primary);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // After OK the splash's intent must no longer carry the uncaughtException extra.
        assertFalse(splash.getIntent().hasExtra("uncaughtException"));
    }

    @Test
    public void recoveryRunsWithProgressAndEndsOnTheSplashScreen() {
        // One intent serves both runs below: recovery mode, with the car refusing connects with
        // the MCU-comms error.
        Intent intent = new Intent(app(), FirmwareUpdateActivity.class).putExtra("recovery", true);
        ShadowKbvManager.refusal = KbvManager.KBV_ERROR_MCU_COMMS;
        // Without the car's link nothing is flashed: the failure message, then the splash screen.
        ShadowKbvManager.dropLink();
        // The reported code is KBV_ERROR_MISC, not the refusal set above, and the progress bar
        // stays at 0.
        FirmwareUpdateActivity failed = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
        waitFor(() -> dialogMessage() != null);
        assertEquals(String.format(app().getString(R.string.update_failed), KbvManager.KBV_ERROR_MISC), dialogMessage());
        assertEquals(0, ((ProgressBar) failed.findViewById(R.id.progress_bar)).getProgress());
        clickDialogButton(R.id.alert_button_primary);
        assertEquals(SplashActivity.class.getName(), nextStarted(failed));

        // With the car back in range, the same recovery intent runs to completion.
        ShadowKbvManager.carsInRange = 1;
        FirmwareUpdateActivity update = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
        ProgressBar progress = update.findViewById(R.id.progress_bar);
        List<Integer> seen = new ArrayList<>();
        // Samples the progress on every poll, so the test can prove it passed through a value
        // strictly between 0 and 100 before the success dialog appeared.
        waitFor(() -> {
            seen.add(progress.getProgress());
            return dialogMessage() != null;
        });
        assertTrue(seen.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, progress.getProgress());
        assertEquals(app().getString(R.string.update_success), dialogMessage());
        // The refusal reads 0 after the recovery, so the car no longer rejects connects.
        assertEquals(0, ShadowKbvManager.refusal);
        // Back does not close the screen while the result dialog is shown; only its button leads
        // to the splash screen.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        clickDialogButton(R.id.alert_button_primary);
        assertEquals(SplashActivity.class.getName(), nextStarted(update));
    }

    @Test
    public void updateIsRefusedOnALowBattery() {
        // With the battery at 40 and firmware build 110, the update screen shows the low-battery
        // message instead of flashing.
        ShadowKbvManager.battery = 40;
        ShadowKbvManager.firmwareBuild = 110;
        connectCar(app());
        Intent intent = new Intent(app(), FirmwareUpdateActivity.class).putExtra("recovery", false);
        FirmwareUpdateActivity update = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
        assertEquals(app().getString(R.string.update_battery_low), dialogMessage());
        clickDialogButton(R.id.alert_button_primary);
        // OK returns to the home stream, and the unchanged build 110 shows that nothing was
        // written.
        assertEquals(HomeStreamActivity.class.getName(), nextStarted(update));
        assertEquals(110, ShadowKbvManager.firmwareBuild);
        // Started with no extras at all, a normal update checks the battery the same way.
        Robolectric.buildActivity(FirmwareUpdateActivity.class, new Intent(app(), FirmwareUpdateActivity.class)).setup();
        // The newest dialog again holds the low-battery message, so a missing recovery extra
        // counts as a normal update.
        assertEquals(app().getString(R.string.update_battery_low), dialogMessage());
    }

    @Test
    public void backgroundDropsTheLinkAndForegroundReconnects() {
        // Initializes ProcessLifecycleOwner, so that stopping the only activity counts as the app
        // going to the background.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<SettingsRootActivity> screen = Robolectric.buildActivity(SettingsRootActivity.class).setup();
        connectCar(screen.get());
        NetworkManager.getInstance().init(screen.get());
        Settings.WifiConfig wifi = Settings.getWifiConfig();
        // Pairs with the car's configured access point and then removes the auto-connected
        // network, setting up the Wi-Fi state that the return to the foreground must restore.
        NetworkManager.getInstance().pairWifi(wifi.apSSID, wifi.apBSSID);
        NetworkManager.getInstance().removeAutoConnectedNetwork();

        // Pausing and stopping the screen, then advancing 1000 ms, must close the native link
        // without finishing the screen.
        screen.pause().stop();
        advance(1000);
        assertFalse(KbvManager.nativeIsConnectedToDevice());
        assertFalse(screen.get().isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Resuming must reconnect the car and register a network callback again.
        screen.start().resume();
        waitFor(() -> KbvManager.getInstance().isConnected());
        waitFor(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void stateChangesAreFilteredAndWarningsLatched() {
        // Collects every state notification and every issue notification the manager delivers, so
        // they can be counted.
        List<KbvManager.KbvRRState> states = new ArrayList<>();
        List<Object> issues = new ArrayList<>();
        KbvManager manager = KbvManager.getInstance();
        manager.addDeviceStateDelegate(new KbvManager.KbvDeviceStateDelegate() {
            public void onKbvNotifySDState(KbvManager.KbvSDState sdState) { }
            public void onKbvNotifyRRState(KbvManager.KbvRRState rrState) { states.add(rrState); }
            public void onKbvNotifyStats(KbvManager.KbvStats stats) { }
        });
        manager.addIssueNotificationDelegate(new KbvManager.KbvIssueNotificationDelegate() {
            public void onKbvNotifyWarning(KbvWarning warning) { issues.add(warning); }
            public void onKbvNotifyFatalError(KbvFatalError fatalError) { issues.add(fatalError); }
        });
        // Battery 10, temperature 55 and error state 1 yield three issues on connect, while the
        // state delegate hears a single update.
        ShadowKbvManager.battery = 10;
        ShadowKbvManager.temperature = 55;
        ShadowKbvManager.errorState = 1;
        manager.setConnectionTarget(manager.scanForDevices(null)[0]);
        manager.connectToDevice();
        waitFor(() -> issues.size() == 3);
        // Waiting longer after the third issue shows that no repeats follow while the readings
        // stay the same.
        sleep(500);
        assertEquals(1, states.size());
        assertEquals(3, issues.size());
        // The car's error state, here 1, is acknowledged back to it.
        assertEquals(1, ShadowKbvManager.acknowledgedErrorState);

        // Error state 3 and a throttle change add the two fatal errors, battery critical and then
        // overheat critical, plus one new state carrying throttle 20.
        ShadowKbvManager.errorState = 3;
        ShadowKbvManager.throttle = 20;
        waitFor(() -> issues.size() == 5);
        assertEquals(KbvManager.KbvIssueNotificationDelegate.KbvFatalError.FATAL_ERROR_BATTERY_CRITICAL, issues.get(3));
        assertEquals(KbvManager.KbvIssueNotificationDelegate.KbvFatalError.FATAL_ERROR_OVERHEAT_CRITICAL, issues.get(4));
        assertEquals(3, ShadowKbvManager.acknowledgedErrorState);
        assertEquals(2, states.size());
        assertEquals(20, states.get(1).throttlePercentage);

        // A link loss resets the latches, so the warnings fire again after the reconnect.
        idle();
        // The idle calls around the drop run the queued main-thread work, and the sleep gives the
        // manager real time to see the loss.
        ShadowKbvManager.dropLink();
        idle();
        sleep(300);
        // Bringing the car back lets the link return, and the same readings add four more issues,
        // for 9 in all.
        ShadowKbvManager.carsInRange = 1;
        waitFor(() -> issues.size() == 9);
    }

    @Test
    public void aLinkLossOutrunsQueuedStateAndAReconnectKeepsOneMonitor() {
        // Records every throttle value delivered to the state delegate.
        List<Integer> throttles = new ArrayList<>();
        KbvManager manager = KbvManager.getInstance();
        manager.addDeviceStateDelegate(new KbvManager.KbvDeviceStateDelegate() {
            public void onKbvNotifySDState(KbvManager.KbvSDState sdState) { }
            public void onKbvNotifyRRState(KbvManager.KbvRRState rrState) { throttles.add(rrState.throttlePercentage); }
            public void onKbvNotifyStats(KbvManager.KbvStats stats) { }
        });
        connectCar(app());
        // The car's news is queued for the main thread, but the link drops before it runs.
        ShadowKbvManager.throttle = 30;
        // The main looper is not run during either pause, so anything the manager posts stays
        // queued.
        pause(300);
        ShadowKbvManager.dropLink();
        pause(400);
        // After the drop the manager holds no latest state, and running the queue afterwards
        // delivers no throttle of 30.
        assertNull(manager.getLatestRRState());
        idle();
        assertFalse(throttles.contains(30));

        // Connecting again while the monitor retries: after a disconnect nothing reconnects.
        ShadowKbvManager.carsInRange = 1;
        // A manual connect succeeds; the native link is still down after the explicit disconnect
        // and 500 ms of real time.
        assertEquals(KbvManager.KBV_ERROR_OK, manager.connectToDevice());
        manager.disconnectFromDevice();
        pause(500);
        assertFalse(KbvManager.nativeIsConnectedToDevice());
    }

    @Test
    public void connectingCopiesThePowerFrequencyOnlyWhenItDiffers() {
        // Under de-rDE the car's power-frequency preference is set to "2" with one apply; a
        // reconnect with the same value adds no further apply.
        RuntimeEnvironment.setQualifiers("de-rDE");
        connectCar(app());
        assertEquals("2", ShadowKbvManager.carPreference("pref_video_isp_power_freq"));
        assertEquals(1, ShadowKbvManager.preferenceApplies);
        KbvManager.getInstance().disconnectFromDevice();
        connectCar(app());
        assertEquals(1, ShadowKbvManager.preferenceApplies);
    }

    @Test
    public void powerFrequencyDefaultsByCountryUnlessChosen() {
        RuntimeEnvironment.setQualifiers("en-rUS");
        // Without a saved choice the locale's country decides: the US gives 60 Hz and Germany
        // gives 50 Hz.
        assertEquals(Settings.VideoConfig.IspPowerFrequency.POWER_FREQ_60Hz, Settings.getPowerFrequency(app()));
        RuntimeEnvironment.setQualifiers("de-rDE");
        assertEquals(Settings.VideoConfig.IspPowerFrequency.POWER_FREQ_50Hz, Settings.getPowerFrequency(app()));
        // A saved "0" overrides the country and reads back as AUTO, even under the US locale.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_streaming_power_frequency", "0").commit();
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals(Settings.VideoConfig.IspPowerFrequency.POWER_FREQ_AUTO, Settings.getPowerFrequency(app()));
    }

    /** Stops System.exit, so the crash handler's last step does not end the test run. */
    @DoNotInstrument
    private static class ExitTrap extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // Throwing here returns control to the catch block in the crash test instead of ending
            // the JVM.
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check passes, so installing this manager blocks nothing but exit.
         */
        @Override
        public void checkPermission(java.security.Permission permission) {
        }
    }

    /**
     * Lets real time pass, then runs whatever the main looper queued meanwhile.
     */
    private static void sleep(long ms) {
        pause(ms);
        idle();
    }

    /** Real time passes while the main thread is busy elsewhere. */
    private static void pause(long ms) {
        // An interruption fails the test instead of letting it go on early.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
