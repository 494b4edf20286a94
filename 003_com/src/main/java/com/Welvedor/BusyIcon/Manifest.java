/*
 * Exposes a single permission-name string constant, C2D_MESSAGE, for use elsewhere.
 */
package com.Welvedor.BusyIcon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dreamplay.realmoto.google.permission.C2D_MESSAGE";
    }
}
