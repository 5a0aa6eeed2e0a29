/*
 * Shows one calendar event picked by the first path segment of the launching intent's URI, with
 * its icon, title, duration and HTML description, plus buttons to add it to a calendar app and to
 * open its location point of interest. onCreate sets the layout and then, unless
 * AppState.restartCyvaRaIfDataNotLoaded returns true, resolves mCalendarEvent before any display
 * step, since every later step reads that field. The calendar button builds an ACTION_EDIT intent
 * from the event's fields and falls back to a dialog when no app can handle it. The location
 * button builds a "poi" URI through TWUtilities and starts the intent made from it.
 */
package com.cyvara.android.Activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvara.android.Analytics.AnalyticsManager;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.CalendarEvent;
import com.cyvara.android.CyvaRaObjects.PointOfInterest;
import com.cyvara.android.CyvaRaObjects.TWUtilities;
import com.cyvara.android.Views.CyvaRaHeaderImageView;
import com.cyvara.android.Views.CyvaRaObjectLinkButton;
import com.cyvara.android.Views.CyvaRaRelatedActionButton;

import java.util.ArrayList;

public class CalendarEventDetailActivity extends CyvaRaActivity {
  
  
  /**
   * Set only in parseQueryOptions; every display and button method dereferences it without a null
   * check.
   */
  CalendarEvent mCalendarEvent;
  
  
  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.calendar_event_detail);
    
    // The venue lookups below run only when this returns false.
    if(!AppState.restartCyvaRaIfDataNotLoaded(this)) {
      //This Activity is launched from many different activities.  
      //Use the intent's uri data to populate this activity.
      parseQueryOptions(this.getIntent().getData());

      

      logPageViewInAnalytics("CalendarEvent", mCalendarEvent.title);
      setUpDisplay();
      setUpHeaderLinks(mCalendarEvent, (CyvaRaHeaderImageView)findViewById(R.id.calendar_event_detail_header_image));
      
      // Buttons are registered here through addBasicAction and addRelatedActionSection;
      // showRelatedActions at the end places them in the container.
      loadRelatedActionButtons();
      enableFavoritingIfAllowed(mCalendarEvent);
      
      showUserNotesIfEnabled(mCalendarEvent);
      setUpObjectLinks(mCalendarEvent, "Linked Actions");
      
      showRelatedActions((LinearLayout)findViewById(R.id.calendar_event_detail_related_actions_container));
    }
  }
  
  
  //This Activity is launched from many different activities.  The calendarEventId parameter can be used to
  //populate this activity.
  @Override
  protected void parseQueryOptions(Uri data) {    
    // The first path segment must be a decimal id, so a path of "/42" gives 42; a non-numeric
    // segment throws NumberFormatException and a path with no segments throws
    // IndexOutOfBoundsException.
    int calendarEventId = Integer.parseInt(data.getPathSegments().get(0));
    mCalendarEvent = AppState.venue.findCalendarEventById(calendarEventId);
    
    super.parseQueryOptions(data);
  }
  
  
  private void setUpDisplay() {
    this.setActionBarTitle("Calendar Event");
    
    // The icon view is made visible only when both the image object and its drawable are non-null;
    // otherwise it keeps the visibility set in the layout.
    if(mCalendarEvent.getDetailIconImage() != null) {
      Drawable detailIcon = mCalendarEvent.getDetailIconImage().getImageAsDrawable();
      if(detailIcon != null) {
        ImageView iconView = (ImageView)this.findViewById(R.id.calendar_event_detail_icon);
        iconView.setImageDrawable(detailIcon);
        iconView.setVisibility(View.VISIBLE);
      }
    }
    TextView titleTextView = (TextView)findViewById(R.id.calendar_event_detail_title);
    TextView durationTextView = (TextView)findViewById(R.id.calendar_event_detail_duration);
    WebView descriptionWebView = (WebView)findViewById(R.id.calendar_event_detail_description);
    
    titleTextView.setText(mCalendarEvent.title);
    durationTextView.setText(mCalendarEvent.mDurationAsString);
    
    String description;
    // The styled text wins unless it is the empty string; it must be non-null, since equals is
    // called on it.
    if (! mCalendarEvent.styledDescription.equals("")) {
      description = mCalendarEvent.styledDescription;
    }
    else {
      description = mCalendarEvent.description;
    }
    String descriptionString = "<div style=\"" + AppState.cssToApplyToWebViewDetails + "\">" + description + "</div>";
    
    descriptionWebView.loadDataWithBaseURL("file:///android_asset/", descriptionString, "text/html", "utf-8", "about:blank");
    //transparent background for the webview.
    descriptionWebView.setBackgroundColor(Color.TRANSPARENT);
  }
  
  private void loadRelatedActionButtons() {
	  CyvaRaRelatedActionButton calendarButton = new CyvaRaRelatedActionButton(this, "Add to Google Calendar", null,
      new View.OnClickListener(){
      @Override
      public void onClick(View v) {onGoogleCalendarButtonClicked(v);}
      });
    addBasicAction(calendarButton);
   
    //There is only one link for a calendar.
    if(mCalendarEvent.mLocationPointOfInterestOid != 0) {
      ArrayList<CyvaRaObjectLinkButton>locationButtonList = new ArrayList<CyvaRaObjectLinkButton>();
      PointOfInterest poi = AppState.venue.findPoiById(mCalendarEvent.mLocationPointOfInterestOid);
      locationButtonList.add(new CyvaRaRelatedActionButton(this, poi.title, null,
          new View.OnClickListener(){
          @Override
          public void onClick(View v){onPoiButtonClicked(v);}
          }));
      addRelatedActionSection(getString(R.string.calendar_event_detail_location_links), locationButtonList);
    }
  }
  

  public void onGoogleCalendarButtonClicked(View v) {
	    AnalyticsManager.countEvent("InsertIntoCalendar", "CalendarEvent", mCalendarEvent.title);
	    
	    Intent intent = new Intent(Intent.ACTION_EDIT);
	    intent.setType("vnd.android.cursor.item/event");
	    intent.putExtra("allDay", false);
	    intent.putExtra("title", mCalendarEvent.title);
	    intent.putExtra("description", mCalendarEvent.description);
	    
	    // Times go into the extras as epoch milliseconds from Date.getTime().
	    intent.putExtra("beginTime", mCalendarEvent.startDateAndTime.mDateAndTime.getTime());
	    
	    if(mCalendarEvent.endDateAndTime.mDate != null )
	    	intent.putExtra("endTime", mCalendarEvent.endDateAndTime.mDateAndTime.getTime());
	    else {
	    	//assume one hour for calendar events without an end
	    	int period = 60 * 60 * 1000;
	    	// With no end date the end is the start plus 3,600,000 ms, so a start of 1,000 gives
	    	// an end of 3,601,000.
	    	intent.putExtra("endTime", mCalendarEvent.startDateAndTime.mDateAndTime.getTime() + period);
	    }

	    if(mCalendarEvent.mLocationPointOfInterestOid != 0) {
	      PointOfInterest poi = AppState.venue.findPoiById(mCalendarEvent.mLocationPointOfInterestOid);
	      
	      // The location is the title followed by the coordinates, for example "Main Hall,
	      // 40.1,-75.2".
	      String location = poi.title + ", " + poi.mMapPoint.mLatitude + "," + poi.mMapPoint.mLongitude;
	      intent.putExtra("eventLocation", location);
	    }

	    
	    // If no installed activity handles the intent, startActivity throws
	    // ActivityNotFoundException and the dialog is shown instead.
	    try {
	      startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	    	showCalendarNotFoundDialog();
	    }
	  }

    
  /**
   * A cancelable dialog whose only button dismisses it.
   */
  private void showCalendarNotFoundDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setTitle("Google Calendar is Not Installed");
    builder.setInverseBackgroundForced(true);
    
    builder.setNeutralButton("OK", 
                             new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(
                                   DialogInterface dialog,
                                   int which) {
                                 dialog.dismiss();
                               }
                             });  

    builder.setMessage("We're sorry, but it appears that you don't have the Google Calendar app installed. If you install it, you will be able to add calendar events.");  
    AlertDialog alert = builder.create();
    alert.show();
  }
  
  
  public void onPoiButtonClicked(View v) {
    // The point of interest is found again from the stored oid and not from the clicked view.
    PointOfInterest poi = AppState.venue.findPoiById(mCalendarEvent.mLocationPointOfInterestOid);
    
    Uri.Builder uriBuilder = TWUtilities.getCyvaRaUriBuilder("poi");
    // The oid is appended as a path segment and the title as a query parameter, so oid 7 titled
    // "Hall" gives a path ending "poi/7" with "title=Hall".
    uriBuilder.appendPath(Integer.toString(poi.oid)).appendQueryParameter("title", poi.title);
    Intent poiDetailIntent = TWUtilities.getTWIntentForUri(uriBuilder.build());
    startActivity(poiDetailIntent);
  }
}
