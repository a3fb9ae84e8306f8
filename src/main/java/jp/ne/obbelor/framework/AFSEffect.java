/*
 * Wraps a SoundPool for short sound effects and makes loading blocking. load starts a SoundPool
 * load from a filesystem path or an APK asset, then waits on a semaphore until the load-complete
 * listener stores the sample id, or -1 on failure, in a shared field and releases a permit. The
 * other methods pass ids straight through to the pool, and autoPause and autoResume act on all of
 * its streams.
 */
package jp.ne.obbelor.framework;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import jp.ne.obbelor.framework.helper.AFUtil;

public class AFSEffect {

    private int _soundIdSync;
    /**
     * At most five streams can play at once.
     */
    private static final int SOUND_POOL_MAX = 5;
    private static final int INVALID_ID = -1;
    private SoundPool _soundPool;
    private AssetManager _assetManager;
    private Semaphore _semaphore;

    public AFSEffect(AssetManager assetManager)
    {
        _soundPool = new SoundPool(SOUND_POOL_MAX, AudioManager.STREAM_MUSIC, 0);
        _soundPool.setOnLoadCompleteListener(new OnLoadCompletedListener());
        _assetManager = assetManager;
        // Starts with zero permits, so each acquire blocks until the listener releases one;
        // fairness makes waiters proceed in arrival order.
        _semaphore = new Semaphore(0, true);
    }

    private class OnLoadCompletedListener implements SoundPool.OnLoadCompleteListener {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Status 0 means the sample decoded; any other status makes load return -1.
            _soundIdSync = (status == 0 ? sampleId : INVALID_ID);
            _semaphore.release();
        }
    }

    public void terminate()
    {
        _soundPool.release();
    }

    public int load(String filePath)
    {
        int seId = INVALID_ID;

        //filePathAssets先頭から"assets/"文字列をカットする
        if (filePath.startsWith("assets/")) {
        	AssetFileDescriptor afd;
        	try {
	        	String apkPath = filePath.substring("assets/".length());
				afd = _assetManager.openFd(apkPath);
			    seId = _soundPool.load(afd, 1);
	            afd.close();
			} catch (IOException e) {
				if (AFUtil.getDebugMode()) {
					AFUtil.logError("<AFSEffect> LoadError: " + filePath);
				}
			} 
        } else {
            seId = _soundPool.load(filePath, 1);
        }
        // SoundPool.load returns 0 when nothing was queued, and an IO failure leaves -1, so the
        // wait happens only when a callback will follow.
        if (seId > 0) {
            // Locking on the pool lets only one loading thread wait on the semaphore at a time.
            synchronized(_soundPool) {
                // Each queued load releases one permit, so it is taken even if the callback
                // already fired.
                // ロード完了を待つ
                try {
                    _semaphore.acquire();
                } catch (Exception ex) { }
            }
            // The queued id is replaced by the listener's result, which is -1 when decoding
            // failed.
            seId = _soundIdSync;
        }
        return seId;
    }

    public void release(int seId)
    {
        _soundPool.unload(seId);
    }

    public int play(int seId, boolean loop, float volume)
    {
        // Volume is clamped to 0.0 to 1.0, so 1.5 becomes 1.0 and -0.2 becomes 0.0, and is used
        // for both channels.
        if (volume > 1.0f) {
            volume = 1.0f;
        } else if (volume < 0.0f) {
            volume = 0.0f;
        }
        // Loop -1 repeats until stopped and 0 plays once, with priority 0 and normal rate; the
        // returned stream id, 0 on failure, is what stop, pause and resume take.
        return _soundPool.play(seId, volume, volume, 0, (loop ? -1 : 0), 1.0f);
    }

    public void stop(int playId)
    {
        _soundPool.stop(playId);
    }

    public void pause(int playId)
    {
        _soundPool.pause(playId);
    }

    public void resume(int playId)
    {
        _soundPool.resume(playId);
    }

    public void autoPause()
    {
        _soundPool.autoPause();
    }

    public void autoResume()
    {
        _soundPool.autoResume();
    }
};
