package com.landaria.realracer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;

/**
 * Picks the decoder for the H.264 stream from the device's codec list.
 */
public class MediaCodecSupport {
    private static final String TAG = "MediaCodecSupport";

    /**
     * A hardware decoder of the given type that lists the given profile (for AVC, 8 is
     * CodecProfileLevel.AVCProfileHigh), or null if there is none.
     */
    static MediaCodecInfo findProbableSafeDecoder(String mime, int profile) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!isDecoderFor(info, mime) || !isHardwareAccelerated(info)) {
                continue;
            }
            for (MediaCodecInfo.CodecProfileLevel profileLevel : info.getCapabilitiesForType(mime).profileLevels) {
                if (profileLevel.profile == profile) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * The first decoder of the given type in the codec list, or null if there is none.
     */
    static MediaCodecInfo findFirstDecoder(String mime) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (isDecoderFor(info, mime)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Milliseconds from a clock that never goes back, not even when the wall clock is set.
     */
    static long getMonotonicMillis() {
        return SystemClock.elapsedRealtime();
    }

    private static boolean isDecoderFor(MediaCodecInfo info, String mime) {
        if (info.isEncoder()) {
            return false;
        }
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before API 29 the codec list does not say, and the platform's software codecs are known by
     * their name prefixes.
     */
    private static boolean isHardwareAccelerated(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        return !info.getName().startsWith("OMX.google.") && !info.getName().startsWith("c2.android.");
    }
}
