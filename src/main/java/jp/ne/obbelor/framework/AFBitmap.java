package jp.ne.obbelor.framework;

import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Keeps the typefaces loaded from TTF files, by path, until memory runs low.
 */
public class AFBitmap {

    static final HashMap<String, Typeface> _ttfCache = new HashMap<String, Typeface>();

    /**
     * HashMap is not thread-safe, so callers lock on the map itself.
     */
    public static void clearTTF() {
        synchronized (_ttfCache) {
            _ttfCache.clear();
        }
    }
}
