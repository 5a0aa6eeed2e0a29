package com.cyvara.android.DataManagement;

import android.util.Log;

import com.cyvara.android.AppState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Static helpers for downloading files from the server. Use a non-zero length string for the server directory url
 * preceding a filename.
 *
 */
public class Server {
	
	private static final String LOG_TAG = "SERVER";
    private static final boolean LOCAL_LOG = AppState.LOGGING;
	
	public static byte[] getDataFromServer(final String filename, String serverDirectoryUrl){
		if (LOCAL_LOG) Log.d(LOG_TAG, "Requesting file: " + filename + " data from server with no ifModifiedSinceDate");
		return getDataFromServer(filename, serverDirectoryUrl, null);
	}
	
	/**
     * Synchronously downloads a file from the server directory.
     * @return byte[] of all bytes of the file given by the filename, or null if the file was not modified since
     * ifModifiedSinceDate, the server did not return 200 or the request failed
     */
	public static byte[] getDataFromServer(final String filename, String serverDirectoryUrl, Date ifModifiedSinceDate){
		if (LOCAL_LOG) Log.d(LOG_TAG, "Loading... " + filename);

		String fileUrl = serverDirectoryUrl + filename;
		byte[] bytes=null;
		URL url;
		HttpURLConnection connection = null;
		InputStream in = null;
		// Only the URL is switched to VenueList.json. Logging and checkResponseCode still use the
		// requested name "Venue.json".
		if (filename.equals("Venue.json")){ //retrieve the list of Venues when user asks for venue JSON
			fileUrl = serverDirectoryUrl + "VenueList.json";
		}
		
		try {
			if (LOCAL_LOG) Log.d(LOG_TAG, "Fetching file with URL: " + fileUrl); 
			url = new URL(fileUrl);
			connection = (HttpURLConnection) url.openConnection();
			// This is a static default that applies to every HttpURLConnection in the process. A
			// connection takes the default when it is created, so this call affects later
			// connections, not necessarily the one just opened. If a 3xx is not followed, it fails
			// the 200 check.
			HttpURLConnection.setFollowRedirects(false);
			//assume file is not in the local cache if we get a null date
			if (ifModifiedSinceDate != null){
				// Lets the server answer 304, which this method turns into null.
				connection.setIfModifiedSince(ifModifiedSinceDate.getTime());
				// getLastModified sends the request to read the headers, so with logging on the
				// request goes out here.
				if (LOCAL_LOG) Log.d(LOG_TAG, "File was last modified on: " + (new Date(connection.getLastModified()))
						+ " compared to the localFileLastModified: " + new Date(ifModifiedSinceDate.getTime()));
			}
			
			// Any status except 200 returns null, including 304, 403 and redirects.
			if (!checkResponseCode(filename, connection.getResponseCode())) return null;

			//Create a new buffer as big as the content, or a small one that grows for a chunked or compressed body
			int contentLength = connection.getContentLength();
			// -1 means the length is unknown, as with a chunked body. 1024 is only the starting
			// size; the buffer grows as it fills.
			if (contentLength == -1) {
				if (LOCAL_LOG) Log.d(LOG_TAG, "Content Length was unknown, reading to the end of the body");
				contentLength = 1024;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(contentLength);
			in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			int count;
			int totalCount = 0; //total bytes read counter
			while ((count = in.read(buffer)) != -1) {
				totalCount += count;
				out.write(buffer, 0, count);
			}
			out.close();
			bytes = out.toByteArray();
			if (LOCAL_LOG) Log.d(LOG_TAG, "Bytes Read: " + totalCount); 
		} catch (NoSuchElementException e) {
			Log.w(LOG_TAG, "Something went wront in getDataFromS3. Error: " + e.getMessage());
		} catch (MalformedURLException e) {
			Log.w(LOG_TAG, "Possible Bad URL, something went wrong with getting connection from server." + 
					"Message was: " + e.getMessage());
		} catch (IOException e) {
			Log.w(LOG_TAG, "Server request caused IOException, Message: " + e.getMessage());
		} finally {
			// close the inputstream
			try {
				if (in != null) {
					in.close();
					connection.disconnect();
				}
			} catch (IOException e) {
				Log.w(LOG_TAG,"The following file failed to load: " + filename + ". With Error: " + e.getMessage());
			}
		}
		// Null means some step failed. An empty 200 body gives a zero-length array, not null.
		if (bytes != null) {
			if (LOCAL_LOG) Log.d(LOG_TAG, filename + " Loaded Successfully.");
			return bytes;
		}

		Log.e(LOG_TAG, "The following file failed to load: " + filename);
		return null;
	}

	/**
	 * @param responseCode
	 * @return true if the response code is 200
	 * 			false if response code is unexpected
	 */
	public static boolean checkResponseCode(String filename, int responseCode) {
		// 403 and 304 are only logged differently; every code except 200 returns false.
		switch (responseCode){
		case HttpURLConnection.HTTP_OK: return true;
		case HttpURLConnection.HTTP_FORBIDDEN: 
			if (LOCAL_LOG) Log.w(LOG_TAG, "403 returned access forbidden for file: " + filename);
			break;
		case HttpURLConnection.HTTP_NOT_MODIFIED: 
			if (LOCAL_LOG) Log.w(LOG_TAG, "Server request returned 304, File has not be modified since ifModifiedSinceDate");
			break;
		default: if (LOCAL_LOG) Log.d(LOG_TAG, "Server returned unexpected response code. Code: " + responseCode);
		}
		return false;
	}
	
}
