/*
 * Asks the server whether the installed build needs an upgrade and, when the answer needs the
 * user's attention, shows a matching alert. checkUpgradesForApplication reads the package version
 * name and builds a per-version XML URL from it. It fetches and pull-parses the reply into the
 * public string fields, then maps the reply text to an UpgradeResponse stored in mUpgradeResponse.
 * promptForUpgrade reads that stored state, so it must be called after a check on the same
 * instance; before any check mUpgradeResponse is null and no dialog appears. The dialog buttons
 * log the choice to analytics and then call the caller's cancel listener, finish the activity, or
 * open the upgrade URL.
 */
package com.cyvara.android.CyvaRaObjects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.CyvaRaApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionChecker {

	
    public static final String LOG_TAG = "VersionChecker";
	/**
	 * Decoded server answer; stays null until a check sets it, and reply text matching no known
	 * value leaves it as it was.
	 */
	public UpgradeResponse mUpgradeResponse;
	/**
	 * Version name of the installed package, inserted into the request URL.
	 */
	public String mMyVersion;
	public String mUpgradeUrl;
	/**
	 * Raw text of the UpgradeResponse element; an empty string means the element was absent from
	 * the reply.
	 */
	public String mUpgradeResponseString;
	/**
	 * Text shown as the dialog body.
	 */
	public String mUpgradeMessage;
	public String mLatestVersion;

	/**
	 * Fields start as empty strings rather than null so the equals("") tests after parsing need no
	 * null handling.
	 */
	public VersionChecker() {
		mMyVersion = "";
		mUpgradeUrl = "";
		mUpgradeResponseString = "";
		mUpgradeMessage = "";
		mLatestVersion = "";
	}
	
	/**
	 * Only MessageOnly, UpgradeOptional, UpgradeRequired and AppDisabled lead to a dialog.
	 */
	private enum UpgradeResponse {
		UpgradeResponse_NoResponseYet,				// < received no valid response from server
		UpgradeResponse_MessageOnly,				// < show message that doesn't demand upgrade
		UpgradeResponse_UpgradeNotNeeded,			// < no upgrade, no message
		UpgradeResponse_UpgradeOptional,			// < upgrade suggested but user can opt out
		UpgradeResponse_UpgradeRequired,			// < upgrade is required and user must upgrade
		UpgradeResponse_ErrorNoNetwork,				// < error: could not make network request
		UpgradeResponse_ErrorFailedToConnectToServer, // < error: could not connect to server
		UpgradeResponse_ErrorAccessDenied,			// < error: access denied to the server
		UpgradeResponse_ErrorUnknownType,
		UpgradeResponse_UnexpectedError,
		UpgradeResponse_AppDisabled,

	}
	
	/**
	 * Plain concatenation: for version 2.1 the result is serverFullURL followed by
	 * version/Android-2.1.xml, with no separator added, so the base must already end with one.
	 */
	private String getServerApiUrlString() {
		return AppState.serverFullURL + String.format("version/Android-%s.xml", mMyVersion);
	}
	
	/**
	 * Returns true only when the reply needs a dialog. Returns false when the package entry is
	 * missing, the URL is bad, I/O fails, or the reply needs nothing shown. mMyVersion is set
	 * before the URL is built because getServerApiUrlString reads it.
	 */
	public boolean checkUpgradesForApplication() {
        boolean retval = false;
        String myVersion = "";
        Context context = CyvaRaApplication.getContext();
        try {
            // Flags 0 is enough because only versionName is needed.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            myVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (AppState.LOGGING) {
                Log.e(LOG_TAG, "Failed to find default Package Info. Version check failed.");
            }
            return retval;
        }
        mMyVersion = myVersion;
        String urlString = getServerApiUrlString();
        retval = this.checkUpgradesForApplicationWithUrl(urlString);
        return retval;
	}
	/**
	 * Does a blocking fetch: connecting may wait up to 30 seconds, and each read may wait another
	 * 30 seconds.
	 */
	private boolean checkUpgradesForApplicationWithUrl(String urlString) {
		boolean bShouldShowMessage = false;
		if (AppState.LOGGING)
        {
            Log.i(LOG_TAG, "Version checker URL: " + urlString);
        }
		URL url = null;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e1) {
			if (AppState.LOGGING)
	        {
	            Log.e(LOG_TAG, "Cannot parse version checker url: " + urlString);
	        }
			return bShouldShowMessage;
		}
		
		try {

			URLConnection urlConnection = url.openConnection();
			// Caching is off so each check sees the server's current reply.
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(30000);    //set the connection timeout value to 30 seconds (30000 milliseconds)
			urlConnection.setReadTimeout(30000); //set the socket timeout
		    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		    boolean result = false;
		    
		    // parsing begins here:
		    try {
		    	XmlPullParser parser = Xml.newPullParser();
		    	// A null encoding lets the parser detect the encoding from the XML itself.
		    	parser.setInput(in, null);
		    	parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    	// Reset before each parse so an unknown tag from an earlier check does not make
		    	// readTag skip this whole document.
		    	mIgnoreRestOfXml = false;
		    	try {
		    		this.parseVersionXml(parser);
		    	} catch (XmlPullParserException e) {
		    		if (AppState.LOGGING)
                    {
                        Log.e(LOG_TAG, "Unexpected error parsing version XML");
                    }
                    // Fields read before the failure remain, so the checks below can still replace
                    // this value; for example, an UpgradeResponse of MessageOnly followed by an
                    // unknown tag ends as MessageOnly.
                    mUpgradeResponse = UpgradeResponse.UpgradeResponse_UnexpectedError;
		    	}
		    	
		    	if (mUpgradeResponseString.equals("")) {
		    		if (AppState.LOGGING)
				    {
		                Log.e(LOG_TAG, "Parsing version XML... UpgradeResponse is missing");
		            }
				    mUpgradeResponse = UpgradeResponse.UpgradeResponse_UnexpectedError;
				} else if ((
						mUpgradeResponseString.equals("UpgradeOptional") ||
						mUpgradeResponseString.equals("UpgradeRequired")) &&
						(mUpgradeUrl.equals("") || mLatestVersion.equals(""))) {
					if ( AppState.LOGGING)
				    {
						Log.e(LOG_TAG, "Parsing version XML... UpgradeUrl or LatestVersion is missing");
				    }
					// Optional and required upgrades both need a non-empty UpgradeUrl and
					// LatestVersion; if either is empty, the reply is treated as an error and no
					// dialog is shown.
					mUpgradeResponse = UpgradeResponse.UpgradeResponse_UnexpectedError;
				} else if (mUpgradeResponseString.equals("MessageOnly")) {
					mUpgradeResponse = UpgradeResponse.UpgradeResponse_MessageOnly;
				} else if (mUpgradeResponseString.equals("AppDisabled")) {
					mUpgradeResponse = UpgradeResponse.UpgradeResponse_AppDisabled;
				} else if (mUpgradeResponseString.equals("UpgradeNotNeeded")) {
					mUpgradeResponse = UpgradeResponse.UpgradeResponse_UpgradeNotNeeded;
				} else if (mUpgradeResponseString.equals("UpgradeOptional")) {
					mUpgradeResponse = UpgradeResponse.UpgradeResponse_UpgradeOptional;
				} else if (mUpgradeResponseString.equals("UpgradeRequired")) {
					mUpgradeResponse = UpgradeResponse.UpgradeResponse_UpgradeRequired;
				}
		    	
		    	// These are the same four outcomes promptForUpgrade acts on, so the return value
		    	// matches whether a dialog would appear.
		    	if ((mUpgradeResponse == UpgradeResponse.UpgradeResponse_UpgradeOptional) || 
		    			(mUpgradeResponse == UpgradeResponse.UpgradeResponse_UpgradeRequired) ||
		    			(mUpgradeResponse == UpgradeResponse.UpgradeResponse_MessageOnly) ||
		    			(mUpgradeResponse == UpgradeResponse.UpgradeResponse_AppDisabled)) {
		    		result = true;
		    	}
		    	
		    } catch (XmlPullParserException e) {
		    	// Reached when setting up the parser fails; result stays false.
		    	e.printStackTrace();
		    } finally {
		      // Closed whether parsing succeeded or not; an IOException from close is handled by
		      // the outer catch.
		      in.close();
		    }
		    bShouldShowMessage = result;
		    
		} catch (IOException e) {
			// Network and stream failures end here and return false, leaving mUpgradeResponse at
			// its previous value.
			if (AppState.LOGGING)
	        {
	            Log.e(LOG_TAG, "Unable to load and parse version checker xml.");
	        }
		}
		return bShouldShowMessage;
	}
	
	//////////////////////////////////////////////
	// XML PARSING:
	//////////////////////////////////////////////
	
	boolean mIgnoreRestOfXml;
	/**
	 * Walks every event to the end of the document, skipping end tags and passing all other events
	 * to readTag, which acts only on start tags. An exception from readTag ends the walk at once.
	 */
	private void parseVersionXml(XmlPullParser parser) throws XmlPullParserException, IOException {
	    while (parser.next() != XmlPullParser.END_DOCUMENT) {
	        if (parser.getEventType() == XmlPullParser.END_TAG) {
	            continue;
	        }
	        
	        this.readTag(parser);
	    }
	}
	
	/**
	 * Each known element's text is read with nextText, which moves the parser to that element's
	 * end tag, so these elements must hold plain text. Response is passed over without reading, so
	 * the loop still visits its child elements. Any other element name stops the parse.
	 */
	private void readTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (mIgnoreRestOfXml) {
			return;
		}
	   if (parser.getEventType() == XmlPullParser.START_TAG) {   // this is a Tag
	       String textTag = parser.getName();
	       if (textTag.equals("UpgradeResponse")) {
	            mUpgradeResponseString = parser.nextText();
	        } else if (textTag.equals("LatestVersion")) {
	            mLatestVersion = parser.nextText();
	        } else if (textTag.equals("UpgradeMessage")) {
	            mUpgradeMessage = parser.nextText();
	        } else if (textTag.equals("UpgradeUrl")) {
	            mUpgradeUrl = parser.nextText();
	        } else if (textTag.equals("Response")) {
	            // skipping Response tag:
	        } else {
	        	// all tags must be known; an unknown tag aborts the parse.
	        	mIgnoreRestOfXml = true;		// set this so we don't do wasted processing.
		        throw new XmlPullParserException("Unsupported Tag: " + textTag);
		    }
	   }
	}

	
	//////////////////////////////////////////////
	// ALERTS TO USER:
	//////////////////////////////////////////////

	public void promptForUpgrade(Activity activity, DialogInterface.OnCancelListener alertOnCancelListener){
		// Does nothing unless the last check left one of the four dialog outcomes; UpgradeOptional
		// reaches the final else branch.
		if ((mUpgradeResponse == UpgradeResponse.UpgradeResponse_UpgradeOptional) || 
				(mUpgradeResponse == UpgradeResponse.UpgradeResponse_UpgradeRequired) ||
				(mUpgradeResponse == UpgradeResponse.UpgradeResponse_MessageOnly) ||
				(mUpgradeResponse == UpgradeResponse.UpgradeResponse_AppDisabled)) {
			String title;
			String primaryButtonTitle;
			String optionalButtonTitle;


			if (mUpgradeResponse == UpgradeResponse.UpgradeResponse_UpgradeRequired) {
				title =  "Upgrade Required";
				primaryButtonTitle =  "Upgrade";
				// An empty optional title means showUpgradeDialog adds no negative button, so a
				// required upgrade offers no way to decline.
				optionalButtonTitle =  "";
			} else if (mUpgradeResponse == UpgradeResponse.UpgradeResponse_MessageOnly) {
				title =  "Notice";
				primaryButtonTitle =  "OK";
				optionalButtonTitle =  "";
			} else if (mUpgradeResponse == UpgradeResponse.UpgradeResponse_AppDisabled) {
				title =  "App has been Disabled";
				primaryButtonTitle =  "Close App";
				optionalButtonTitle =  "";
			} else {
				title =  "Optional Upgrade Available";
				primaryButtonTitle =  "Upgrade";
				optionalButtonTitle =  "Not Now";
			}

			showUpgradeDialog(activity, title, 
					mUpgradeMessage, primaryButtonTitle, optionalButtonTitle, alertOnCancelListener);


		}
	}
	
	/**
	 * The primary button's text chooses its behaviour. OK returns control through the caller's
	 * cancel listener, Close App finishes the activity, and any other text opens mUpgradeUrl. The
	 * final copies let the anonymous listeners capture the arguments.
	 */
	private void showUpgradeDialog(Activity activity, String title, String message, String primaryButtonText, String optionalButtonText, DialogInterface.OnCancelListener alertOnCancelListener){
		
		final Activity currentActivity = activity;
		final DialogInterface.OnCancelListener localAlertOnCancelListener = alertOnCancelListener;
		final String finalOptionalButtonText = optionalButtonText;
		final String finalPrimaryButtonText = primaryButtonText;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setTitle(title);

		// For a required upgrade, backing out of the dialog finishes the activity instead of
		// calling the caller's listener, so the app cannot continue without upgrading.
		if (mUpgradeResponse != UpgradeResponse.UpgradeResponse_UpgradeRequired) {
			builder.setOnCancelListener(alertOnCancelListener);
		} else {
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					currentActivity.finish();
					AnalyticsManager.countEvent("VersionCheckerOptionChosen", "Option", "Cancelled");
				}
			});
		}

		// Only the optional upgrade supplies this text; choosing it continues through the caller's
		// listener, as if the dialog had been cancelled.
		if (!optionalButtonText.equals("")) {
			builder.setNegativeButton(optionalButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					AnalyticsManager.countEvent("VersionCheckerOptionChosen", "Option", finalOptionalButtonText);
					localAlertOnCancelListener.onCancel(dialog);
				}
			});
		}
		// The message-only notice hands control back through the caller's listener.
		if (primaryButtonText.equals("OK")) {
			builder.setPositiveButton(primaryButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					AnalyticsManager.countEvent("VersionCheckerOptionChosen", "Option", finalPrimaryButtonText);
					localAlertOnCancelListener.onCancel(dialog);
				}
			});
		} else if (primaryButtonText.equals("Close App")) {
			builder.setPositiveButton(primaryButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					AnalyticsManager.countEvent("VersionCheckerOptionChosen", "Option", finalPrimaryButtonText);
					currentActivity.finish();
				}
			});
		} else {
			// Upgrade: opens mUpgradeUrl with ACTION_VIEW, letting the system pick the handler,
			// then finishes the activity.
			builder.setPositiveButton(primaryButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AnalyticsManager.countEvent("VersionCheckerOptionChosen", "Option", finalPrimaryButtonText);
					Uri uri = Uri.parse(mUpgradeUrl);
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
					currentActivity.startActivity(marketIntent);
					currentActivity.finish();
				}
			});
		}
		builder.setMessage(message);

		// Create the alert box
		AlertDialog alert = builder.create();
		alert.show();
	}

}
