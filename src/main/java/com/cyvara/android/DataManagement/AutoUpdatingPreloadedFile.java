/*
 * Wraps a local preloaded file and keeps it current from a server directory. Reads of data,
 * descriptor and existence go straight to the PreloadedFile that FileManager supplies at
 * construction. syncCheckForUpdate compares the local last-modified time with
 * serverUpdateTimestamp, which callers set beforehand, and skips the download when the local copy
 * is at least as new. Otherwise it fetches through Server and writes any non-empty result into the
 * local file.
 */
package com.cyvara.android.DataManagement;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.cyvara.android.AppState;

import java.io.IOException;
import java.util.Date;

public class AutoUpdatingPreloadedFile
{
	private static boolean LOCAL_LOG = AppState.LOGGING;
	private static String LOG_TAG = "AUTO_UPDATING_PRELOADED_FILE";
	
	public String filename;
	public PreloadedFile preloadedFile;
	/**
	 * Left null until a caller assigns it; while null, syncCheckForUpdate always contacts the
	 * server.
	 */
	public Date serverUpdateTimestamp;
	private String mServerDirectoryUrl;
	
	public AutoUpdatingPreloadedFile(String filename, String serverDirectoryUrl, boolean verifyExistance) 
	{
		if(LOCAL_LOG)
			Log.d(LOG_TAG,"Initializing AutoUpdatingPreloadedFile with filename: " + filename);
		this.filename = filename;
		mServerDirectoryUrl = serverDirectoryUrl;
		this.preloadedFile = FileManager.preloadedFileWithFilename(filename, verifyExistance);
	}
	
	public byte[] data() throws IOException 
	{
		return this.preloadedFile.data();
	}
	
	public AssetFileDescriptor fileDescriptor() throws IOException
	{
		return this.preloadedFile.fileDescriptor();
	}
	
	public boolean fileExists() throws IOException 
	{
		return this.preloadedFile.fileExists();
	}
	
	/**
	 * Returns true only when non-empty data was received and written. Example: with a local time
	 * of 10:00 and a server time of 09:00 it returns false without a request; with 09:00 local and
	 * 10:00 server it downloads.
	 */
	public boolean syncCheckForUpdate() throws IOException 
	{
		boolean fileUpdated = false;
		if (LOCAL_LOG) 
			Log.d(LOG_TAG,"syncCheckForUpdate called in AutoUpdating, file: "+this.filename);
		Date localLastModifiedTimestamp = this.preloadedFile.lastModifiedTimestamp();
		
		// If the serverUpdateTimestamp is not nil then we can use that info to decide if the local file should
		// be updated.
		// It is nil if this is the initial load of data and there isn't any time stamp data to work with
		if (this.serverUpdateTimestamp != null) 
		{
			if (LOCAL_LOG) 
			{
				Log.d(LOG_TAG, "syncCheckForUpdate, serverUpdateTimestamp is not null!") ;
				Log.d(LOG_TAG, "Local Version: " + localLastModifiedTimestamp);
				Log.d(LOG_TAG, "Server Version: " + this.serverUpdateTimestamp);
			}
			// With no local timestamp there is nothing to compare, so the download goes ahead.
			if (localLastModifiedTimestamp == null) {
				if (LOCAL_LOG)
					Log.d(LOG_TAG, "localLastModifiedTimestamp was null, continuing on to grab the file from the server.");
			}
			else
			{

				// Equal timestamps count as up to date, so only a strictly newer server time leads
				// on to a download.
				if (localLastModifiedTimestamp.after(this.serverUpdateTimestamp) || localLastModifiedTimestamp.equals(this.serverUpdateTimestamp))
				{
					if (LOCAL_LOG)
						Log.d(LOG_TAG,"File: " + this.filename + " is up to date, not fetching new data.");
					return fileUpdated; //bail out because we are already uptodate
				}
				else 
				{
					if (LOCAL_LOG)
						Log.d(LOG_TAG,"Newer version is available on server at url: " + this.mServerDirectoryUrl + this.filename);
				}
			}
		}

		if (LOCAL_LOG)
			Log.d(LOG_TAG, "syncCheckForUpdate - preloadedFile.lastModifiedTimestamp(): " + localLastModifiedTimestamp);
		byte[] remotefileData;
		// VenueList.json is requested without a local time; other files pass the local timestamp
		// to Server whenever one exists.
		if(this.filename.equals("VenueList.json"))
		{
			//special case, venue list is always fetched without a timestamp
			if (LOCAL_LOG)
			{
				Log.d(LOG_TAG, "Server Directory URL: " + this.mServerDirectoryUrl);
			}
			remotefileData = Server.getDataFromServer(this.filename, this.mServerDirectoryUrl);
		}
		else if (localLastModifiedTimestamp != null)
			remotefileData = Server.getDataFromServer(this.filename, this.mServerDirectoryUrl, localLastModifiedTimestamp);
		else
			remotefileData = Server.getDataFromServer(this.filename, this.mServerDirectoryUrl);
		
		// A null result and an empty array both leave the local file untouched and return false.
		if(remotefileData == null)
		{
			if (LOCAL_LOG)
				Log.d(LOG_TAG, "Remote file was not retrieved");
		}
		else if(remotefileData.length>0)
		{
			if (LOCAL_LOG)
				Log.d(LOG_TAG, "Remote file was retrieved! byte[] size: " + remotefileData.length);
			this.preloadedFile.updateFileWithData(remotefileData);
			fileUpdated = true;
		}
		else if(LOCAL_LOG)
			Log.w(LOG_TAG, "Remote file was retrieved, but the byte[] length is not greater then 0");
		return fileUpdated;
	}
}
