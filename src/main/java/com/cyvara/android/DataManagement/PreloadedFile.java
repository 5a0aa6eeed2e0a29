package com.cyvara.android.DataManagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.cyvara.android.Activities.ApplicationLaunchActivity;
import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * This class represents a file that is preloaded with the app and/or stored on the phone, either on external
 * storage or in internal storage. It encapsulates the details of storing files and working with specific file
 * names. VenueList.json and InstallationList.json are handled as special files.
 * 
 * The working file name format is <installationName>-<venueName>-<publicationLevel>-<FileName>.
 * 
 * The preloaded path format is precache/<installationName>/<venueName>/publishedData/<FileName>.
 * 
 */
public class PreloadedFile{

	private static boolean LOCAL_LOG = AppState.LOGGING;
	private static String LOG_TAG = "PRELOADED_FILE";

	/**
	 * Built once when the class loads, so the application context must already exist. Every
	 * working path is appended directly after the trailing slash.
	 */
	public static String CYVARA_EXTERNAL_STORAGE_DIRECTORY =  Environment.getExternalStorageDirectory() + "/android/data/" + 
			CyvaRaApplication.getContext().getPackageName() + "/";
	public String mFileName;
	public String mFileType;
	private byte[] mData;

	/**
	 * Make sure file directory exists in case this is the first time the app has run
	 */
	static {
		// Runs once per process, before any instance is used. The result of mkdirs is not checked;
		// a later write reports the failure as an IOException.
		File externalRootDir = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY);
		if (!externalRootDir.exists())
			externalRootDir.mkdirs();	
	}
	
	/**
	 * Create a new file with a file name
	 */
	public PreloadedFile(String fileName) {
		mFileName = fileName;
		// The type is fixed at construction from the name alone.
		mFileType = getFileType(fileName);
	}

	/**
	 * Get the type of file from the file name, i.e. the characters following the '.'
	 * @param fileName
	 * @return
	 */
	private String getFileType(String fileName) {
		// split takes a regex, so the dot is escaped. parts[1] is the text after the first dot:
		// "Map.json" gives "json", "a.tar.gz" gives "tar", and a name with no dot leaves the type
		// as "".
		String[] parts = fileName.split("\\.");
		String fileType = "";
		
		try {
			fileType = parts[1];
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		
		return fileType;
	}

	/**
	 * @return: A file path string that requests to the file get saved to. This takes into account the current
	 * installation, venue and publication level.
	 */
	public String workingPath() {
		String workingPath;
		// The two list files are shared by all venues and levels, so they carry no prefix. Any
		// other file, e.g. installation "A", venue "B", level 2 and "Map.json", becomes
		// "A-B-2-Map.json". The path reads AppState on every call, so changing AppState between a
		// write and a read points at a different file.
		if (mFileName.equals("InstallationList.json") 
				|| mFileName.equals("VenueList.json")){
			if (LOCAL_LOG) Log.i(LOG_TAG, "Working path for Venue or Installation Lists: " + mFileName);
			workingPath = mFileName;
		}
		else{
			if (LOCAL_LOG) Log.i(LOG_TAG, "Getting working path string for a file in the venue folder.");
			workingPath = AppState.serverInstallationName + "-" + AppState.serverVenueName + "-" + 
					AppState.publicationLevel + "-" + mFileName;
		}

		return workingPath;
	}

	
	/**
	 * @return: A file path string to the preloaded resource bundle with all application resources. This will not
	 * include any files updated since the app was built.
	 */
	public String preloadedPath() {
		//special files: VenueList.json is at precache/<installationName>/<filename>, while
		//InstallationList.json and qrc.wav are at CommonFiles/<filename>
		String preloadedPath;
		
		// VenueList.json lives under the installation folder only; InstallationList.json and
		// qrc.wav sit outside any installation.
		if (mFileName.equals("VenueList.json")){
			if (LOCAL_LOG) Log.i(LOG_TAG, "Getting preloaded path string for the VenueList.json");
			preloadedPath = "precache/" + AppState.serverInstallationName + "/" + mFileName;
		} else if (mFileName.equals("InstallationList.json") || mFileName.equals("qrc.wav")){
			preloadedPath = "CommonFiles/" + mFileName;
		} else { //all normal venue files
			preloadedPath = "precache/" + AppState.serverInstallationName + "/" + AppState.serverVenueName + 
					"/publishedData/" + mFileName ;
		}
		return preloadedPath;
	}

	/**
	 * Delete the working file that is most up to date and stored on the phone 
	 * @return true if file was successfully deleted, else, false
	 */
	public boolean deleteWorkingFile() {
		File workingFile;
		
		// Only one copy is deleted. External storage is chosen if it is mounted and holds the
		// file, so if both copies exist the internal one survives and workingFileExists still
		// returns true.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath()).exists()) {
			workingFile = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath());
		} else {
			workingFile = CyvaRaApplication.getContext().getFileStreamPath(workingPath());
		}
		return workingFile.delete(); 
	}

	/**
	 * If the working file exists return a string of the android file system url, otherwise return
	 * a string of the android asset file url.
	 * @return The url to the file as a string
	 */
	public String getSystemUrlToFile() {
		File externalFile = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath());
		String fileUrl;

		// The order is working file before asset, and external before internal, the same as in
		// data() and fileDescriptor(). The internal URL matches where openFileOutput writes.
		if (workingFileExists()) {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && externalFile.exists()) { //try reading the external file
				fileUrl = "file://" + CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath();
			} else {
				fileUrl = "file://" + CyvaRaApplication.getContext().getFilesDir().getAbsolutePath() + "/" + workingPath();
			}
		} else {
			fileUrl = "file:///android_asset/" + preloadedPath();
		}

		return fileUrl;
	}

	/**
	 * Update a file on the mobile device with the given data. The file is written to external storage if it is
	 * mounted, otherwise to internal storage.
	 * @param data: The data that should be stored in place of the existing data in the file
	 * @throws IOException
	 */
	public void updateFileWithData(byte[] data) throws IOException {
		if (LOCAL_LOG) {
			Log.d(LOG_TAG, "updateFileWithData Called");
			Log.d(LOG_TAG, "Writing file " + mFileName + " to the path: " + workingPath());
		}
		// Null data leaves the stored file and the cached bytes untouched.
		if (data == null) {
			Log.w(LOG_TAG, "Error with writing file " + mFileName + " to the working path");
			return;
		}
		if (LOCAL_LOG) Log.d(LOG_TAG, "About to openFileOutput for workingPath: " + workingPath());
		FileOutputStream writeFile;
		
		// Whenever external storage is mounted the write goes there, even if an internal copy
		// exists. Readers prefer the external copy, so they see this write.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalFile = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath());
			if (!externalFile.exists())
				externalFile.createNewFile();
			// append is false, so existing contents are replaced rather than extended.
			writeFile = new FileOutputStream(externalFile, false);
		} else {
			writeFile = CyvaRaApplication.getContext().openFileOutput(workingPath(), Context.MODE_PRIVATE);
		}
		if (LOCAL_LOG) Log.d(LOG_TAG, "FileOutputStream writeFile created for for workingPath: " + workingPath());
		try {
			writeFile.write(data); //throws IOException if can't write to file
			// The cache is set only after the write succeeds, so data() returns what is on disk.
			mData = data;
			if (LOCAL_LOG) Log.d(LOG_TAG, "File: " + mFileName + " was written to path: " + workingPath());
		} catch (IOException e) {
			if (LOCAL_LOG) Log.w(LOG_TAG, "Error with writing file " + mFileName + " to the working path");
			throw e;
		} finally {
			writeFile.close();
		}

	}

	/**
	 * Get the raw data in a file
	 * @return: byte array of the files contents or null if the file is neither a working nor a preloaded file
	 * @throws IOException
	 */
	public byte[] data() throws IOException {
		// Bytes are read once per object and then cached. Later changes to the file are not seen
		// unless updateFileWithData is called on this same object.
		if (mData == null) { //data has not previously been loaded
			if (LOCAL_LOG) Log.d(LOG_TAG, "Getting data for file: " + mFileName);
			InputStream readFile;
			if (workingFileExists()) {
				if (LOCAL_LOG) Log.d(LOG_TAG, "Reading file from the WorkingPath");
				File externalFile;
				externalFile = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath());
				
				// The external storage "/android/data/.../" is read only if it is mounted and the file exists there
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && externalFile.exists()) { //try reading the external file
					readFile = new FileInputStream(externalFile);
				} else {
					readFile = CyvaRaApplication.getContext().openFileInput(workingPath());
				}
			} else if (preloadedFileExists()) {
				if (LOCAL_LOG) Log.d(LOG_TAG, "Reading file from the preloadedPath(): " + preloadedPath());
				readFile = CyvaRaApplication.getContext().getAssets().open(preloadedPath());
			}
			else {
				if (LOCAL_LOG)
					Log.e(LOG_TAG, "Could not find file with filename: " + mFileName + " in preloaded or local files!");
				// A missing file gives null here, whereas fileDescriptor() throws.
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int bytesRead;
			byte[] buffer = new byte[1024];
			// Reads 1 KB chunks until read() returns -1, so a file of any length is read
			// completely.
			while ((bytesRead = readFile.read(buffer)) != -1) {
				bos.write(buffer, 0, bytesRead);

			}	
			readFile.close();
			mData = bos.toByteArray();
		} 
		// mData is non-null at this point, because both branches above either fill it or return.
		if (LOCAL_LOG) Log.i(LOG_TAG, "data - Called on file: " + mFileName + " with data length: " + mData.length); 
		return mData;
	}

	/**
	 * Builds and shows the alert that says a necessary file was not found. The user is prompted to restart
	 * the app so the required file can be downloaded again.
	 */
	public static void showFileNotFoundDialog(final Context context){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

		alertBuilder.setCancelable(true); // allow cancel with back button
		alertBuilder.setTitle("A necessary file was not found. ");
		alertBuilder.setInverseBackgroundForced(true);
		alertBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { // restart from the launch activity
				Intent intent = new Intent(context, ApplicationLaunchActivity.class);
				// Required when the context is not an Activity. Without it startActivity throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		alertBuilder.setMessage("If you have removed the SD card, please replace it before continuing. The app will now be restarted in order to download the required file.");
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * Get the file descriptor for this PreloadedFile object first from the local workingFile or next from the
	 * preloaded file, with the start offset and length of the file in it. The caller closes it.
	 * @throws IllegalArgumentException when there is no file found in the local package or workingFile
	 */
	public AssetFileDescriptor fileDescriptor() throws IOException {
		File workingFile;

		AssetFileDescriptor fd;
		if (LOCAL_LOG) Log.d(LOG_TAG, "Getting InputStream for file: " + mFileName);

		if (workingFileExists()) {
			if (LOCAL_LOG) Log.d(LOG_TAG, "Reading file from the WorkingPath");
			File externalFile;
			externalFile = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath());
			// The external storage "/android/data/.../" is read only if it is mounted and the file exists there
			
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && externalFile.exists()) { //try reading the external file
				workingFile = externalFile;
			} else {
				workingFile = CyvaRaApplication.getContext().getFileStreamPath(workingPath());
			}
			// A working file is a plain file, so the descriptor covers all of it: offset 0, length
			// equal to the file size.
			fd = new AssetFileDescriptor(ParcelFileDescriptor.open(workingFile, ParcelFileDescriptor.MODE_READ_ONLY), 0, workingFile.length());
		}
		else if (preloadedFileExists()) {
			if (LOCAL_LOG) Log.d(LOG_TAG, "Reading file from the preloadedPath(): " + preloadedPath());
			// openFd works only for assets stored uncompressed in the package; a compressed asset
			// throws here.
			fd = CyvaRaApplication.getContext().getAssets().openFd(preloadedPath());
		} else{//we have a problem
			if (LOCAL_LOG) Log.e(LOG_TAG, "Could not find file with filename: " + mFileName + " in preloaded or local files!");
			// Callers must catch this unchecked exception; the method never returns null.
			throw new IllegalArgumentException("No file with filename: " + mFileName + " found!");
		}
		return fd;
	}

	/**
	 * Check if the working file associated with this object exists in external or internal storage
	 * @return: true if the working file exists
	 * 	       false otherwise

	 */
	public boolean workingFileExists() {
		if (LOCAL_LOG) Log.d(LOG_TAG, "checking Working File Exists with path: " + workingPath());
		boolean externalFileExists = false;
		// The external copy counts only while the storage is mounted. The internal copy is always
		// checked, and either one is enough.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalFile = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath());
			externalFileExists = externalFile.exists();
		}
		File internalStorageFile = CyvaRaApplication.getContext().getFileStreamPath(workingPath());
		boolean internalFileExists = internalStorageFile.exists();
		if(!externalFileExists && !internalFileExists){
			if (LOCAL_LOG) Log.d(LOG_TAG, "WorkingFileExists() returning false");
			return false;
		} else {
			if (LOCAL_LOG) Log.d(LOG_TAG, "WorkingFileExists() returning true");
			return true;
		}
	}
	/**
	 * Logic: This method checks if the preloaded file can be opened from the assets. Only a missing file
	 * counts as not existing.

	 * @return if the preloaded has the file with the given filename
	 */
	public boolean preloadedFileExists() {
		try {
			if (LOCAL_LOG) Log.d(LOG_TAG, "preloadedFileExists() called for file: " + preloadedPath());
			// The stream is opened only to probe for the asset and is closed at once.
			CyvaRaApplication.getContext().getAssets().open(preloadedPath()).close();
		} catch (FileNotFoundException e) {
			if (LOCAL_LOG) Log.w(LOG_TAG, "preloadedFile: " + mFileName + " not found at: " + preloadedPath());
			return false;
		} catch (IOException e) {
			// Any IOException other than FileNotFoundException falls through and counts as
			// existing.
			if (LOCAL_LOG) Log.e(LOG_TAG, "IOException on preloadedFileExists with path: " + preloadedPath() + ". Message: "+ e.getMessage());
		}
		return true;
	}

	/**
	 * Check if either the working file or the preloaded file exists
	 * @return
	 * @throws IOException
	 */
	public boolean fileExists() throws IOException {
		if (LOCAL_LOG) Log.d(LOG_TAG, "Calling fileExists with filename: " + mFileName);
		boolean fileExists = false;
		if (workingFileExists() || preloadedFileExists() )
			fileExists = true;
		if (LOCAL_LOG) Log.d(LOG_TAG, "fileExists returning: " + fileExists);
		return fileExists;
	}

	/**
	 * 
	 * @return - Gets the date time stamp of the versions of the file. The working file's modified date
	 * 			 is chosen over the preloaded version. If there is no file, null is returned.
	 * @throws IOException
	 */
	public Date lastModifiedTimestamp() throws IOException {
		Date lastModified;
		// Date(0) is the epoch, older than any real timestamp, so in debug mode every comparison
		// treats this file as out of date.
		if (AppState.debugMode){ 
			lastModified = new Date(0); //return a very old date in debug mode
		} else if (workingFileExists()) {
			lastModified = workingFileLastModifiedTimestamp();
		} else if (preloadedFileExists()) {
			lastModified = preloadedFileLastModifiedTimestamp();
		} else {
			if (LOCAL_LOG) Log.w(LOG_TAG, "lastModifiedTimestamp returning null since file not found.");
			lastModified = null;
		}
		return lastModified;
	}

	/**
	 * Gets last modified timestamp of working file. Returns Date()
	 * @return
	 */
	public Date workingFileLastModifiedTimestamp() {
		File workingFile;
		File externalFile = new File(CYVARA_EXTERNAL_STORAGE_DIRECTORY + workingPath());
		// Same external-first choice as the readers. If neither copy exists, File.lastModified
		// returns 0, giving the epoch.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && externalFile.exists()) { //try reading the external file
			workingFile = externalFile;
		} else {
			workingFile = CyvaRaApplication.getContext().getFileStreamPath(workingPath());
		}
		Date lastLocalModificationDate = new Date(workingFile.lastModified());
		if (LOCAL_LOG) Log.d(LOG_TAG, "workingFileLastModifiedTimestamp - File: " + mFileName + " modifiedDate: " + lastLocalModificationDate);
		return lastLocalModificationDate;
	}

	/**
	 * Gets last modified timestamp of the preloaded file. This is the app build date, or a very old date
	 * for InstallationList.json
	 * @return
	 * @throws FileNotFoundException
	 */
	public Date preloadedFileLastModifiedTimestamp() throws FileNotFoundException {
		Date preloadedDate;
		if (mFileName.equals("InstallationList.json")){
			// The epoch makes any other timestamp for this file count as newer.
			preloadedDate = new Date(0);
		} else{
			preloadedDate = AppState.appBuildDate();
		}
		return preloadedDate;
	}

}
