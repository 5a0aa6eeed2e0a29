/*
 * Holds one venue's content in memory (points of interest, maps, calendar events, news items and
 * their categories) and answers lookups over it. The constructor reads only the directory and time
 * zone from JSON, beyond what the superclass takes; the public lists start empty and must be
 * filled by other code before any lookup finds anything. Single-item lookups by id share findById
 * and return null on a miss. Filter lookups scan a list and return a new list, which is empty when
 * nothing matches. Static helpers build venues from a server array and turn them into VenuePreview
 * entries.
 */
package com.cyvara.android.CyvaRaObjects;

import android.util.Log;

import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Venue extends DatabaseObject {
    private static final String LOG_TAG = "VENUE";
    private static final boolean LOCAL_LOG = AppState.LOGGING;

    public ArrayList<PointOfInterest> mPointOfInterestList = new ArrayList<PointOfInterest>();
    public ArrayList<PointOfInterestCategory> mPointOfInterestCategoryList = new ArrayList<PointOfInterestCategory>();

    public ArrayList<CalendarEventCategory> mCalendarEventCategoryList = new ArrayList<CalendarEventCategory>();
    public ArrayList<CalendarEvent> mCalendarEventList = new ArrayList<CalendarEvent>();

    public ArrayList<NewsItem> mNewsItemList = new ArrayList<NewsItem>();
    public ArrayList<NewsItemCategory> mNewsItemCategoryList = new ArrayList<NewsItemCategory>();

    public ArrayList<Map> mMapList = new ArrayList<Map>();

    public QRCMapper mQRCMapper;

    public String      venueDirectory;
    public TimeZone    timeZone;
    private String publicationLevel;


    public Venue(JSONObject jsonObject) {
        super(jsonObject);

        if (LOCAL_LOG)
            Log.d(LOG_TAG, "Venue building from JSONObject, Venue: "
                    + jsonObject.toString());

        CyvaRaJSONObject twJSON = new CyvaRaJSONObject(jsonObject);
        // The directory name is also what VenuePreview later uses, joined under an installation
        // root, to form its guid.
        this.venueDirectory = twJSON.getString("venueDirectory");
        // TimeZone.getTimeZone falls back to GMT when the id is not recognised, so a bad
        // "nstimezone" value yields GMT rather than an error.
        this.timeZone       = TimeZone.getTimeZone(twJSON.getString("nstimezone"));
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Linear scan that returns the first element whose oid matches, or null when none does. Each
     * element is cast to DatabaseObject, so the list must hold only DatabaseObject subtypes.
     */
    private DatabaseObject findById(int oid, ArrayList<?> databaseObjectArrayList) throws NoSuchElementException {
        DatabaseObject dbObject = null;
        try {
            for (Object databaseObject : databaseObjectArrayList) {
                dbObject = (DatabaseObject) databaseObject;
                if (dbObject.oid == oid) {
                    return dbObject;
                }
            }
        }
        catch (NoSuchElementException e) {
            throw e;
        }
        return null;
    }

    /**
     * Each array element must wrap its venue under a "venue" key. A missing key makes
     * getJSONObject throw, which aborts the whole list rather than skipping that one entry.
     */
    public static ArrayList<Venue> buildFromJSONArray(JSONArray venueList
    ) throws JSONException {
        ArrayList<Venue> result = new ArrayList<Venue>();

        for (int i = 0; i < venueList.length(); i++) {
            JSONObject venueJSON = venueList.getJSONObject(i)
                    .getJSONObject("venue");
            Venue venue = new Venue(venueJSON);
            result.add(venue);
        }

        return result;
    }

    public PointOfInterestCategory findPoiCategoryById(int oid) {
        return (PointOfInterestCategory) findById(oid, mPointOfInterestCategoryList);
    }

    /**
     * Returns null for an unknown id, so callers must check before use.
     */
    public PointOfInterest findPoiById(int oid) {
        return (PointOfInterest) findById(oid, this.mPointOfInterestList);
    }

    // finds all of the pois on a specific map
    public ArrayList<PointOfInterest> findPoisByMapId(int mapOid) {
        ArrayList<PointOfInterest> pointOfInterestReturnList = new ArrayList<PointOfInterest>();
        for (PointOfInterest poi : this.mPointOfInterestList) {
            if (poi.mMapUid == mapOid)
                pointOfInterestReturnList.add(poi);
        }
        return pointOfInterestReturnList;
    }

    public ArrayList<PointOfInterest> findPoisByPoiCategoryId(
            int poiCategoryOid) {
        ArrayList<PointOfInterest> pointOfInterestReturnList = new ArrayList<PointOfInterest>();
        for (PointOfInterest poi : this.mPointOfInterestList) {
            if (poi.mPointOfInterestCategoryUid == poiCategoryOid) {
                pointOfInterestReturnList.add(poi);
            }
        }
        return pointOfInterestReturnList;
    }

    public Map findMapById(int oid) {
        return (Map) findById(oid, this.mMapList);
    }

    public CalendarEventCategory findCalendarEventCategoryById(int oid) {
        return (CalendarEventCategory) findById(oid, this.mCalendarEventCategoryList);
    }

    public ArrayList<CalendarEvent> getCalendarEventsByCategoryId(
            int calendarCategoryOid) {
        ArrayList<CalendarEvent> calendarEventReturnList = new ArrayList<CalendarEvent>();
        for (CalendarEvent calendar : this.mCalendarEventList) {
            if (calendar.mCalendarEventCategoryOid == calendarCategoryOid) {
                calendarEventReturnList.add(calendar);
            }
        }
        return calendarEventReturnList;
    }

    /**
     * The break stops after the first matching id, so an event is added at most once even if the
     * id list repeats. The result follows mCalendarEventList order, and an empty id list gives an
     * empty result.
     */
    public ArrayList<CalendarEvent> getCalendarEventsByCategoryIds(
            List<Integer> calendarCategoryOids) {
        ArrayList<CalendarEvent> calendarEventReturnList = new ArrayList<CalendarEvent>();
        for (CalendarEvent calendar : mCalendarEventList) {
            for (int calendarCategoryOid : calendarCategoryOids) {
                if (calendar.mCalendarEventCategoryOid == calendarCategoryOid) {
                    calendarEventReturnList.add(calendar);
                    break;
                }
            }
        }
        return calendarEventReturnList;
    }

    public CalendarEvent findCalendarEventById(int oid) {
        return (CalendarEvent) findById(oid, this.mCalendarEventList);
    }

    public List<CalendarEvent> findCalendarEventsByPoiId(int poiId) {
        List<CalendarEvent> returnList = new ArrayList<CalendarEvent>();
        for (CalendarEvent event : this.mCalendarEventList) {
            if (event.mLocationPointOfInterestOid == poiId) {
                returnList.add(event);
            }
        }
        return returnList;
    }

    /**
     * Ids arrive as strings and are parsed one at a time, so a non-numeric id throws
     * NumberFormatException. Results are concatenated per id: the input {"3","3"} returns the POIs
     * of map 3 twice.
     */
    public ArrayList<PointOfInterest> findPoisByMapIds(String[] mapIds) {
        ArrayList<PointOfInterest> allPois = new ArrayList<PointOfInterest>();
        for (String mapId : mapIds) {
            allPois.addAll(findPoisByMapId(Integer.parseInt(mapId)));
        }
        return allPois;
    }

    public List<NewsItem> findNewsItemsByCategoryId(int oid) {
        ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();
        for (NewsItem newsItem : this.mNewsItemList) {
            if (newsItem.mNewsItemCategoryOid == oid) {
                newsItems.add(newsItem);
            }
        }
        return newsItems;
    }

    /**
     * Same first-match, null-on-miss rule as findById, written out inline.
     */
    public NewsItemCategory findNewsItemCategoryById(int oid) {
        NewsItemCategory newsItemCat = null;
        for (NewsItemCategory nic : this.mNewsItemCategoryList) {
            if (nic.oid == oid) {
                newsItemCat = nic;
                break;
            }
        }
        return newsItemCat;
    }

    public NewsItem findNewsItemById(int oid) {
        return (NewsItem) findById(oid, this.mNewsItemList);
    }

    @Override
    protected String getGuid() {
        // For example, oid 42 gives "venue-42".
        return "venue-" + this.oid;
    }

    /**
     * Only the title and directory are carried over; the preview's latitude and longitude stay at
     * zero.
     */
    private VenuePreview getAsVenuePreview(String installationRootDir) {
        return new VenuePreview(this.title, this.venueDirectory,
                installationRootDir);
    }

    public static List<VenuePreview> getAsVenuePreviews(
            List<Venue> venueList, String installationRootDir) {
        List<VenuePreview> result = new ArrayList<VenuePreview>();

        for (Venue venue : venueList) {
            result.add(venue.getAsVenuePreview(installationRootDir));
        }

        return result;
    }

}
