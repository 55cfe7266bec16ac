/*
 * Checks, under Robolectric, that FileUtils reports the app's primary external files directory and
 * turns the external storage state into writable and readable flags.
 */
package com.jaltatia.oceanareferenceclient.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void givesThePrimaryExternalFilesPath() {
        Context context = RuntimeEnvironment.getApplication();
        // getExternalFilesDir(null) is the app's own external directory with no subtype, and
        // FileUtils must return its absolute path as a string.
        assertEquals(context.getExternalFilesDir(null).getAbsolutePath(),
                FileUtils.getExternalStoragePathFile(context));
    }

    @Test
    public void storageStateDecidesWritableAndReadable() {
        // The three states cover every outcome: MEDIA_MOUNTED gives writable and readable,
        // MEDIA_MOUNTED_READ_ONLY gives readable only, and MEDIA_UNMOUNTED gives neither.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtils.isExternalStorageWritable());
        assertTrue(FileUtils.isExternalStorageReadable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(FileUtils.isExternalStorageWritable());
        assertTrue(FileUtils.isExternalStorageReadable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(FileUtils.isExternalStorageWritable());
        assertFalse(FileUtils.isExternalStorageReadable());
    }
}
