/*
 * Parses the purchase JSON once, keeping the raw text and signature as given next to the product
 * id and purchase token read from it.
 */
package jp.ne.obbelor.framework.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON and the store's signature of it.
 */
public class AFIABPurchase {

    private String _originalJson;
    private String _signature;
    private String _productId;
    private String _purchaseToken;

    public AFIABPurchase(String originalJson, String signature) throws JSONException {
        // Parsing comes first, so malformed JSON throws JSONException before any field is set.
        JSONObject json = new JSONObject(originalJson);
        _originalJson = originalJson;
        _signature = signature;
        // optString gives an empty string when a key is absent.
        _productId = json.optString("productId");
        _purchaseToken = json.optString("purchaseToken");
    }

    public String getProductId()        { return _productId; }
    public String getPurchaseToken()    { return _purchaseToken; }
    public String getOriginalJson()     { return _originalJson; }
    public String getSignature()        { return _signature; }
}
