/*
 * A GL view that creates an OpenGL ES 1 context drawn by an AMBGlRenderer and turns touch input
 * into native calls. Each touch handler copies pointer ids and coordinates out of the MotionEvent
 * on the UI thread, then uses queueEvent to run the native touch call on the GL thread, so native
 * touch handling runs on the renderer's thread. Resume and pause are forwarded to native code,
 * resume with the display density.
 */
package jp.ne.obbelor.amblib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import jp.ne.obbelor.framework.helper.AFUtil;

public class AMBGlSurfaceView extends GLSurfaceView {

    public AMBGlSurfaceView(Context context) {
        super(context);

        // set flags (debug mode only)
        if (AFUtil.getDebugMode()) {
            // DEBUG_CHECK_GL_ERROR makes GLSurfaceView check glGetError after every GL call and
            // throw when an error is found.
            setDebugFlags(DEBUG_CHECK_GL_ERROR);
        }

        // egl config choose
        if (AFUtil.isEmulator()) {
            // Arguments are red, green, blue, alpha, depth and stencil bit sizes; on the emulator
            // no stencil buffer is requested, on a device an 8-bit one.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else {
            setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        }

        // set egl version
        setEGLContextClientVersion(1);

        // set renderer
        _renderer = new AMBGlRenderer();
        // GLSurfaceView requires the config chooser and client version to be set before
        // setRenderer, which starts the GL thread; reordering these calls throws
        // IllegalStateException.
        setRenderer(_renderer);

        // set focus
        setFocusable(true);
        requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Native resume runs after the GL thread has resumed and receives the density scale, for
        // example 2.0 on an xhdpi screen.
        nativeResume(getResources().getDisplayMetrics().density);
    }

    @Override
    public void onPause() {
        // Native code is paused while the GL thread is still running, before super.onPause stops
        // it.
        nativePause();
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger; the method always returns true so the view receives the whole gesture.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            onActionDown(event);
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
            onActionPointerDown(event);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            onActionMove(event);
            break;
        }
        case MotionEvent.ACTION_UP: {
            onActionUp(event);
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            onActionPointerUp(event);
            break;
        }
        case MotionEvent.ACTION_CANCEL:
            onActionCancel(event);
            break;
        }
        return true;
    }

    private void onActionDown(MotionEvent event) {
        // ACTION_DOWN is the first finger touching, which is always at index 0.
        final int pointerId = event.getPointerId(0);
        final double x = event.getX(0);
        final double y = event.getY(0);

        // The runnable runs later on the GL thread, by which time the framework may have recycled
        // the event, so it captures copied values instead.
        queueEvent(new Runnable() {
            public void run() {
                nativeTouchDown(pointerId, x, y);
            }
        });
    }

    private void onActionPointerDown(MotionEvent event) {
        // The shift yields the index of the finger that changed; for an action value of 0x0105 it
        // gives index 1.
        int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        // Indices can shift between events while pointer ids stay stable, so native code is keyed
        // by id.
        final int pointerId = event.getPointerId(index);
        final double x = event.getX(index);
        final double y = event.getY(index);

        queueEvent(new Runnable() {
            public void run() {
                nativeTouchDown(pointerId, x, y);
            }
        });
    }

    private void onActionMove(MotionEvent event) {
        // Moves report every pointer in one batch; with two fingers down each array has length 2,
        // and only current positions are sent, not history.
        final int pointerCount = event.getPointerCount();
        final int[] pointerIds = new int[pointerCount];
        final double[] pointerXs = new double[pointerCount];
        final double[] pointerYs = new double[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            pointerIds[i] = event.getPointerId(i);
            pointerXs[i] = event.getX(i);
            pointerYs[i] = event.getY(i);
        }

        queueEvent(new Runnable() {
            public void run() {
                nativeTouchMove(pointerCount, pointerIds, pointerXs, pointerYs);
            }
        });
    }

    private void onActionPointerUp(MotionEvent event) {
        // The finger being lifted is still present in this event, so its id and last position can
        // be read.
        int index = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        final int pointerId = event.getPointerId(index);
        final double x = event.getX(index);
        final double y = event.getY(index);

        queueEvent(new Runnable() {
            public void run() {
                nativeTouchUp(pointerId, x, y);
            }
        });
    }

    private void onActionUp(MotionEvent event) {
        final int pointerId = event.getPointerId(0);
        final double x = event.getX(0);
        final double y = event.getY(0);

        queueEvent(new Runnable() {
            public void run() {
                nativeTouchUp(pointerId, x, y);
            }
        });
    }

    private void onActionCancel(MotionEvent event) {
        // A cancel sends every pointer still in the event, so native code can end each active
        // touch at once.
        final int pointerCount = event.getPointerCount();
        final int[] pointerIds = new int[pointerCount];
        final double[] pointerXs = new double[pointerCount];
        final double[] pointerYs = new double[pointerCount];
        for (int i = 0; i < pointerCount; i++) {
            pointerIds[i] = event.getPointerId(i);
            pointerXs[i] = event.getX(i);
            pointerYs[i] = event.getY(i);
        }

        queueEvent(new Runnable() {
            public void run() {
                nativeTouchCancel(pointerCount, pointerIds, pointerXs, pointerYs);
            }
        });
    }

    /**
     * Created in the constructor; GLSurfaceView calls its surface and draw callbacks on the GL
     * thread.
     */
    private GLSurfaceView.Renderer _renderer;

    private native void nativeResume(float density);

    private native void nativePause();

    private native void nativeTouchDown(int pointerId, double x, double y);

    private native void nativeTouchMove(
            int pointerCount, int[] pointerIds, double[] pointerXs, double[] pointerYs);

    private native void nativeTouchUp(int pointerId, double x, double y);

    private native void nativeTouchCancel(
            int pointerCount, int[] pointerIds, double[] pointerXs, double[] pointerYs);
}
