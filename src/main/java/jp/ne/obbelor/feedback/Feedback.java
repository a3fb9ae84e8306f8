/*
 * Keeps a reference to the activity it is constructed with.
 */
package jp.ne.obbelor.feedback;

import android.app.Activity;

public class Feedback {

    private Activity _activity;

    public Feedback(Activity activity) {
        _activity = activity;
    }
}
