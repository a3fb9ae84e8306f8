/*
 * Touch events dispatched to the first child of the content view must reach the engine with
 * pointer ids and coordinates. The renderer must pass surface and frame calls through while
 * spacing frame starts by the interval from AFNativeGlue. Expected calls are read from the
 * "engine" log tag, which is cleared just before each run.
 */
package jp.ne.obbelor.amblib;

import static jp.ne.obbelor.TestSupport.log;
import static jp.ne.obbelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.googleplay_heaven.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AMBGlSurfaceViewTest {

    /** A touch event whose pointers are given as {id, x, y}. */
    private static MotionEvent touch(int action, int[]... pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0; down and event times are both 0.
        return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachEngineWithPointerIdsAndCoordinates() throws Exception {
        View glView = ((ViewGroup)AppStart.launch().get().findViewById(android.R.id.content)).getChildAt(0);
        int[] first = {5, 10, 20};
        int[] second = {7, 30, 40};
        // ACTION_POINTER_INDEX_SHIFT is 8, so this is 256, naming pointer index 1: the second
        // pointer, id 7, is the one going down or up.
        int secondIndex = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        ShadowLog.clear();

        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, first));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | secondIndex, first, second));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new int[] {5, 11, 21}, new int[] {7, 31, 41}));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | secondIndex, first, second));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, first));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, first, second));

        // Waits until all six engine calls are logged rather than asserting right after dispatch.
        waitFor(() -> log("engine").size() == 6);
        // Down and up entries name only the pointer that changed, picked by the index in the
        // action; move and cancel give the count, 2, then every pointer.
        assertEquals(List.of("nativeTouchDown 5 10.0 20.0", "nativeTouchDown 7 30.0 40.0",
                "nativeTouchMove 2 5 11.0 21.0 7 31.0 41.0", "nativeTouchUp 7 30.0 40.0",
                "nativeTouchUp 5 10.0 20.0", "nativeTouchCancel 2 5 10.0 20.0 7 30.0 40.0"), log("engine"));
    }

    @Test
    public void rendererHandsSurfaceAndFramesToEngineAtTheSetFps() {
        AppStart.launch();
        AMBGlRenderer renderer = new AMBGlRenderer();
        AFNativeGlue.setFps(10);
        // 10 fps gives 100 ms between frame starts.
        assertEquals(100, AFNativeGlue.getFrameInterval());
        ShadowLog.clear();

        // The GL and config arguments are null; the renderer hands only the sizes on to native
        // code.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        long start = System.nanoTime();
        for (int i = 0; i < 3; i++)
            renderer.onDrawFrame(null);
        long elapsedMillis = (System.nanoTime() - start) / 1_000_000;

        // A new renderer's _frameStart is 0, so the first frame's wait is measured from that. The
        // second and third frames each wait until 100 ms after the previous frame ended, so three
        // frames take at least 200 ms.
        assertTrue("3 frames in " + elapsedMillis + " ms", elapsedMillis >= 200);
        assertEquals(List.of("nativeSurfaceCreated", "nativeSurfaceChanged 640 480", "nativeDrawFrame",
                "nativeDrawFrame", "nativeDrawFrame"), log("engine"));
    }
}
