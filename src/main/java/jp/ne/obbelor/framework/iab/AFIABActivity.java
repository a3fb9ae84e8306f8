/*
 * onCreate reads product id, type and confirmation URL from the launch intent and asks the manager
 * for a developer payload. startPurchase turns that payload into the store's buy intent, and
 * onActivityResult takes the store's reply. A path that cannot go on finishes the activity at
 * once. A confirmation runs confirmPurchase on a new thread and finishes only when it returns.
 * REQUEST_CODE_BUY ties the store's reply to the request made here.
 */
package jp.ne.obbelor.framework.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.json.JSONException;

import jp.ne.obbelor.framework.helper.AFUtil;

/**
 * Runs one purchase started by AFIABManager.launchPurchaseFlow: a developer payload from the
 * backend, the store's buy intent, then the result confirmed with the backend at confUrl.
 */
public class AFIABActivity extends Activity {

    private static final int REQUEST_CODE_BUY = 1001;
    private String _productId;
    private String _type;
    private String _confUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        _productId = intent.getStringExtra("productId");
        _type = intent.getStringExtra("type");
        _confUrl = intent.getStringExtra("confUrl");
        AFIABManager.getSingleton().createDevPayload(_productId,
                new AFIABManager.OnCreateDevPayloadResultListener() {
            @Override
            public void onCreateDevPayloadResult(String result) {
                // A result that starts with the "[CreateDevPayload]" tag is an error message, not
                // a payload; it is logged only in debug mode.
                if (result.startsWith("[CreateDevPayload]")) {
                    if (AFUtil.getDebugMode())
                        AFUtil.logError(result);
                    finish();
                } else {
                    startPurchase(result);
                }
            }
        });
    }

    private void startPurchase(String devPayload) {
        AFIABManager manager = AFIABManager.getSingleton();
        Bundle bundle = manager.getBuyIntent(_productId, _type, devPayload);
        if (bundle == null) {
            finish();
            return;
        }
        // Only OK and already-owned responses go on; any other code finishes without a purchase.
        int response = manager.getResponseCodeFromBundle(bundle);
        if (response == AFIABManager.RESPONSE_RESULT_OK) {
            PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
            try {
                startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_BUY,
                        new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                finish();
            }
        } else if (response == AFIABManager.RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // The product was bought before but not yet confirmed: confirm the owned one.
            for (AFIABPurchase item : manager.getPurchases(_type)) {
                // Only the first owned purchase with the same product id is confirmed; if none
                // matches, the activity just finishes.
                if (_productId.equals(item.getProductId())) {
                    confirmAndFinish(item);
                    return;
                }
            }
            finish();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AFIABManager manager = AFIABManager.getSingleton();
        // All four checks must hold, so a cancelled flow (RESULT_CANCELED with null data) or a
        // non-OK response code finishes straight away without posting anything.
        if (requestCode == REQUEST_CODE_BUY && resultCode == RESULT_OK && data != null
                && manager.getResponseCodeFromIntent(data) == AFIABManager.RESPONSE_RESULT_OK) {
            try {
                // Malformed purchase JSON throws here, before any confirmation, and falls through
                // to finish.
                confirmAndFinish(new AFIABPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                        data.getStringExtra("INAPP_DATA_SIGNATURE")));
                // Returns so that finishing is left to the confirmation thread.
                return;
            } catch (JSONException e) {
                if (AFUtil.getDebugMode())
                    AFUtil.logError("<AFIABActivity> PurchaseDataError: " + e.getMessage());
            }
        }
        finish();
    }

    private void confirmAndFinish(final AFIABPurchase item) {
        // confirmPurchase runs on its own thread, off the activity's thread, and finish is called
        // only after it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The last argument is true only for type "inapp"; a null or other type gives
                // false.
                AFIABManager.getSingleton().confirmPurchase(_confUrl, item, "inapp".equals(_type));
                finish();
            }
        }).start();
    }
}
