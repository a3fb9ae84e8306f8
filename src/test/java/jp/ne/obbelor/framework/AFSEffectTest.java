/*
 * Drives AFSEffect's blocking load against Robolectric's sound pool, reporting load completion
 * from another thread at the moment the loader waits. It then checks playback volumes, loop values
 * and the ids that loads return.
 */
package jp.ne.obbelor.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.ne.obbelor.googleplay_heaven.AppStart;
import jp.ne.obbelor.googleplay_heaven.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AFSEffectTest {

    private static ShadowSoundPool pool(AFSEffect effect) {
        // Reads the private _soundPool field by reflection to reach its shadow.
        return shadowOf((SoundPool)ReflectionHelpers.getField(effect, "_soundPool"));
    }

    /** Loads the path while the pool, from another thread, reports the load as the decoder would. */
    private static int load(AFSEffect effect, String path, boolean success) {
        ShadowSoundPool pool = pool(effect);
        Thread caller = Thread.currentThread();
        new Thread(() -> {
            // Spins until load is parked in WAITING, so the report arrives while it waits.
            while (caller.getState() != Thread.State.WAITING)
                Thread.onSpinWait();
            pool.notifyPathLoaded(path, success);
        }).start();
        return effect.load(path);
    }

    @Test
    public void fileLoadsAndPlaysClampedAndFailedLoadGivesInvalidId() {
        MainActivity activity = AppStart.launch().get();
        AFSEffect effect = new AFSEffect(activity.getAssets());
        String path = new File(activity.getCacheDir(), "hit.ogg").getPath();

        int seId = load(effect, path, true);
        effect.play(seId, true, 1.5f);
        effect.play(seId, false, -0.5f);
        // 1.5 is clamped to 1.0 and -0.5 to 0.0 on both channels. Looping true becomes loop -1,
        // repeat forever, and false becomes 0; priority 0 and rate 1.0 are the same for both.
        assertEquals(List.of(new ShadowSoundPool.Playback(seId, 1.0f, 1.0f, 0, -1, 1.0f),
                new ShadowSoundPool.Playback(seId, 0.0f, 0.0f, 0, 0, 1.0f)), pool(effect).getPathPlaybacks(path));

        // A load reported as failed gives -1.
        assertEquals(-1, load(effect, new File(activity.getCacheDir(), "broken.ogg").getPath(), false));
    }

    @Test
    public void loadReportedBeforeItWaitsLeavesTheNextLoadItsOwnId() throws Exception {
        MainActivity activity = AppStart.launch().get();
        AFSEffect effect = new AFSEffect(activity.getAssets());
        SoundPool soundPool = ReflectionHelpers.getField(effect, "_soundPool");
        String first = new File(activity.getCacheDir(), "first.ogg").getPath();
        Thread caller = Thread.currentThread();
        CountDownLatch locked = new CountDownLatch(1);
        // While this thread holds the pool's lock, the load is queued and then reported before
        // load starts to wait.
        new Thread(() -> {
            synchronized (soundPool) {
                locked.countDown();
                // Waits until the caller is BLOCKED on the pool's monitor, inside load, before
                // reporting.
                while (caller.getState() != Thread.State.BLOCKED)
                    Thread.onSpinWait();
                shadowOf(soundPool).notifyPathLoaded(first, true);
            }
        }).start();
        // The latch makes sure the helper holds the lock before load is called.
        locked.await();

        assertEquals(1, effect.load(first));
        // The early report must be used by the first load, so the second load still gets its own
        // id, 2, from its own report.
        assertEquals(2, load(effect, new File(activity.getCacheDir(), "second.ogg").getPath(), true));
    }
}
