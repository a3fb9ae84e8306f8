/*
 * Launches the app and calls the glue's static services directly. It checks app name, product,
 * version and code from the manifest, the user agent built from them and the device, a localized
 * resource string, key-value storage, and URL opening.
 */
package jp.ne.obbelor.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import jp.ne.obbelor.googleplay_heaven.AppStart;
import jp.ne.obbelor.googleplay_heaven.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The services the engine calls on the glue. */
@RunWith(RobolectricTestRunner.class)
public class AFNativeGlueTest {

    @Test
    public void appDataAndUserAgentComeFromManifest() {
        AppStart.launch();
        assertEquals("Game", AFNativeGlue.getAppName());
        assertEquals("googleplay_heaven", AFNativeGlue.getAppProduct());
        assertEquals("1.0", AFNativeGlue.getAppVersion());
        assertEquals(1, AFNativeGlue.getAppCode());
        // Only this prefix is fixed; with an argument, the agent ends in "/" plus that argument.
        String userAgent = "googleplay_heaven/1.0(" + Build.MODEL + "; Android OS " + Build.VERSION.RELEASE
                + ")/AMBITION_UA/Android-";
        assertTrue(AFNativeGlue.createUserAgent(null).startsWith(userAgent));
        assertTrue(AFNativeGlue.createUserAgent("extra").endsWith("/extra"));
        assertEquals("はい", AFNativeGlue.localizedString("AJ_MAc_QuitYes"));
    }

    @Test
    public void storedStringSurvivesNewGlueAndMissingKeyGivesDefault() {
        MainActivity activity = AppStart.launch().get();
        AFNativeGlue.setStringForKey("name", "player");
        // Dropping and recreating the glue shows the value is kept in storage that outlives the
        // glue instance.
        AFNativeGlue.terminate();
        AFNativeGlue.initiate(activity);
        assertEquals("player", AFNativeGlue.getStringForKey("name", "none"));
        // An absent key returns the default passed in.
        assertEquals("none", AFNativeGlue.getStringForKey("missing", "none"));
    }

    @Test
    public void openUrlStartsView() {
        MainActivity activity = AppStart.launch().get();
        AFNativeGlue.openUrl("https://example.com/help");
        // The shadow records started activities, so the VIEW intent can be read back without any
        // browser running.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/help", intent.getDataString());
    }
}
