/*
 * Holds the full names of two custom permissions in this package's namespace as string constants,
 * so code can refer to them by name.
 */
package com.sollario.android.reader.framework;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sollario.android.reader.framework.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.sollario.android.reader.framework.permission.RECEIVE_ADM_MESSAGE";
    }
}
