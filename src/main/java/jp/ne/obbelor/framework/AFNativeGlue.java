/*
 * Static bridge that holds the active activity plus a frame interval, a sound-effect player, a
 * status notifier and the package info. initiate must run before any other method, since most of
 * them dereference _activity, _packageInfo or the sound player without checks; terminate releases
 * the player and notifier and clears these references, after which initiate is needed again. It
 * offers paths, app metadata, a user-agent string, URL opening, message boxes, localized strings
 * and string preferences.
 */
package jp.ne.obbelor.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import jp.ne.obbelor.framework.notification.AFStatusNotification;

public class AFNativeGlue {

    static Activity _activity;

    static public long getFrameInterval()
    {
        return _frameInterval;
    }

    static public void initiate(Activity activity) {
        _activity       = activity;
        // Default of 33 ms per frame, about 30 frames per second (1000 / 30 truncated).
        _frameInterval  = 33;
        _seffect        = new AFSEffect(activity.getAssets());
        _statusNotification = new AFStatusNotification(activity);
        try {
            // If the lookup fails _packageInfo is null; getAppProduct, getAppVersion, getAppCode
            // and createUserAgent all require a successful lookup.
            _packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) { 
            _packageInfo = null;
        }
    }

    static public void terminate()
    {
        _activity = null;
        _packageInfo = null;
        // Releases the SoundPool inside AFSEffect before the reference is dropped.
        _seffect.terminate();
        _seffect = null;
        _statusNotification.terminate();
        _statusNotification = null;
    }

    /**
     * 書き込み可能なドキュメントパスを取得
     */
    static public String getWritablePath() {
        // Internal app storage, writable without any permission.
        return _activity.getFilesDir().getAbsolutePath();
    }

    static public String getTmpPath() {
        return _activity.getCacheDir().getAbsolutePath();
    }

    static public AssetManager getAssetManager() {
        return _activity.getAssets();
    }

    static public String getAppName() {
        return _activity.getResources().getString(_activity.getApplicationInfo().labelRes);
    }

    static public String getAppProduct() {
        // Returns the last dot-separated segment of the package name, for example "a.b.game" gives
        // "game".
        String[] segments = _packageInfo.packageName.split("\\.");
        return segments[segments.length - 1];
    }

    static public String getAppVersion() {
        return _packageInfo.versionName;
    }

    static public int getAppCode() {
        return _packageInfo.versionCode;
    }

    static public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY |
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(Uri.parse(url));
        _activity.startActivity(intent);
    }

    static private long _frameInterval;

    static public void setFps(int fps)
    {
        // Floating-point division avoids integer truncation to zero: 60 fps gives 16.67, stored as
        // 16 ms; fps 0 gives Infinity, which the cast turns into Long.MAX_VALUE.
        _frameInterval = (long)(1.0 / fps * 1000);
    }

    static public String makeNominalID()
    {
        // Reads the device's ANDROID_ID setting.
        return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static public String createUserAgent(String extra)
    {
        // The result has the form product/version(model; Android OS
        // release)/AMBITION_UA/Android-OPERATOR, with /extra appended when given; there is no
        // space before the parenthesis.
        StringBuilder builder = new StringBuilder();
        builder.append(getAppProduct());
        builder.append("/");
        builder.append(getAppVersion());
        builder.append("(");
        builder.append(android.os.Build.MODEL);
        builder.append("; Android OS ");
        builder.append(android.os.Build.VERSION.RELEASE);
        builder.append(")");
        TelephonyManager tm = (TelephonyManager)_activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The network operator name can be empty, for example with no SIM, and then the string
        // ends in "Android-".
        String operatorName = tm.getNetworkOperatorName();
        builder.append("/AMBITION_UA/Android-");
        builder.append(operatorName.toUpperCase());
        //text length check
        if (!TextUtils.isEmpty(extra)) {
        	builder.append("/");
        	builder.append(extra);
        }
        return builder.toString();
    }

    static public void showMessageBox(String title, String msg)
    {
        // setParam stores title and message in the runnable's fields and returns it, so the values
        // are bound before posting.
        Runnable action = new Runnable() {
            private String _title;
            private String _msg;
            public Runnable setParam(String title, String msg)
            {
                _title = title;
                _msg = msg;
                return this;
            }
            public void run()
            {
                new AlertDialog.Builder(_activity)
                    .setTitle(_title)
                    .setMessage(_msg)
                    .show();
            }
        }.setParam(title, msg);
        // Dialogs must be built on the UI thread; runOnUiThread runs the action at once if already
        // on it, otherwise posts it.
        _activity.runOnUiThread(action);
    }

    static public String localizedString(String keyName)
    {
        Resources resources = _activity.getResources();
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int resid = resources.getIdentifier(keyName, "string", _activity.getPackageName());
        return resources.getString(resid);
    }

    static private AFSEffect _seffect;
    static private PackageInfo _packageInfo;
    static private AFStatusNotification _statusNotification;

    static public void autoPauseSE()
    {
        // SoundPool.autoPause pauses every active stream of the pool.
        _seffect.autoPause();
    }
    
    static public void autoResumeSE()
    {
        _seffect.autoResume();
    }

    static public String getStringForKey(String key, String defValue) {
        // Uses the app's default shared preferences file; only string values are read and written
        // here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        return prefs.getString(key, defValue);
    }
    
    static public void setStringForKey(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        // commit writes to storage synchronously before returning.
        edit.commit();
    }
};
