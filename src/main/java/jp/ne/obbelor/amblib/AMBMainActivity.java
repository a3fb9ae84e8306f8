/*
 * The single activity that hosts the GL view. On create it registers itself with the application,
 * then sets up the native glue, the GUI layer and the billing manager; on destroy it tears these
 * down and kills the process. Rendering starts on demand only, switches to continuous when the
 * window gains focus and goes back to on demand on pause. Releasing the back key opens a localized
 * quit confirmation.
 */
package jp.ne.obbelor.amblib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.gui.AFGuiUnit;
import jp.ne.obbelor.framework.iab.AFIABManager;

public class AMBMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AMBApplication)getApplication()).setCurrActivity(this);

        // Must run before anything that uses AFNativeGlue statics, including the localized strings
        // of the quit dialog.
        AFNativeGlue.initiate(this);

        // Volume keys then adjust the music stream that AFSEffect's SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up gl view
        _glView = new AMBGlSurfaceView(getApplicationContext());
        // Continuous rendering begins only in onWindowFocusChanged, once the window has focus.
        _glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setContentView(_glView);

        AFGuiUnit.registerLayer(this);
        
        AFIABManager.getSingleton().initiate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The loading view is shown on every resume, before the GL view and native code resume.
        AFGuiUnit.setLoadingViewVisible(true);
        _glView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sound effects are paused through the glue before the GL view and native code pause.
        AFNativeGlue.autoPauseSE();
        _glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        _glView.onPause();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        
        // After AFNativeGlue.terminate the glue's static activity is null, so its activity-based
        // methods cannot be used afterwards.
        AFIABManager.getSingleton().terminate();

        AFGuiUnit.unregister();
        AFNativeGlue.terminate();
        ((AMBApplication)getApplication()).setCurrActivity(null);

        // Killing the process right after super.onDestroy means no static state, such as the glue
        // fields or the current activity, survives into the next launch.
        super.onDestroy();

        // 強制シャットダウン
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            _glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only the key-up of the back key is consumed; the key-down and every other key go to the
        // default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
            event.getAction() == KeyEvent.ACTION_UP)
        {
            handled = true;
            pushedBackKey();
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    protected void pushedBackKey()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener pOkClickListener = new DialogInterface.OnClickListener() {
            // OKクリック時の処理
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // Finishing leads to onDestroy, which ends the process.
                finish();
            }
        };
        // Button and title texts are looked up by resource name through the glue.
        alertDialog.setPositiveButton(AFNativeGlue.localizedString("AJ_MAc_QuitYes"), pOkClickListener);
        DialogInterface.OnClickListener pCancelClickListener = new DialogInterface.OnClickListener() {
            // キャンセルクリック時の処理
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        };
        alertDialog.setNegativeButton(AFNativeGlue.localizedString("AJ_MAc_QuitNo"), pCancelClickListener);
        alertDialog.setIcon(getApplicationInfo().icon);
        alertDialog.setTitle(AFNativeGlue.localizedString("AJ_MAc_QuitMessage"));
        alertDialog.show();
    }

    private GLSurfaceView _glView;
}
