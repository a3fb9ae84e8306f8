package jp.ne.obbelor.framework.helper;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AFUtil {

    private static final String TAG = "AFUtil";
    private static boolean _debugMode;

    public static void setDebugMode(boolean debugMode) {
        _debugMode = debugMode;
    }

    public static boolean getDebugMode() {
        return _debugMode;
    }

    /**
     * True if any one check matches, so a device whose build values contain these strings counts
     * too.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /**
     * Logs in any debug mode. Callers check getDebugMode first where they need to, as
     * AFIABActivity does.
     */
    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Splits "a=1&b=2" into pairs at each '&' and each pair's first '='; values are kept as written,
     * undecoded. A null or empty query gives an empty list that the caller may add to.
     */
    public static ArrayList<NameValuePair> parseUrlQuery(String query) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        // Example: "&a=1&b&c=x=y&" gives ("",""), (a,1), (b,""), (c,"x=y"). split drops the
        // trailing empty piece.
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index < 0) {
                params.add(new BasicNameValuePair(pair, ""));
            } else {
                params.add(new BasicNameValuePair(pair.substring(0, index), pair.substring(index + 1)));
            }
        }
        return params;
    }
}
