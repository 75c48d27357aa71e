/*
 * Holds the fully qualified C2D_MESSAGE permission name as a constant.
 */
package com.cyvatra.games.puzzlebobblefacebook;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.cyvatra.games.puzzlebobblefacebook.permission.C2D_MESSAGE";
    }
}
