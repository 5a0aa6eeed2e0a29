/*
 * Shows a screen with a scan button that starts ZBarReaderActivity, then acts on the text it
 * returns. The scanned text is first passed through the venue's QRC mapper; a non-empty mapping
 * replaces it, and the chosen URL is kept in mTargetUrl. A URL with the cyvara scheme is started
 * directly if some activity can handle it. Every other URL is wrapped as the url parameter of a
 * cyvara "html" link and opened that way.
 */
package com.cyvara.android.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.util.List;

public class QRCScannerActivity extends CyvaRaActivity {
	
	private final static String LOG_TAG = "QRCScannerActivity";
	
	/**
	 * Holds the URL chosen from the latest scan result; it stays empty until a scan succeeds.
	 */
	private String mTargetUrl = "";
	
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate( icicle );
		setContentView( R.layout.qrc_scanner_activity );
		setActionBarTitle("Scan a QR Code");
	}
	
	/**
	 * Request code 1 ties this launch to the check in onActivityResult, so results from other
	 * requests are ignored.
	 */
	public void onScanClicked( View v ) {
		Intent i = new Intent( this, ZBarReaderActivity.class );
		startActivityForResult( i, 1 );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent ){
		TextView tv = (TextView) findViewById( R.id.qrc_scanner_instructions );
		if( requestCode == 1 ){
			if( resultCode == Activity.RESULT_OK ){
		    	String result = intent.getStringExtra( "result" );
		    	
				AnalyticsManager.countEvent("QRC Scanned", "TargetURL", result);
		    	
		    	// perform any custom translation
		    	String qrcMapUrl = AppState.venue.mQRCMapper.urlStringFromQrc( result );
		    	if ( !qrcMapUrl.equals("") ){
		    		mTargetUrl = qrcMapUrl;
		    	} else {
		    		mTargetUrl = result;
		    	}
		    	
		    	// An empty target (both mapping and scan empty) opens nothing.
		    	if( !mTargetUrl.equals( "" ) ){
		    		Uri targetUri = Uri.parse( mTargetUrl );
		    		if( "cyvara".equals( targetUri.getScheme() ) ){
		    			Intent targetIntent = TWUtilities.getTWIntentForUri( targetUri );
		    			// Querying first keeps startActivity from being called on a cyvara intent
		    			// that no installed activity matches.
		    			List<ResolveInfo> matchingActivities = getPackageManager().queryIntentActivities( targetIntent, PackageManager.MATCH_DEFAULT_ONLY );
		    			if( matchingActivities.size() > 0 ){
		    				startActivity( targetIntent );
		    			} else {
				    		// With no handler, the cyvara URL is shown through the html link
				    		// instead, titled "QR Code".
				    		Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder( "html" );
				    		uriBuilder.appendQueryParameter( "url", mTargetUrl );
				    		uriBuilder.appendQueryParameter( "title", "QR Code" );
				    		Intent htmlIntent = new Intent( Intent.ACTION_VIEW, uriBuilder.build() );
				    		startActivity( htmlIntent );
		    			}
		    		} else {
			    		Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder( "html" );
			    		uriBuilder.appendQueryParameter( "url", mTargetUrl );
			    		uriBuilder.appendQueryParameter( "title", "QR Code" );
			    		Intent htmlIntent = new Intent( Intent.ACTION_VIEW, uriBuilder.build() );
			    		startActivity( htmlIntent );
		    		}
		    	}

			} else if( resultCode == Activity.RESULT_CANCELED ) {
			    tv.setText("The QR Scan was cancelled. Please try again.");
			}
		}
	}
}
