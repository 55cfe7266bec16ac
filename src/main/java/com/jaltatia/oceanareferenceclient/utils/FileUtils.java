package com.jaltatia.oceanareferenceclient.utils;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;

public class FileUtils {
    //Retrieve the path for the primary external storage, or null when it is unavailable
    public static String getExternalStoragePathFile(Context appContext) {

        // Entry 0 is the primary storage, and an entry can be null when that storage is
        // unavailable.
        File primaryExternalStorage = ContextCompat.getExternalFilesDirs(appContext, null)[0];

        return primaryExternalStorage != null ? primaryExternalStorage.getAbsolutePath() : null;

    }

    //Check if the storage is writable
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    //Check if the storage is readable
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Unlike the writable check, a read-only mount also counts as readable here.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
