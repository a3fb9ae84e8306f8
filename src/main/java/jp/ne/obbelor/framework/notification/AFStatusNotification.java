package jp.ne.obbelor.framework.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Clears the app's status-bar notifications once the player is back in the game.
 */
public class AFStatusNotification {

    private Activity _activity;
    private NotificationManager _manager;

    /**
     * Clears every notification of this app as soon as the object is created.
     */
    public AFStatusNotification(Activity activity) {
        _activity = activity;
        _manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        _manager.cancelAll();
    }

    /**
     * Only drops the references; no further notifications are cancelled.
     */
    public void terminate() {
        _activity = null;
        _manager = null;
    }
}
