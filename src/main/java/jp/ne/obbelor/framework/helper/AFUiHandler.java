/*
 * Holds, in a static field, the thread passed to setUiThread.
 */
package jp.ne.obbelor.framework.helper;

public class AFUiHandler {

    private static Thread _uiThread;

    public static void setUiThread(Thread thread) {
        _uiThread = thread;
    }
}
