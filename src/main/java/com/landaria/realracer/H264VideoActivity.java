/*
 * Decodes an H.264 stream through MediaCodec into a GL texture and paces the decoded frames onto
 * the screen; subclasses react through videoDecoderReady and videoFrameRendered. A subclass calls
 * initH264VideoRendering once its layout is set. The VideoGLRenderView then reports its
 * SurfaceTexture in onVideoGLTexCreated, which builds and starts the decoder. Frames arrive
 * through feedH264VideoData, which waits for a packet with SPS and PPS and queues them as codec
 * config before any other frame. A renderer thread, started in onResume and joined in onPause,
 * drains output, drops focus frames marked by an odd timestamp and can throttle to a fixed rate.
 */
package com.landaria.realracer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.landaria.realracer.ui.VideoGLRenderView;

import java.nio.ByteBuffer;

public abstract class H264VideoActivity extends RRBaseActivity implements VideoGLRenderView.Callback {
    private static final String TAG = H264VideoActivity.class.getSimpleName();

    protected VideoGLRenderView mVideoGLView;
    private MediaCodecInfo mH264Codec;
    private MediaCodec mH264Decoder;
    /**
     * Copies of the SPS and PPS NAL units, each including its 4-byte start code, from the last
     * config packet.
     */
    private byte[] mSpsBuffer = null;
    private byte[] mPpsBuffer = null;
    private Thread mRendererThread;
    /**
     * Written on the UI thread in onResume and onPause, and read by the renderer loop and by
     * dequeueInputBuffer.
     */
    private volatile boolean mRenderThreadRunning = false;
    /**
     * True once SPS and PPS reached the current decoder. Reset for each new texture so a new
     * decoder receives them again.
     */
    private boolean mSubmittedCsd = false;
    /**
     * Minimum microseconds between rendered frames; 0 turns pacing off.
     */
    private long mEnforcedFrameTimeUs = 0;
    /**
     * Microsecond time of the last paced frame; it stays 0 until the first one.
     */
    private long mLastFrameTimeUs = 0;
    private WifiManager.WifiLock mWifiLock = null;

    public static final int NAL_TYPE_PFRAME = 1;
    public static final int NAL_TYPE_IFRAME = 5;
    public static final int NAL_TYPE_SPS = 7;
    public static final int NAL_TYPE_PPS = 8;

    /**
     * Start codes are 00 00 00 01, which is why feedH264VideoData reads the NAL type from index 4.
     */
    public static final int NALU_START_PREFIX_SIZE = 4;
    public static final int FRAME_START_PREFIX_SIZE = 4;
    public static final int NAL_LENGTH_PREFIX_SIZE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs a layout containing R.id.gl_render_view. enforceFramerate is in frames per second;
     * e.g. 30 gives (1/30)*1000000 = 33333 µs per frame.
     */
    protected void initH264VideoRendering(float enforceFramerate) {
        mVideoGLView = findViewById(R.id.gl_render_view);

        getWindow().setSustainedPerformanceMode(true);

        prepareDisplayForRendering();

        mVideoGLView.init(this);

        if(enforceFramerate!=0) {
            mEnforcedFrameTimeUs = (long)((1.0f/enforceFramerate)*1000000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag ends the renderer loop and any wait in dequeueInputBuffer. The join
        // comes first so the decoder is not released while the renderer is inside a call on it.
        mRenderThreadRunning = false;
        try {
            mRendererThread.join();
        } catch (Exception e) {
        }
        if (mH264Decoder != null) {
            mH264Decoder.stop();
            mH264Decoder.release();
            mH264Decoder = null;
        }
        if (mWifiLock!=null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only one lock is held; it lives until onPause releases it.
        if (mWifiLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, TAG);
            } else {
                mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            }
            // Without reference counting, the single release in onPause frees it however often
            // acquire ran.
            mWifiLock.setReferenceCounted(false);
            mWifiLock.acquire();
        }
        startRendererThread();
    }

    @Override
    public void onVideoGLTexCreated(SurfaceTexture surfaceTexture) {
        // A new texture gets a new decoder, which has not seen SPS and PPS yet.
        mSubmittedCsd = false;
        // Prefers a decoder MediaCodecSupport deems safe for AVC High profile; otherwise it takes
        // the first AVC decoder.
        if((mH264Codec=MediaCodecSupport.findProbableSafeDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh))==null) {
            mH264Codec = MediaCodecSupport.findFirstDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        // With mH264Decoder left null, the renderer keeps polling and feedH264VideoData gets -1
        // from dequeueInputBuffer, so frames are dropped.
        if(mH264Codec==null) {
            // No codecs available
            return;
        }
        // Create decoder and hook up to GL texture
        try {
            mH264Decoder = MediaCodec.createByCodecName(mH264Codec.getName());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // No codec config is given here because feedH264VideoData queues SPS and PPS as a config
        // buffer later.
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        try {
            Surface surf = new Surface(surfaceTexture);
            mH264Decoder.configure(videoFormat, surf, null, 0);
            surf.release();
            mH264Decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            mH264Decoder.start();
        } catch (Exception e) {
            // The decoder that failed is released, so rendering only polls until the next surface.
            mH264Decoder.release();
            mH264Decoder = null;
            Tools.drawOkButtonDialog(this, null, "H264 decoder error", null);
            return;
        }
        // Reached only after the decoder started successfully.
        videoDecoderReady();
    }

    @Override
    public void onScreenshotCaptured(ByteBuffer pixelBuffer, int width, int height) {

    }

    /**
     * Asks the window for the display mode with at least the current refresh rate and resolution.
     */
    private void prepareDisplayForRendering() {
        // Determine if we can switch to a more ideal display mode
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();

        Display.Mode[] modes = defaultDisplay.getSupportedModes();
        Display.Mode bestMode = defaultDisplay.getMode();
        for(Display.Mode mode : modes) {
            // Each accepted mode raises the bar, so a later mode must match or beat the best so
            // far on rate and both dimensions, with width at most 4096. E.g. from 1080x2400@60, a
            // 1080x2400@120 mode is taken, and a later 1440x3200@90 is then rejected for its lower
            // rate.
            boolean acceptableRefreshRate = mode.getRefreshRate() >= bestMode.getRefreshRate();
            boolean acceptableResolution = mode.getPhysicalWidth() >= bestMode.getPhysicalWidth()
                    && mode.getPhysicalHeight() >= bestMode.getPhysicalHeight()
                    && mode.getPhysicalWidth() <= 4096;
            if(acceptableRefreshRate && acceptableResolution) {
                bestMode = mode;
            }
        }

        // Switch to the selected mode
        windowLayoutParams.preferredDisplayModeId = bestMode.getModeId();
        getWindow().setAttributes(windowLayoutParams);
    }

    private void startRendererThread() {
        mRenderThreadRunning = true;
        mRendererThread = new Thread() {
            public void run() {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (mRenderThreadRunning) {
                    // The decoder is null before onVideoGLTexCreated has finished or after a
                    // failed start; meanwhile the loop sleeps 10 ms and checks again.
                    MediaCodec codec = mH264Decoder;
                    if(codec==null) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    try {
                        // Waits up to 50000 µs, so the running flag is rechecked at least every 50
                        // ms. Negative results such as timeouts are skipped.
                        int bufferIndex = mH264Decoder.dequeueOutputBuffer(bufferInfo, 50000);
                        if (bufferIndex >= 0) {
                            // feedH264VideoData sets the lowest timestamp bit on focus frames.
                            if ((bufferInfo.presentationTimeUs & 0x1) != 0) {
                                // Focus frame, not rendered to screen
                                mH264Decoder.releaseOutputBuffer(bufferIndex, false /* doRender */);
                                continue;
                            }
                            if (mEnforcedFrameTimeUs != 0) {
                                // At 33333 µs per frame, after 20000 µs the thread sleeps 13 ms
                                // and advances the last time by one period, keeping a steady
                                // cadence. After 40000 µs it renders at once and restarts the
                                // cadence from now. The first frame only records the time.
                                long timeSinceLastFrame = (System.nanoTime()/1000) - mLastFrameTimeUs;
                                if(mLastFrameTimeUs==0) {
                                    mLastFrameTimeUs = (System.nanoTime()/1000);
                                }
                                else if(timeSinceLastFrame < mEnforcedFrameTimeUs) {
                                    long sleepAmount = mEnforcedFrameTimeUs - timeSinceLastFrame;
                                    try {
                                        Thread.sleep(sleepAmount / 1000);
                                    } catch (Exception e) {
                                    }
                                    mLastFrameTimeUs += mEnforcedFrameTimeUs;
                                }
                                else {
                                    mLastFrameTimeUs = (System.nanoTime()/1000);
                                }
                            }
                            long nanos = System.nanoTime();
                            // A nanoTime render timestamp shows the buffer at that moment, which
                            // is now.
                            mH264Decoder.releaseOutputBuffer(bufferIndex, nanos);
                            // Runs once per frame shown; dropped focus frames do not trigger it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoFrameRendered();
                                }
                            });
                        }
                    } catch(Exception e) {
                        // Likely due to shutdown race condition, ignore
                    }
                }
            }
        };
        mRendererThread.setName("Video - Renderer (MediaCodec)");
        // Two steps above normal so decoded frames are drained ahead of ordinary work.
        mRendererThread.setPriority(Thread.NORM_PRIORITY+2);
        mRendererThread.start();
    }

    /**
     * Called once a decoder has started for a new texture.
     */
    abstract void videoDecoderReady();
    abstract void videoFrameRendered();

    /**
     * Retries in 10 ms waits. Returns -1 if rendering stops first or the decoder throws, e.g. when
     * it is null or released.
     */
    private int dequeueInputBuffer() {
        MediaCodecSupport.getMonotonicMillis();
        int index = -1;
        try {
            // Keep trying until a buffer is free or rendering stops
            while (index < 0 && mRenderThreadRunning) {
                index = mH264Decoder.dequeueInputBuffer(10000);
            }
        } catch (Exception e) {
            return -1;
        }
        MediaCodecSupport.getMonotonicMillis();
        return index;
    }

    /**
     * Returns false instead of throwing if the decoder is gone.
     */
    private boolean queueInputBuffer(int index, int offset, int size, long pts, int flags) {
        try {
            mH264Decoder.queueInputBuffer(index, offset, size, pts, flags);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private ByteBuffer getEmptyInputBuffer(int inputBufIndex) {
        try {
            return mH264Decoder.getInputBuffer(inputBufIndex);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * inputBuffer must begin with a 4-byte start code so that byte 4 is the NAL header. which < 0
     * marks a focus frame; timestamp is in microseconds.
     */
    public void feedH264VideoData(int which, long timestamp, byte[] inputBuffer, int frameLength) {
        int nalType = inputBuffer[4]&0x1F;
        // SPS and PPS are parsed only until config is submitted; after that they take the regular
        // path below.
        if((nalType == NAL_TYPE_SPS || nalType==NAL_TYPE_PPS) && mSubmittedCsd==false) {
            // Parse SPS and PPS
            int spsBegin = -1;
            int spsEnd = -1;
            int ppsBegin = -1;
            int ppsEnd = -1;

            // For 00 00 00 01 67 ... 00 00 00 01 68 ..., a match at i=1 gives spsBegin 0, which
            // includes the leading zero. The scan stops at the next 00 00 01, and the decrement
            // steps back over that code's first zero.
            for(int i=0; i<frameLength-3; i++) {
                if (inputBuffer[i]==(byte)0x00 && inputBuffer[i+1]==(byte)0x00 && inputBuffer[i+2]==(byte)0x01 && (inputBuffer[i+3]&0x1F)==NAL_TYPE_SPS) {
                    spsBegin = i-1;
                    spsEnd = i+3;
                    while(spsEnd<frameLength-3 && (inputBuffer[spsEnd]!=(byte)0x00 || inputBuffer[spsEnd+1]!=(byte)0x00  || inputBuffer[spsEnd+2]!=(byte)0x01)) {
                        spsEnd++;
                    }
                    spsEnd--;
                }
            }

            for(int i=0; i<frameLength-3; i++) {
                if (inputBuffer[i]==(byte)0x00 && inputBuffer[i+1]==(byte)0x00 && inputBuffer[i+2]==(byte)0x01 && (inputBuffer[i+3]&0x1F)==NAL_TYPE_PPS) {
                    ppsBegin = i-1;
                    ppsEnd = i+3;
                    while(ppsEnd<frameLength-3 && (inputBuffer[ppsEnd]!=(byte)0x00 || inputBuffer[ppsEnd+1]!=(byte)0x00  || inputBuffer[ppsEnd+2]!=(byte)0x01)) {
                        ppsEnd++;
                    }
                    // A PPS with no following start code runs to the end of the frame.
                    if(ppsEnd==frameLength-3) {
                        ppsEnd = frameLength;
                    }
                }
            }


            // The packet is ignored until one carries both units.
            if(spsBegin<0 || spsEnd<0 || ppsBegin<0 || ppsEnd<0) {
                // We'll keep waiting for a codec configuration data packet with SPS and PPS
                return;
            }

            mSpsBuffer = new byte[spsEnd-spsBegin];
            mPpsBuffer = new byte[ppsEnd-ppsBegin];
            System.arraycopy(inputBuffer,spsBegin,mSpsBuffer,0,spsEnd-spsBegin);
            System.arraycopy(inputBuffer,ppsBegin,mPpsBuffer,0,ppsEnd-ppsBegin);

            int inputBufIndex = dequeueInputBuffer();
            if(inputBufIndex<0) {
                return;
            }
            ByteBuffer buffer = getEmptyInputBuffer(inputBufIndex);
            if (buffer == null) {
                // Decoder released
                return;
            }
            buffer.put(mSpsBuffer);
            buffer.put(mPpsBuffer);
            // After the config is queued, execution falls through, and the same packet is also
            // queued in full as a regular buffer below.
            if (queueInputBuffer(inputBufIndex, 0, buffer.position(), timestamp, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                mSubmittedCsd = true;
            }
            else {
                return;
            }
        }
        else if(mSubmittedCsd==false) {
            return;
        }

        int inputBufIndex = dequeueInputBuffer();
        if(inputBufIndex<0) {
            return;
        }

        ByteBuffer buffer = getEmptyInputBuffer(inputBufIndex);
        if (buffer == null) {
            // Decoder released
            return;
        }

        // Encode which property of the frame
        if(which<0) {
            // Focus frame
            timestamp |= 0x1;
        }
        else {
            // Regular frame
            timestamp &= ~0x1;
        }

        buffer.put(inputBuffer,0,frameLength);
        queueInputBuffer(inputBufIndex, 0, buffer.position(), timestamp, 0);
    }
}
