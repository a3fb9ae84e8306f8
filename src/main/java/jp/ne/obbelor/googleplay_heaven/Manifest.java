/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package jp.ne.obbelor.googleplay_heaven;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="jp.ne.obbelor.googleplay_heaven.permission.C2D_MESSAGE";
    }
}
