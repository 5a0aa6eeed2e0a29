/*
 * Creates preloaded and auto-updating file handles and keeps a static registry of filenames that
 * FileUpdateList fills from the server's file update list. preloadedFileWithFilename consults that
 * registry and, when asked, deletes the local working copy of any file it does not name. The
 * registry must therefore be filled before such calls.
 */
package com.cyvara.android.DataManagement;

import android.util.Log;

import com.cyvara.android.AppState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileManager {

	private static final String LOG_TAG = "FileManager";
	/**
	 * Shared static state, emptied and refilled each time a FileUpdateList is constructed. Lookups
	 * are linear and use String.equals, and duplicates are allowed.
	 */
	private static List<String> mFileExistsList = new ArrayList<String>();
	
	public static PreloadedFile preloadedFile(String filename){
		return new PreloadedFile(filename);
	}

	public static PreloadedFile preloadedFileWithFilename( final String filename, boolean deleteFileIfNotInFileUpdateList) {	
		PreloadedFile pf;
		// The handle is built the same way in both branches. The flag only decides whether an
		// unlisted file's working copy is deleted first.
		if(!deleteFileIfNotInFileUpdateList || fileIsInExistingFileList(filename)){
			pf = FileManager.preloadedFile(filename);		
		} else {
			pf = new PreloadedFile(filename);
			try {
				if(pf != null && pf.fileExists() && AppState.LOGGING){
					Log.e(LOG_TAG,  "File " + filename + " exists, but is not in FileUpdateList.json, so we're going to delete it!");
				}
				// An IOException from either existence check skips the deletion. The handle is
				// still returned.
				if(pf.workingFileExists()){
					if(pf.deleteWorkingFile()){
						if(AppState.LOGGING)Log.i(LOG_TAG,  "Deleted file: " + filename);
					} else {
						if(AppState.LOGGING)Log.w(LOG_TAG,  "Tried to delete file but failed: " + filename);
					}
				}
			} catch (IOException e) {
				// Existence check failed; leave the file untouched
			}
		}
		return pf;
	}
	
	public static void resetExistingFileList(){
		mFileExistsList = new ArrayList<String>();
	}

	public static void addToExistingFileList(String filename) {
		FileManager.mFileExistsList.add(filename);
	}

	public static boolean fileIsInExistingFileList(String filename) {
		return FileManager.mFileExistsList.contains(filename);
	}
	
	public static AutoUpdatingPreloadedFile autoUpdatingPreloadedFileOfType(String filename, String fileType, String directory, boolean verifyExistenceAndRemoveDuplicates) {
		// Joins name and type with a dot, so ("MapList", "json") becomes "MapList.json".
		String filePlusType = String.format("%s.%s", filename, fileType);
		return autoUpdatingPreloadedFile(filePlusType, directory, verifyExistenceAndRemoveDuplicates);
	}

	public static AutoUpdatingPreloadedFile autoUpdatingPreloadedFile(String filename, String directory, boolean verifyExistenceAndRemoveDuplicates) {		
		return new AutoUpdatingPreloadedFile(filename, directory, verifyExistenceAndRemoveDuplicates);
	}
}
