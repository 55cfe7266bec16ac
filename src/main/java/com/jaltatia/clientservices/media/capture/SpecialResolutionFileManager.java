/*
 * Counts users of a special capture mode on one platform kind. When the count goes from zero to
 * one, it either creates a marker file open to all users or sets a system property to "1". When
 * the count returns to zero, it deletes the file or sets the property to "0". The static flag set
 * by setUsingVantageLibrary is read again at each transition. Flipping the flag between an
 * increment and its decrement therefore undoes a different mechanism than the one that was
 * applied. When the platform check is false at class load, both count methods do nothing.
 */
package com.jaltatia.clientservices.media.capture;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

class SpecialResolutionFileManager {
    private static final Logger mLog = Logger.getInstance(CameraCapturer.class);

    private static final AtomicInteger s_refcount = new AtomicInteger();

    private SpecialResolutionFileManager() {
    }

    private static boolean s_bUsingVantageLibrary = false;

    public static void setUsingVantageLibrary() {
        s_bUsingVantageLibrary = true;
    }

    public static boolean getUsingVantageLibrary() {
        return s_bUsingVantageLibrary;
    }

    /**
     * This is evaluated once during class initialization, so a platform change later in the
     * process has no effect.
     */
    private static final boolean s_bEnabled = MediaServicesInstance.IsVantagePlatform2();

    public static void incrementRefCount() {
        mLog.logI("incrementRefCount", "enabled{0}", s_bEnabled);
        if (s_bEnabled) {
            // Locking around the atomic counter keeps the count change and its file or property
            // action together. Without the lock, an increment to 1 and a decrement to 0 could run
            // their actions in the opposite order.
            synchronized (s_refcount) {
                int refcount = s_refcount.incrementAndGet();
                mLog.logI("incrementRefCount", "refcount={0}", refcount);
                // For example, 0 to 1 creates the file or sets "1", while 1 to 2 only logs.
                if (refcount == 1) {
                    // 1, so was 0 before
                    if (s_bUsingVantageLibrary) {
                        createFile(getFolder(), getFileName());
                    } else {
                        setDoNotRotateProperty("1");
                    }
                }
            }
        }
    }

    public static void decrementRefCount() {
        if (s_bEnabled) {
            synchronized (s_refcount) {
                int refcount = s_refcount.decrementAndGet();
                mLog.logI("decrementRefCount", "refcount={0}", refcount);
                if (refcount == 0) {
                    // 0, so was 1 before
                    if (s_bUsingVantageLibrary) {
                        deleteFile(getFolder(), getFileName());
                    } else {
                        setDoNotRotateProperty("0");
                    }
                }
            }
        }
    }

    private static String getFolder() {
        return "/tmp/camhal";
    }

    private static String getFileName() {
        return "specialresolution.txt";
    }

    private static void setDoNotRotateProperty(String strValue) {   //"1" or "0"
        final String property = "jaltatia.camera.video_effects";
        mLog.logI("setProperty", "Setting: {0} = {1}", property, strValue);
        Utils.setSystemProperty(property, strValue);
    }

    /**
     * Creates the empty special resolution marker file, accessible to everyone
     */
    private static void createFile(String strFolder, String strFile) {
        String strFilePath = strFolder + "/" + strFile;
        mLog.logI("createFile", "Creating: {0}", strFilePath);
        try {
            File fdir = new File(strFolder);
            // If the folder already exists, mkdirs returns false and the code continues. The
            // permission calls pass false for owner-only, so read, write and execute apply to
            // every user.
            fdir.mkdirs();
            fdir.setReadable(true,false);
            fdir.setWritable(true,false);
            fdir.setExecutable(true,false);
            File file = new File(fdir, strFile);
            // An existing file is kept rather than truncated. The marker is empty, so only its
            // presence counts.
            file.createNewFile();
            file.setReadable(true,false);
            file.setWritable(true,false);
            file.setExecutable(true,false);
            mLog.logI("createFile", "Created: {0}", strFilePath);
        } catch (IOException e) {
            mLog.logE("createFile", "Could not create file {0}", strFilePath, e);
        }
    }

    private static void deleteFile(String strFolder, String strFile) {
        String strFilePath = strFolder + "/" + strFile;
        try {
            File file = new File(strFilePath);
            // The catch covers runtime exceptions only. File.delete reports an ordinary failure
            // through its return value.
            if (file.exists()) {
                mLog.logI("deleteFile", "Deleting: {0}", strFilePath);
                file.delete();
                mLog.logI("deleteFile", "Deleted: {0}", strFilePath);
            }
        } catch (Exception e) {
            mLog.logE("deleteFile", "Could not delete file {0}", strFilePath, e);
        }
    }
}
