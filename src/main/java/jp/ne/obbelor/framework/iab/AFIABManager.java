/*
 * Wraps the Play Store in-app billing service (API version 3) in a process-wide singleton and
 * reports purchases to backend URLs by HTTP POST. Callers run initiate with an Activity, then
 * setRequireData for the user agent, extra form fields and endpoint URLs, then startService to
 * bind. When the binding connects, _env gains support and setup bits, and owned inapp purchases
 * are resent to the settlement URL on a background thread and consumed if the backend answers YES.
 * getBuyIntent, consumePurchase and getPurchases call the bound service directly, so they need
 * that connection first. terminate unbinds and marks the instance disposed until the next
 * initiate.
 */
package jp.ne.obbelor.framework.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.obbelor.framework.helper.AFUtil;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class AFIABManager {
    /**
     * Result codes: 0 and 7 match the billing service's RESPONSE_CODE values for OK and item
     * already owned, while -1 is this class's own marker for a missing or unreadable code.
     */
    public static final int RESPONSE_RESULT_OK = 0;
    public static final int RESPONSE_RESULT_BAD = -1;
    public static final int RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    
    /**
     * Receives the createDevPayload reply body, or an error text when the request failed, on the
     * UI thread through onPostExecute.
     */
    public interface OnCreateDevPayloadResultListener {
        void onCreateDevPayloadResult(String result);
    }
    
    /**
     * Created eagerly when the class loads, so getSingleton never returns null; the static methods
     * below all read and write this one instance's fields.
     */
    private static AFIABManager _singleton = new AFIABManager();
    public static AFIABManager getSingleton()        { return _singleton; }
    
    
    /**
     * Supplies the package name for every billing call and the context for binding and launching;
     * it is null before initiate and after terminate.
     */
    private Activity _activity;
    private String _userAgent;
    private boolean _disposed;
    public  boolean isDisposed()                    { return _disposed; }
    /**
     * Extra form fields in query-string form, added to every backend POST; the empty string set by
     * initiate means nothing is added.
     */
    private String _postParam;
    private String _settUrl;
    private String _subsUrl;
    private String _payloadUrl;
    
    private ServiceConnection _serviceConn;
    /**
     * Stays null until onServiceConnected runs, and returns to null on disconnect or terminate.
     */
    private IInAppBillingService _service;
    /**
     * Bit flags kept in _env: ENV_SETUP_DONE is set once both support checks finished without a
     * RemoteException, the other two when inapp or subs billing reports OK. For example a device
     * that supports inapp but not subs ends with _env == 3.
     */
    public static final byte ENV_SETUP_DONE = 1 << 0;
    public static final byte ENV_SUPPORT_INAPP = 1 << 1;
    public static final byte ENV_SUPPORT_SUBS = 1 << 2;
    private byte _env;
    public  byte getEnv()                            { return _env; }
    
    
    private AFIABManager() {
    }
    
    /**
     * Must run before startService, which reads _activity. It blanks the user agent and extra
     * fields, so setRequireData has to be called after it or those two values are lost; the URLs
     * are left untouched.
     */
    public void initiate(Activity activity) {
        _activity = activity;
        _userAgent = "";
        _disposed = false;
        _postParam = "";
    }
    
    /**
     * Unbinds only when a connection object exists; clearing _env lets startService bind again
     * after the next initiate.
     */
    public void terminate() {
        if (_serviceConn != null && _activity != null)
            _activity.unbindService(_serviceConn);
        _env = 0;
        _disposed = true;
        _activity = null;
        _serviceConn = null;
        _service = null;
    }
    
    /**
     * A missing or non-numeric RESPONSE_CODE maps to RESPONSE_RESULT_BAD.
     * Long values are narrowed to int.
     */
    public int getResponseCodeFromBundle(Bundle bundle) {
        Object responseObj = bundle.get("RESPONSE_CODE");
        if (responseObj == null) {
            return RESPONSE_RESULT_BAD;
        } else if (responseObj instanceof Integer) {
            return ((Integer)responseObj).intValue();
        } else if (responseObj instanceof Long) {
            return (int)((Long)responseObj).longValue();
        } else {
            return RESPONSE_RESULT_BAD;
        }
    }
    
    /**
     * Same mapping as getResponseCodeFromBundle, read from the intent's extras, which must be
     * present.
     */
    public int getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Object responseObj = extras.get("RESPONSE_CODE");
        if (responseObj == null) {
            return RESPONSE_RESULT_BAD;
        } else if (responseObj instanceof Integer) {
            return ((Integer)responseObj).intValue();
        } else if (responseObj instanceof Long) {
            return (int)((Long)responseObj).longValue();
        } else {
            return RESPONSE_RESULT_BAD;
        }
    }

    /**
     * Asks the service for a purchase bundle with API version 3; a RemoteException yields null, so
     * callers must null-check the result before reading its response code.
     */
    public Bundle getBuyIntent(String productId, String type, String devPayload) {
        Bundle bundle = null;
        try {
            bundle = _service.getBuyIntent(3, _activity.getPackageName(),
                    productId, type, devPayload);
        } catch (RemoteException e) {
        }
        return bundle;
    }
    
    /**
     * Consuming lets the same product be bought again; a RemoteException is dropped and the
     * service's result code is not passed back.
     */
    public void consumePurchase(String purchaseToken) {
        try {
            _service.consumePurchase(3, _activity.getPackageName(),
                    purchaseToken);
        } catch (RemoteException e) {
        }
    }
    
    /**
     * Collects owned purchases of the given type page by page, passing each page's continuation
     * token into the next call. Any exception, a non-OK code or a missing list key stops paging
     * and returns what was gathered so far, so the list can be partial or empty but is never null.
     */
    public ArrayList<AFIABPurchase> getPurchases(String type) {
        ArrayList<AFIABPurchase> results = new ArrayList<AFIABPurchase>();
        String continueToken = null;
        Bundle bundle;
        do {
            try {
                bundle = _service.getPurchases(3, _activity.getPackageName(),
                        type, continueToken);
            } catch (RemoteException e) {
                break;
            } catch (NullPointerException e2) {
                // Reached when the service is not yet bound or _activity was cleared by terminate.
                break;
            }
            int response = getResponseCodeFromBundle(bundle);
            if (response != RESPONSE_RESULT_OK) {
                break;
            }
            // All three keys must be present even though only the data and signature lists are
            // read; a page lacking any of them ends paging.
            if (!bundle.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
                    !bundle.containsKey("INAPP_PURCHASE_DATA_LIST") ||
                    !bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                break;
            }

            ArrayList<String> purchaseDataList =
                    bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList =
                    bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            // The data and signature lists are matched by index; entries whose JSON fails to parse
            // or whose purchase token is empty are skipped.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);

                try {
                    AFIABPurchase item = new AFIABPurchase(purchaseData, signature);
                    if (!TextUtils.isEmpty(item.getPurchaseToken()))
                        results.add(item);
                } catch (JSONException e) {
                }
            }
            // An absent token gives null, which TextUtils.isEmpty treats as empty and so ends the
            // loop.
            continueToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return results;
    }
    
    /**
     * Blocks on the network, so it must run off the UI thread. postData and _postParam are joined
     * with "&" (e.g. "a=1" and "uid=9" give "a=1&uid=9") and sent as a UTF-8 form. Returns 1 when
     * the handler returns true, 0 when it returns false, and -1, -2 or -3 for encoding, protocol
     * and I/O exceptions.
     */
    public int connectToBackend(String postUrl, String postData,
                                 ResponseHandler<Boolean> responseHandler) {
        if (!TextUtils.isEmpty(_postParam)) {
            if (TextUtils.isEmpty(postData)) {
                postData = _postParam;
            } else {
                postData += ("&" + _postParam);
            }
        }
        boolean isSuccess = false;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpPost post = new HttpPost(postUrl);
            post.addHeader("User-Agent", _userAgent);
            post.setEntity(new UrlEncodedFormEntity(AFUtil.parseUrlQuery(postData), HTTP.UTF_8));
            isSuccess = client.execute(post, responseHandler);
        } catch (UnsupportedEncodingException e1) {
            return RESPONSE_RESULT_BAD;
        } catch (ClientProtocolException e2) {
            return RESPONSE_RESULT_BAD - 1;
        } catch (IOException e3) {
            return RESPONSE_RESULT_BAD - 2;
        }
        client.getConnectionManager().shutdown();
        return isSuccess ? 1 : 0;
    }
    
    /**
     * Sends the purchase with its signature to postUrl; call it off the UI thread. The purchase is
     * consumed only when consumable and the reply body starts with "YES".
     */
    public void confirmPurchase(String postUrl, final AFIABPurchase item, final boolean consumable) {
        StringBuilder params = new StringBuilder();
        params.append("purchase=").append(item.getOriginalJson());
        params.append("&signature=").append(item.getSignature());
        // Runs inside client.execute on the calling thread, so the consume call happens there too;
        // it returns true whatever the body says, so connectToBackend reports 1 for any handled
        // reply.
        ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
            @Override
            public Boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                String confirm = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                if (consumable && confirm.startsWith("YES")) {
                    // You can now consume this item.
                    consumePurchase(item.getPurchaseToken());
                }
                return true;
            }
        };
        connectToBackend(postUrl, params.toString(), responseHandler);
    }
    
    /**
     * Runs on its own thread because getPurchases and confirmPurchase block on IPC and HTTP. Every
     * owned inapp purchase is resent to the settlement URL and consumed only when the backend
     * confirms it, so purchases left unconsumed earlier are settled once billing connects.
     */
    private void consumeToPoint() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<AFIABPurchase> items = getPurchases("inapp");
                for (AFIABPurchase item : items) {
                    confirmPurchase(_settUrl, item, true);
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
    
    /**
     * Requests a developer payload for productId from _payloadUrl. The POST runs in doInBackground
     * and the listener always gets a string on the UI thread: either the reply body or a text
     * starting with "[CreateDevPayload]" naming the exception, so callers must tell the two apart.
     * Like any AsyncTask, it must be started from the UI thread.
     */
    public void createDevPayload(final String productId, final OnCreateDevPayloadResultListener listener) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... v) {
                // _postParam's fields come first and product_id is appended after them, so a
                // product_id already in _postParam is sent twice.
                ArrayList<NameValuePair> params = AFUtil.parseUrlQuery(_postParam);
                params.add(new BasicNameValuePair("product_id", productId));
                
                ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                    @Override
                    public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                        return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                    }
                };
                
                String result;
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    HttpPost post = new HttpPost(_payloadUrl);
                    post.addHeader("User-Agent", _userAgent);
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    result = client.execute(post, responseHandler);
                } catch (UnsupportedEncodingException e) {
                    result = "[CreateDevPayload]<br />UnsupportedEncodingException<br />" + e.getMessage();
                } catch (ClientProtocolException e) {
                    result = "[CreateDevPayload]<br />ClientProtocolException<br />" + e.getMessage();
                } catch (IOException e) {
                    result = "[CreateDevPayload]<br />IOException<br />" + e.getMessage();
                }
                client.getConnectionManager().shutdown();
                
                return result;
            }
            
            @Override
            protected void onPostExecute(String result) {
                listener.onCreateDevPayloadResult(result);
            }
        };
        task.execute();
    }
    
    /**
     * Stores backend settings on the singleton: settUrl serves inapp confirmations and startup
     * settlement, subsUrl subscription confirmations, payloadUrl createDevPayload.
     */
    public static void setRequireData(String userAgent, String postParam,
                                      String settUrl, String subsUrl,
                                      String payloadUrl) {
        _singleton._userAgent = userAgent;
        _singleton._postParam = postParam;
        _singleton._settUrl = settUrl;
        _singleton._subsUrl = subsUrl;
        _singleton._payloadUrl = payloadUrl;
    }
    
    /**
     * Binds at most once per setup: it returns when the instance is disposed or ENV_SETUP_DONE is
     * already set. The bind happens only if the package manager resolves the bind intent, so where
     * the store is absent nothing is bound and _env stays 0.
     */
    public static void startService() {
        if (_singleton._disposed)
            return;
        if ((_singleton._env & ENV_SETUP_DONE) != 0)
            return;
        _singleton._serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                _singleton._service = null;
            }
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The callback can arrive after terminate; returning early keeps it from filling a
                // disposed instance again.
                if (_singleton._disposed)
                    return;
                
                _singleton._service = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    String packageName = _singleton._activity.getPackageName();
                    response = _singleton._service.isBillingSupported(3,
                            packageName, "inapp");
                    if (response == RESPONSE_RESULT_OK) {
                        // ポイントの不正取得チェック
                        _singleton._env |= ENV_SUPPORT_INAPP;
                        // Starts its own thread and returns at once, so the subs check below
                        // continues without waiting, and settlement can begin before
                        // ENV_SETUP_DONE is set.
                        _singleton.consumeToPoint();
                    }
                    response = _singleton._service.isBillingSupported(3,
                            packageName, "subs");
                    if (response == RESPONSE_RESULT_OK) {
                        _singleton._env |= ENV_SUPPORT_SUBS;
                    }
                    // Reached only when both checks returned without a RemoteException; otherwise
                    // the flag stays clear and a later startService binds again.
                    _singleton._env |= ENV_SETUP_DONE;
                } catch (RemoteException e) {
                }
            }
        };
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the store package means only that package's service can answer
        // the bind.
        serviceIntent.setPackage("com.android.vending");
        PackageManager manager = _singleton._activity.getPackageManager();
        List<ResolveInfo> intentServices = manager.queryIntentServices(serviceIntent, 0);
        if (!intentServices.isEmpty()) {
            _singleton._activity.bindService(serviceIntent,
                    _singleton._serviceConn, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Starts AFIABActivity with the product, the type and the confirmation URL matching the type.
     * Any type other than "inapp" or "subs" starts nothing and is only logged when debug mode is
     * on.
     */
    public static void launchPurchaseFlow(String productId, String type) {
        Intent intent = new Intent(_singleton._activity, AFIABActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("type", type);
        if ("inapp".equals(type)) {
            intent.putExtra("confUrl", _singleton._settUrl);
        } else if ("subs".equals(type)) {
            intent.putExtra("confUrl", _singleton._subsUrl);
        } else {
            if (AFUtil.getDebugMode())
                AFUtil.logError("launchPurchaseFlow, " + productId + ", " + type);
            return;
        }
        _singleton._activity.startActivity(intent);
    }
    
}
