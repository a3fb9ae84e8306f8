/*
 * Robolectric tests that launch MainActivity through AppStart.launch and check what it does by
 * looking at its content view tree, its quit dialog, HTTP posts to a local Backend, and the log
 * lines the stub SDKs and engine write under the tags "engine", "Track" and "Noah", read back with
 * TestSupport.log. The tests share state outside the activity: the log buffer, AFIABManager's
 * singleton and a system property. So a test clears the log with ShadowLog.clear before the steps
 * it counts, and clears the property when it is done.
 */
package jp.ne.obbelor.googleplay_heaven;

import static jp.ne.obbelor.TestSupport.log;
import static jp.ne.obbelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import jp.ne.obbelor.TestSupport.Backend;
import jp.ne.obbelor.amblib.AMBGlSurfaceView;
import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.gui.AFGuiUnit;
import jp.ne.obbelor.framework.iab.AFIABManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The view under android.R.id.content holds the activity's own views. The tests expect child 0
     * to be the GL surface view and child 1 a group whose first child is the loading view.
     */
    private static ViewGroup content(MainActivity activity) {
        return (ViewGroup)activity.findViewById(android.R.id.content);
    }

    @Test
    public void startShowsGlViewAndLoadingAndStartsServices() throws Exception {
        MainActivity activity = AppStart.launch().get();
        assertTrue(content(activity).getChildAt(0) instanceof AMBGlSurfaceView);
        // The first engine line shows that the launch's resume reached the native side.
        assertEquals("nativeResume 1.00", log("engine").get(0));
        View loading = ((ViewGroup)content(activity).getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertFalse(AFIABManager.getSingleton().isDisposed());
        assertEquals("start 1673 YOUR_PARTYTRACK_APP_KEY", log("Track").get(0));
        // Launch makes exactly one Noah call that writes a log line.
        assertEquals(1, log("Noah").size());

        AFGuiUnit.setLoadingViewVisible(false);
        // Hiding the loading view need not take effect at once, so the test waits for it rather
        // than asserting straight away.
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
    }

    @Test
    public void pauseResumeAndFocusReachEngineAndRenderMode() {
        ActivityController<MainActivity> controller = AppStart.launch();
        GLSurfaceView glView = (GLSurfaceView)content(controller.get()).getChildAt(0);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
        // Clears the launch's log lines, so the exact list checks below see only what pause and
        // resume write.
        ShadowLog.clear();

        controller.pause();
        assertEquals("[nativePause]", log("engine").toString());
        // Pausing both tells the engine and stops continuous redrawing.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView.getRenderMode());
        controller.resume();
        assertEquals("[nativePause, nativeResume 1.00]", log("engine").toString());
        // The log was cleared before the pause, so this one Noah line comes from resume.
        assertEquals(1, log("Noah").size());
        controller.windowFocusChanged(true);
        // Gaining window focus puts the view back to continuous rendering.
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
    }

    @Test
    public void backKeyAsksToQuitAndOnlyYesFinishes() {
        MainActivity activity = AppStart.launch().get();
        // Only the key-up of Back is sent; dispatchKeyEvent returning true means the activity
        // consumed it.
        KeyEvent backUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.dispatchKeyEvent(backUp));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ゲームを終了しますか？", shadowOf(dialog).getTitle());
        assertEquals("いいえ", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted on the main looper, such as the dialog's dismissal, before the
        // asserts read its state.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second Back press shows a new dialog, which getLatestAlertDialog then returns.
        activity.dispatchKeyEvent(backUp);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("はい", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installCommitAndBannerTouchAreReported() throws Exception {
        MainActivity activity = AppStart.launch().get();
        // The backend answers "OK" to every request; try-with-resources closes it even when an
        // assert fails.
        try (Backend backend = new Backend(request -> "OK")) {
            System.setProperty("app.report.url", backend.url("/report"));
            activity.onCommit(900, "offer");
            activity.onCommit(600, "offer");
            activity.onBanner(902);
            activity.onBanner(900);
            // Of the four callbacks, two are expected to post: one per category.
            waitFor(() -> backend.posts.size() == 2);
            // Gives any further post time to arrive, so the loop below also checks its path and
            // user agent.
            Thread.sleep(1500);

            Set<String> categories = new HashSet<String>();
            for (String[] post : backend.posts) {
                assertEquals("/report", post[0]);
                // As the asserts read it, each recorded post is [path, body, user agent]. The user
                // agent must be the one built by createUserAgent(null).
                assertEquals(AFNativeGlue.createUserAgent(null), post[2]);
                categories.add(post[1]);
            }
            // Comparing sets ignores the order in which the two posts arrived.
            assertEquals(Set.of("category=CATEGORY_INSTALL_COMMIT", "category=CATEGORY_BANNER_TOUCH"), categories);
        } finally {
            System.clearProperty("app.report.url");
        }
    }
}
