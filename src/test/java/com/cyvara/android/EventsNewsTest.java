/*
 * Checks the event and news screens on the shipped venue data, reaching them from the menu or by
 * opening cyvara URIs. Screen content is compared as the text that AppHost.describe collects, so
 * the expected strings include its row separators and its two-space indents. CalendarEvent and
 * NewsItem are also built from small JSON objects, which pins down date parsing, duration text,
 * week sections and the publication window.
 */
package com.cyvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvara.android.Activities.CalendarEventDetailActivity;
import com.cyvara.android.Activities.CalendarEventListActivity.CalendarSortingType;
import com.cyvara.android.Activities.HTMLContentActivity;
import com.cyvara.android.Activities.MenuListActivity;
import com.cyvara.android.Activities.PoiDetailActivity;
import com.cyvara.android.CyvaRaObjects.CalendarEvent;
import com.cyvara.android.CyvaRaObjects.NewsItem;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events and news from the menu, on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class EventsNewsTest extends VenueZoneTest {

	/**
	 * The section headers of the list screen opened from uri, read through its adapter's
	 * SectionIndexer and joined into one bracketed string.
	 */
	private static String sections(String uri) {
		return Arrays.toString(((SectionIndexer) ((ListView) open(uri).findViewById(android.R.id.list)).getAdapter()).getSections());
	}

	private static CalendarEvent event(String startDate, String startTime, String endDate, String endTime) throws Exception {
		return new CalendarEvent(new JSONObject().put("startDate", startDate).put("startTime", startTime)
				.put("endDate", endDate).put("endTime", endTime));
	}

	private static String description(Activity a, int id) {
		// Descriptions are given to a WebView as data, so their text is read from the shadow's
		// last loadDataWithBaseURL call.
		return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void eventsTabListsThePublishedEventsAndARowOpensTheEvent() {
		MenuListActivity menu = menu();
		Activity events = AppHost.start(tapRow(menu, menu.getListView(), 3));
		String shown = AppHost.describe(events);
		// describe joins a row's texts with |, so this is the first row: its section header, its
		// title and its duration.
		assertTrue(shown, shown.contains("- All Events | Summer Members' Show: Opening Reception | Jul 12 5:00 - 7:00 PM\n"));
		ListView list = (ListView) events.findViewById(android.R.id.list);
		// Four rows for the published events; event 205 is in the data but is left out.
		assertEquals(4, list.getCount()); // not the unpublished 205
		// Tapping a row yields an intent that carries the event's cyvara URI, and starting that
		// intent resolves to the detail screen.
		Intent raw = tapRow(events, list, 3);
		assertEquals("cyvara://calendarevent/204", raw.getDataString());
		assertTrue(AppHost.start(raw) instanceof CalendarEventDetailActivity);
	}

	@Test
	public void eventDetailShowsTheEventAddsItToTheCalendarAndOpensItsLocation() {
		menu();
		Activity detail = open("cyvara://calendarevent/201");
		String shown = AppHost.describe(detail);
		assertTrue(shown, shown.contains("Summer Members' Show: Opening Reception\n  Jul 12 5:00 - 7:00 PM\n"
				+ "  Add to Google Calendar\n  Add as Favorite\n  Rate It\n  Location\n  Harbor Light Gallery\n"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.calendar_event_detail_header_image).getVisibility());
		assertTrue(description(detail, R.id.calendar_event_detail_description).contains("Meet the artists."));

		Intent insert = tap(detail, "Add to Google Calendar");
		// The calendar insert uses ACTION_EDIT with the event item MIME type.
		assertEquals(Intent.ACTION_EDIT, insert.getAction());
		assertEquals("vnd.android.cursor.item/event", insert.getType());
		assertEquals(1373662800000L, insert.getLongExtra("beginTime", 0)); // 2013-07-12 21:00 UTC
		// Two hours after the start, matching the shown 5:00 to 7:00 PM.
		assertEquals(1373670000000L, insert.getLongExtra("endTime", 0));
		// The location is the place's name followed by its coordinates.
		assertTrue(insert.getStringExtra("eventLocation").startsWith("Harbor Light Gallery, 41.653"));

		Intent poi = tap(detail, "Harbor Light Gallery");
		// The title rides along as a query parameter, with its spaces percent-encoded.
		assertEquals("cyvara://poi/101?title=Harbor%20Light%20Gallery", poi.getDataString());
		assertEquals(PoiDetailActivity.class.getName(), poi.getComponent().getClassName());
	}

	@Test
	public void eachOrderStringSectionsTheEventsAndTheListKeepsItsCategories() throws Exception {
		menu();
		// Each section title holds a comma of its own, so this is four day sections for the four
		// published events.
		assertEquals("[Friday, Jul 12, Saturday, Jul 13, Saturday, Aug 10, Saturday, Aug 17]",
				sections("cyvara://calendarEventList?orderString=1"));
		// orderString 2 sections by week, 3 by month and 4 by year.
		assertEquals("[Week of Sunday, July 7, Week of Sunday, August 4, Week of Sunday, August 11]",
				sections("cyvara://calendarEventList?orderString=2"));
		assertEquals("[July, August]", sections("cyvara://calendarEventList?orderString=3"));
		assertEquals("[2013]", sections("cyvara://calendarEventList?orderString=4"));
		// a week that starts in the month before
		assertEquals("Week of Sunday, July 28", event("2013-08-01", "", "", "").getSortBy(CalendarSortingType.WEEK));

		// Category 21 narrows the list, and swapTitleAndSubtitle=YES puts the duration before the
		// title in each row.
		String shown = AppHost.describe(open("cyvara://calendarEventList?CalendarEventCategoryId=21&swapTitleAndSubtitle=YES"));
		assertTrue(shown, shown.endsWith("- All Events | Jul 12 5:00 - 7:00 PM | Summer Members' Show: Opening Reception\n"
				+ "  - Aug 10  - Aug 11 | Cape Cod Arts Festival\n"));
		// The category host opens the same list, narrowed to category 22's two events.
		assertEquals(2, ((ListView) open("cyvara://calendarEventCategory/22").findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void eventDatesAreParsedAndTheirDurationFormattedAsTheCodeDoes() throws Exception {
		// The -0400 offset moves 11:30 PM into the next day in UTC, while the text keeps the local
		// day.
		CalendarEvent e = event("2013-07-12", "23:30:00 -0400", "2013-07-14", "11:00:00 -0400");
		assertEquals(1373686200000L, e.startDateAndTime.mDateAndTime.getTime()); // 2013-07-13 03:30 UTC
		// When the start and end fall on different days both dates are shown; on the same day the
		// date appears once.
		assertEquals("Jul 12 11:30 PM - Jul 14 11:00 AM", e.mDurationAsString);
		assertEquals("Jul 13 9:30 AM - 12:00 PM", event("2013-07-13", "09:30:00 -0400", "2013-07-13", "12:00:00 -0400").mDurationAsString);
		// With no end only the start is shown; with no start time the date stands alone before the
		// end.
		assertEquals("Aug 17 5:00 PM", event("2013-08-17", "17:00:00 -0400", "", "").mDurationAsString);
		assertEquals("Aug 17 - Aug 17 7:00 PM", event("2013-08-17", "", "2013-08-17", "19:00:00 -0400").mDurationAsString);
		// With no dates at all the duration text is empty.
		assertEquals("", event("", "", "", "").mDurationAsString);

		// published when now is inside the publication window
		List<CalendarEvent> published = CalendarEvent.buildFromJSONArray(new JSONArray("["
				+ "{'calendar_event':{'uid':1,'startDate':'2013-07-12','publicationEndDate':'2013-05-19 00:00:00 -0400'}},"
				+ "{'calendar_event':{'uid':2,'startDate':'2013-07-12','publicationStartDate':'2099-01-01 00:00:00 -0400'}},"
				+ "{'calendar_event':{'uid':3,'startDate':'2013-07-12','publicationStartDate':'2013-01-01 00:00:00 -0400',"
				+ "'publicationEndDate':'2099-01-01 00:00:00 -0400'}}]"));
		// Of the three events, uid 1's window has ended and uid 2's has not begun, so only uid 3,
		// whose window spans the present, is kept.
		assertEquals(1, published.size());
		assertEquals(3, published.get(0).oid);
	}

	@Test
	public void newsTabListsTheNewsAndTheDetailLinksToTheArticle() throws Exception {
		MenuListActivity menu = menu();
		Activity news = AppHost.start(tapRow(menu, menu.getListView(), 4));
		String shown = AppHost.describe(news);
		// News rows show the title and the publication time, newest first.
		assertTrue(shown, shown.contains("- Dune Cafe now serves breakfast | Jun 21 8:00 AM\n"
				+ "  - Call for entries: Summer Members' Show | Jun 10 10:15 AM\n"
				+ "  - Extended summer hours | Jun 3 9:30 AM\n"));
		// Row 1 is the second item, the call for entries.
		Activity detail = AppHost.start(tapRow(news, (ListView) news.findViewById(android.R.id.list), 1));
		assertTrue(AppHost.describe(detail).contains("Call for entries: Summer Members' Show\n"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_header_image).getVisibility());
		assertTrue(description(detail, R.id.poi_description).contains("up to two works"));

		Activity article = AppHost.start(tap(detail, "Link to article"));
		assertTrue(article instanceof HTMLContentActivity);
		// The article's link is loaded as an absolute URL under the publishedData base.
		assertEquals("http://localhost:8089/precache/capecod/arts/publishedData/about.html",
				shadowOf((WebView) article.findViewById(R.id.html_single_webview)).getLastLoadedUrl());

		// a news item category link lists only that category's items
		AppState.venue.mNewsItemList.add(new NewsItem(new JSONObject("{'uid':304,'name':'Members only','newsItemCategoryOid':32,'link':''}")));
		assertEquals(1, ((ListView) open("cyvara://newsItemCategory/32").findViewById(android.R.id.list)).getCount());

		// published in the noon hour; a link to a news item that is not there opens an empty screen
		assertEquals("Jun 21 12:30 PM", new NewsItem(new JSONObject("{'uid':305,'pubDateTime':'2013-06-21 12:30:00 -0400'}")).getPubDateAsString());
		// An unknown news id opens the detail screen with an empty title instead of failing.
		assertEquals("", ((TextView) open("cyvara://newsitem/999").findViewById(R.id.detail_title)).getText().toString());
	}
}
