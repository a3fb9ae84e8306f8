/*
 * Keeps a process-wide static reference to the current activity, records the thread that created
 * the application as the UI thread, and hands low-memory and terminate events to native code
 * before the framework's own handling.
 */
package jp.ne.obbelor.amblib;

import android.app.Activity;
import android.app.Application;

import jp.ne.obbelor.framework.AFBitmap;
import jp.ne.obbelor.framework.helper.AFUiHandler;

public class AMBApplication extends Application {

    /**
     * Static, so one value is shared by every instance; it is written through the instance setter
     * and read through the static getter.
     */
    private static Activity _currActivity;

    public void setCurrActivity(Activity activity)
    {
        _currActivity = activity;
    }

    public static Activity getCurrActivity()
    {
        return _currActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AFUiHandler.setUiThread(Thread.currentThread());
    }

    @Override
    public void onLowMemory() {
        try {
            // Any exception from the native handler is swallowed so the font clear and collection
            // below still run.
            nativeOnLowMemory();
        } catch (Exception ex) {
        }
        AFBitmap.clearTTF();
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        nativeOnTerminate();
        AFUiHandler.setUiThread(null);
        super.onTerminate();
    }

    private native void nativeOnLowMemory();

    private native void nativeOnTerminate();
};
