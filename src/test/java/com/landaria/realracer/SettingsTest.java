/*
 * Robolectric tests that open the settings screens while ShadowKbvManager plays the car, and check
 * what the screens show and what they send back. Every test starts from connectCar, run by the
 * @Before method. The tests flip static fields on ShadowKbvManager to simulate card, handset,
 * button and firmware changes, then poll with waitFor until the app's KbvManager state reflects
 * them. What reached the car is read back through ShadowKbvManager.carPreference and
 * sentPreferences. The later tests call the Settings config classes, Tools and
 * EditTextPasswordPreference directly, without going through a screen.
 */
package com.landaria.realracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ScaleGestureDetector;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager.widget.ViewPager;

import com.landaria.kbvandroid.KbvManager;
import com.landaria.kbvandroid.ShadowKbvManager;
import com.landaria.realracer.ui.EditTextPasswordPreference;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screens, support and headset calibration against the stand-in car (J21-J26, J28).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    @Before
    public void connected() {
        // Runs before every test, so later steps such as disconnectFromDevice or the handset and
        // card toggles always start from a connected manager.
        connectCar(app());
    }

    /**
     * Launches the screen through its ActivityController and idles the main looper, so posted work
     * has run before the caller looks up preferences on it.
     */
    private <T extends AppCompatActivity> T openScreen(Class<T> screen) {
        T activity = open(screen, new Intent(app(), screen)).get();
        idle();
        return activity;
    }

    /**
     * Assumes the fragment in fragment_container is a PreferenceFragmentCompat. The unchecked cast
     * lets callers assign the result to any Preference subtype, so a wrong type only fails where
     * the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <P extends Preference> P pref(AppCompatActivity activity, String key) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return (P) ((PreferenceFragmentCompat) fragment).findPreference(key);
    }

    /** The user picks a value in a list or text dialog. */
    private static void choose(ListPreference list, String value) {
        // Mirrors a dialog commit: the value is stored only if the screen's change listener
        // accepts it, so a rejected choice leaves the old value in place.
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    /**
     * Same commit rule as choose, but reports acceptance so tests can assert a rejection, as the
     * SSID and password checks do.
     */
    private static boolean enter(EditTextPreference text, String value) {
        if (text.callChangeListener(value)) {
            text.setText(value);
            return true;
        }
        return false;
    }

    @Test
    public void settingsMenuOpensItsFiveScreens() {
        SettingsRootActivity root = openScreen(SettingsRootActivity.class);
        String[] keys = {"pref_section_streaming", "pref_section_record", "pref_section_car", "pref_section_wifi",
                "pref_section_support"};
        Class<?>[] screens = {SettingsStreamingActivity.class, SettingsRecordActivity.class, SettingsDeviceActivity.class,
                SettingsWifiActivity.class, SettingsSupportActivity.class};
        // The keys and screens arrays are paired by index, so both must stay in the same order for
        // each click to be checked against its own screen.
        for (int i = 0; i < keys.length; i++) {
            pref(root, keys[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(root));
        }
    }

    @Test
    public void streamingShowsTheCarsVideoConfigAndSendsChangesOnBack() {
        SettingsStreamingActivity streaming = openScreen(SettingsStreamingActivity.class);
        SwitchPreferenceCompat wdr = pref(streaming, "pref_streaming_wdr");
        // Initial values come from the car's video config: WDR off, quality "2" and shader "0".
        // The power frequency must match the id the app has stored locally.
        assertFalse(wdr.isChecked());
        assertEquals("2", ((ListPreference) pref(streaming, "pref_streaming_quality")).getValue());
        assertEquals("0", ((ListPreference) pref(streaming, "pref_streaming_shader_effect")).getValue());
        assertEquals(Integer.toString(Settings.getPowerFrequency(app()).id),
                ((ListPreference) pref(streaming, "pref_streaming_power_frequency")).getValue());

        // None of these edits is sent on click; the back press below applies them all at once and
        // then lets the screen finish.
        wdr.performClick();
        choose(pref(streaming, "pref_streaming_quality"), "3");
        pref(streaming, "pref_streaming_zoomed_video").performClick();
        pref(streaming, "pref_streaming_barrel_effect").performClick();
        streaming.onBackPressed();
        assertTrue(streaming.isFinishing());
        assertEquals("true", ShadowKbvManager.carPreference("pref_video_wdr"));
        assertEquals("3", ShadowKbvManager.carPreference("pref_video_realtime_quality"));
        // Zoom and barrel effect are read back through Settings rather than carPreference, so they
        // are checked as stored app settings and not as values sent to the car.
        assertTrue(Settings.getZoomMode(app()));
        assertFalse(Settings.getBarrelEffectEnabled(app()));

        // The power frequency alone is also a change.
        SettingsStreamingActivity again = openScreen(SettingsStreamingActivity.class);
        // Only the power frequency differs from the car's config this time, yet back still sends
        // it.
        choose(pref(again, "pref_streaming_power_frequency"), "2");
        again.onBackPressed();
        assertEquals("2", ShadowKbvManager.carPreference("pref_video_isp_power_freq"));

        // The calibration entry is clicked on a third, freshly opened streaming screen.
        pref(openScreen(SettingsStreamingActivity.class), "pref_streaming_headset_calibration").performClick();
        assertEquals(HeadsetCalibrationActivity.class.getName(), nextStarted(again));
    }

    @Test
    public void streamingChangeWithTheCarGoneShowsTheFailure() {
        SettingsStreamingActivity streaming = openScreen(SettingsStreamingActivity.class);
        pref(streaming, "pref_streaming_wdr").performClick();
        // Disconnecting after the edit but before back makes the apply fail, so the failure dialog
        // appears and the screen stays open.
        KbvManager.getInstance().disconnectFromDevice();
        streaming.onBackPressed();
        assertEquals(app().getString(R.string.pref_config_apply_fail), dialogMessage());
        assertFalse(streaming.isFinishing());
        // Only dismissing the dialog finishes the screen, and the car keeps its old WDR value
        // "false".
        clickDialogButton(R.id.alert_button_primary);
        assertTrue(streaming.isFinishing());
        assertEquals("false", ShadowKbvManager.carPreference("pref_video_wdr"));
    }

    @Test
    public void recordingOptionsFollowTheCardAndReachTheCar() {
        SettingsRecordActivity record = openScreen(SettingsRecordActivity.class);
        SwitchPreferenceCompat toCard = pref(record, "pref_record_to_microsd");
        assertTrue(toCard.isEnabled());
        // With a card present the option is enabled and its summary is empty.
        assertEquals("", toCard.getSummary().toString());
        pref(record, "pref_record_looping").performClick();
        choose(pref(record, "pref_record_length"), "5");
        pref(record, "pref_device_microsd").performClick();
        assertEquals(SettingsSdActivity.class.getName(), nextStarted(record));
        record.onBackPressed();
        assertEquals("true", ShadowKbvManager.carPreference("pref_video_sd_record_looping"));
        assertEquals("5", ShadowKbvManager.carPreference("pref_video_sd_record_length"));

        SettingsSdActivity sd = openScreen(SettingsSdActivity.class);
        // The available figure is 12000 / 1024 = 11.71875, which %.1f renders as "11.7 GB" in the
        // same default locale the app formats with.
        assertEquals("14 GB", pref(sd, "pref_sd_capacity").getSummary().toString());
        assertEquals(String.format("%.1f GB", 12000 / 1024f), pref(sd, "pref_sd_available").getSummary().toString());

        // Setting the flag alone changes nothing in the app. waitFor holds until the manager's
        // latest SD state shows no card, and only then is a new screen opened so that it reads
        // this state.
        ShadowKbvManager.cardInserted = false;
        waitFor(() -> !KbvManager.getInstance().getLatestSDState().sdCardExist);
        SettingsRecordActivity noCard = openScreen(SettingsRecordActivity.class);
        SwitchPreferenceCompat disabled = pref(noCard, "pref_record_to_microsd");
        assertFalse(disabled.isEnabled());
        assertFalse(pref(noCard, "pref_record_length").isEnabled());
        assertFalse(pref(noCard, "pref_device_microsd").isEnabled());
        assertEquals(app().getString(R.string.pref_record_no_microsd), disabled.getSummary().toString());
        // A card that is locked turns the options off too.
        ShadowKbvManager.cardInserted = true;
        // The already open screen follows later SD state changes: reinserting the card re-enables
        // the switch, and locking the card disables it again.
        waitFor(disabled::isEnabled);
        ShadowKbvManager.cardLocked = true;
        waitFor(() -> !disabled.isEnabled());
    }

    @Test
    public void carSwitchesShowAndSendTheCarsConfig() {
        SettingsDeviceActivity car = openScreen(SettingsDeviceActivity.class);
        // These initial checked states come from the car's config.
        assertFalse(((SwitchPreferenceCompat) pref(car, "pref_device_gyro_assist_default")).isChecked());
        assertTrue(((SwitchPreferenceCompat) pref(car, "pref_device_driving_brake")).isChecked());
        assertTrue(((SwitchPreferenceCompat) pref(car, "pref_device_idle_warning")).isChecked());
        pref(car, "pref_device_driving_brake").performClick();
        pref(car, "pref_device_idle_warning").performClick();
        car.onBackPressed();
        assertTrue(car.isFinishing());
        assertEquals("false", ShadowKbvManager.carPreference("pref_device_driving_brake"));
        // The idle warning switch is the inverse of the car's key. It starts checked, is clicked
        // to unchecked, and the car receives pref_device_idle_warning_disabled = "true".
        assertEquals("true", ShadowKbvManager.carPreference("pref_device_idle_warning_disabled"));
    }

    @Test
    public void bindingAControllerPairsWithinTheWindowOrFails() {
        // The handset must first be seen as disconnected, so the bind attempt has a pairing to
        // wait for.
        ShadowKbvManager.handsetConnected = false;
        waitFor(() -> !KbvManager.getInstance().getLatestRRState().handsetConnected);
        SettingsDeviceActivity car = openScreen(SettingsDeviceActivity.class);
        pref(car, "pref_device_bind_controller").performClick();
        String working = app().getString(R.string.pref_device_bind_working);
        assertEquals(working, ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.loading_message)).getText().toString());
        // While an attempt runs, the car's controller pairing is switched on.
        waitFor(() -> "true".equals(ShadowKbvManager.carPreference("pref_device_controller_pairing_enabled")));
        // A handset appearing during the attempt yields the success message, and pairing is
        // switched off again.
        ShadowKbvManager.handsetConnected = true;
        waitFor(() -> app().getString(R.string.pref_device_bind_success).equals(dialogMessage()));
        waitFor(() -> "false".equals(ShadowKbvManager.carPreference("pref_device_controller_pairing_enabled")));
        clickDialogButton(R.id.alert_button_primary);

        // The second attempt gets no handset at all and ends with the failure message, again
        // leaving pairing off.
        ShadowKbvManager.handsetConnected = false;
        waitFor(() -> !KbvManager.getInstance().getLatestRRState().handsetConnected);
        pref(car, "pref_device_bind_controller").performClick();
        waitFor(() -> app().getString(R.string.pref_device_bind_failed).equals(dialogMessage()));
        waitFor(() -> "false".equals(ShadowKbvManager.carPreference("pref_device_controller_pairing_enabled")));

        // Leaving the screen during an attempt ends it quietly, with pairing off again.
        ActivityController<SettingsDeviceActivity> left = open(SettingsDeviceActivity.class,
                new Intent(app(), SettingsDeviceActivity.class));
        // The controller is kept so the screen can be destroyed in the middle of an attempt.
        pref(left.get(), "pref_device_bind_controller").performClick();
        waitFor(() -> "true".equals(ShadowKbvManager.carPreference("pref_device_controller_pairing_enabled")));
        // Destroying the screen mid-attempt must still switch pairing off.
        left.pause().stop().destroy();
        waitFor(() -> "false".equals(ShadowKbvManager.carPreference("pref_device_controller_pairing_enabled")));
    }

    @Test
    public void wifiAccessPointChecksItsInputAndRouterModeIsApplied() throws Exception {
        SettingsWifiActivity wifi = openScreen(SettingsWifiActivity.class);
        // Channel, SSID and password are shown with the values the car reports.
        assertEquals("6", ((ListPreference) pref(wifi, "pref_wifi_channel")).getValue());
        EditTextPreference ssid = pref(wifi, "pref_wifi_ssid");
        assertEquals("KOBOTIX_RR01", ssid.getText());
        EditTextPasswordPreference password = pref(wifi, "pref_wifi_password");
        assertEquals("12345678", password.getText());

        // An SSID that is only the fixed prefix is rejected. The error dialog appears and the
        // stored SSID stays unchanged.
        assertFalse(enter(ssid, "KOBOTIX_"));
        assertEquals(app().getString(R.string.pref_wifi_invalid_ssid), dialogMessage());
        clickDialogButton(R.id.alert_button_primary);
        assertEquals("KOBOTIX_RR01", ssid.getText());
        // A seven-character password is rejected the same way.
        assertFalse(enter(password, "1234567"));
        assertEquals(app().getString(R.string.pref_wifi_invalid_password), dialogMessage());
        clickDialogButton(R.id.alert_button_primary);

        // The prefix cannot be edited away.
        EditText field = new EditText(wifi);
        field.setText("KOBOTIX_AB");
        // The screen's bind listener is not public, so reflection fetches it and attaches it to a
        // standalone EditText, which tests the input filter without opening a dialog.
        java.lang.reflect.Method binder = EditTextPreference.class.getDeclaredMethod("getOnBindEditTextListener");
        binder.setAccessible(true);
        ((EditTextPreference.OnBindEditTextListener) binder.invoke(ssid)).onBindEditText(field);
        // The replace inside the prefix is refused while the append is kept, so "AB" plus "C"
        // yields the prefix followed by "ABC".
        field.getText().replace(0, 3, "XY");
        field.getText().append("C");
        assertEquals("KOBOTIX_ABC", field.getText().toString());

        // Choice "1" switches the car to router mode, which the back press later sends as
        // pref_wifi_device_mode = "true".
        choose(pref(wifi, "pref_wifi_connection_type"), "1");
        ListPreference routers = pref(wifi, "pref_wifi_device_ssid");
        // The router list offers these names as entries, in this order.
        assertEquals("HomeRouter", routers.getEntries()[0].toString());
        assertEquals("Workshop", routers.getEntries()[1].toString());
        choose(routers, "HomeRouter");
        assertTrue(enter(pref(wifi, "pref_wifi_device_password"), "router-pass"));

        wifi.onBackPressed();
        // Applying router mode completes asynchronously. waitFor holds until the success dialog
        // appears, and that dialog names the chosen router.
        waitFor(() -> dialogMessage() != null && dialogMessage().startsWith(app().getString(R.string.pref_wifi_apply_success)));
        assertTrue(dialogMessage().contains("HomeRouter"));
        assertEquals("true", ShadowKbvManager.carPreference("pref_wifi_device_mode"));
        assertEquals("HomeRouter", ShadowKbvManager.carPreference("pref_wifi_device_ssid"));
        assertEquals("router-pass", ShadowKbvManager.carPreference("pref_wifi_device_password"));
        // After switching to router mode, the app is no longer connected to the car.
        assertFalse(KbvManager.getInstance().isConnected());
        clickDialogButton(R.id.alert_button_primary);
        // Confirming the dialog restarts the app at the splash screen with the task cleared.
        Intent restart = shadowOf(wifi).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void supportEntriesOpenWhatTheyName() throws Exception {
        SettingsSupportActivity support = openScreen(SettingsSupportActivity.class);
        // At the default firmware build the update entry is hidden.
        assertFalse(pref(support, "pref_support_firmware_update").isVisible());
        pref(support, "pref_support_how_to_play").performClick();
        idle();
        Fragment tutorial = support.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(tutorial instanceof TutorialFragment);
        // How to play replaces the preferences with a tutorial of 13 pages, and back returns to
        // the preference fragment instead of closing the screen.
        assertEquals(13, ((ViewPager) tutorial.getView().findViewById(R.id.tutorial_pager)).getAdapter().getCount());
        support.onBackPressed();
        idle();
        assertTrue(support.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PreferenceFragmentCompat);

        pref(support, "pref_support_version").performClick();
        assertEquals(SettingsVersionInformationActivity.class.getName(), nextStarted(support));

        // With firmware build 110, a newly opened support screen shows the update entry.
        ShadowKbvManager.firmwareBuild = 110;
        SettingsSupportActivity updatable = openScreen(SettingsSupportActivity.class);
        assertTrue(pref(updatable, "pref_support_firmware_update").isVisible());
        pref(updatable, "pref_support_firmware_update").performClick();
        Intent update = shadowOf(updatable).getNextStartedActivity();
        assertEquals(FirmwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The default passed to getBooleanExtra is true, so a false result proves the screen sets
        // recovery to false explicitly.
        assertFalse(update.getBooleanExtra("recovery", true));
    }

    @Test
    public void contactSupportMailsTheEncryptedDebugInfoOrSaysThereIsNoMailApp() throws Exception {
        SettingsSupportActivity support = openScreen(SettingsSupportActivity.class);
        pref(support, "pref_support_contact").performClick();
        // When no app resolves a mailto SENDTO intent, contacting support only shows the no-mail
        // dialog.
        assertEquals(app().getString(R.string.support_no_mail_client), dialogMessage());
        clickDialogButton(R.id.alert_button_primary);

        // A mail app is registered for the mailto SENDTO intent. The screen then sends
        // ACTION_SEND_MULTIPLE straight to that app's component.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:someone@mail.example")), mail);
        pref(support, "pref_support_contact").performClick();
        Intent email = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("org.example.mail.Compose", email.getComponent().getClassName());
        assertEquals("support@support-desk.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> attachments = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Attachments are shared through the app's FileProvider authority, not as raw file paths.
        assertEquals("com.landaria.realracer.fileProvider", attachments.get(0).getAuthority());

        // The debug archive in the cache dir is encrypted. It is opened with its password, and the
        // extracted text must include the app version and the last device name.
        ZipFile zip = new ZipFile(new File(app().getCacheDir(), "debug-info.zip"));
        assertTrue(zip.isEncrypted());
        zip.setPassword("ZIP_PASSWORD_PLACEHOLDER");
        File out = new File(app().getCacheDir(), "unzipped");
        zip.extractFile("debug-info.txt", out.getPath());
        String info = new String(Files.readAllBytes(new File(out, "debug-info.txt").toPath()));
        assertTrue(info.contains("App version: 23"));
        assertTrue(info.contains("Last device info: name=KOBOTIX_RR01"));
    }

    @Test
    public void versionInformationListsTheAppAndTheCar() {
        SettingsVersionInformationActivity versions = openScreen(SettingsVersionInformationActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) versions.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        androidx.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
        // The screen lists four entries: the app version first, and the car's Camera version at
        // index 2.
        assertEquals(4, screen.getPreferenceCount());
        assertEquals(app().getString(R.string.pref_support_app_version), screen.getPreference(0).getTitle().toString());
        assertEquals("v1.12", screen.getPreference(0).getSummary().toString());
        assertEquals("Camera", screen.getPreference(2).getTitle().toString());
        assertEquals("2.1", screen.getPreference(2).getSummary().toString());
        // Turned, the screen is built again from its restored fragment.
        ActivityController<SettingsVersionInformationActivity> turned = open(SettingsVersionInformationActivity.class,
                new Intent(app(), SettingsVersionInformationActivity.class)).recreate();
        // After recreate, the restored fragment must rebuild the same four entries.
        idle();
        assertEquals(4, ((PreferenceFragmentCompat) turned.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void headsetCalibrationScalesWithinBoundsAndRestoresTheCar() {
        HeadsetCalibrationActivity calibration = openScreen(HeadsetCalibrationActivity.class);
        // Opening calibration makes the car override its disengage-motor setting; the dialog is
        // then dismissed.
        assertEquals("true", ShadowKbvManager.carPreference("pref_device_enable_disengage_motor_override"));
        assertEquals("true", ShadowKbvManager.carPreference("pref_device_override_disengage_motor_value"));
        clickDialogButton(R.id.alert_button_primary);

        // Each state change is awaited before the next one is set, so the calibration sees
        // steering 300, then throttles 1 to 3, then steering 0. After this sequence, onPause saves
        // a scale of 0.96.
        ShadowKbvManager.steering = 300;
        waitFor(() -> KbvManager.getInstance().getLatestRRState().steeringPercentage == 300);
        for (int throttle = 1; throttle <= 3; throttle++) {
            ShadowKbvManager.throttle = throttle;
            final int expected = throttle;
            waitFor(() -> KbvManager.getInstance().getLatestRRState().throttlePercentage == expected);
        }
        ShadowKbvManager.steering = 0;
        waitFor(() -> KbvManager.getInstance().getLatestRRState().steeringPercentage == 0);
        calibration.onPause();
        assertEquals(0.96f, Settings.getVrScale(app()), 0.001f);

        HeadsetCalibrationActivity.MyOnScaleGestureListener pinch = calibration.new MyOnScaleGestureListener();
        // The scale stays within bounds: a pinch factor of 2 leaves it at the upper bound of 1,
        // and a factor of 0.1 at the lower bound of 0.8.
        pinch.onScale(scale(calibration, 2f));
        calibration.onPause();
        assertEquals(1f, Settings.getVrScale(app()), 0.001f);
        pinch.onScale(scale(calibration, 0.1f));
        calibration.onPause();
        assertEquals(0.8f, Settings.getVrScale(app()), 0.001f);

        // The AUX handset button finishes the screen. onDestroy then clears the disengage override
        // and forces gyro steering off through its override.
        ShadowKbvManager.buttons = KbvManager.KbvRRState.RR_HANDSET_BTN_AUX;
        waitFor(calibration::isFinishing);
        calibration.onDestroy();
        assertEquals("false", ShadowKbvManager.carPreference("pref_device_override_disengage_motor_value"));
        assertEquals("true", ShadowKbvManager.carPreference("pref_device_enable_gyro_steering_enabled_override"));
        assertEquals("false", ShadowKbvManager.carPreference("pref_device_override_gyro_steering_enabled_value"));
    }

    /**
     * Overrides getScaleFactor so the pinch listener receives a fixed factor without any touch
     * events.
     */
    private static ScaleGestureDetector scale(HeadsetCalibrationActivity activity, float factor) {
        return new ScaleGestureDetector(activity, null) {
            @Override
            public float getScaleFactor() {
                return factor;
            }
        };
    }

    @Test
    public void configsSendOnlyTheKeysThatChanged() {
        // Writing back an unchanged config sends nothing. Changing one field sends only that key
        // and returns true.
        ShadowKbvManager.sentPreferences.clear();
        Settings.RRConfig rr = Settings.getRRConfig();
        Settings.setRRConfig(rr);
        assertEquals(List.of(), ShadowKbvManager.sentPreferences);
        rr.drivingBrake = false;
        assertTrue(Settings.setRRConfig(rr));
        assertEquals(List.of("pref_device_driving_brake"), ShadowKbvManager.sentPreferences);

        ShadowKbvManager.sentPreferences.clear();
        Settings.VideoConfig video = Settings.getVideoConfig();
        video.sdRecordLength = 5;
        video.wdr = true;
        assertTrue(Settings.setVideoConfig(video));
        // WDR is sent before the record length even though the length was changed first, so the
        // send order is fixed by setVideoConfig and not by the order of edits.
        assertEquals(List.of("pref_video_wdr", "pref_video_sd_record_length"), ShadowKbvManager.sentPreferences);

        ShadowKbvManager.sentPreferences.clear();
        Settings.WifiConfig wifi = Settings.getWifiConfig();
        // A changed BSSID is not sent: only the password key goes out, and the car keeps its own
        // BSSID.
        wifi.apBSSID = "02:00:00:00:00:09";
        wifi.apPassword = "abcdefgh";
        assertTrue(Settings.setWifiConfig(wifi));
        assertEquals(List.of("pref_wifi_password"), ShadowKbvManager.sentPreferences);
        assertEquals("02:4b:42:00:00:01", ShadowKbvManager.carPreference("pref_wifi_bssid"));
    }

    @Test
    public void configEqualsComparesEveryField() {
        // For each config type, the copy constructor yields an equal object, and changing a single
        // field breaks equality.
        Settings.VideoConfig video = Settings.getVideoConfig();
        Settings.VideoConfig videoCopy = new Settings.VideoConfig(video);
        assertTrue(video.equals(videoCopy));
        videoCopy.ispPowerFrequency = Settings.VideoConfig.IspPowerFrequency.POWER_FREQ_50Hz;
        assertFalse(video.equals(videoCopy));

        Settings.WifiConfig wifi = Settings.getWifiConfig();
        Settings.WifiConfig wifiCopy = new Settings.WifiConfig(wifi);
        assertTrue(wifi.equals(wifiCopy));
        wifiCopy.apBSSID = "02:00:00:00:00:09";
        assertFalse(wifi.equals(wifiCopy));

        Settings.RRConfig rr = Settings.getRRConfig();
        Settings.RRConfig rrCopy = new Settings.RRConfig(rr);
        assertTrue(rr.equals(rrCopy));
        rrCopy.overrideGyroSteeringEnabledValue = true;
        assertFalse(rr.equals(rrCopy));
    }

    @Test
    public void stringConversions() {
        // "TRUE" parses as true and "yes" as false.
        assertTrue(Tools.stringToBool("TRUE"));
        assertFalse(Tools.stringToBool("yes"));
        assertEquals(42, Tools.stringToInt("42"));
        try {
            // A string that is not a decimal int throws NumberFormatException instead of returning
            // a default.
            Tools.stringToInt("4x");
            fail();
        } catch (NumberFormatException expected) {
            // not a decimal int
        }
        try {
            // A null input throws NullPointerException instead of returning false.
            Tools.stringToBool(null);
            fail();
        } catch (NullPointerException expected) {
            // a missing setting
        }
        // Matched brackets are removed and the enclosed text is kept.
        assertEquals("Tap Start now", Tools.parseBoldTaggedText("Tap [Start] now").toString());
        // A closing bracket before the opening one, and an opening one never closed, stay text.
        assertEquals("a] b c [d", Tools.parseBoldTaggedText("a] [b] c [d").toString());
    }

    @Test
    public void passwordSummaryHidesTheCharacters() {
        SettingsWifiActivity wifi = openScreen(SettingsWifiActivity.class);
        EditTextPasswordPreference password = pref(wifi, "pref_wifi_password");
        // The eight-character default password shows as eight bullets.
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", password.getSummary().toString());
        // Empty text falls back to the library's "not set" summary, while a new preference with no
        // text set has a null summary.
        password.setText("");
        assertEquals(app().getString(androidx.preference.R.string.not_set), password.getSummary().toString());
        assertNull(new EditTextPasswordPreference(wifi).getSummary());
    }
}
