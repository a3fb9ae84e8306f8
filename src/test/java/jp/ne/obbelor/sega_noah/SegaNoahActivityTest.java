/*
 * Tests of MainActivity's static Noah entry points. Each test sets the Noah stub's status to make
 * connect calls fail or succeed, idles the main looper so the stub's posted callbacks run, and
 * counts the stub's "Noah" log lines.
 */
package jp.ne.obbelor.sega_noah;

import static jp.ne.obbelor.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import jp.ne.obbelor.googleplay_heaven.AppStart;
import jp.ne.obbelor.googleplay_heaven.MainActivity;
import jp.noahapps.sdk.Noah;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SegaNoahActivityTest {

    @After
    public void succeedAgain() {
        // The stub's status is static and outlives a test, so it is set back to success after each
        // one.
        Noah.setStatus(900);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerAskedBeforeConnectingShowsOnceConnectedAndCloses() {
        // Status 0 keeps the launch's connect from succeeding, so the banner requested below stays
        // unattached.
        Noah.setStatus(0);
        AppStart.launch();
        MainActivity.setStartUp("guid");
        MainActivity.showBanner();
        View banner = Noah.getBanner(201);
        assertNull(banner.getParent());

        Noah.setStatus(900);
        MainActivity.setConnect();
        // Runs the posted onConnect callback with status 900; the pending banner is attached then.
        idle();
        assertNotNull(banner.getParent());
        MainActivity.closeBanner();
        assertNull(banner.getParent());
    }

    @Test
    public void failedConnectIsTriedThreeTimesThenCounterClears() {
        AppStart.launch();
        MainActivity.setStartUp("guid");
        ShadowLog.clear();
        Noah.setStatus(901);
        MainActivity.setConnect();
        idle();
        // With status 901 one setConnect logs three connect attempts.
        assertEquals(3, log("Noah").size());
        MainActivity.setConnect();
        idle();
        // A second setConnect again makes three attempts, which shows the retry count went back to
        // zero.
        assertEquals(6, log("Noah").size());
    }

    @Test
    public void offerWallFollowsOrientation() {
        AppStart.launch();
        MainActivity.setStartUp("guid");
        MainActivity.showOffer();
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity.showOffer();
        // subList(1, 3) skips the launch's first Noah line; portrait logs "offer wall 4" and
        // landscape "offer wall 5".
        assertEquals("[offer wall 4, offer wall 5]", log("Noah").subList(1, 3).toString());
    }
}
