package com.sollario.droid.americanlibrariesmagazine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name string; its value is the application package followed by
         * ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE="com.sollario.droid.americanlibrariesmagazine.permission.C2D_MESSAGE";
    }
}
