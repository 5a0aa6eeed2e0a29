/*
 * Wraps calendar event category records parsed from JSON, building a list of them from an array
 * where each element nests its record under "calendar_event_category". A category's events come
 * from the shared venue, looked up by this category's oid.
 */
package com.cyvara.android.CyvaRaObjects;

import com.cyvara.android.AppState;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventCategory extends VenueSpecificObjectWithIcons {

	public CalendarEventCategory(JSONObject calendarCategoryJSON) {
		super(calendarCategoryJSON);
	}
	
	public static ArrayList<CalendarEventCategory> buildFromJSONArray(JSONArray calendarCatsJSON) throws JSONException {
		ArrayList<CalendarEventCategory> calendarCats = new ArrayList<CalendarEventCategory>();
		
		for (int i = 0; i < calendarCatsJSON.length(); ++i) {
			// getJSONObject throws JSONException if an element or its nested key is missing, which
			// aborts the whole list.
			JSONObject calendarCat = calendarCatsJSON.getJSONObject(i).getJSONObject("calendar_event_category");
			calendarCats.add(new CalendarEventCategory(calendarCat));
		}
		
		return calendarCats;
	}

	@Override
	public VenueSpecificObjectWithIcons getIconHierarchyParent() {
		return null;
	}
	
	public ArrayList<CalendarEvent> getCalendarEvents() {
		return AppState.venue.getCalendarEventsByCategoryId(this.oid);
	}

	@Override
	protected String getGuid() {
		// The prefix keeps favorite keys apart from other types with the same oid; oid 7 gives
		// "calendareventcategory-7".
		return "calendareventcategory-" + this.oid;
	}
}
