/*
 * Checks, under Robolectric, that FileManager creates the missing parent folders of a file path,
 * returns 0 again when they already exist, returns -1 when a parent lies under an ordinary file,
 * and that its checks tell a folder from a file.
 */
package org.webrtc.systemwrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** C23: the file helpers the media engine calls before it writes a file. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so the log folders never exist
     * beforehand.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void parentFoldersOfAFileAreCreated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileManager files = new FileManager(context);
        String log = mFolder.getRoot() + "/log/2024/engine.txt";

        assertFalse(files.IsPathExistsAndroid(mFolder.getRoot() + "/log"));
        assertEquals(0, files.CreateFilePathAndroid(log));
        assertTrue(files.IsPathExistsAndroid(mFolder.getRoot() + "/log/2024"));
        assertFalse(files.IsFileExistsAndroid(mFolder.getRoot() + "/log/2024"));
        // A second call finds the folders already there and must still report success.
        assertEquals(0, files.CreateFilePathAndroid(log));

        File plain = mFolder.newFile("plain");
        assertTrue(files.IsFileExistsAndroid(plain.getPath()));
        // Nothing can be made under an ordinary file, so this call must fail.
        assertEquals(-1, files.CreateFilePathAndroid(plain.getPath() + "/sub/engine.txt"));
    }
}
