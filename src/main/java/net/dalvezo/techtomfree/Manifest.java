/*
 * Holds one permission name string, prefixed with the app package, as a constant.
 */
package net.dalvezo.techtomfree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.dalvezo.techtomfree.permission.C2D_MESSAGE";
    }
}
