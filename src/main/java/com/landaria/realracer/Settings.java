/*
 * Stores app settings in two places and converts between stored text and typed values. Simple
 * app-side values such as the shader effect, onboarding and headset flags, VR scale and last
 * device info go through the default SharedPreferences, one getter or setter per key. Wifi, video
 * and device options go through KbvManager. These are gathered into WifiConfig, VideoConfig and
 * RRConfig value objects. Each set method reloads the stored config, stages a write only for
 * fields that differ, and then makes one KbvManager.applyPreferenceChanges call whose result it
 * returns. Callers are expected to read a config, change fields on it, and pass it back to the
 * matching setter.
 */
package com.landaria.realracer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.landaria.kbvandroid.KbvManager;
import com.landaria.realracer.ui.VideoGLRenderView;

public class Settings {
    private static final String TAG = "Settings";

    /**
     * Keys split by store: the wifi, video-hardware (ISP, WDR, SD record) and device keys are
     * passed to KbvManager, and all others to the default SharedPreferences, so a key's getter and
     * setter must keep using the same store.
     */
    private static final String SETTINGS_KEY_SHADER_EFFECT = "pref_streaming_shader_effect";
    /**
     * This local key is separate from SETTINGS_KEY_VIDEO_ISP_POWER_FREQ, which getVideoConfig
     * reads through KbvManager; neither method reads the other's key, so the two values can
     * differ.
     */
    private static final String SETTINGS_KEY_POWER_FREQUENCY = "pref_streaming_power_frequency";
    private static final String SETTINGS_KEY_VIDEO_REALTIME_QUALITY = "pref_video_realtime_quality";
    private static final String SETTINGS_KEY_VIDEO_ISP_POWER_FREQ = "pref_video_isp_power_freq";
    private static final String SETTINGS_KEY_VIDEO_WDR = "pref_video_wdr";
    private static final String SETTINGS_KEY_VIDEO_SD_RECORD_LOOPING = "pref_video_sd_record_looping";
    private static final String SETTINGS_KEY_VIDEO_SD_RECORD_LENGTH = "pref_video_sd_record_length";
    private static final String SETTINGS_KEY_RECORD_TO_SD = "pref_record_to_microsd";
    private static final String SETTINGS_KEY_ZOOM_MODE = "pref_streaming_zoomed_video";
    private static final String SETTINGS_KEY_BARREL_EFFECT = "pref_streaming_barrel_effect";
    private static final String SETTINGS_KEY_VR_SCALE = "pref_streaming_vr_scale";
    private static final String SETTINGS_KEY_WIFI_AUTO_CHANNEL = "pref_wifi_auto_channel";
    private static final String SETTINGS_KEY_WIFI_CHANNEL = "pref_wifi_channel";
    private static final String SETTINGS_KEY_WIFI_AP_SSID = "pref_wifi_ssid";
    private static final String SETTINGS_KEY_WIFI_AP_BSSID = "pref_wifi_bssid";
    private static final String SETTINGS_KEY_WIFI_AP_PASSWORD = "pref_wifi_password";
    private static final String SETTINGS_KEY_WIFI_STATION_MODE = "pref_wifi_device_mode";
    private static final String SETTINGS_KEY_WIFI_STATION_SSID = "pref_wifi_device_ssid";
    private static final String SETTINGS_KEY_WIFI_STATION_PASSWORD = "pref_wifi_device_password";
    private static final String SETTINGS_KEY_DEVICE_GYRO_DEFAULT = "pref_device_gyro_assist_default";
    private static final String SETTINGS_KEY_DEVICE_DRIVING_BRAKE = "pref_device_driving_brake";
    private static final String SETTINGS_KEY_DEVICE_IDLE_WARNING_DISABLED = "pref_device_idle_warning_disabled";
    private static final String SETTINGS_KEY_DEVICE_CONTROLLER_PAIRING_ENABLED = "pref_device_controller_pairing_enabled";
    private static final String SETTINGS_KEY_DEVICE_ENABLE_DISENGAGE_MOTOR_OVERRIDE = "pref_device_enable_disengage_motor_override";
    private static final String SETTINGS_KEY_DEVICE_ENABLE_GYRO_STEERING_ENABLED_OVERRIDE = "pref_device_enable_gyro_steering_enabled_override";
    private static final String SETTINGS_KEY_DEVICE_OVERRIDE_DISENGAGE_MOTOR_VALUE = "pref_device_override_disengage_motor_value";
    private static final String SETTINGS_KEY_DEVICE_OVERRIDE_GYRO_STEERING_ENABLED_VALUE = "pref_device_override_gyro_steering_enabled_value";
    private static final String SETTINGS_KEY_LAST_DEVICE_INFO = "pref_misc_last_device_info";
    private static final String SETTINGS_KEY_ONBOARDING_COMPLETE = "pref_misc_onboarding_complete";
    private static final String SETTINGS_KEY_HEADSET_CALIBRATION_PROMPT_COMPLETE = "pref_misc_headset_calibration_prompt_complete";
    private static final String SETTINGS_KEY_HEADSET_TUTORIAL_COMPLETE = "pref_misc_headset_tutorial_complete";

    /**
     * Reads the shader id kept as a decimal string and maps it through ShaderEffect.forId; a
     * stored text that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    public static VideoGLRenderView.ShaderEffect getShaderEffect(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is converted to the same string form, so with nothing stored None.id
        // round-trips through toString and parseInt unchanged.
        String id = preferences.getString(SETTINGS_KEY_SHADER_EFFECT, Integer.toString(VideoGLRenderView.ShaderEffect.None.id));
        return VideoGLRenderView.ShaderEffect.forId(Integer.parseInt(id));
    }

    /**
     * Writes the id in the string form getShaderEffect parses; commit() writes synchronously, and
     * the boolean it returns is not checked.
     */
    public static void setShaderEffect(Context context, VideoGLRenderView.ShaderEffect shaderEffect) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(SETTINGS_KEY_SHADER_EFFECT, Integer.toString(shaderEffect.id));
        editor.commit();
    }

    /**
     * Reads false until setOnboardingComplete has committed a value, so a fresh install reports
     * onboarding as not done.
     */
    public static boolean getOnboardingComplete(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_KEY_ONBOARDING_COMPLETE, false);
    }

    public static void setOnboardingComplete(Context context, boolean onboardingComplete) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(SETTINGS_KEY_ONBOARDING_COMPLETE, onboardingComplete);
        editor.commit();
    }

    /**
     * Defaults to false, so the prompt counts as not yet shown until the setter below stores true.
     */
    public static boolean getHeadsetCalibrationPromptComplete(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_KEY_HEADSET_CALIBRATION_PROMPT_COMPLETE, false);
    }

    public static void setHeadsetCalibrationPromptComplete(Context context, boolean calibrationPromptComplete) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(SETTINGS_KEY_HEADSET_CALIBRATION_PROMPT_COMPLETE, calibrationPromptComplete);
        editor.commit();
    }

    /**
     * Defaults to false until setHeadsetTutorialComplete stores a value.
     */
    public static boolean getHeadsetTutorialComplete(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SETTINGS_KEY_HEADSET_TUTORIAL_COMPLETE, false);
    }

    public static void setHeadsetTutorialComplete(Context context, boolean tutorialComplete) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(SETTINGS_KEY_HEADSET_TUTORIAL_COMPLETE, tutorialComplete);
        editor.commit();
    }

    /**
     * Stored as a float, so the key must only ever be written with putFloat; getFloat throws
     * ClassCastException if the stored entry has another type. The default 1f applies when unset.
     */
    public static float getVrScale(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getFloat(SETTINGS_KEY_VR_SCALE, 1f);
    }

    public static void setVrScale(Context context, float scale) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat(SETTINGS_KEY_VR_SCALE, scale);
        editor.commit();
    }

    /**
     * Defaults to true when unset, unlike the zoom mode below, which defaults to false.
     */
    public static boolean getRecordToSD(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTINGS_KEY_RECORD_TO_SD, true);
    }

    public static boolean getZoomMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(SETTINGS_KEY_ZOOM_MODE, false);
    }

    /**
     * Defaults to true, so the barrel effect is on until the preference is explicitly turned off.
     */
    public static boolean getBarrelEffectEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(SETTINGS_KEY_BARREL_EFFECT, true);
    }

    /**
     * Picks a locale-based default frequency and then lets any stored choice override it.
     */
    public static VideoConfig.IspPowerFrequency getPowerFrequency(Context context) {
        // getCountry() gives the locale's region code, for example "US"; a locale without a region
        // gives an empty string, which matches none of the listed codes and keeps the 50 Hz
        // default.
        String country = context.getResources().getConfiguration().locale.getCountry();
        String defaultValue = Integer.toString(VideoConfig.IspPowerFrequency.POWER_FREQ_50Hz.id);

        // Trace: with country "JP" and nothing stored, defaultValue becomes "1"
        // (POWER_FREQ_60Hz.id), and getString returns "1", so POWER_FREQ_60Hz is returned; with
        // "DE" the default stays "2", giving POWER_FREQ_50Hz.
        if (country.contentEquals("CA") || // Canada
            country.contentEquals("JP") || // Japan
            country.contentEquals("KR") || // South Korea
            country.contentEquals("MX") || // Mexico
            country.contentEquals("PH") || // Philippines
            country.contentEquals("TW") || // Taiwan
            country.contentEquals("US")) { // United States
            defaultValue = Integer.toString(VideoConfig.IspPowerFrequency.POWER_FREQ_60Hz.id);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value always wins over the locale default, so changing the device locale has no
        // effect once a frequency has been saved.
        String id = prefs.getString(SETTINGS_KEY_POWER_FREQUENCY, defaultValue);
        // forId returns null for any id other than 0, 1 or 2, so callers can receive null if the
        // stored text is an out-of-range integer.
        return VideoConfig.IspPowerFrequency.forId(Integer.parseInt(id));
    }

    /**
     * Returns an empty string rather than null when no device info has been saved.
     */
    public static String getLastDeviceInfoString(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SETTINGS_KEY_LAST_DEVICE_INFO, "");
    }

    public static void setLastDeviceInfoString(Context context, String device) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(SETTINGS_KEY_LAST_DEVICE_INFO, device);
        editor.commit();
    }

    /**
     * Builds a fresh WifiConfig and overwrites every field from KbvManager, so the constructor
     * defaults never appear in the result; text-to-bool and text-to-int conversion is left to
     * Tools.
     */
    public static WifiConfig getWifiConfig() {
        WifiConfig wc = new WifiConfig();

        wc.autoChannel = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_WIFI_AUTO_CHANNEL));
        wc.channel = Tools.stringToInt(KbvManager.getPreference(SETTINGS_KEY_WIFI_CHANNEL));
        wc.apSSID = KbvManager.getPreference(SETTINGS_KEY_WIFI_AP_SSID);
        wc.apBSSID = KbvManager.getPreference(SETTINGS_KEY_WIFI_AP_BSSID);
        wc.apPassword = KbvManager.getPreference(SETTINGS_KEY_WIFI_AP_PASSWORD);
        wc.stationMode = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_WIFI_STATION_MODE));
        wc.stationSSID = KbvManager.getPreference(SETTINGS_KEY_WIFI_STATION_SSID);
        wc.stationPassword = KbvManager.getPreference(SETTINGS_KEY_WIFI_STATION_PASSWORD);

        return wc;
    }

    /**
     * Compares the wanted config with a freshly read one and calls setPreference only for fields
     * that differ, so unchanged keys are never rewritten. The boolean result comes from the single
     * applyPreferenceChanges call, which is made even when nothing was staged.
     */
    public static boolean setWifiConfig(WifiConfig wc) {
        WifiConfig current = getWifiConfig();

        if (current.autoChannel != wc.autoChannel) {
            KbvManager.setPreference(SETTINGS_KEY_WIFI_AUTO_CHANNEL, Tools.boolToString(wc.autoChannel));
        }

        if (current.channel != wc.channel) {
            KbvManager.setPreference(SETTINGS_KEY_WIFI_CHANNEL, Tools.intToString(wc.channel));
        }

        // Strings are compared by content with contentEquals rather than by reference;
        // current.apSSID is the receiver, so the value read back must be non-null.
        if (!current.apSSID.contentEquals(wc.apSSID)) {
            KbvManager.setPreference(SETTINGS_KEY_WIFI_AP_SSID, wc.apSSID);
        }

        if (!current.apPassword.contentEquals(wc.apPassword)) {
            KbvManager.setPreference(SETTINGS_KEY_WIFI_AP_PASSWORD, wc.apPassword);
        }

        if (current.stationMode != wc.stationMode) {
            KbvManager.setPreference(SETTINGS_KEY_WIFI_STATION_MODE, Tools.boolToString(wc.stationMode));
        }

        if (!current.stationSSID.contentEquals(wc.stationSSID)) {
            KbvManager.setPreference(SETTINGS_KEY_WIFI_STATION_SSID, wc.stationSSID);
        }

        // Only the seven fields checked above can be staged here; apBSSID is covered by the note
        // that follows.
        if (!current.stationPassword.contentEquals(wc.stationPassword)) {
            KbvManager.setPreference(SETTINGS_KEY_WIFI_STATION_PASSWORD, wc.stationPassword);
        }

        // The AP BSSID is never written back

        return KbvManager.applyPreferenceChanges();
    }

    /**
     * Reads each video key through KbvManager into a new VideoConfig. A stored id with no matching
     * enum constant makes forId return null, so realtimeQuality or ispPowerFrequency can be null
     * afterwards.
     */
    public static VideoConfig getVideoConfig() {
        VideoConfig vc = new VideoConfig();

        vc.realtimeQuality = VideoConfig.VideoQuality.forId(Tools.stringToInt(KbvManager.getPreference(SETTINGS_KEY_VIDEO_REALTIME_QUALITY)));
        vc.ispPowerFrequency = VideoConfig.IspPowerFrequency.forId(Tools.stringToInt(KbvManager.getPreference(SETTINGS_KEY_VIDEO_ISP_POWER_FREQ)));
        vc.wdr = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_VIDEO_WDR));
        vc.sdRecordLooping = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_VIDEO_SD_RECORD_LOOPING));
        vc.sdRecordLength = Tools.stringToInt(KbvManager.getPreference(SETTINGS_KEY_VIDEO_SD_RECORD_LENGTH));

        return vc;
    }

    /**
     * Uses the same diff-then-apply pattern as setWifiConfig; enum fields are compared by identity
     * and written as their numeric id.
     */
    public static boolean setVideoConfig(VideoConfig vc) {
        VideoConfig current = getVideoConfig();

        if (current.realtimeQuality != vc.realtimeQuality) {
            // Trace: if the stored quality is VIDEO_QUALITY_HIGH and vc asks for
            // VIDEO_QUALITY_VERY_HIGH, id 3 is passed to Tools.intToString and staged; equal
            // values stage nothing.
            KbvManager.setPreference(SETTINGS_KEY_VIDEO_REALTIME_QUALITY, Tools.intToString(vc.realtimeQuality.id));
        }

        // This writes the KbvManager ISP key only; the local SharedPreferences frequency read by
        // getPowerFrequency is left untouched.
        if (current.ispPowerFrequency != vc.ispPowerFrequency) {
            KbvManager.setPreference(SETTINGS_KEY_VIDEO_ISP_POWER_FREQ, Tools.intToString(vc.ispPowerFrequency.id));
        }

        if (current.wdr != vc.wdr) {
            KbvManager.setPreference(SETTINGS_KEY_VIDEO_WDR, Tools.boolToString(vc.wdr));
        }

        if (current.sdRecordLooping != vc.sdRecordLooping) {
            KbvManager.setPreference(SETTINGS_KEY_VIDEO_SD_RECORD_LOOPING, Tools.boolToString(vc.sdRecordLooping));
        }

        if (current.sdRecordLength != vc.sdRecordLength) {
            KbvManager.setPreference(SETTINGS_KEY_VIDEO_SD_RECORD_LENGTH, Tools.intToString(vc.sdRecordLength));
        }

        // The result reports whatever applyPreferenceChanges returns, including the case where no
        // field differed.
        return KbvManager.applyPreferenceChanges();
    }

    /**
     * Reads all eight device flags from KbvManager, each converted by Tools.stringToBool.
     */
    public static RRConfig getRRConfig() {
        RRConfig rrc = new RRConfig();

        rrc.gyroSteeringDefault = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_GYRO_DEFAULT));
        rrc.drivingBrake = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_DRIVING_BRAKE));
        rrc.idleDisabled = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_IDLE_WARNING_DISABLED));
        rrc.controllerPairingEnabled = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_CONTROLLER_PAIRING_ENABLED));
        rrc.enableDisengageMotorsOverride = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_ENABLE_DISENGAGE_MOTOR_OVERRIDE));
        rrc.enableGyroSteeringEnabledOverride = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_ENABLE_GYRO_STEERING_ENABLED_OVERRIDE));
        rrc.overrideDisengageMotorValue = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_OVERRIDE_DISENGAGE_MOTOR_VALUE));
        rrc.overrideGyroSteeringEnabledValue = Tools.stringToBool(KbvManager.getPreference(SETTINGS_KEY_DEVICE_OVERRIDE_GYRO_STEERING_ENABLED_VALUE));

        return rrc;
    }

    /**
     * Diffs each of the eight flags against the stored values, stages only changed ones, then
     * applies them once and returns that result.
     */
    public static boolean setRRConfig(RRConfig rrc) {
        RRConfig current = getRRConfig();

        if (current.gyroSteeringDefault != rrc.gyroSteeringDefault) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_GYRO_DEFAULT, Tools.boolToString(rrc.gyroSteeringDefault));
        }

        if (current.drivingBrake != rrc.drivingBrake) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_DRIVING_BRAKE, Tools.boolToString(rrc.drivingBrake));
        }

        if (current.idleDisabled != rrc.idleDisabled) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_IDLE_WARNING_DISABLED, Tools.boolToString(rrc.idleDisabled));
        }

        if (current.controllerPairingEnabled != rrc.controllerPairingEnabled) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_CONTROLLER_PAIRING_ENABLED, Tools.boolToString(rrc.controllerPairingEnabled));
        }

        if (current.enableDisengageMotorsOverride != rrc.enableDisengageMotorsOverride) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_ENABLE_DISENGAGE_MOTOR_OVERRIDE, Tools.boolToString(rrc.enableDisengageMotorsOverride));
        }

        if (current.enableGyroSteeringEnabledOverride != rrc.enableGyroSteeringEnabledOverride) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_ENABLE_GYRO_STEERING_ENABLED_OVERRIDE, Tools.boolToString(rrc.enableGyroSteeringEnabledOverride));
        }

        if (current.overrideDisengageMotorValue != rrc.overrideDisengageMotorValue) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_OVERRIDE_DISENGAGE_MOTOR_VALUE, Tools.boolToString(rrc.overrideDisengageMotorValue));
        }

        if (current.overrideGyroSteeringEnabledValue != rrc.overrideGyroSteeringEnabledValue) {
            KbvManager.setPreference(SETTINGS_KEY_DEVICE_OVERRIDE_GYRO_STEERING_ENABLED_VALUE, Tools.boolToString(rrc.overrideGyroSteeringEnabledValue));
        }

        return KbvManager.applyPreferenceChanges();
    }

    /**
     * Typed view of the video keys read and written through KbvManager by getVideoConfig and
     * setVideoConfig.
     */
    public static class VideoConfig {
        /**
         * Each constant carries the numeric id used in storage; UNKNOWN (-1) is the constructor
         * default rather than a quality level.
         */
        enum VideoQuality {
            VIDEO_QUALITY_UNKNOWN(-1),
            VIDEO_QUALITY_LOW(0),
            VIDEO_QUALITY_MEDIUM(1),
            VIDEO_QUALITY_HIGH(2),
            VIDEO_QUALITY_VERY_HIGH(3);

            public final int id;

            VideoQuality(int id) {
                this.id = id;
            }

            /**
             * Scans the constants in declaration order and returns the first whose id matches, or
             * null if none does; for example, forId(3) gives VIDEO_QUALITY_VERY_HIGH and forId(7)
             * gives null.
             */
            public static VideoQuality forId(int id) {
                for (int i = 0; i < VideoQuality.values().length; i++) {
                    if (VideoQuality.values()[i].id == id) {
                        return VideoQuality.values()[i];
                    }
                }
                return null;
            }
        }

        /**
         * Ids 0 to 2 are the values stored both locally for getPowerFrequency and through
         * KbvManager for the ISP key.
         */
        public enum IspPowerFrequency {
            POWER_FREQ_AUTO(0),
            POWER_FREQ_60Hz(1),
            POWER_FREQ_50Hz(2);

            public final int id;

            IspPowerFrequency(int id) {
                this.id = id;
            }

            /**
             * Linear lookup by id; any value outside 0 to 2 returns null instead of throwing.
             */
            public static IspPowerFrequency forId(int id) {
                for (int i = 0; i < IspPowerFrequency.values().length; i++) {
                    if (IspPowerFrequency.values()[i].id == id) {
                        return IspPowerFrequency.values()[i];
                    }
                }
                return null;
            }
        }

        /**
         * The fields are public and mutable; callers edit them directly before passing the object
         * to setVideoConfig.
         */
        public VideoQuality realtimeQuality;
        public IspPowerFrequency ispPowerFrequency;
        public boolean wdr;
        public boolean sdRecordLooping;
        public int sdRecordLength;

        /**
         * Starts from UNKNOWN quality, AUTO frequency, false flags and length 0; getVideoConfig
         * overwrites every field afterwards.
         */
        VideoConfig() {
            realtimeQuality = VideoQuality.VIDEO_QUALITY_UNKNOWN;
            ispPowerFrequency = IspPowerFrequency.POWER_FREQ_AUTO;
            wdr = false;
            sdRecordLooping = false;
            sdRecordLength = 0;
        }

        /**
         * Copies field by field; all fields are enums or primitives, so the copy can be changed
         * without affecting the original.
         */
        VideoConfig(VideoConfig other) {
            this.realtimeQuality = other.realtimeQuality;
            this.ispPowerFrequency = other.ispPowerFrequency;
            this.wdr = other.wdr;
            this.sdRecordLooping = other.sdRecordLooping;
            this.sdRecordLength = other.sdRecordLength;
        }

        /**
         * This overloads rather than overrides Object.equals, so it is used only when the
         * argument's static type is VideoConfig; hashCode is not tied to it. Enums are compared by
         * identity.
         */
        boolean equals(VideoConfig other) {
            if ((realtimeQuality == other.realtimeQuality) &&
                (wdr == other.wdr) &&
                (sdRecordLooping == other.sdRecordLooping) &&
                (sdRecordLength == other.sdRecordLength) &&
                (ispPowerFrequency == other.ispPowerFrequency)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Typed view of the wifi keys read and written through KbvManager; apBSSID is filled by
     * getWifiConfig but never staged by setWifiConfig.
     */
    public static class WifiConfig {
        public boolean autoChannel;
        public int channel;
        public String apSSID;
        public String apBSSID;
        public String apPassword;
        public boolean stationMode;
        public String stationSSID;
        public String stationPassword;

        /**
         * Strings start as empty rather than null, so contentEquals in equals and setWifiConfig
         * can be called on a freshly built instance.
         */
        WifiConfig() {
            autoChannel = false;
            channel = 0;
            apSSID = "";
            apBSSID = "";
            apPassword = "";
            stationMode = false;
            stationSSID = "";
            stationPassword = "";
        }

        /**
         * Shares the String references with the source; since Java strings are immutable, the
         * copies stay independent.
         */
        WifiConfig(WifiConfig other) {
            this.autoChannel = other.autoChannel;
            this.channel = other.channel;
            this.apSSID = other.apSSID;
            this.apBSSID = other.apBSSID;
            this.apPassword = other.apPassword;
            this.stationMode = other.stationMode;
            this.stationSSID = other.stationSSID;
            this.stationPassword = other.stationPassword;
        }

        /**
         * Also an overload of equals, not an override. It includes apBSSID, so two configs that
         * differ only there count as different even though setWifiConfig would write nothing for
         * that field. Every string on both sides must be non-null.
         */
        boolean equals(WifiConfig other) {
            if ((autoChannel == other.autoChannel) &&
                (channel == other.channel) &&
                (apSSID.contentEquals(other.apSSID)) &&
                (apBSSID.contentEquals(other.apBSSID)) &&
                (apPassword.contentEquals(other.apPassword)) &&
                (stationMode == other.stationMode) &&
                (stationSSID.contentEquals(other.stationSSID)) &&
                (stationPassword.contentEquals(other.stationPassword))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Typed view of the eight device flags handled by getRRConfig and setRRConfig; each field maps
     * to one KbvManager key.
     */
    public static class RRConfig {
        public boolean drivingBrake;
        public boolean idleDisabled;
        public boolean gyroSteeringDefault;
        public boolean controllerPairingEnabled;
        public boolean enableDisengageMotorsOverride;
        public boolean enableGyroSteeringEnabledOverride;
        public boolean overrideDisengageMotorValue;
        public boolean overrideGyroSteeringEnabledValue;

        /**
         * All flags default to false; getRRConfig replaces each one from storage.
         */
        RRConfig() {
            gyroSteeringDefault = false;
            drivingBrake = false;
            idleDisabled = false;
            controllerPairingEnabled = false;
            enableDisengageMotorsOverride = false;
            enableGyroSteeringEnabledOverride = false;
            overrideDisengageMotorValue = false;
            overrideGyroSteeringEnabledValue = false;
        }

        /**
         * Plain field copy; every field is a primitive boolean, so the copy is fully independent.
         */
        RRConfig(RRConfig other) {
            this.gyroSteeringDefault = other.gyroSteeringDefault;
            this.drivingBrake = other.drivingBrake;
            this.idleDisabled = other.idleDisabled;
            this.controllerPairingEnabled = other.controllerPairingEnabled;
            this.enableDisengageMotorsOverride = other.enableDisengageMotorsOverride;
            this.enableGyroSteeringEnabledOverride = other.enableGyroSteeringEnabledOverride;
            this.overrideDisengageMotorValue = other.overrideDisengageMotorValue;
            this.overrideGyroSteeringEnabledValue = other.overrideGyroSteeringEnabledValue;
        }

        /**
         * Overloads equals for RRConfig arguments only and compares all eight flags; the field
         * order here has no effect on the result.
         */
        boolean equals(RRConfig other) {
            if ((drivingBrake == other.drivingBrake) &&
                (idleDisabled == other.idleDisabled) &&
                (gyroSteeringDefault == other.gyroSteeringDefault) &&
                (controllerPairingEnabled == other.controllerPairingEnabled) &&
                (enableDisengageMotorsOverride == other.enableDisengageMotorsOverride) &&
                (enableGyroSteeringEnabledOverride == other.enableGyroSteeringEnabledOverride) &&
                (overrideDisengageMotorValue == other.overrideDisengageMotorValue) &&
                (overrideGyroSteeringEnabledValue == other.overrideGyroSteeringEnabledValue)) {
                return true;
            } else {
                return false;
            }
        }
    }
}
