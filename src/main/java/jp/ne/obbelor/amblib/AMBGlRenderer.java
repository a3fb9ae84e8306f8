package jp.ne.obbelor.amblib;

import android.opengl.GLSurfaceView;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.ne.obbelor.framework.AFNativeGlue;

/**
 * Renderer that hands the surface and each frame to native code on the GL thread, and paces the
 * frames to AFNativeGlue.getFrameInterval().
 */
public class AMBGlRenderer implements GLSurfaceView.Renderer {

    /**
     * Start of the current frame in System.nanoTime terms; set after each sleep, so the next wait
     * also covers the native draw time.
     */
    private long _frameStart;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        nativeDrawFrame();
        // Waits out what is left of the interval since this frame began (the end of the last
        // wait), so that frames begin at least the interval apart.
        long rest = TimeUnit.MILLISECONDS.toNanos(AFNativeGlue.getFrameInterval())
                - (System.nanoTime() - _frameStart);
        // Example: at 10 fps the interval is 100 ms, so a 30 ms frame sleeps 70 ms. A frame of 100
        // ms or more gives rest <= 0 and no sleep.
        if (rest > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
        _frameStart = System.nanoTime();
    }

    private native void nativeSurfaceCreated();

    private native void nativeSurfaceChanged(int width, int height);

    private native void nativeDrawFrame();
}
