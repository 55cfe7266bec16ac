/*
 * Builds folder paths under a fixed /sdcard root for media, log and temp files, and checks or
 * creates paths on the file system. The constructor ignores its Context and nothing changes the
 * root.
 */
package org.webrtc.systemwrappers;

import android.content.Context;

import java.io.File;

public class FileManager {
	private final String separator = "/";
	private final String mediaFolderName = "media";
	private final String logFolderName = "log";
	private final String tempFolderName = "temp";
	private String runningPath = "/sdcard";
	/*
	 * CTOR
	 */
	public FileManager(Context ctx) {
	}
	
	public String GetRunningPathAndroid() {
		return runningPath;
	}
	
	/**
	 * Uses mkdir, not mkdirs, so the folder is created only when the root already exists.
	 */
	public String GetMediaFolderAndroid() {
		String path = runningPath + separator + mediaFolderName + separator;
		File mediaFolder = new File(path);
		if (mediaFolder.exists()) 
			return path;
		else if (mediaFolder.mkdir()) 
			return path;
		// An empty string means the folder was absent and could not be made.
		return "";
	}
	
	public String GetOutputLogFolderAndroid() {
		String path = runningPath + separator + logFolderName + separator;
		File logFolder = new File(path);
		if (logFolder.exists())
			return path;
		else if (logFolder.mkdir()) 
			return path;
		return "";	
	}
	
	public String GetTempFolderAndroid() {
		String path = runningPath + separator + tempFolderName + separator;
		File tempFolder = new File(path);
		if (tempFolder.exists())
			return path;
		else if (tempFolder.mkdir()) 
			return path;
		return "";
	}
	
	public boolean IsPathExistsAndroid(String path) {
		File temp = new File(path);
		return temp.exists();
	}
	
	public boolean IsFileExistsAndroid(String path) {
		File temp = new File(path);
		return temp.isFile();
	}
	
	public int CreateFilePathAndroid(String path) {
		int retVal = 0;
		// For "/sdcard/log/out.txt" this yields "/sdcard/log"; a path with no "/" gives -1 and
		// substring throws.
		int lastIndexOfSeparator = path.lastIndexOf(separator);
		String newPath = path.substring(0, lastIndexOfSeparator);
		File file_path = new File(newPath);
		if (IsPathExistsAndroid(newPath) == false) {
			if (file_path.mkdirs() == false) {
				retVal = -1;
			}
		}
		// 0 means the directory exists or was created, -1 that mkdirs failed.
		return retVal;
	}

}
