/*
 * Exposes the maps receive permission name as a constant nested under permission.
 */
package com.cyvara.android.capecodarts;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE=
                    "com.ecs.google.maps.v2.actionbarsherlock.permission.MAPS_RECEIVE";
    }
}
