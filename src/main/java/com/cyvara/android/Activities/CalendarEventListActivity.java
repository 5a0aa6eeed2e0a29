/*
 * Shows the venue's calendar events as a list grouped under pinned section headers, and opens an
 * event's detail screen when a row is tapped. The launching URI's query decides the grouping (all,
 * day, week, month or year), which events are kept by category id, and whether the title and
 * duration text trade places. Events are fetched once, filtered, and then grouped by the inner
 * adapter. The adapter keys each group by a date parsed back from its header text, so groups come
 * out in date order. Every position lookup walks the groups as one flat list, adding up their
 * sizes as it goes.
 */
package com.cyvara.android.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;
import com.cyvara.android.AppState;
import com.cyvara.android.R;
import com.cyvara.android.CyvaRaObjects.CalendarEvent;
import com.cyvara.android.CyvaRaObjects.TWImage;
import com.cyvara.android.CyvaRaObjects.TWUtilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CalendarEventListActivity extends CyvaRaListActivity {


    public final static String CALENDAR_EVENT_ID_EXTRA = "calendarEventId";
    private final static String LOG_TAG = "CalendarEventListActivity";
    /**
     * Set from the "orderString" query code. It picks each event's section header and whether rows
     * show the duration with or without the date.
     */
    private CalendarSortingType mSortingType = CalendarSortingType.ALL;

    private ArrayList<CalendarEvent> mCalendarEvents;
    /**
     * Filled from a comma-separated query parameter. While it is empty, every venue event is
     * listed; otherwise only events in these categories are listed.
     */
    private List<Integer> mCalendarEventCategoryIDs = new ArrayList<Integer>();
    private boolean mSwapTitleAndSubtitle;

    private AmazingListView mAmazingListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sectioned_list_activity);
        setActionBarTitle("Calendar Events");

        // Setup only runs when this call returns false. Otherwise the screen is left with just its
        // layout and title.
        if (!AppState.restartCyvaRaIfDataNotLoaded(this)) {

            // Query options must be parsed before the events are fetched, because the category ids
            // and sort type decide what is fetched and how it is grouped.
            parseQueryOptions(getIntent().getData());
            logPageViewInAnalytics("Screen", "Calendar Events");
            mCalendarEvents = getCalendarEventsFiltered();

            // The empty-list message is set only when nothing matched. The list's empty view must
            // be a TextView for this cast to work.
            if (mCalendarEvents.size() < 1) {
                ((TextView) getListView().getEmptyView()).setText("No calendar events were found.");
            }

            // The list is kept as an AmazingListView so setUpList can attach a pinned header to
            // it.
            mAmazingListView = (AmazingListView) getListView();
            setUpList();
        }

    }

    @Override
    protected void parseQueryOptions(Uri uri) {
        super.parseQueryOptions(uri);

        String sortOrderAttribute = uri.getQueryParameter("orderString");
        // A missing "orderString" falls back to code 0, which means ALL. A value that is not an
        // integer makes parseInt throw NumberFormatException.
        int sortOrderCode = 0;
        if(sortOrderAttribute != null) {
            sortOrderCode = Integer.parseInt(sortOrderAttribute);
        }
        setSortOrderFromCode(sortOrderCode);

        String swapTitleAndSubtitle = uri.getQueryParameter("swapTitleAndSubtitle");
        if (swapTitleAndSubtitle != null) {
            // Only values matching a synonym of YES or NO change the flag. Anything else keeps the
            // default of false and, when logging is on, logs a warning.
            if (TWUtilities.isEqualToStringSynonymFor("YES", swapTitleAndSubtitle))
                mSwapTitleAndSubtitle = true;
            else if (TWUtilities.isEqualToStringSynonymFor("NO", swapTitleAndSubtitle))
                mSwapTitleAndSubtitle = false;
            else if (AppState.LOGGING) {
                Log.w(LOG_TAG, "Unexpected value for swapTitleAndSubtitle: " + swapTitleAndSubtitle);
            }
        }

        String calendarEventCategoryIdString = uri.getQueryParameter("CalendarEventCategoryId");
        if (calendarEventCategoryIdString != null) {
            // For example, "3,7" adds 3 and 7. Each piece goes straight to parseInt, so a space or
            // an empty piece such as "3,,7" throws NumberFormatException. Ids are appended, never
            // cleared.
            String[] calendarCatIdsStrings = calendarEventCategoryIdString.split(",");
            for(String catId : calendarCatIdsStrings)
            {
                mCalendarEventCategoryIDs.add(Integer.parseInt(catId));
            }
        }
    }

    private void setSortOrderFromCode(int sortOrderCode) {
        // Codes 0 to 4 map to ALL, DAY, WEEK, MONTH and YEAR. Any other code matches no case and
        // leaves mSortingType as it was.
        switch (sortOrderCode) {
            case 0:
                mSortingType = CalendarSortingType.ALL;
                break;
            case 1:
                mSortingType = CalendarSortingType.DAY;
                break;
            case 2:
                mSortingType = CalendarSortingType.WEEK;
                break;
            case 3:
                mSortingType = CalendarSortingType.MONTH;
                break;
            case 4:
                mSortingType = CalendarSortingType.YEAR;
                break;
        }
    }

    private ArrayList<CalendarEvent> getCalendarEventsFiltered() {
        ArrayList<CalendarEvent> resultList;
        if(mCalendarEventCategoryIDs.size() > 0) {
            // With category ids present, the venue's category lookup replaces its full event list.
            resultList = AppState.venue.getCalendarEventsByCategoryIds(mCalendarEventCategoryIDs);
        }
        else {
            resultList = AppState.venue.mCalendarEventList;
        }
        // Both branches then go through the inherited filter list, and its result is cast back to
        // ArrayList.
        return (ArrayList<CalendarEvent>) mVenueSpecificObjectFilterList.listByFilteringList(resultList);
    }

    private void setUpList() {
        // The header is inflated with the list as parent, so its layout params resolve, but it is
        // not attached. It is handed to the list as the pinned header that configurePinnedHeader
        // fills in.
        View headerView = getLayoutInflater().inflate(R.layout.calendar_event_list_item_header, mAmazingListView, false);
        mAmazingListView.setPinnedHeaderView(headerView);

        setListAdapter(new CalendarEventListAdapter(mCalendarEvents));

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the list's own getItemAtPosition, which is based on the
                // adapter's getItem.
                CalendarEvent event = (CalendarEvent) getListView().getItemAtPosition(position);

                // The detail screen is reached through an ACTION_VIEW intent on a "calendarevent"
                // URI with the event's oid appended as a path segment.
                Uri.Builder eventUriBuilder = TWUtilities.getCyvaRaUriBuilder("calendarevent");
                eventUriBuilder.appendPath(Integer.toString(event.oid));
                Intent intent = new Intent(Intent.ACTION_VIEW, eventUriBuilder.build());
                startActivity(intent);
            }
        });
    }

    // Parses a section header back into a date so sections can be ordered chronologically
    private Date getSortedSectionDate(String dateSectionString) {
        Date lsortedSectionDate;
        // The patterns here must match the header strings that event.getSortBy produces for each
        // type, or parsing fails. Any failure, and the ALL case, gives Date(1). Those events then
        // share one key and end up in one section.
        switch(mSortingType)
        {
            case ALL:
                lsortedSectionDate = new Date(1);
                break;
            case DAY:
                // None of these patterns contain a year, so SimpleDateFormat fills the year in as
                // 1970. For example, "Friday, Mar 6" becomes March 6, 1970, so sections are
                // ordered by month and day only. The MONTH pattern orders by month name alone.
                DateFormat dayFormat = new SimpleDateFormat("EEEE, MMM d");
                try
                {
                    lsortedSectionDate = dayFormat.parse(dateSectionString);
                }
                catch (ParseException e)
                {
                    lsortedSectionDate = new Date(1);
                }
                break;
            case WEEK:
                DateFormat weekFormat = new SimpleDateFormat("'Week of Sunday, 'MMMM d");
                try
                {
                    lsortedSectionDate = weekFormat.parse(dateSectionString);
                }
                catch (ParseException e)
                {
                    lsortedSectionDate = new Date(1);
                }
                break;
            case MONTH:
                DateFormat monthFormat = new SimpleDateFormat("MMMM");
                try
                {
                    lsortedSectionDate = monthFormat.parse(dateSectionString);
                }
                catch (ParseException e)
                {
                    lsortedSectionDate = new Date(1);
                }
                break;
            case YEAR:
                DateFormat yearFormat = new SimpleDateFormat("yyyy");
                try
                {
                    lsortedSectionDate = yearFormat.parse(dateSectionString);
                }
                catch (ParseException e)
                {
                    lsortedSectionDate = new Date(1);
                }
                break;
            default :
                lsortedSectionDate = new Date(1);
        }

        return lsortedSectionDate;
    }

    public enum CalendarSortingType {
        ALL, DAY, WEEK, MONTH, YEAR
    }

    private class CalendarEventListAdapter extends AmazingAdapter {

        /**
         * Each pair holds a section header and that section's events, kept in ascending date
         * order. All position and section methods below read this list as one flat run of rows.
         */
        List<Pair<String, List<CalendarEvent>>> sortedEventPairs = new ArrayList<Pair<String, List<CalendarEvent>>>();

        public CalendarEventListAdapter(ArrayList<CalendarEvent> calendarEvents){
            populateSortedEventPairs(calendarEvents);
        }

        private void populateSortedEventPairs(ArrayList<CalendarEvent> calendarEvents) {
            // The TreeMap sorts sections by parsed date as events are added. Two headers that
            // parse to the same date go into one section labelled with whichever header came
            // first.
            TreeMap<Date, Pair<String, List<CalendarEvent>>> tempMap = new TreeMap<Date, Pair<String, List<CalendarEvent>>>();
            String sortedSectionHeader;
            Date sortedSectionDate;

            for(CalendarEvent event : calendarEvents){
                sortedSectionHeader = event.getSortBy(mSortingType);

                sortedSectionDate = getSortedSectionDate(sortedSectionHeader);

                if(tempMap.containsKey(sortedSectionDate)){
                    tempMap.get(sortedSectionDate).second.add(event);
                }
                else{
                    List<CalendarEvent> tempList = new ArrayList<CalendarEvent>();
                    tempList.add(event);
                    tempMap.put(sortedSectionDate, new Pair<String, List<CalendarEvent>>(sortedSectionHeader, tempList));
                }
            }

            // The map is copied out in key order, so index i in sortedEventPairs is section i.
            for (Map.Entry<Date, Pair<String, List<CalendarEvent>>> entry : tempMap.entrySet()) {
                sortedEventPairs.add(entry.getValue());
            }
        }

        @Override
        public int getCount() {
            // The total row count is the sum of all section sizes.
            int res = 0;
            for (int i = 0; i < sortedEventPairs.size(); i++) {
                res += sortedEventPairs.get(i).second.size();
            }
            return res;
        }

        @Override
        public CalendarEvent getItem(int position) {
            // c is the flat index of the current section's first row. For example, with sections
            // of 2 and 3 events, position 3 fails section 0 (0 to 1), then matches section 1 at
            // c=2 and returns that section's element 1. Positions past the end return null.
            int c = 0;
            for (int i = 0; i < sortedEventPairs.size(); i++) {
                if (position >= c && position < c + sortedEventPairs.get(i).second.size()) {
                    return sortedEventPairs.get(i).second.get(position - c);
                }
                c += sortedEventPairs.get(i).second.size();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // Section headers live inside each row and are hidden when not needed. Setting
            // visibility both ways is required, because a recycled row may still show a header
            // from its earlier position.
            if (displaySectionHeader ) {
                view.findViewById(R.id.calendar_event_list_item_header).setVisibility(View.VISIBLE);
                TextView lSectionTitle = (TextView) view
                        .findViewById(R.id.calendar_event_list_item_header);
                lSectionTitle.setText(getSections()[getSectionForPosition(position)]);

            } else {
                view.findViewById(R.id.calendar_event_list_item_header).setVisibility(View.GONE);
            }
        }

            @Override
            public View getAmazingView(int position, View convertView, ViewGroup parent) {
                // Rows are reused when possible. Every branch below sets text and icon visibility,
                // so nothing carries over from the row's earlier use.
                View res = convertView;
                if (res == null)
                    res = getLayoutInflater().inflate(R.layout.calendar_event_list_item_content, null);

                TextView title;
                TextView subtitle;


                // When the swap flag is set, the event title goes into the duration view and the
                // duration goes into the title view.
                if (mSwapTitleAndSubtitle) {
                    title = (TextView) res.findViewById(R.id.calendar_event_list_item_content_duration);
                    subtitle = (TextView) res.findViewById(R.id.calendar_event_list_item_content_title);
                } else {
                    title = (TextView) res.findViewById(R.id.calendar_event_list_item_content_title);
                    subtitle = (TextView) res.findViewById(R.id.calendar_event_list_item_content_duration);
                }

                ImageView iconView = (ImageView) res.findViewById(R.id.calendar_event_list_item_content_icon);

                CalendarEvent event = getItem(position);

                title.setText(event.title);

                TWImage listTWImage = event.getListIconImage();
                if(listTWImage != null) {
                    // Icons are cached by file name. On a miss the bitmap is decoded and cached,
                    // but only when decoding succeeded. A failed decode is tried again the next
                    // time this row is bound, and the icon is hidden meanwhile.
                    Bitmap listIconBitmap = mListImageCache.get(listTWImage.mFileName);
                    if(listIconBitmap == null) {
                        listIconBitmap = listTWImage.getImageAsBitmap();
                        if (listIconBitmap != null) {
                            mListImageCache.addBitmapToMemoryCache(listTWImage.mFileName, listIconBitmap);
                        }
                    }

                    if (listIconBitmap != null) {
                        iconView.setImageBitmap(listIconBitmap);
                        iconView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        iconView.setVisibility(View.GONE);
                    }
                } else {
                    iconView.setVisibility(View.GONE);
                }

                // In DAY grouping the section header already names the day, so the subtitle uses
                // the duration text without the date.
                if (mSortingType == CalendarSortingType.DAY)
                    subtitle.setText(event.mDurationAsStringWithoutDate);
                else
                    subtitle.setText(event.mDurationAsString);


                return res;
            }

            @Override
            public void configurePinnedHeader(View header, int position, int alpha) {
                TextView lSectionHeader = (TextView) header;
                lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
                // The alpha value goes into the top byte of an otherwise black color. For example,
                // 255 gives 0xFF000000, opaque black, and 0 gives fully transparent text as the
                // header is pushed off.
                lSectionHeader.setTextColor(alpha << 24);
            }

            @Override
            public int getPositionForSection(int section) {
                // Out-of-range sections are clamped to the first or last section. For example,
                // with sections of 2 and 3 events, section 1 gives 2, and section 9 is clamped to
                // 1 and also gives 2. With no sections the loop never runs and 0 is returned.
                if (section < 0) section = 0;
                if (section >= sortedEventPairs.size()) section = sortedEventPairs.size() - 1;
                int c = 0;
                for (int i = 0; i < sortedEventPairs.size(); i++) {
                    if (section == i) {
                        return c;
                    }
                    c += sortedEventPairs.get(i).second.size();
                }
                return 0;
            }

            @Override
            public int getSectionForPosition(int position) {
                // This uses the same cumulative walk as getItem but returns the section index.
                // Positions beyond the last row return -1.
                int c = 0;
                for (int i = 0; i < sortedEventPairs.size(); i++) {
                    if (position >= c && position < c + sortedEventPairs.get(i).second.size()) {
                        return i;
                    }
                    c += sortedEventPairs.get(i).second.size();
                }
                return -1;
            }

            @Override
            public String[] getSections() {
                // The headers come out in the same date order as sortedEventPairs, so array index
                // i is section i.
                String[] res = new String[sortedEventPairs.size()];
                for (int i = 0; i < sortedEventPairs.size(); i++) {
                    res[i] = sortedEventPairs.get(i).first;
                }
                return res;
            }
        }
    }
