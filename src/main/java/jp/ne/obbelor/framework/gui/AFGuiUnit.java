/*
 * Lays a full-screen FrameLayout over the activity's content with a centred progress indicator,
 * and lets any thread show or hide that indicator. All state is static, so registerLayer must run
 * before setLoadingViewVisible or unregister, and unregister detaches the layer and drops every
 * reference it set.
 */
package jp.ne.obbelor.framework.gui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A full-screen layer over the GL view that holds the loading indicator.
 */
public class AFGuiUnit {

    private static Activity _activity;
    private static FrameLayout _layer;
    private static ProgressBar _loadingView;

    public static void registerLayer(Activity activity) {
        _activity = activity;
        _layer = new FrameLayout(activity);
        _loadingView = new ProgressBar(activity);
        // The indicator starts hidden; INVISIBLE, unlike GONE, keeps its layout space so showing
        // it later does not move anything.
        _loadingView.setVisibility(View.INVISIBLE);
        _layer.addView(_loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        activity.addContentView(_layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * May be called from any thread; the change is made on the UI thread.
     */
    public static void setLoadingViewVisible(final boolean visible) {
        // The view is copied to a local so the queued task still has it even if unregister clears
        // the field before the task runs.
        final ProgressBar loadingView = _loadingView;
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                loadingView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public static void unregister() {
        ((ViewGroup)_layer.getParent()).removeView(_layer);
        _layer = null;
        _loadingView = null;
        _activity = null;
    }
}
