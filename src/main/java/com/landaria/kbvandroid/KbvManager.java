/*
 * Connects Java code to a native library that scans for, connects to and streams from a device,
 * and hands each native callback (device status, link stats, live H.264 video, saved-video
 * playback, media lists, progress) to sets of registered delegates, mostly by posting to the main
 * thread. A single shared instance holds the latest status, SD, RR and media-list snapshots so
 * that a delegate added later is told the current state at once. A background monitor thread polls
 * the native link every 100 ms. It reconnects while the link is down and reports each connect or
 * drop to the connection delegates. A process lifecycle observer stops the monitor and the native
 * link when the app leaves the foreground and restarts the monitor when it returns.
 * connectToDevice reads settings through the context given to init and dereferences the device
 * given to setConnectionTarget, so those two calls must come first.
 */
package com.landaria.kbvandroid;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.landaria.realracer.Settings;
import com.landaria.realracer.Tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("DefaultLocale")
public class KbvManager {
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int KBV_ERROR_OK = 0;
    /**
     * Result codes returned by connectToDevice and kept for getLastKbvError; the native connect
     * call supplies every value except MISC, which is set here when a link already exists.
     */
    public static final int KBV_ERROR_MISC = -1;
    /**
     * connectToDevice treats this result like OK: the link is kept, the info string is built and
     * the monitor starts, yet getLastKbvError still returns this code.
     */
    public static final int KBV_ERROR_INVALID_IDENT = -1001;
    public static final int KBV_ERROR_MCU_COMMS = -1002;
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class KbvDevice {
        @SuppressWarnings("unused")
        public static final int KBV_DEVICE_TYPE_SONIX = 0;
        public static final int KBV_DEVICE_TYPE_REALTEK = 1;

        /**
         * Index handed to nativeConnectToDevice, both by connectToDevice and by the monitor on
         * each reconnect attempt while the link is down.
         */
        public int deviceIndex;
        public int deviceType;
        public String sku;
        public String deviceName;
        public byte[] uuid;
        public int firmwareBuild;
        public String firmwareVersion;
        /**
         * Used as the first part of the last-device info string after a connect, with the
         * component versions appended to it.
         */
        public String stringRepresentation;

        /**
         * Package-private, so instances come from this package or from native code through JNI,
         * for example as the array that scanForDevicesImpl returns.
         */
        KbvDevice(int deviceIndex, int deviceType, String sku, String deviceName, byte[] uuid, int firmwareBuild,
                  String firmwareVersion, String stringRepresentation) {
            this.deviceIndex = deviceIndex;
            this.deviceType = deviceType;
            this.sku = sku;
            this.deviceName = deviceName;
            // The clone gives each device its own copy of the bytes, so later changes to the
            // caller's array do not reach this device.
            this.uuid = uuid.clone();
            this.firmwareBuild = firmwareBuild;
            this.firmwareVersion = firmwareVersion;
            this.stringRepresentation = stringRepresentation;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static class KbvDeviceStatus {
        /**
         * Bit flags tested one by one against errorState by handleDeviceStatus, so a value of 0x03
         * reports both fatal errors.
         */
        private static final int KBV_ERROR_LOW_VOLTAGE = 0x00000001;
        private static final int KBV_ERROR_OVERHEAT = 0x00000002;

        /**
         * Full status snapshot delivered by native code. handleDeviceStatus splits it into the
         * public SD and RR views, and keeps it whole for the warning and error checks.
         */
        public boolean videoRecordRunning;
        public boolean sdCardExist;
        public boolean sdLowSpace;
        public boolean sdFormatted;
        public boolean sdLocked;
        public int freeSpaceMB;
        public int totalSpaceMB;
        float accelerationX;
        float accelerationY;
        float accelerationZ;
        float velocityX;
        float yaw;
        int temperature;
        int carBatteryLevel;
        int throttlePercentage;
        int steeringPercentage;
        /**
         * Copied into the RR view, but RR comparison leaves it out, so a report that differs from
         * the last one only in timestamp posts no RR notification.
         */
        int timestamp;
        boolean handsetConnected;
        byte handsetButtonState;
        /**
         * A byte, widened to int when it is compared with mLastErrorState and when it is passed to
         * acknowledgeErrorState.
         */
        byte errorState;
        boolean gyroSteeringEnabled;
        boolean disengageMotors;
        int handsetSteeringRate;
        int handsetSteeringTrim;
        int handsetThrottleRate;

        // errorState: 0x0001 = LOW VOLTAGE, 0x0002 = OVERHEAT

        KbvDeviceStatus(boolean videoRecordRunning,
                        boolean sdCardExist,
                        boolean sdLowSpace,
                        boolean sdFormatted,
                        boolean sdLocked,
                        int freeSpaceMB,
                        int totalSpaceMB,
                        float accelerationX,
                        float accelerationY,
                        float accelerationZ,
                        float velocityX,
                        float yaw,
                        int temperature,
                        int carBatteryLevel,
                        int throttlePercentage,
                        int steeringPercentage,
                        int timestamp,
                        byte handsetButtonState,
                        byte errorState,
                        boolean handsetConnected,
                        boolean gyroSteeringEnabled,
                        boolean disengageMotors,
                        int handsetSteeringRate,
                        int handsetSteeringTrim,
                        int handsetThrottleRate) {
            // The parameter order differs from the field order: button state and error state come
            // before handsetConnected. Every constructor call, including one made from native
            // code, must pass its arguments in the parameter order.
            this.videoRecordRunning = videoRecordRunning;
            this.sdCardExist = sdCardExist;
            this.sdLowSpace = sdLowSpace;
            this.sdFormatted = sdFormatted;
            this.sdLocked = sdLocked;
            this.freeSpaceMB = freeSpaceMB;
            this.totalSpaceMB = totalSpaceMB;
            this.accelerationX = accelerationX;
            this.accelerationY = accelerationY;
            this.accelerationZ = accelerationZ;
            this.velocityX = velocityX;
            this.yaw = yaw;
            this.temperature = temperature;
            this.carBatteryLevel = carBatteryLevel;
            this.throttlePercentage = throttlePercentage;
            this.steeringPercentage = steeringPercentage;
            this.timestamp = timestamp;
            this.handsetButtonState = handsetButtonState;
            this.errorState = errorState;
            this.handsetConnected = handsetConnected;
            this.gyroSteeringEnabled = gyroSteeringEnabled;
            this.disengageMotors = disengageMotors;
            this.handsetSteeringRate = handsetSteeringRate;
            this.handsetSteeringTrim = handsetSteeringTrim;
            this.handsetThrottleRate = handsetThrottleRate;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class KbvSDState {
        /**
         * SD-card part of the device status. All six fields take part in equals, so any change in
         * free space posts a new SD notification.
         */
        public boolean sdCardExist;
        public boolean sdLowSpace;
        public boolean sdFormatted;
        public boolean sdLocked;
        public int freeSpaceMB;
        public int totalSpaceMB;

        KbvSDState(boolean sdCardExist, boolean sdLowSpace, boolean sdFormatted, boolean sdLocked, int freeSpaceMB,
                   int totalSpaceMB) {
            this.sdCardExist = sdCardExist;
            this.sdLowSpace = sdLowSpace;
            this.sdFormatted = sdFormatted;
            this.sdLocked = sdLocked;
            this.freeSpaceMB = freeSpaceMB;
            this.totalSpaceMB = totalSpaceMB;
        }

        /**
         * An overload, not an override of Object.equals, so it runs only when the argument's
         * static type is KbvSDState. Hash sets and Objects.equals still compare identity. A null
         * argument throws NullPointerException.
         */
        boolean equals(KbvSDState other) {
            return (other.sdCardExist == sdCardExist) &&
                (other.sdLowSpace == sdLowSpace) && (other.sdFormatted == sdFormatted) &&
                (other.sdLocked == sdLocked) && (other.freeSpaceMB == freeSpaceMB) &&
                (other.totalSpaceMB == totalSpaceMB);
        }

        /**
         * Copies the six SD fields into a new object, so the state handed to delegates shares
         * nothing with the full status that is kept for the issue checks.
         */
        static KbvSDState fromDeviceStatus(KbvDeviceStatus devStatus) {
            return new KbvManager.KbvSDState(devStatus.sdCardExist, devStatus.sdLowSpace, devStatus.sdFormatted,
                    devStatus.sdLocked,  devStatus.freeSpaceMB,  devStatus.totalSpaceMB);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class KbvRRState {
        /**
         * Driving, sensor and handset part of the device status, compared with the previous
         * snapshot to decide whether RR delegates hear of a change.
         */
        public float accelerationX;
        public float accelerationY;
        public float accelerationZ;
        public float velocityX;
        public float yaw;
        public int temperature;
        public int carBatteryLevel;
        public int throttlePercentage;
        public int steeringPercentage;
        public int timestamp;
        public boolean handsetConnected;
        public byte handsetButtonState;
        public int handsetSteeringRate;
        public int handsetSteeringTrim;
        public int handsetThrottleRate;
        public boolean gyroSteeringEnabled;
        /**
         * Masks for handsetButtonState; several bits can be set together, e.g. 0x03 means the
         * video-toggle and photo buttons are both down.
         */
        public static final int RR_HANDSET_BTN_TOGGLE_VIDEO = 0x01;
        public static final int RR_HANDSET_BTN_TAKE_PHOTO = 0x02;
        public static final int RR_HANDSET_BTN_AUX = 0x04;

        KbvRRState(float accelerationX,
                   float accelerationY,
                   float accelerationZ,
                   float velocityX,
                   float yaw,
                   int temperature,
                   int carBatteryLevel,
                   int throttlePercentage,
                   int steeringPercentage,
                   int timestamp,
                   boolean handsetConnected,
                   byte handsetButtonState,
                   boolean gyroSteeringEnabled,
                   int handsetSteeringRate,
                   int handsetSteeringTrim,
                   int handsetThrottleRate) {
            this.accelerationX = accelerationX;
            this.accelerationY = accelerationY;
            this.accelerationZ = accelerationZ;
            this.velocityX = velocityX;
            this.yaw = yaw;
            this.temperature = temperature;
            this.carBatteryLevel = carBatteryLevel;
            this.throttlePercentage = throttlePercentage;
            this.steeringPercentage = steeringPercentage;
            this.timestamp = timestamp;
            this.handsetConnected = handsetConnected;
            this.handsetButtonState = handsetButtonState;
            this.gyroSteeringEnabled = gyroSteeringEnabled;
            this.handsetSteeringRate = handsetSteeringRate;
            this.handsetSteeringTrim = handsetSteeringTrim;
            this.handsetThrottleRate = handsetThrottleRate;
        }

        /**
         * Floats are compared with ==, so a NaN reading never equals itself, and every report that
         * carries one counts as a change. Like the SD overload, this is not Object.equals.
         */
        boolean equals(KbvRRState other) {
            return (other.accelerationX == accelerationX) &&
                    (other.accelerationY == accelerationY) &&
                    (other.accelerationZ == accelerationZ) &&
                    (other.velocityX == velocityX) &&
                    (other.yaw == yaw) &&
                    (other.temperature == temperature) &&
                    (other.carBatteryLevel == carBatteryLevel) &&
                    (other.throttlePercentage == throttlePercentage) &&
                    (other.steeringPercentage == steeringPercentage) &&
                    (other.handsetConnected == handsetConnected) &&
                    (other.handsetButtonState == handsetButtonState) &&
                    (other.gyroSteeringEnabled == gyroSteeringEnabled) &&
                    (other.handsetSteeringRate == handsetSteeringRate) &&
                    (other.handsetSteeringTrim == handsetSteeringTrim) &&
                    (other.handsetThrottleRate == handsetThrottleRate);
        }
        /**
         * Builds the RR view, copying timestamp as well, even though equals ignores it.
         */
        static KbvRRState fromDeviceStatus(KbvDeviceStatus devStatus) {
            return new KbvManager.KbvRRState(devStatus.accelerationX, devStatus.accelerationY,
                devStatus.accelerationZ, devStatus.velocityX, devStatus.yaw, devStatus.temperature,
                devStatus.carBatteryLevel, devStatus.throttlePercentage, devStatus.steeringPercentage,
                devStatus.timestamp, devStatus.handsetConnected, devStatus.handsetButtonState,
                devStatus.gyroSteeringEnabled, devStatus.handsetSteeringRate, devStatus.handsetSteeringTrim,
                devStatus.handsetThrottleRate);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class KbvMediaItem {
        /**
         * Key that every native media call on this item uses; itemEquals compares only this value.
         */
        private int mediaItemIdent;
        /**
         * Null when the native timestamp string does not match the shared format.
         */
        public Date itemTimestamp;
        public String itemLabel;
        public String itemPath;
        public int itemSize;
        public File thumbnailFile;
        public int mediaSource;
        public int mediaType;
        public double mediaDuration;

        public static final int KBV_MEDIA_SOURCE_LOCAL = 0;
        public final static int KBV_MEDIA_SOURCE_SD = 1;

        public static final int KBV_MEDIA_TYPE_VIDEO = 0;
        public static final int KBV_MEDIA_TYPE_IMAGE = 1;

        /**
         * Built by native code. The timestamp string is parsed here with the shared pattern
         * (year-month-day, the letter T, then hours:minutes:seconds), and the thumbnail path is
         * checked against the file system once, at construction.
         */
        KbvMediaItem(int mediaItemIdent, String itemLabel, String itemPath, int itemSize, String itemTimestamp,
                     String thumbnailPath, int mediaSource, int mediaType, double mediaDuration) {
            this.mediaItemIdent = mediaItemIdent;
            try {
                // DateFormat.parse reads from the start of the string, so any text after the
                // seconds is ignored rather than causing a ParseException.
                this.itemTimestamp = ISO8601_DATE_FORMAT.parse(itemTimestamp);
            } catch (ParseException e) {
                this.itemTimestamp = null;
            }
            this.itemLabel = itemLabel;
            this.itemPath = itemPath;
            this.itemSize = itemSize;
            // After this block thumbnailFile is either null or a file that existed when the item
            // was built; a path whose file is absent is dropped to null.
            if (thumbnailPath == null) {
                this.thumbnailFile = null;
            } else {
                thumbnailFile = new File(thumbnailPath);
                if (!thumbnailFile.exists()) {
                    thumbnailFile = null;
                }
            }
            this.mediaSource = mediaSource;
            this.mediaType = mediaType;
            this.mediaDuration = mediaDuration;
        }

        /**
         * Identity check by ident only, for finding the same item in a newer list whatever its
         * other fields hold.
         */
        public boolean itemEquals(KbvMediaItem item) {
            return item.mediaItemIdent == mediaItemIdent;
        }

        /**
         * Full comparison of ident, label, timestamp, thumbnail path, source, type and duration.
         * itemPath and itemSize do not take part. A null label on either side throws
         * NullPointerException through contentEquals.
         */
        public boolean equals(KbvMediaItem item) {
            if (item.mediaItemIdent != mediaItemIdent) {
                return false;
            }
            if (!item.itemLabel.contentEquals(itemLabel)) {
                return false;
            }
            if (!Objects.equals(item.itemTimestamp, itemTimestamp)) {
                return false;
            }
            // Both thumbnails present: the paths must match. Only one present: the items differ.
            // Both null: this check passes.
            if ((thumbnailFile != null) && (item.thumbnailFile != null)) {
                if (!(item.thumbnailFile.getPath().contentEquals(thumbnailFile.getPath()))) {
                    return false;
                }
            } else if ((thumbnailFile == null) != (item.thumbnailFile == null)) {
                return false;
            }
            if (item.mediaSource != mediaSource) {
                return false;
            }
            if (item.mediaType != mediaType) {
                return false;
            }
            if (item.mediaDuration != mediaDuration) {
                return false;
            }

            return true;
        }

        @NonNull
        @Override
        public String toString() {
            // The ident is printed as eight upper-case hex digits, e.g. 255 prints as 000000FF. A
            // null timestamp prints as "null".
            return String.format("ident=%08X, label=%s, date=%s, thumbnail=%s, source=%s, type=%s, duration=%f",
                mediaItemIdent, itemLabel, itemTimestamp, thumbnailFile == null ? "NA" : thumbnailFile.getPath(),
                mediaSource == KBV_MEDIA_SOURCE_SD ? "SD" : "Local", mediaType == KBV_MEDIA_TYPE_VIDEO ? "Video" : "Image",
                mediaDuration);
        }

        /**
         * Reads an item's bytes through the native open, read and close calls keyed by its ident.
         * The open happens in the constructor, so a failed open throws IOException before any read
         * can run.
         */
        public static class KbvMediaItemInputStream extends InputStream {
            private KbvMediaItem mMediaItem;

            public KbvMediaItemInputStream(KbvMediaItem mediaItem) throws IOException {
                mMediaItem = mediaItem;
                if (!KbvManager.openMediaItem(mMediaItem.mediaItemIdent))
                    throw new IOException("Failed to open media item");
            }

            @Override
            public void close() {
                // The native close result is not checked; the stream keeps no open or closed state
                // of its own.
                KbvManager.closeMediaItem(mMediaItem.mediaItemIdent);
            }

            /**
             * Overridden so that one native call fills the requested range, instead of
             * InputStream's default loop of single-byte reads.
             */
            @Override public int read(@NonNull byte[] buf, int nByteOffset, int nByteCount) {
                return KbvManager.readMediaItem(mMediaItem.mediaItemIdent, buf, nByteOffset, nByteCount);
            }

            @SuppressWarnings("NullableProblems")
            @Override public int read(byte[] buf) {
                return KbvManager.readMediaItem(mMediaItem.mediaItemIdent, buf, 0, buf.length);
            }

            /**
             * Any native count other than 1, including 0, is reported as end of stream. The mask
             * keeps byte 0xFF as 255, so a data byte is never mistaken for the -1 end marker.
             */
            @Override public int read() {
                byte[] b = new byte[1];
                if (KbvManager.readMediaItem(mMediaItem.mediaItemIdent, b, 0, 1) != 1)
                    return -1;
                return b[0] & 0xFF;
            }
        }

        /**
         * Whole item contents in one native call, without opening a stream.
         */
        public byte[] readMediaItemContents() {
            return readMediaItemContentsImpl(mediaItemIdent);
        }

        /**
         * Native removal by ident; the cached media list is not changed here.
         */
        public boolean remove() {
            return removeMediaItemImpl(mediaItemIdent);
        }

        /**
         * Shared by every item. The pattern has no zone field, so times are read in the device's
         * default time zone.
         */
        private static SimpleDateFormat ISO8601_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        /**
         * Wraps the native path string in a File; no existence check is made.
         */
        public File getPathForImport() {
            return new File(getPathForImportImpl(mediaItemIdent));
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class KbvStats {
        /**
         * Connection counters from native code, passed to device-state delegates on every report
         * with no change filtering.
         */
        public int goodFrames;
        public int droppedFrames;
        public int repairedFrames;
        public int missedFrames;
        public int outOfOrderPacket;
        public int networkReceivedBytes;
        public int processedOutputBytes;
        public int fecRatio;

        KbvStats(int goodFrames, int droppedFrames, int repairedFrames, int missedFrames, int outOfOrderPacket,
                 int networkReceivedBytes, int processedOutputBytes, int fecRatio) {
            this.goodFrames = goodFrames;
            this.droppedFrames = droppedFrames;
            this.repairedFrames = repairedFrames;
            this.missedFrames = missedFrames;
            this.outOfOrderPacket = outOfOrderPacket;
            this.networkReceivedBytes = networkReceivedBytes;
            this.processedOutputBytes = processedOutputBytes;
            this.fecRatio = fecRatio;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class KbvRealtimeDecodedVideoFrame {
        /**
         * Frame data that a realtime delegate returns to native code through
         * bridgeRequestRealtimeDecodedVideoFrame; the constructor keeps the array reference it is
         * given.
         */
        public byte[] buf;
        public int width;
        public int height;

        public KbvRealtimeDecodedVideoFrame(byte[] buf, int width, int height) {
            this.buf = buf;
            this.width = width;
            this.height = height;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static class KbVideoPlaybackInfo {
        /**
         * Values for playbackState as reported by native getVideoPlaybackInfo and the
         * playback-info callback.
         */
        public final static int KBV_VIDEO_PLAYBACK_STATE_IDLE = 0;
        public final static int KBV_VIDEO_PLAYBACK_STATE_BUFFERING = 1;
        public final static int KBV_VIDEO_PLAYBACK_STATE_PLAYING = 2;
        public final static int KBV_VIDEO_PLAYBACK_STATE_PAUSED = 3;
        public final static int KBV_VIDEO_PLAYBACK_STATE_STOPPED = 4;

        public int playbackState;
        public double duration;
        public double playbackPosition;
        public double frameDuration;

        KbVideoPlaybackInfo(int playbackState, double duration, double playbackPosition, double frameDuration) {
            this.playbackState = playbackState;
            this.duration = duration;
            this.playbackPosition = playbackPosition;
            this.frameDuration = frameDuration;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface KbvConnectionDelegate {
        /**
         * Called on the main thread by the monitor's transitions, or at once on the registering
         * thread by addConnectionDelegate while a connection is active.
         */
        void onKbvConnected(KbvDevice device);
        void onKbvDisconnected(KbvDevice device);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface KbvMediaListDelegate {
        /**
         * The list callback also runs at once on the registering thread, inside the set's lock,
         * when a non-empty cached list exists.
         */
        void onKbvPresentMediaList(KbvMediaItem[] mediaList);
        void onKbvMediaItemUpdated(KbvMediaItem mediaItem);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface KbvDeviceStateDelegate {
        /**
         * SD and RR callbacks arrive on the main thread only when the snapshot changed; stats
         * arrive for every report.
         */
        void onKbvNotifySDState(KbvSDState sdState);
        void onKbvNotifyRRState(KbvRRState rrState);
        void onKbvNotifyStats(KbvStats stats);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface KbVideoPlaybackDelegate {
        /**
         * Playback info is posted to the main thread, while saved video data is delivered on the
         * native caller's thread, under the set's lock.
         */
        void onKbvNotifySavedVideoPlaybackInfo(KbVideoPlaybackInfo videoPlaybackInfo);
        void onKbvFeedSavedVideoData(int frameNo, double frameTime, byte[] buf, int szSample);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface KbvProgressDelegate {
        /**
         * The boolean returned is passed back to native code by bridgeProgressUpdate.
         */
        @SuppressWarnings("UnusedReturnValue")
        boolean onKbvProgressUpdate(double percentComplete);
    }
   /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface KbvRealtimeVideoDelegate {
        /**
         * Called on the native caller's thread for each sample, and also from
         * addRealtimeVideoDelegate with the blocks buffered while no delegate was registered.
         */
        void onKbvFeedRealtimeVideoData(int frameNo, long receiveTime, byte[] buf, int szSample);
        /**
         * Delegates are asked in turn until one returns a non-null frame.
         */
        KbvRealtimeDecodedVideoFrame onKbvRequestRealtimeDecodedFrame();
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public interface KbvIssueNotificationDelegate {
        /**
         * Warnings fire at most once per connection; fatal errors fire each time errorState
         * changes to a value with their bit set.
         */
        enum KbvWarning {
            WARNING_BATTERY_LOW,
            WARNING_OVERHEAT
        }
        void onKbvNotifyWarning(KbvWarning warning);
        enum KbvFatalError {
            FATAL_ERROR_BATTERY_CRITICAL,
            FATAL_ERROR_OVERHEAT_CRITICAL
        }
        void onKbvNotifyFatalError(KbvFatalError fatalError);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private HashSet<KbvConnectionDelegate> mConnectionDelegates = new HashSet<>();
    private HashSet<KbvMediaListDelegate> mMediaListDelegates = new HashSet<>();
    private HashSet<KbvDeviceStateDelegate> mDeviceStateDelegates = new HashSet<>();
    private HashSet<KbvRealtimeVideoDelegate> mRealtimeVideoDelegates = new HashSet<>();
    private HashSet<KbVideoPlaybackDelegate> mVideoPlaybackDelegates = new HashSet<>();
    private HashSet<KbvIssueNotificationDelegate> mIssueNotificationDelegates = new HashSet<>();

    /**
     * Set by prepareItemForSharing and read by bridgeProgressUpdate each time native code reports
     * progress.
     */
    private KbvProgressDelegate mCurrentProgressDelegate = null;

    private static final String TAG = KbvManager.class.getSimpleName();
    /**
     * Sleep between monitor polls; also the interval between reconnect attempts while the link is
     * down.
     */
    private static final int MONITOR_POLL_FREQUENCY_MS = 100;
    /**
     * Compared with carBatteryLevel using <=, so a level of 10 raises the low-battery warning and
     * 11 does not.
     */
    private static final int LOW_VOLTAGE_THRESHOLD = 10;
    /**
     * Compared with temperature using >=, so 55 raises the overheat warning and 54 does not.
     */
    private static final int OVERHEAT_THRESHOLD = 55;

    /**
     * While a connection is active, the new delegate is told the current native link state at once
     * on the calling thread, outside the set's lock. With no active connection it waits for the
     * monitor's next transition.
     */
    public void addConnectionDelegate(KbvConnectionDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mConnectionDelegates) {
            mConnectionDelegates.add(delegate);
        }

        if (mConnectionActive) {
            if (nativeIsConnectedToDevice())
                delegate.onKbvConnected(mConnectionTarget);
            else
                delegate.onKbvDisconnected(mConnectionTarget);
        }
    }

    public void removeConnectionDelegate(KbvConnectionDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mConnectionDelegates) {
            mConnectionDelegates.remove(delegate);
        }
    }

    /**
     * Posts to the main thread. mConnectionTarget is read when the runnable runs, not when it is
     * posted.
     */
    private void iterateConnectionDelegates(boolean connected) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                //noinspection SynchronizeOnNonFinalField
                synchronized (mConnectionDelegates) {
                    for (@SuppressWarnings("unused") KbvManager.KbvConnectionDelegate delegate : mConnectionDelegates) {
                        if (connected) {
                            delegate.onKbvConnected(mConnectionTarget);
                        } else {
                            delegate.onKbvDisconnected(mConnectionTarget);
                        }
                    }
                }
            }
        });
    }

    /**
     * The first delegate registers this side as a native media-manager client. A cached list is
     * replayed at once only when it has entries, so an empty list is never replayed.
     */
    public void addMediaListDelegate(KbvMediaListDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mMediaListDelegates) {
            boolean first = mMediaListDelegates.size() == 0;
            mMediaListDelegates.add(delegate);
            KbvMediaItem[] mediaList = mLatestMediaList;
            if ((mediaList != null) && (mediaList.length > 0)) {
                delegate.onKbvPresentMediaList(mediaList);
            }
            // first is computed before the add, so adding a delegate that is already present to a
            // non-empty set registers no second client.
            if (first)
                addNativeMediaManagerClient();
        }
    }

    /**
     * The native client is removed whenever the set is empty after the removal, including when it
     * was already empty.
     */
    public void removeMediaListDelegate(KbvMediaListDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mMediaListDelegates) {
            mMediaListDelegates.remove(delegate);
            if (mMediaListDelegates.size() == 0)
                removeNativeMediaManagerClient();
        }
    }

    /**
     * Blocks buffered while no delegate was registered go only to the delegate added first; the
     * buffer is then emptied, and later delegates start with live data.
     */
    public void addRealtimeVideoDelegate(KbvRealtimeVideoDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mRealtimeVideoDelegates) {
            mRealtimeVideoDelegates.add(delegate);
            // If mAccumulatedH264 has content, dump it out now
            if (!mAccumulatedH264.isEmpty()) {
                for (AccumulatedH264Block block : mAccumulatedH264) {
                    delegate.onKbvFeedRealtimeVideoData(block.frameNo, block.recvTime, block.buf, block.buf.length);
                }
                mAccumulatedH264.clear();
            }
        }
    }

    public void removeRealtimeVideoDelegate(KbvRealtimeVideoDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mRealtimeVideoDelegates) {
            mRealtimeVideoDelegates.remove(delegate);
        }
    }

    /**
     * Registration only; no playback state is replayed to the new delegate.
     */
    public void addVideoPlaybackDelegate(KbVideoPlaybackDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mVideoPlaybackDelegates) {
            mVideoPlaybackDelegates.add(delegate);
        }
    }

    public void removeVideoPlaybackDelegate(KbVideoPlaybackDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mVideoPlaybackDelegates) {
            mVideoPlaybackDelegates.remove(delegate);
        }
    }

    /**
     * Replays the cached RR state and then the SD state, on the calling thread inside the set's
     * lock.
     */
    public void addDeviceStateDelegate(KbvDeviceStateDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mDeviceStateDelegates) {
            mDeviceStateDelegates.add(delegate);
            KbvRRState rrState = mLatestRRState;
            if (rrState != null) {
                delegate.onKbvNotifyRRState(rrState);
            }
            KbvSDState sdState = mLatestSDState;
            if (sdState != null) {
                delegate.onKbvNotifySDState(sdState);
            }
        }
    }

    public void removeDeviceStateDelegate(KbvDeviceStateDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mDeviceStateDelegates) {
            mDeviceStateDelegates.remove(delegate);
        }
    }

    public void addIssueNotificationDelegate(KbvIssueNotificationDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mIssueNotificationDelegates) {
            mIssueNotificationDelegates.add(delegate);
        }
    }

    public void removeIssueNotificationDelegate(KbvIssueNotificationDelegate delegate) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mIssueNotificationDelegates) {
            mIssueNotificationDelegates.remove(delegate);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static synchronized KbvManager getInstance() {
        if (mInstance == null)
            mInstance = new KbvManager();
        return mInstance;
    }

    private Context mContext;
    /**
     * Resets the shared instance. An active connection is dropped, every cache, warning flag and
     * buffered video block is cleared, and all delegate sets are emptied, so callers must register
     * their delegates again after each init.
     */
    public void init(Context context) {
        mContext = context;
        if (mConnectionActive)
            disconnectFromDevice();
        // Loads the stored info string, so getLastDeviceInfoString has a value before any connect
        // in this run.
        mLastDeviceInfoString = Settings.getLastDeviceInfoString(context);
        mLastKbvError = 0;
        mLastKbvDevicesFound = 0;
        mConnectionTarget = null;
        mLatestMediaList = null;
        mLatestDeviceStatus = null;
        mLatestSDState = null;
        mLatestRRState = null;
        mOverheatWarningFired = false;
        mBatteryWarningFired = false;
        mLastErrorState = 0;
        mAccumulatedH264.clear();
        mConnectionDelegates.clear();
        mMediaListDelegates.clear();
        mDeviceStateDelegates.clear();
        mRealtimeVideoDelegates.clear();
        mVideoPlaybackDelegates.clear();
        mIssueNotificationDelegates.clear();
    }

    public String getLastDeviceInfoString() {
        return mLastDeviceInfoString;
    }

    public int getLastKbvError() {
        return mLastKbvError;
    }

    public int getLastKbvDevicesFound() {
        return mLastKbvDevicesFound;
    }

    /**
     * Registers a process-wide lifecycle observer. ON_STOP stops the monitor and the native link
     * but leaves mConnectionActive set, so the next ON_START starts a fresh monitor. That monitor
     * finds the link down, calls nativeConnectToDevice, and once a later poll sees the link up it
     * reapplies streaming and reports the connect.
     */
    public KbvManager() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_START) {
                    if (mConnectionActive)
                        startConnectionMonitor();
                } else if (event == Lifecycle.Event.ON_STOP) {
                    if (mConnectionActive) {
                        stopConnectionMonitor();
                        nativeDisconnectFromDevice();
                    }
                }
            }
        });
    }

    /**
     * Records how many devices the native scan returned; a null result counts as 0 and is still
     * returned as null.
     */
    public KbvDevice[] scanForDevices(String deviceNamePrefix) {
        KbvDevice[] devices = scanForDevicesImpl(deviceNamePrefix);
        if (devices == null) {
            mLastKbvDevicesFound = 0;
        } else {
            mLastKbvDevicesFound = devices.length;
        }
        return devices;
    }

    public synchronized void setConnectionTarget(KbvDevice device) {
        mConnectionTarget = device;
    }

    private KbvDevice mConnectionTarget = null;

    // Returns one of KbvManager.KBV_ERROR_*
    public synchronized int connectToDevice() {
        // An existing native link is left alone and reported as MISC.
        if (nativeIsConnectedToDevice()) {
            mLastKbvError = KBV_ERROR_MISC;
        } else {
            // Requires setConnectionTarget first; a null target throws NullPointerException here.
            int ret = nativeConnectToDevice(mConnectionTarget.deviceIndex);
            mLastKbvError = ret;
            // Only OK and INVALID_IDENT keep the link; every other code goes to the disconnect
            // branch.
            if ((ret == KBV_ERROR_OK) || (ret == KBV_ERROR_INVALID_IDENT)) {
                mLastDeviceInfoString = mConnectionTarget.stringRepresentation;
                // Versions come as name/value pairs, e.g. {"a","1","b","2"} appends ", a=1, b=2"
                // to the device's string.
                String[] versions = getDeviceComponentVersions();
                if (versions != null) {
                    String componentInfo = "";
                    for (int i = 0; i < versions.length; i += 2) {
                        componentInfo += String.format(", %s=%s", versions[i], versions[i + 1]);
                    }
                    mLastDeviceInfoString += componentInfo;
                }
                // The setting is written only when the new string differs from the stored one.
                String previousDeviceInfoString = Settings.getLastDeviceInfoString(mContext);
                if (!mLastDeviceInfoString.contentEquals(previousDeviceInfoString))
                    Settings.setLastDeviceInfoString(mContext, mLastDeviceInfoString);
                // Copies the stored power frequency into the video configuration when the two
                // differ, before the monitor starts.
                Settings.VideoConfig vc = Settings.getVideoConfig();
                if (Settings.getPowerFrequency(mContext) != vc.ispPowerFrequency) {
                    vc.ispPowerFrequency = Settings.getPowerFrequency(mContext);
                    Settings.setVideoConfig(vc);
                }
                // Each new connection starts with realtime streaming on, whatever was requested
                // before. It is set before the monitor starts, as the monitor's first poll applies it.
                mRealtimeVideoStreamingActive = true; // THE STARTING DEFAULT FOR NEW CONNECTIONS
                // The monitor starts before mConnectionActive is set. Its first poll sees the live
                // link, applies the streaming flag and reports the connect to the connection
                // delegates.
                startConnectionMonitor();
                mConnectionActive = true;
            } else {
                // Any other result calls the native disconnect and leaves the monitor and
                // mConnectionActive unchanged, so the returned code is the only report of the
                // failure.
                nativeDisconnectFromDevice();
            }
        }

        return mLastKbvError;
    }

    /**
     * The monitor is stopped before the native disconnect; otherwise its next poll would find the
     * link down and reconnect. Connection delegates get no disconnected callback on this path.
     */
    public synchronized void disconnectFromDevice() {
        stopConnectionMonitor();
        nativeDisconnectFromDevice();
        mConnectionActive = false;
    }

    /**
     * True only while a connection was requested and the native link is up; after ON_STOP this is
     * false even though the flag stays set.
     */
    public synchronized boolean isConnected() {
        return mConnectionActive && nativeIsConnectedToDevice();
    }

    /**
     * Without an active connection only the flag changes, and connectToDevice resets it to true.
     * With one, buffered blocks are dropped so frames from before the change never reach a later
     * delegate, and the native side is told at once.
     */
    public void toggleRealtimeVideoStreaming(boolean enabled) {
        if (mRealtimeVideoStreamingActive == enabled)
            return;
        mRealtimeVideoStreamingActive = enabled;
        if (mConnectionActive) {
            //noinspection SynchronizeOnNonFinalField
            synchronized (mRealtimeVideoDelegates) {
                mAccumulatedH264.clear();
            }
            nativeToggleRealtimeVideoStreaming(mRealtimeVideoStreamingActive);
        }
    }

    /**
     * mMediaItemLock allows one share at a time. The progress delegate is stored before the native
     * call, so progress reports made during that call find it. The third flag is passed to the
     * native call unchanged.
     */
    public boolean prepareItemForSharing(KbvMediaItem mediaItem, String outputPath, boolean async,
        KbvProgressDelegate progressDelegate) {
        synchronized (mMediaItemLock) {
            mCurrentProgressDelegate = progressDelegate;
            return prepareItemForSharingImpl(mediaItem.mediaItemIdent, outputPath, async);
        }
    }

    /**
     * Latest snapshots, null before the first status report and after a link loss or init.
     */
    public KbvRRState getLatestRRState() { return mLatestRRState; }

    public KbvSDState getLatestSDState() { return mLatestSDState; }

    private static KbvManager mInstance;
    private String mLastDeviceInfoString;
    private int mLastKbvError;
    private int mLastKbvDevicesFound;
    /**
     * Monitor thread, replaced by startConnectionMonitor and cleared by stopConnectionMonitor once
     * the join returns.
     */
    private Thread mConnectionMonitorTid = null;
    /**
     * Set by a successful connectToDevice and cleared by disconnectFromDevice; the lifecycle
     * observer reads it but never changes it.
     */
    private boolean mConnectionActive = false;

    private boolean mLifecycleObserverPause = false;

    /**
     * Applied by the monitor each time the link comes up, so a streaming choice made while
     * connected carries over to reconnects.
     */
    private boolean mRealtimeVideoStreamingActive = false;

    private synchronized void startConnectionMonitor() {
        // A monitor still retrying a dropped link is stopped first, so only one ever polls.
        stopConnectionMonitor();
        mConnectionMonitorTid = new Thread(new ConnectionMonitor());
        mConnectionMonitorTid.start();
    }

    /**
     * interrupt ends the monitor's sleep with InterruptedException, which breaks its loop. join
     * then waits for the thread to finish, so no poll runs after this returns.
     */
    private synchronized void stopConnectionMonitor() {
        if (mConnectionMonitorTid != null) {
            try {
                mConnectionMonitorTid.interrupt();
                mConnectionMonitorTid.join();
                mConnectionMonitorTid = null;
            } catch (Exception e) {
                // Unimportant
            }
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class ConnectionMonitor implements Runnable {
        /**
         * Starts false for each new monitor, so its first poll on a live link counts as a new
         * connection and fires the connected callbacks.
         */
        private boolean mLastConnectedState = false;
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                boolean isConnected = nativeIsConnectedToDevice();

                // Four cases per poll. Link up and not up before: apply streaming and report
                // connected. Link down and up before: clear state and report disconnected. Down
                // and down before: try to reconnect. Up and up before: nothing.
                if (isConnected && !mLastConnectedState) {
                    // Connection has just been established
                    nativeToggleRealtimeVideoStreaming(mRealtimeVideoStreamingActive);
                    iterateConnectionDelegates(true);
                } else if (!isConnected && mLastConnectedState) {
                    // Connection has just failed
                    mLatestDeviceStatus = null;
                    mLatestMediaList = null;
                    mLatestSDState = null;
                    mLatestRRState = null;
                    mOverheatWarningFired = false;
                    mBatteryWarningFired = false;
                    mLastErrorState = 0;
                    iterateConnectionDelegates(false);
                } else if (!isConnected) {
                    // The reconnect result is ignored; the next poll, 100 ms later, checks whether
                    // the link came up.
                    nativeConnectToDevice(mConnectionTarget.deviceIndex);
                }
                mLastConnectedState = isConnected;
                try {
                    Thread.sleep(MONITOR_POLL_FREQUENCY_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Posts go to the main looper in order, so callbacks reach delegates in the order they were
     * posted.
     */
    private void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs on the native caller's thread. SD and RR snapshots are posted only when they change,
     * while the full status is stored and checked on every report.
     */
    private void handleDeviceStatus(KbvDeviceStatus status) {
        KbvSDState sdState = KbvSDState.fromDeviceStatus(status);
        KbvRRState rrState = KbvRRState.fromDeviceStatus(status);
        //noinspection SynchronizeOnNonFinalField
        synchronized (mDeviceStateDelegates) {
            // Delegates are notified only when the snapshot differs from the last one. The posted
            // runnable reads mLatestSDState when it runs, so several changes queued together all
            // deliver the newest state, and none once a link loss has cleared it.
            if ((mLatestSDState == null) || !mLatestSDState.equals(sdState)) {
                mLatestSDState = sdState;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        //noinspection SynchronizeOnNonFinalField
                        synchronized (mDeviceStateDelegates) {
                            KbvSDState latest = mLatestSDState;
                            if (latest == null)
                                return;
                            for (KbvDeviceStateDelegate delegate : mDeviceStateDelegates) {
                                delegate.onKbvNotifySDState(latest);
                            }
                        }
                    }
                });
            }
            if ((mLatestRRState == null) || !mLatestRRState.equals(rrState)) {
                mLatestRRState = rrState;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        //noinspection SynchronizeOnNonFinalField
                        synchronized (mDeviceStateDelegates) {
                            KbvRRState latest = mLatestRRState;
                            if (latest == null)
                                return;
                            for (KbvDeviceStateDelegate delegate : mDeviceStateDelegates) {
                                delegate.onKbvNotifyRRState(latest);
                            }
                        }
                    }
                });
            }
        }
        //noinspection SynchronizeOnNonFinalField
        synchronized (mIssueNotificationDelegates) {
            // Stored on every report, so the posted check always reads the most recent status,
            // even when several runnables are queued.
            mLatestDeviceStatus = status;
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    //noinspection SynchronizeOnNonFinalField
                    synchronized (mIssueNotificationDelegates) {
                        // A link loss since posting clears the status, and nothing is reported.
                        KbvDeviceStatus latest = mLatestDeviceStatus;
                        if (latest == null)
                            return;
                        // Fires once per connection, e.g. readings of 56 then 57 give one warning.
                        // The flag is cleared only by a link loss or init.
                        if ((latest.temperature >= OVERHEAT_THRESHOLD) && !mOverheatWarningFired) {
                            mOverheatWarningFired = true;
                            for (KbvIssueNotificationDelegate delegate : mIssueNotificationDelegates) {
                                delegate.onKbvNotifyWarning(KbvIssueNotificationDelegate.KbvWarning.WARNING_OVERHEAT);
                            }
                        }
                        if ((latest.carBatteryLevel <= LOW_VOLTAGE_THRESHOLD) && !mBatteryWarningFired) {
                            mBatteryWarningFired = true;
                            for (KbvIssueNotificationDelegate delegate : mIssueNotificationDelegates) {
                                delegate.onKbvNotifyWarning(KbvIssueNotificationDelegate.KbvWarning.WARNING_BATTERY_LOW);
                            }
                        }
                        // Reported on each change. For example, 0 to 1 fires battery-critical; 1
                        // to 3 fires battery-critical again along with overheat-critical; 3 to 0
                        // fires nothing but still acknowledges 0 to the native side.
                        if (latest.errorState != mLastErrorState) {
                            mLastErrorState = latest.errorState;
                            if ((latest.errorState & KbvDeviceStatus.KBV_ERROR_LOW_VOLTAGE) != 0) {
                                for (KbvIssueNotificationDelegate delegate : mIssueNotificationDelegates) {
                                    delegate.onKbvNotifyFatalError(KbvIssueNotificationDelegate.KbvFatalError.FATAL_ERROR_BATTERY_CRITICAL);
                                }
                            }
                            if ((latest.errorState & KbvDeviceStatus.KBV_ERROR_OVERHEAT) != 0) {
                                for (KbvIssueNotificationDelegate delegate : mIssueNotificationDelegates) {
                                    delegate.onKbvNotifyFatalError(KbvIssueNotificationDelegate.KbvFatalError.FATAL_ERROR_OVERHEAT_CRITICAL);
                                }
                            }
                            // Runs on the main thread with the issue-delegate lock held, after
                            // every delegate has been told.
                            acknowledgeErrorState(latest.errorState);
                        }
                    }
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // JNI INTERFACE
    /////////////////////////////////////////////////////////////////////////////////////////////////
    public static void bridgePeerDisconnected() {
    }

    /**
     * Static entry points for native code; each forwards to the shared instance through
     * getInstance.
     */
    public static void bridgeNotifyDeviceStatus(@NonNull KbvDeviceStatus status) {
        KbvManager.getInstance().notifyDeviceStatus(status);
    }

    public static void bridgeNotifyConnectionStats(@NonNull KbvStats stats) {
        KbvManager.getInstance().notifyConnectionStats(stats);
    }

    /**
     * Runs on the native thread; delivery or buffering happens before this returns.
     */
    public static void bridgeFeedRealtimeVideoData(int frameNo, long receiveTime, @NonNull byte[] buf, int szSample) {
        KbvManager.getInstance().feedRealtimeVideoData(frameNo, receiveTime, buf, szSample);
    }

    public static KbvRealtimeDecodedVideoFrame bridgeRequestRealtimeDecodedVideoFrame() {
        return KbvManager.getInstance().requestRealtimeDecodedVideoFrame();
    }

    public static void bridgeNotifySavedVideoPlaybackInfo(@NonNull KbVideoPlaybackInfo playbackInfo) {
        KbvManager.getInstance().notifySavedVideoPlaybackInfo(playbackInfo);
    }

    public static void bridgeFeedSavedVideoData(int frameNo, double frameTime, @NonNull byte[] buf, int szSample) {
        KbvManager.getInstance().feedSavedVideoData(frameNo, frameTime, buf, szSample);
    }

    public static void bridgePresentMediaList(@NonNull KbvMediaItem[] mediaList) {
        KbvManager.getInstance().presentMediaList(mediaList);
    }

    public static void bridgeMediaItemUpdated(@NonNull KbvMediaItem mediaItem) {
        KbvManager.getInstance().mediaItemUpdated(mediaItem);
    }

    /**
     * Uses the delegate stored by the latest prepareItemForSharing; its answer goes back to the
     * native caller.
     */
    public static boolean bridgeProgressUpdate(double percentComplete) {
        KbvManager manager = KbvManager.getInstance();
        return manager.mCurrentProgressDelegate.onKbvProgressUpdate(percentComplete);
    }

    private void notifyDeviceStatus(KbvDeviceStatus status) {
        handleDeviceStatus(status);
    }

    /**
     * Every report is posted and the same stats object goes to each delegate; nothing here
     * compares it with the previous report.
     */
    private void notifyConnectionStats(final KbvStats stats) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                //noinspection SynchronizeOnNonFinalField
                synchronized (mDeviceStateDelegates) {
                    for (@SuppressWarnings("unused") KbvManager.KbvDeviceStateDelegate delegate : mDeviceStateDelegates) {
                        delegate.onKbvNotifyStats(stats);
                    }
                }
            }
        });
    }

    /**
     * With delegates present, each sample goes to them at once on this thread, with the native
     * buffer itself. With none, a copy is buffered so the first delegate added later can be fed
     * from the latest parameter sets onward.
     */
    private void feedRealtimeVideoData(int frameNo, long receiveTime, byte[] buf, int szSample) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mRealtimeVideoDelegates) {
            if (mRealtimeVideoDelegates.size() != 0) {
                for (@SuppressWarnings("unused") KbvManager.KbvRealtimeVideoDelegate delegate : mRealtimeVideoDelegates) {
                    delegate.onKbvFeedRealtimeVideoData(frameNo, receiveTime, buf, szSample);
                }
            } else {
                // Reads the NAL unit type from the low five bits of the byte after a four-byte
                // start code. Under H.264, types 7 and 8 are the sequence and picture parameter
                // sets.
                int nalType = buf[4] & 0x1F;
                // A new parameter set makes earlier blocks useless for decoding, so the buffer
                // restarts. For example, blocks typed 1, 5, 1 and then a 7 leave only the 7, and
                // later blocks follow it.
                if ((nalType == 7) || (nalType == 8)) {
                    Log.i(TAG, "clearing mAccumulatedH264");
                    mAccumulatedH264.clear();
                }
                AccumulatedH264Block ab = new AccumulatedH264Block();
                ab.buf = new byte[szSample];
                ab.frameNo = frameNo;
                ab.recvTime = receiveTime;
                // Copied because the block outlives this call and is replayed later; only the
                // first szSample bytes are kept.
                System.arraycopy(buf, 0, ab.buf, 0, szSample);
                mAccumulatedH264.add(ab);
            }
        }
    }

    private KbvRealtimeDecodedVideoFrame requestRealtimeDecodedVideoFrame() {
        KbvRealtimeDecodedVideoFrame frame = null;
        // The first delegate that returns a non-null frame supplies it. HashSet iteration order
        // decides which delegate is asked first.
        //noinspection SynchronizeOnNonFinalField
        synchronized (mRealtimeVideoDelegates) {
            if (mRealtimeVideoDelegates.size() != 0) {
                for (@SuppressWarnings("unused") KbvManager.KbvRealtimeVideoDelegate delegate : mRealtimeVideoDelegates) {
                    frame = delegate.onKbvRequestRealtimeDecodedFrame();
                    if (frame != null)
                        break;
                }
            }
        }
        return frame;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class AccumulatedH264Block {
        byte[] buf;
        int frameNo;
        long recvTime;
    }

    /**
     * Static, shared by every instance; feed, add and toggle all change it only while holding the
     * realtime-delegate lock.
     */
    private static List<AccumulatedH264Block> mAccumulatedH264 = new ArrayList<>();

    /**
     * Posted to the main thread, so delegates receive the playback info after this returns.
     */
    private void notifySavedVideoPlaybackInfo(final KbVideoPlaybackInfo videoPlaybackInfo) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                //noinspection SynchronizeOnNonFinalField
                synchronized (mVideoPlaybackDelegates) {
                    for (@SuppressWarnings("unused") KbvManager.KbVideoPlaybackDelegate delegate : mVideoPlaybackDelegates) {
                        delegate.onKbvNotifySavedVideoPlaybackInfo(videoPlaybackInfo);
                    }
                }
            }
        });
    }

    /**
     * Unlike playback info, saved video data is delivered at once on the native caller's thread.
     */
    private void feedSavedVideoData(int frameNo, double frameTime, byte[] buf, int szSample) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mVideoPlaybackDelegates) {
            for (@SuppressWarnings("unused") KbvManager.KbVideoPlaybackDelegate delegate : mVideoPlaybackDelegates) {
                delegate.onKbvFeedSavedVideoData(frameNo, frameTime, buf, szSample);
            }
        }
    }

    /**
     * Latest snapshots. They are replayed to new delegates and nulled on link loss, which makes
     * queued runnables return early.
     */
    private KbvMediaItem[] mLatestMediaList = null;
    private KbvDeviceStatus mLatestDeviceStatus = null;
    private KbvSDState mLatestSDState = null;
    private KbvRRState mLatestRRState = null;

    /**
     * Locked only by prepareItemForSharing.
     */
    private Object mMediaItemLock = new Object();

    /**
     * Once-per-connection warning flags and the last errorState reported, all reset on link loss
     * and by init.
     */
    private boolean mOverheatWarningFired = false;
    private boolean mBatteryWarningFired = false;
    private int mLastErrorState = 0;

    /**
     * Stores the list and then posts. The runnable reads the cached list when it runs, so several
     * lists arriving together all deliver the newest, and a link loss before it runs suppresses
     * delivery. An empty list is still posted to existing delegates.
     */
    private void presentMediaList(final KbvMediaItem[] mediaList) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mMediaListDelegates) {
            mLatestMediaList = mediaList;
        }
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                //noinspection SynchronizeOnNonFinalField
                synchronized (mMediaListDelegates) {
                    if (mLatestMediaList == null)
                        return;
                    for (@SuppressWarnings("unused") KbvManager.KbvMediaListDelegate delegate : mMediaListDelegates) {
                        delegate.onKbvPresentMediaList(mLatestMediaList);
                    }
                }
            }
        });
    }

    private void mediaItemUpdated(final KbvMediaItem mediaItem) {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mMediaListDelegates) {
            // Replaces the cached entry with the same ident in place, so delegates added later get
            // the updated item. An ident not in the list, or no list presented yet, leaves the
            // cache as it is, but delegates are still notified.
            for (int i = 0; (mLatestMediaList != null) && (i < mLatestMediaList.length); i++) {
                if (mLatestMediaList[i].mediaItemIdent == mediaItem.mediaItemIdent) {
                    mLatestMediaList[i] = mediaItem;
                    break;
                }
            }
        }
        // Posted after the cache update, so a delegate added in between gets the new item in its
        // replayed list and then also gets this update call.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                //noinspection SynchronizeOnNonFinalField
                synchronized (mMediaListDelegates) {
                    for (@SuppressWarnings("unused") KbvManager.KbvMediaListDelegate delegate : mMediaListDelegates) {
                        delegate.onKbvMediaItemUpdated(mediaItem);
                    }
                }
            }
        });
    }

    /**
     * Native methods. Those ending in Impl are wrapped above by instance or item methods that add
     * caching or unwrap the item's ident.
     */
    public static native int initBridge(String filesPath, String cachePath, AssetManager assetManager,
                 String packageName, int versionCode, int hoursOffset);
    public static native KbvDevice[] scanForDevicesImpl(String deviceNamePrefix);
    public static native int nativeConnectToDevice(int deviceIndex);
    public static native boolean nativeDisconnectFromDevice();
    public static native boolean nativeIsConnectedToDevice();
    private static native void addNativeMediaManagerClient();
    private static native void removeNativeMediaManagerClient();
    private static native void updateMediaListImpl();
    public static native void nativeToggleRealtimeVideoStreaming(boolean startRequested);
    /**
     * Unwraps the item's private ident for the native loader; playback then reports through the
     * video-playback delegates.
     */
    public static int loadVideoFile(@NonNull KbvMediaItem mediaItem, double startFrameTime) {
        return loadVideoFileImpl(mediaItem.mediaItemIdent, startFrameTime);
    }
    public static native void unloadVideoFile();
    public static native void playVideoFile();
    public static native void pauseVideoFile();
    public static native boolean seekVideoFile(double frameTime);
    public static native KbVideoPlaybackInfo getVideoPlaybackInfo();
    public static native String[] getWifiSSIDList();
    public static native String[] getDeviceComponentVersions();
    public static native String getPreference(String name);
    public static native boolean setPreference(String name, String value);
    public static native boolean applyPreferenceChanges();
    public static native boolean canUpdateFirmware();
    public static native boolean firmwareNeedsRecovery();
    public static native int updateFirmware(Tools.GenericNativeCallback progressCallback);
    public static native int recoverFirmware(Tools.GenericNativeCallback progressCallback);
    /**
     * Called from the issue-notification runnable after each change of errorState, with the new
     * value, including 0.
     */
    public static native void acknowledgeErrorState(int errorState);
    public static native boolean isVideoRecordingLocal();
    public static native boolean isVideoRecordingRemote();
    public static native int takeVideoSnapshotLocal();
    public static native int takeVideoSnapshotRemote();
    public static native int setVideoRecordingLocal(boolean enable);
    public static native int setVideoRecordingRemote(boolean enable);
    private static native boolean prepareItemForSharingImpl(int mediaItemIdent, String dstPath, boolean useSD);
    // MEDIA ITEM FILE I/O FUNCTION DECLARATIONS - USED BY KbvMediaItemInputStream
    private static native boolean openMediaItem(int mediaItemIdent);
    private static native boolean closeMediaItem(int mediaItemIdent);
    private static native int readMediaItem(int mediaItemIdent, byte[] buf, int offset, int count);
    private static native byte[] readMediaItemContentsImpl(int mediaItemIdent);
    private static native boolean removeMediaItemImpl(int mediaItemIdent);
    private static native String getPathForImportImpl(int mediaItemIdent);
    private static native void startMediaManagerImpl();
    private static native void stopMediaManagerImpl();

    private static native int loadVideoFileImpl(int mediaItemIdent, double startFrameTime);

    /**
     * The cached list is cleared first, so delegates added before the native side presents a new
     * list are not given the old one.
     */
    public void startMediaManager() {
        //noinspection SynchronizeOnNonFinalField
        synchronized (mMediaListDelegates) {
            mLatestMediaList = null;
        }
        startMediaManagerImpl();
    }

    public void stopMediaManager() {
        stopMediaManagerImpl();
    }

    /**
     * Asks the native side for a fresh list, which arrives later through bridgePresentMediaList.
     */
    public void updateMediaList() {
        updateMediaListImpl();
    }
}
