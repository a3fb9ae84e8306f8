/*
 * Stand-in for the Noah ad/offer SDK; not the SDK. There is no ad server here: connect, setGUID
 * and commit report a status (900, success, unless a test sets another) to the activity's
 * listeners on the main thread; the banner is a plain coloured view; there are no rewards or
 * offers; the offer wall, banner wall and review dialog are only logged.
 */
package jp.noahapps.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class Noah {

    public interface OnConnectedListener { void onConnect(int status); }
    public interface OnCommittedListener { void onCommit(int status, String actionId); }
    public interface OnGUIDListener { void onGUID(int status); }
    public interface OnBannerListener { void onBanner(int status); }
    public interface OnRewardViewListener { void onRewardView(int status, View rewardView); }
    public interface OnReviewListener { void onReview(int status); }

    private static final String TAG = "Noah";
    private static boolean _debugMode;
    private static int _status = 900;
    private static Activity _activity;
    private static View _banner;

    /** The status the next calls report; only a test sets it. */
    public static void setStatus(int status) {
        _status = status;
    }

    public static void setDebugMode(boolean debugMode) { _debugMode = debugMode; }
    public static boolean isDebugMode() { return _debugMode; }

    public static void connect(final Activity activity, String appId, String secretKey, int mode, String offerId) {
        if (activity != _activity)
            _banner = null;
        _activity = activity;
        Log.i(TAG, "connect " + appId + " " + offerId);
        final int status = _status;
        post(new Runnable() {
            public void run() {
                ((OnConnectedListener)activity).onConnect(status);
            }
        });
    }

    public static void setGUID(String guid) {
        final Activity activity = _activity;
        final int status = _status;
        post(new Runnable() {
            public void run() {
                ((OnGUIDListener)activity).onGUID(status);
            }
        });
    }

    public static void commit(final String offerId) {
        final Activity activity = _activity;
        final int status = _status;
        post(new Runnable() {
            public void run() {
                ((OnCommittedListener)activity).onCommit(status, offerId);
            }
        });
    }

    public static void setBannerEffect(int effect) { }

    public static View getBanner(int bannerId) {
        if (_banner == null && _activity != null) {
            _banner = new View(_activity);
            _banner.setBackgroundColor(Color.rgb(255, 140, 0));
            _banner.setMinimumWidth(320);
            _banner.setMinimumHeight(50);
        }
        return _banner;
    }

    public static void closeBanner() {
        if (_banner != null && _banner.getParent() != null)
            ((ViewGroup)_banner.getParent()).removeView(_banner);
    }

    public static void startOfferActivity(String guid, int orientation) { Log.i(TAG, "offer wall " + orientation); }
    public static void startBannerWallActivity(int orientation) { Log.i(TAG, "banner wall " + orientation); }
    public static void showReviewDialog() { Log.i(TAG, "review dialog"); }
    public static boolean getOfferFlag() { return false; }
    public static boolean getBannerWallFlag() { return false; }
    public static boolean hasNewOffer() { return false; }
    public static int getRewardNum() { return 0; }
    public static void setRewardEffect(int effect) { }
    public static void getRewardView() { }
    public static void onPause() { }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
