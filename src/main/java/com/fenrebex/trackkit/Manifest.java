/*
 * Exposes one permission name string constant inside a nested permission class.
 */
package com.fenrebex.trackkit;

public final class Manifest {
    public static final class permission {
        public static final String F = "com.fenrebex.trackkit.permission.F";
    }
}
