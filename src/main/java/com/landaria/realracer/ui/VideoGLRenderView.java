package com.landaria.realracer.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.landaria.realracer.R;
import com.landaria.realracer.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The video view. The decoder draws into a SurfaceTexture on an external (OES) texture, and each
 * new frame is drawn with the chosen shader effect: once to fill the view, or twice side by side in
 * VR mode.
 */
public class VideoGLRenderView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "VideoGLRenderView";

    /**
     * The decoder is configured for 1280x720, and the calibration frame has the same shape. A
     * screenshot is a whole frame at that size.
     */
    private static final float VIDEO_ASPECT = 16f / 9f;
    private static final int SCREENSHOT_WIDTH = 1280;
    private static final int SCREENSHOT_HEIGHT = 720;
    /**
     * How strongly the barrel effect bends the picture towards its edges for a headset's lenses.
     */
    private static final float BARREL_STRENGTH = 0.25f;

    public interface Callback {
        void onVideoGLTexCreated(SurfaceTexture surfaceTexture);
        void onScreenshotCaptured(ByteBuffer pixelBuffer, int width, int height);
    }

    /**
     * Colour effects. The ids are stored in the settings and index the effect list, so they run
     * from 0 in order.
     */
    public enum ShaderEffect {
        None(0, R.string.shader_none, "gl_FragColor = c;"),
        Greyscale(1, R.string.shader_greyscale,
                "float g = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "gl_FragColor = vec4(g, g, g, c.a);"),
        Sepia(2, R.string.shader_sepia,
                "gl_FragColor = vec4(dot(c.rgb, vec3(0.393, 0.769, 0.189)),\n" +
                "                    dot(c.rgb, vec3(0.349, 0.686, 0.168)),\n" +
                "                    dot(c.rgb, vec3(0.272, 0.534, 0.131)), c.a);"),
        Negative(3, R.string.shader_negative, "gl_FragColor = vec4(1.0 - c.rgb, c.a);");

        public final int id;
        private final int mLabelId;
        private final String mColourCode;

        ShaderEffect(int id, int labelId, String colourCode) {
            this.id = id;
            mLabelId = labelId;
            mColourCode = colourCode;
        }

        /**
         * Returns null when no constant carries the id, like the other forId methods.
         */
        public static ShaderEffect forId(int id) {
            for (ShaderEffect effect : values()) {
                if (effect.id == id) {
                    return effect;
                }
            }
            return null;
        }

        public String getLabel(Context context) {
            return context.getString(mLabelId);
        }
    }

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "varying vec2 vQuad;\n" +
            "void main() {\n" +
            "    vQuad = aPosition * 0.5 + 0.5;\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";

    /**
     * vQuad runs from 0 to 1 over the drawn area. The barrel effect pushes it outwards with the
     * square of the distance from the centre, uCrop keeps the middle share of the frame for zoom,
     * and the texture matrix maps the result into the decoder's frame.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "uniform vec2 uCrop;\n" +
            "uniform float uBarrel;\n" +
            "varying vec2 vQuad;\n" +
            "void main() {\n" +
            "    vec2 p = vQuad - 0.5;\n" +
            "    p *= 1.0 + uBarrel * dot(p, p);\n" +
            "    vec2 q = p * uCrop + 0.5;\n" +
            "    if (q.x < 0.0 || q.x > 1.0 || q.y < 0.0 || q.y > 1.0) {\n" +
            "        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n" +
            "        return;\n" +
            "    }\n" +
            "    vec4 c = texture2D(uTexture, (uTexMatrix * vec4(q, 0.0, 1.0)).xy);\n" +
            "%s\n" +
            "}\n";

    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    private Callback mCallback;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private final float[] mTexMatrix = new float[16];

    private SurfaceTexture mSurfaceTexture;
    private int mProgram = 0;
    private ShaderEffect mProgramEffect = null;
    private int mWidth;
    private int mHeight;

    // Written on the UI thread by setConfig, read on the GL thread for each frame.
    private volatile boolean mZoom = false;
    private volatile ShaderEffect mEffect = ShaderEffect.None;
    private volatile boolean mVrMode = false;
    private volatile float mVrScale = 1f;
    private volatile boolean mBarrel = false;
    private volatile boolean mScreenshotRequested = false;

    public VideoGLRenderView(Context context) {
        super(context);
    }

    public VideoGLRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Callback callback) {
        mCallback = callback;
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setConfig(boolean zoom, ShaderEffect effect, boolean vrMode, float vrScale) {
        mZoom = zoom;
        mEffect = effect;
        mVrMode = vrMode;
        mVrScale = vrScale;
        mBarrel = vrMode && Settings.getBarrelEffectEnabled(getContext());
        requestRender();
    }

    /**
     * The next drawn video frame is read back at 1280x720 and handed to
     * Callback.onScreenshotCaptured on the GL thread.
     */
    public void requestScreenshot() {
        mScreenshotRequested = true;
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // After a pause the old context is gone with its texture and program.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = new SurfaceTexture(textures[0]);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mProgram = 0;
        mProgramEffect = null;

        final SurfaceTexture surfaceTexture = mSurfaceTexture;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onVideoGLTexCreated(surfaceTexture);
            }
        });
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);

        ShaderEffect effect = mEffect;
        if (effect != mProgramEffect) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = buildProgram(effect);
            mProgramEffect = effect;
        }

        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if (mProgram != 0) {
            if (mVrMode) {
                // Each eye gets half the view, scaled by mVrScale about its centre.
                int eyeWidth = (int) (mWidth / 2 * mVrScale);
                int eyeHeight = (int) (mHeight * mVrScale);
                int y = (mHeight - eyeHeight) / 2;
                for (int eye = 0; eye < 2; eye++) {
                    int x = eye * mWidth / 2 + (mWidth / 2 - eyeWidth) / 2;
                    drawFrame(x, y, eyeWidth, eyeHeight, mBarrel ? BARREL_STRENGTH : 0f);
                }
            } else {
                drawFrame(0, 0, mWidth, mHeight, 0f);
            }
        }

        if (mScreenshotRequested) {
            mScreenshotRequested = false;
            mCallback.onScreenshotCaptured(readVideoFrame(), SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT);
        }
    }

    /**
     * Draws the frame with its effect, but without the VR split or the view's black bars, into an
     * offscreen framebuffer of the decoder's size, and reads it back as RGBA, top row first.
     */
    private ByteBuffer readVideoFrame() {
        int[] ids = new int[2];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
        if (mProgram != 0) {
            drawFrame(0, 0, SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, 0f);
        }
        int rowBytes = SCREENSHOT_WIDTH * 4;
        ByteBuffer bottomRowFirst = ByteBuffer.allocateDirect(rowBytes * SCREENSHOT_HEIGHT);
        GLES20.glReadPixels(0, 0, SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bottomRowFirst);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, ids, 0);
        GLES20.glDeleteTextures(1, ids, 1);

        // Array-backed, so the receiver can read the RGBA bytes through array().
        ByteBuffer pixels = ByteBuffer.allocate(rowBytes * SCREENSHOT_HEIGHT);
        for (int row = SCREENSHOT_HEIGHT - 1; row >= 0; row--) {
            bottomRowFirst.limit((row + 1) * rowBytes).position(row * rowBytes);
            pixels.put(bottomRowFirst);
        }
        pixels.rewind();
        return pixels;
    }

    /**
     * Draws the frame into the area given. Without zoom the whole frame is fitted in with black
     * bars; with zoom it fills the area and the overflowing side is cropped.
     */
    private void drawFrame(int x, int y, int width, int height, float barrel) {
        float areaAspect = (float) width / Math.max(height, 1);
        float cropX = 1f;
        float cropY = 1f;
        if (mZoom) {
            if (areaAspect > VIDEO_ASPECT) {
                cropY = VIDEO_ASPECT / areaAspect;
            } else {
                cropX = areaAspect / VIDEO_ASPECT;
            }
        } else {
            if (areaAspect > VIDEO_ASPECT) {
                int fitted = (int) (height * VIDEO_ASPECT);
                x += (width - fitted) / 2;
                width = fitted;
            } else {
                int fitted = (int) (width / VIDEO_ASPECT);
                y += (height - fitted) / 2;
                height = fitted;
            }
        }

        GLES20.glViewport(x, y, width, height);
        GLES20.glUseProgram(mProgram);
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false, mTexMatrix, 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uCrop"), cropX, cropY);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uBarrel"), barrel);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link; nothing is drawn
     * then.
     */
    private static int buildProgram(ShaderEffect effect) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, String.format(FRAGMENT_SHADER, effect.mColourCode));
        if (vertex == 0 || fragment == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
