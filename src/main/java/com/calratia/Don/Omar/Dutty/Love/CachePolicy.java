/*
 * Allows caching only when external storage reports MEDIA_MOUNTED; any other state, including
 * read-only, returns false.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.os.Environment;

/**
 * The cache lives on external storage, so caching is allowed only while it is mounted.
 */
public final class CachePolicy {
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
