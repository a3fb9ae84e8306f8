/*
 * Forwards app start, the ranking-name event and payments to the tracking SDK's Track class,
 * logging the last two. start needs a Context and is called from MainActivity.onCreate.
 */
package jp.ne.obbelor.googleplay_heaven;

import android.content.Context;

import it.partytrack.sdk.Track;

import jp.ne.obbelor.framework.helper.AFUtil;

public class PartyTrack {
    // Track ID
    private final static int EVENT_RANKING_INPUT_NAME = 9060;
    
    public static void start(Context context) {
        Track.start(context, 1673, "YOUR_PARTYTRACK_APP_KEY");
    }
    
    public static void eventInputName() {
        Track.event(EVENT_RANKING_INPUT_NAME);
        AFUtil.logDebug("Party Track eventInputName");
    }
    
    /**
     * Each payment is recorded in JPY, with a fixed last argument of 1.
     */
    public static void payment(String productId, int amount) {
        Track.payment(productId, amount, "JPY", 1);
        AFUtil.logDebug("Party Track payment " + productId + " " + amount);
    }
    
}
