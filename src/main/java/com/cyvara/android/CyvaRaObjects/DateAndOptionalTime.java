package com.cyvara.android.CyvaRaObjects;

import android.util.Log;

import com.cyvara.android.AppState;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds a date with an optional time. DATE, MONTH and YEAR come from the java.util.Date getters,
 * so MONTH is 0-based and YEAR counts from 1900. All fields stay 0 when that part is absent or
 * fails to parse.
 */
public class DateAndOptionalTime {

	private static final String LOG_TAG = "DATE_AND_OPTIONAL_TIME";
	private static final boolean LOCAL_LOG = AppState.LOGGING;

	public Date mDateAndTime;  //contains date and time
	
	//date only will be initalized with hours, minutes and seconds set to 00
	public Date mDate;
	public Date mTime;
	
	public int DATE;
	public int MONTH;
	public int YEAR;
	public int HOUR;
	public int MINUTE;
	public int SECOND;
	
	public DateFormat mDateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z");
	public DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public DateAndOptionalTime(String date, String time){
		
		init(date, time);
		
	}
	
	public void init(String date, String time){		
		
		// Joins date and time with a space, for example "2012-05-04 18:30:00 -0500". The time must
		// end with a zone offset for the "Z" pattern to parse.
		String dateTimeString = String.format("%s %s", date, time);
		
		if (!"".equals(time)){
			try {
				mDateAndTime = mDateTimeFormat.parse(dateTimeString);
				
				// parse(String) stops after the leading yyyy-MM-dd and ignores the rest, so mDate
				// is midnight of that day in the default zone.
				mDate = mDateFormat.parse(dateTimeString);
				mTime = mDateTimeFormat.parse(dateTimeString);

			} catch (ParseException e) {
				if (LOCAL_LOG) Log.e(LOG_TAG, "Error parsing dateTimeString string.");				
			}
		}
		else{
			if (!"".equals(date)){
				try {
					// With an empty time the string ends in a trailing space, which parse(String)
					// ignores.
					mDateAndTime = mDateFormat.parse(dateTimeString);
					//set the date to the date and time since there's no time in this date
					mDate = mDateAndTime;
					//time is null since there's not time
					mTime = null;
					
				} catch (ParseException e) {
					if (LOCAL_LOG) Log.e(LOG_TAG, "Error parsing dateTimeString string.");				
				}								
			}
			else{
				//both date and time are empty
				mDateAndTime = null;
				mDate = null;
				mTime = null;
			}
		}

		// Fields are read from mDateAndTime in the device's default time zone.
		if (mDate != null){
			DATE = mDateAndTime.getDate();
			MONTH = mDateAndTime.getMonth();
			YEAR = mDateAndTime.getYear();
		}
		
		if (mTime != null){
			HOUR = mDateAndTime.getHours();
			MINUTE = mDateAndTime.getMinutes();
			SECOND = mDateAndTime.getSeconds();
		}
	}
	
	/**
	 * Uses the full date-time format when both parts exist and the date-only format when only the
	 * date exists. Returns "" when nothing was parsed.
	 */
	public String description(DateAndOptionalTime dateTime){
		String result = "";
		
		if (mDate != null && mTime != null){
			result = mDateTimeFormat.format(mDateAndTime);
		}
		else{
			if (mDate != null){
				result = mDateFormat.format(mDate);
			}
			else{
				if (mTime != null){
					result = mDateTimeFormat.format(mTime);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Each of these compares a single field. Only isSameDay combines year, month and date.
	 */
	public boolean isSameYearAs (DateAndOptionalTime otherDate){
		
		if (this.YEAR == otherDate.YEAR)
			return true;
		else
			return false;
	}
	
	public boolean isSameMonthAs (DateAndOptionalTime otherDate){
		if (this.MONTH == otherDate.MONTH)
			return true;
		else
			return false;

	}

	public boolean isSameDateAs (DateAndOptionalTime otherDate){
		if (this.DATE == otherDate.DATE)
			return true;
		else
			return false;

	}
	
	/**
	 * Compares the AM/PM marker text as formatted in the default locale.
	 */
	public boolean isSameAmPmAs (DateAndOptionalTime otherDate){
		
		//TODO: handle case where one of the dates has no time to compare Am, Pm
		boolean result = false;
		
	    DateFormat AmPmFormat = new SimpleDateFormat("a");
	    String ourAmPm = AmPmFormat.format(this.mDateAndTime);
	    String otherAmPm = AmPmFormat.format(otherDate.mDateAndTime);
	    
	    if (ourAmPm.equals(otherAmPm)) result = true;
		
		return result;
	}
	
	
	public boolean isSameDay(DateAndOptionalTime otherDate){
		
		if (this.isSameYearAs(otherDate) && this.isSameMonthAs(otherDate) && this.isSameDateAs(otherDate)) 
			return true;
		else
			return false;

	}
	
	/**
	 * Examples: same day and same half gives "May 4 6:30 - 8:00 PM"; different days gives "May 4
	 * 6:30 PM - May 5 1:00 AM". With no end date or time, only the start is shown.
	 */
	public String stringForDuration(DateAndOptionalTime start, DateAndOptionalTime end){
		
		String durationString = "";
		if (start.mDate == null) return durationString; // no start date: no duration to show
		
		DateFormat startDateFormat = new SimpleDateFormat("MMM d");
	    DateFormat startTimeFormat = new SimpleDateFormat("h:mm a");
	    
	    DateFormat endDateFormat = new SimpleDateFormat("MMM d");
	    DateFormat endTimeFormat = new SimpleDateFormat("h:mm a");
	    
	    if (start.isSameDay(end)){
	    	if (start.isSameAmPmAs(end)){
	    		startTimeFormat = new SimpleDateFormat("h:mm");
	    	}
	    	else{
	    		startTimeFormat= new SimpleDateFormat("h:mm a");
	    	}
	    }
	    
	    String startTimeString = "";
	    if (start.mTime != null)
	    	startTimeString = startTimeFormat.format(start.mTime);
	    
	    // && binds tighter than ||, so this reads (not same day AND end date present) OR end time
	    // present.
	    if ((start.isSameDay(end) == false) && end.mDate != null || end.mTime != null){
	    	if (start.isSameDay(end) && start.mTime == null && end.mTime != null){
	    		//same day, but there's no start time
				durationString = String.format("%s - %s %s", startDateFormat.format(start.mDate), endDateFormat.format(end.mDate), endTimeFormat.format(end.mTime));
	    	}
	    	else{
	    		if (start.isSameDay(end) && end.mTime != null){
	    			//start and end are on the same day, so only the end time is shown
					durationString = String.format("%s %s - %s", startDateFormat.format(start.mDate), startTimeString, endTimeFormat.format(end.mTime));
	    		}
	    		else{
	    			if (end.mDate != null && end.mTime == null){
	    				//end date exists but no end time
	    				durationString = String.format("%s %s - %s", startDateFormat.format(start.mDate), startTimeString, endDateFormat.format(end.mDate));
	    			}
	    			else{
	    				if (end.mDate != null && end.mTime != null){
	    					//end date and end time both exist
	    					durationString = String.format("%s %s - %s %s", startDateFormat.format(start.mDate), startTimeString, endDateFormat.format(end.mDate), endTimeFormat.format(end.mTime));
	    				}
	    			}
	    		}
	    	}
	    }
	    else{
	    	//start and end appear to be the same
	    	durationString = String.format("%s %s", startDateFormat.format(start.mDate), startTimeString);
	    	
	    }	    	    
	    
	    return durationString;
	}
	
}
