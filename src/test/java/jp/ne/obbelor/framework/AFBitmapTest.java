/*
 * Checks that the application's low-memory and terminate callbacks reach the engine in that order,
 * and that low memory empties the TTF cache.
 */
package jp.ne.obbelor.framework;

import static jp.ne.obbelor.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;

import jp.ne.obbelor.googleplay_heaven.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AFBitmapTest {

    @Test
    public void lowMemoryAndTerminateTellEngineAndLowMemoryClearsTTFCache() {
        Application application = AppStart.launch().get().getApplication();
        // The test shares the cache's package, so it fills the cache directly; any entry shows
        // whether it was cleared.
        AFBitmap._ttfCache.put("fonts/game.ttf", Typeface.DEFAULT);
        // Clears launch-time logs so only the two callbacks are compared.
        ShadowLog.clear();

        application.onLowMemory();
        assertTrue(AFBitmap._ttfCache.isEmpty());
        application.onTerminate();
        assertEquals("[nativeOnLowMemory, nativeOnTerminate]", log("engine").toString());
    }
}
