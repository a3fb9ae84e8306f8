/*
 * Fakes installed apps by registering launcher activities, reads started VIEW intents through the
 * activity's shadow, and checks tracking calls through the "Track" log tag.
 */
package jp.ne.obbelor.googleplay_heaven;

import static jp.ne.obbelor.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tracking, URL opening and the community page, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    private static void install(MainActivity activity, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // A launcher entry for the package is enough for the app to treat it as installed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
    }

    private static String opened(MainActivity activity) {
        // Takes the next started activity off the shadow's queue, so each call checks exactly one
        // launch.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void trackingGetsEventAndPayment() {
        AppStart.launch();
        PartyTrack.eventInputName();
        PartyTrack.payment("coin100", 120);
        // Start, event and payment are logged in call order, the payment with product, price 120.0
        // and JPY.
        assertEquals("[start 1673 YOUR_PARTYTRACK_APP_KEY, event 9060, payment coin100 120.0 JPY 1]",
                log("Track").toString());
    }

    @Test
    public void webViewUrlsOpenInBrowserOrTwitterApp() {
        MainActivity activity = AppStart.launch().get();
        // A web URL and an app-scheme link joined by '#'; which half opens depends on whether the
        // app package is installed.
        String tweet = "https://twitter.com/intent/tweet?text=hi#twitter://post?message=hi";

        assertFalse(WebViewOpenUrl.open("https://example.com/news"));
        assertEquals("https://example.com/news", opened(activity));
        assertFalse(WebViewOpenUrl.open(tweet));
        assertEquals("https://twitter.com/intent/tweet?text=hi", opened(activity));
        // A bare app-scheme link returns true and starts nothing.
        assertTrue(WebViewOpenUrl.open("twitter://post?message=hi"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        install(activity, "com.twitter.android");
        assertFalse(WebViewOpenUrl.open(tweet));
        // Once the app package is installed, the part after '#' opens instead.
        assertEquals("twitter://post?message=hi", opened(activity));
    }

    @Test
    public void officialCommunityOpensAppOrWebPage() {
        MainActivity activity = AppStart.launch().get();
        // Without the community app package a web page opens; after installing it, an app-scheme
        // link opens.
        LobiSdkWrapper.openOfficialCommunity();
        assertTrue(opened(activity).startsWith("https://web.lobi.co/"));
        install(activity, "com.kayac.nakamap");
        LobiSdkWrapper.openOfficialCommunity();
        assertTrue(opened(activity).startsWith("lobi://public_groups_tree?"));
    }
}
