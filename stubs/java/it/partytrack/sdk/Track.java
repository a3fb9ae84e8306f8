/*
 * Stand-in for the Party Track tracking SDK; not the SDK. Each call logs what it got under the tag
 * "Track" and sends nothing.
 */
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {

    private static final String TAG = "Track";

    public static void start(Context context, int appId, String appKey) {
        Log.i(TAG, "start " + appId + " " + appKey);
    }

    public static void event(int eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void payment(String itemName, float price, String currency, int count) {
        Log.i(TAG, "payment " + itemName + " " + price + " " + currency + " " + count);
    }
}
