package com.evnotro.gharsenikaltehi;

import android.os.Environment;

/**
 * Where the audio cache lives: a folder of the app's on external storage.
 */
final class CacheSettings
{
    /** Can the cache be used right now? Only while external storage is mounted. */
    static boolean isCacheAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
