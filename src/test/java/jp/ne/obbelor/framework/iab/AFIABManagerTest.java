/*
 * Runs AFIABManager against the billing service registered by AppStart and a local Backend,
 * checking what is posted and what stays owned. The backend's replies decide each outcome. Payload
 * requests get "payload-1", and confirmations whose body contains the quoted product "keep" get
 * "NO". Everything else gets "YES". Each test starts from a fresh launch.
 */
package jp.ne.obbelor.framework.iab;

import static jp.ne.obbelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;

import jp.ne.obbelor.TestSupport.Backend;
import jp.ne.obbelor.googleplay_heaven.AppStart;
import jp.ne.obbelor.googleplay_heaven.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AFIABManagerTest {

    /**
     * Holds '+', '/' and '=', characters a form body must escape, so the decoded body matches only
     * if they went through intact.
     */
    private static final String SIGNATURE = "ab+/cd==";
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;
    private InAppBillingServiceStandIn _billing;
    private Backend _backend;

    @Before
    public void startWithBackend() throws Exception {
        _controller = AppStart.launch();
        _activity = _controller.get();
        _billing = AppStart.billing;
        // the backend confirms every purchase but those of "keep"
        _backend = new Backend(request -> request.startsWith("/payload") ? "payload-1"
                : request.contains("\"keep\"") ? "NO" : "YES");
        // The user agent and the "uid=1" parameters are sent with posts. The third and fifth URLs
        // are the confirmation and payload endpoints the asserts check.
        AFIABManager.setRequireData("game-ua", "uid=1", _backend.url("/sett"), _backend.url("/subs"),
                _backend.url("/payload"));
    }

    @After
    public void stopBackendAndApp() {
        _backend.close();
        // unbinds the store and clears the manager's state, as at the end of the app
        _controller.destroy();
    }

    /** Binds the store, then runs the purchase flow up to the store's buy intent. */
    private AFIABActivity launchPurchase(String productId) throws Exception {
        AFIABManager.startService();
        // A non-zero env marks the manager as set up.
        waitFor(() -> AFIABManager.getSingleton().getEnv() != 0);
        AFIABManager.launchPurchaseFlow(productId, "inapp");
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(_backend.url("/sett"), intent.getStringExtra("confUrl"));
        // Creating the activity starts the payload request; the flow has gone far enough once the
        // buy intent has been sent.
        AFIABActivity purchase = Robolectric.buildActivity(AFIABActivity.class, intent).create().get();
        waitFor(() -> shadowOf(purchase).getLastIntentSenderRequest() != null);
        assertEquals("/payload", _backend.posts.get(0)[0]);
        // The payload post carries the extra parameters plus the product id.
        assertEquals("uid=1&product_id=" + productId, _backend.posts.get(0)[1]);
        return purchase;
    }

    @Test
    public void startServiceBindsStoreAndSettlesOwnedPurchases() throws Exception {
        // Two purchases are owned before start: keep, which the backend refuses, and coin100,
        // which it confirms.
        _billing.addOwnedPurchase("inapp", "keep", "kept-signature");
        String json = _billing.addOwnedPurchase("inapp", "coin100", SIGNATURE);
        AFIABManager.startService();
        // Settling runs in the background, so the test waits until one purchase is left.
        waitFor(() -> _billing.ownedCount() == 1);

        assertEquals(AFIABManager.ENV_SETUP_DONE | AFIABManager.ENV_SUPPORT_INAPP | AFIABManager.ENV_SUPPORT_SUBS,
                AFIABManager.getSingleton().getEnv());
        // One confirmation post is made per owned purchase; the one at index 1 is coin100's.
        assertEquals(2, _backend.posts.size());
        String[] settled = _backend.posts.get(1);
        assertEquals("/sett", settled[0]);
        assertEquals("purchase=" + json + "&signature=" + SIGNATURE + "&uid=1", settled[1]);
        // The user agent given to setRequireData travels in the User-Agent header.
        assertEquals("game-ua", settled[2]);
        assertEquals("keep", AFIABManager.getSingleton().getPurchases("inapp").get(0).getProductId());
    }

    @Test
    public void purchaseIsConfirmedWithBackendAndConsumed() throws Exception {
        AFIABActivity purchase = launchPurchase("coin100");

        // Records the purchase as owned, as after a successful buy, so that consuming it can be
        // observed.
        String json = _billing.addOwnedPurchase("inapp", "coin100", SIGNATURE);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
        ShadowActivity shadow = shadowOf(purchase);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
        // Confirmation runs on its own thread, so the test waits for finish.
        waitFor(() -> purchase.isFinishing());

        assertEquals(0, _billing.ownedCount());
        assertEquals("purchase=" + json + "&signature=" + SIGNATURE + "&uid=1", _backend.posts.get(1)[1]);
    }

    @Test
    public void cancelledPurchasePostsNothingAndUnknownTypeLaunchesNothing() throws Exception {
        // Type "coupon" starts no purchase activity.
        AFIABManager.launchPurchaseFlow("coin100", "coupon");
        assertNull(shadowOf(_activity).getNextStartedActivity());

        AFIABActivity purchase = launchPurchase("coin100");
        ShadowActivity shadow = shadowOf(purchase);
        // A cancel with null data finishes at once, so no wait is needed, and the payload post is
        // the only one.
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(purchase.isFinishing());
        assertEquals(1, _backend.posts.size());
    }
}
