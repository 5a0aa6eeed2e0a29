/*
 * Builds one calendar event from its JSON. It reads the category and location ids, and parses the
 * start and end dates with optional times into DateAndOptionalTime objects, from which the
 * constructor works out the duration text once. The class then derives labels for grouping a list
 * by day, week, month or year, a short start-time string, a link URL and a link button. Parent and
 * category lookups go through AppState.venue, so finalizeLinksInContext and
 * getCalendarEventCategory depend on the events and categories the venue holds when they are
 * called.
 */
package com.cyvara.android.CyvaRaObjects;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cyvara.android.Activities.CalendarEventListActivity;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;
import com.cyvara.android.Views.CyvaRaObjectLinkButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent extends VenueSpecificObjectWithIcons {
	
	private static final String LOG_TAG = "CALENDAR_EVENT";
	private static final boolean LOCAL_LOG = AppState.LOGGING;
	
	public int mCalendarEventCategoryOid;
	public int mLocationPointOfInterestOid;
	
	public DateAndOptionalTime startDateAndTime;
	public DateAndOptionalTime endDateAndTime;
	
	public Date mStartDateTime;
	public Date mEndDateTime;
	
	public String mDurationAsString = "";
	public String mDurationAsStringWithoutDate = "";
	public boolean mSameDay = false;
	

	public CalendarEvent(JSONObject calendarEventJSON) {
		super(calendarEventJSON);
		CyvaRaJSONObject twJSON = new CyvaRaJSONObject(calendarEventJSON);
		
		mCalendarEventCategoryOid = twJSON.getInt("calendarEventCategoryUid");
		mLocationPointOfInterestOid = twJSON.getInt("locationPointOfInterestUid");
		
		String startDate = twJSON.getString("startDate");
		String endDate = twJSON.getString("endDate");
		String startTime = twJSON.getString("startTime");
		String endTime = twJSON.getString("endTime");
		
		startDateAndTime = new DateAndOptionalTime(startDate, startTime);
		endDateAndTime = new DateAndOptionalTime(endDate, endTime);
		
		// Must follow both DateAndOptionalTime assignments above, since the duration text is
		// derived from them.
		initDates();
		
	}
	
	private void initDates(){
		
		mDurationAsString = startDateAndTime.stringForDuration(startDateAndTime, endDateAndTime);
		// Set to the same text as mDurationAsString, date part included.
		mDurationAsStringWithoutDate = mDurationAsString;
		
	}
	
	public String getSortBy(CalendarEventListActivity.CalendarSortingType sortType) {
		switch (sortType) {
		case ALL:
			return "All Events";
		case DAY:
			String dayForm = "EEEE, MMM d";			
			SimpleDateFormat sdfDay = new SimpleDateFormat(dayForm);
			return sdfDay.format(startDateAndTime.mDateAndTime);
		case WEEK:
			// Sunday is dayOfWeek 0, so subtracting gives that week's Sunday. For a Wednesday the
			// 3rd, 3 - 3 = 0, and a Date with day 0 rolls back to the last day of the previous
			// month. YEAR and MONTH come from getYear and getMonth, which is the form this Date
			// constructor takes.
			int dayOfMonth = startDateAndTime.DATE;
			int dayOfWeek = startDateAndTime.mDate.getDay();
			int startOfWeek = dayOfMonth - dayOfWeek;
			Date sunday = new Date(startDateAndTime.YEAR, startDateAndTime.MONTH, startOfWeek); // may fall in the month before
			String monthForm = "MMMM";
			SimpleDateFormat sdfMonth = new SimpleDateFormat(monthForm);
			String monthName = sdfMonth.format(sunday);
			return "Week of Sunday, " + monthName + " " + sunday.getDate();
		case MONTH:
			String monForm = "MMMM";
			SimpleDateFormat sdfMon = new SimpleDateFormat(monForm);
			return sdfMon.format(startDateAndTime.mDateAndTime);
		case YEAR:
			String yearForm = "yyyy";
			SimpleDateFormat sdfYear = new SimpleDateFormat(yearForm);
			return sdfYear.format(startDateAndTime.mDateAndTime);
		}
		
		return "";
	}
	
	public static ArrayList<CalendarEvent> buildFromJSONArray(JSONArray calendarEventsJSON) throws JSONException {
		ArrayList<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
		
		for (int i = 0; i < calendarEventsJSON.length(); ++i) {
			JSONObject calendarEvent = calendarEventsJSON.getJSONObject(i).getJSONObject("calendar_event");
			
			CalendarEvent c = new CalendarEvent(calendarEvent);
			// Unpublished events are parsed but left out, so the result can be shorter than the
			// input array. An element without a "calendar_event" object throws JSONException.
			if (c.isPublished()) calendarEvents.add(c);
		}
		return calendarEvents;
	}

	@Override
	public VenueSpecificObjectWithIcons getIconHierarchyParent() {
		return this.getCalendarEventCategory();
	}
	
	public CalendarEventCategory getCalendarEventCategory() {
		return AppState.venue.findCalendarEventCategoryById(this.mCalendarEventCategoryOid);
	}
	
	@Override
	public void finalizeLinksInContext() {
		// A parent id of zero or less means no parent. When no event has the id, mParent stays as
		// it was, and the miss is only logged if logging is on.
		if (this.mParentUid > 0) {
			CalendarEvent parentEvent = AppState.venue.findCalendarEventById(this.mParentUid);
			
			if (parentEvent != null) {
				this.mParent = parentEvent;
				parentEvent.addChildObject(this);
				
			} else if (LOCAL_LOG) {
				Log.e(LOG_TAG, "Can't find parent Calendar Event with id: " + this.mParentUid);
			}
		}
	}
	
	public String getStartTimeAsString() {
		String format = "EEE h:mm a";
		SimpleDateFormat sdf = new SimpleDateFormat(format);		
		// Gives text such as "Sat 7:30 PM", or an empty string when no start date was parsed.
		return startDateAndTime.mDateAndTime == null ? "" : sdf.format(startDateAndTime.mDateAndTime);
	}
	
	public String getTWUrl() {
		Uri.Builder builder = TWUtilities.getCyvaRaUriBuilder("calendarevent");
		builder.appendPath(Integer.toString(oid));
		builder.appendQueryParameter("title", this.title);
		
		return builder.toString();
	}
	
	private String trimStringWithEllipsis(String inputS) {
		String outputS = inputS;
		// Titles longer than 25 characters keep their first 25 and gain "...", so a 30-character
		// title shows as 28 characters.
		if (inputS.length() > 25) {
			outputS = inputS.substring(0, 25) + "...";
		}
		return outputS;
	}
	
	public CyvaRaObjectLinkButton getObjectLinkButton(Context context) {
		return new CyvaRaObjectLinkButton(context, trimStringWithEllipsis(this.title) + ": \n" + mDurationAsString,
			TWImage.initWithFullInternalStoragePath("calendar.png", "CommonFiles/calendar.png").getImageAsBitmap(),
			this.getTWUrl());
	}

	@Override
	protected String getGuid() {
		return "calendarevent-" + this.oid;
	}

}
