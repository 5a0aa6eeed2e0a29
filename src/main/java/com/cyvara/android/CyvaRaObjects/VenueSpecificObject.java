/*
 * Abstract base for venue content objects: it builds tags, header links, object links and a
 * publication window from a JSON record, and restores the user's notes and rating from persistent
 * app storage under keys built from the object's oid. Tag queries, search matching and the
 * publication check all read the fields filled by the constructor. Rating and notes are saved
 * locally by their setters, and only reach the Parse "UserRating" class when
 * saveUserRatingAndNotesToServerInBackground is called. That upload reuses a remote object id kept
 * in local storage, so repeated uploads update one record.
 */
package com.cyvara.android.CyvaRaObjects;

import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.cyvara.android.AppState;
import com.cyvara.android.DataManagement.CyvaRaJSONObject;
import com.cyvara.android.CyvaRaApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VenueSpecificObject extends DatabaseObject
{
	private static final String USER_RATING_PERSISTENT_KEY = "userRating";
    private static String LOG_TAG = "VenueSpecificObject";
	private static final String USER_NOTES_PERSISTENT_KEY = "userNotes";
	/**
	 * Set from "parentUid" in the JSON and overwritten by addChildObject when this object is
	 * attached under another parent.
	 */
	public int mParentUid = 0;
	public VenueSpecificObject mParent;
	public List<VenueSpecificObject> mChildrenArray = new ArrayList<VenueSpecificObject>();
	public List<String> mTagArray = new ArrayList<String>();
	public List<ObjectLink> mHeaderDisplayLinkArray = new ArrayList<ObjectLink>();
	public List<ObjectLink> mObjectLinkArray = new ArrayList<ObjectLink>();

	private String mUserNotes = "";
	private int mUserRating = 0;
	/**
	 * Cached copy of the Parse object id. The getter re-reads it from storage on every call, so
	 * storage is what counts.
	 */
	private String mUserRatingAndNotesParseObjectId = "";

	/**
	 * Chooses how hasTagsInList combines its list: OR needs any one tag to match, AND needs every
	 * tag to match.
	 */
	public enum FilterTagListOperator
	{
		FilterTagListOperator_OR,
		FilterTagListOperator_AND,
		
	}

	protected VenueSpecificObject()
	{

	}

	public VenueSpecificObject(JSONObject jsonObject)
	{
		super(jsonObject);
		CyvaRaJSONObject twJSON = new CyvaRaJSONObject(jsonObject);
		// The parent uid is read before anything else.
		this.mParentUid = twJSON.getInt("parentUid");

		// "tags":[
		try
		{
			// Tags may come as a JSON array. If getJSONArray throws, the catch below reads them as
			// one comma-separated string, so "red,blue" becomes ["red", "blue"]. Split does not
			// trim, so "red, blue" yields " blue" with a leading space.
			JSONArray jsonArray = twJSON.getJSONArray("tags");
			int len = jsonArray.length();
			for (int i = 0; i < len; i++)
			{
				String tag = jsonArray.get(i).toString();
				mTagArray.add(tag);
			}
		}
		catch (JSONException e)
		{
			// Tags given as a single comma-separated string
			String tags = twJSON.getString("tags");
			if (!tags.equals(""))
				mTagArray = new ArrayList<String>(Arrays.asList(tags.split(",")));
		}		
		
		try
		{
			JSONArray headerLinkArray = twJSON.getJSONArray("headerDisplayLinks");
			mHeaderDisplayLinkArray = ObjectLink.objectLinkArrayWithJsonArray(headerLinkArray);
		}
		catch (JSONException e)
		{
			if (AppState.LOGGING)
				Log.i(LOG_TAG, "No header links found");
		}

		try
		{
			// "objectLinks":[
			JSONArray objectLinkArray = twJSON.getJSONArray("objectLinks");
			// Missing object links are ignored silently and leave the list empty.
			mObjectLinkArray = ObjectLink.objectLinkArrayWithJsonArray(objectLinkArray);
		}
		catch (JSONException e)
		{

		}

		mPublicationStartDate = twJSON.getDateTime("publicationStartDate");

		mPublicationEndDate = twJSON .getDateTime("publicationEndDate");

		// Notes and rating are stored under the oid followed by a fixed suffix, so oid 42 uses
		// "42userNotes" and "42userRating".
		this.mUserNotes = AppState.getPersistentObjectSerialized(this.oid + USER_NOTES_PERSISTENT_KEY);
		String ratingString = AppState.getPersistentObjectSerialized(this.oid + USER_RATING_PERSISTENT_KEY);
		// An empty stored rating leaves the rating at 0. Any non-numeric text makes parseInt throw
		// NumberFormatException out of the constructor.
		if (!ratingString.equals(""))
			this.mUserRating = Integer.parseInt(ratingString);	
	}

	////////////////////
	//
	// Header items
	//
	////////////////////
	public boolean hasHeaderLinks()
	{
		return (mHeaderDisplayLinkArray.size() > 0);
	}

	/**
	 * True as soon as one header link points at an image. An empty list returns false.
	 */
	public boolean hasImageHeaderLinks()
	{
		boolean toRet = false;
		if (mHeaderDisplayLinkArray.size() >= 1)
		{
			for (ObjectLink objectLink : mHeaderDisplayLinkArray)
			{
				if (objectLink.linkedObjectIsImage())
				{
					toRet = true;
					break;
				}
			}
		}
		return toRet;
	}

	public boolean hasAudioHeaderLinks()
	{
		boolean toRet = false;
		if (mHeaderDisplayLinkArray.size() >= 1)
		{
			for (ObjectLink objectLink : mHeaderDisplayLinkArray)
			{
				if (objectLink.linkedObjectIsAudio())
				{
					toRet = true;
					break;
				}
			}
		}
		return toRet;
	}

	/////////////////////////////
	//
	// Tag-related
	//
	/////////////////////////////
	public void setTag(String tag)
	{
		// Uses hasTag, so a duplicate is not added. Passing a hyphenated tag such as "-red" stores
		// the literal text only if the object already has "red".
		if (!this.hasTag(tag))
			mTagArray.add(tag);
	}

	public boolean hasTag(String tag)
	{
		boolean bResult = false;
		// charAt(0) throws on an empty tag, so callers must pass at least one character.
		char firstChar = tag.charAt(0);
		if (firstChar != '-')
		{
			for (String objectTag : mTagArray)
			{
				if (objectTag.equals(tag))
				{
					bResult = true;
					break;
				}
			}
		}
		else
		{
			// A leading hyphen negates the tag
			String tagMinusHyphen = tag.substring(1);
			// Negation recurses. With tags [red], "-blue" is true and "-red" is false, and "--red"
			// negates twice to give true.
			boolean bHasTag = this.hasTag(tagMinusHyphen);
			bResult = (!bHasTag) ? true : false;
		}
		//
		return bResult;
	}


	public boolean hasTagsInList(List<String> tagList, FilterTagListOperator operator)
	{
		// An empty list skips the loop. AND mode then returns true and OR mode returns false.
		boolean toRet = true;
		for (String tagToFilterBy : tagList)
		{
			if (this.hasTag(tagToFilterBy))
			{
				if (operator.equals(FilterTagListOperator.FilterTagListOperator_OR))
				{
					// In OR mode, found a tag, return true, no need to continue
					return true;
				}
			}
			else
			{
				// We're checking in an AND mode and this object doesn't have the tag, so return false and stop searching.
				if (operator.equals(FilterTagListOperator.FilterTagListOperator_AND))
				{
					return false;
				}
			}
		}

		if (operator.equals(FilterTagListOperator.FilterTagListOperator_OR))
		{
			// If we got this far in OR, didn't find anything, return false;
			toRet = false;
		}
		//
		return toRet;
	}

	
	////////
	//
	// Object links
	//
	///////
	public ObjectLink objectLinkOverride()
	{
		// Returns the first link marked for immediate redirect, if any
		ObjectLink objectLinkToInterceptWith = null;
		// Only the first redirect link is returned. A warning is logged when other links are
		// present, because those links would be bypassed.
		if (mObjectLinkArray.size() != 0)
		{
			for (int nLinkNum = 0; nLinkNum < mObjectLinkArray.size(); nLinkNum++)
			{
				ObjectLink objectLink = mObjectLinkArray.get(nLinkNum);
				if (objectLink.mImmediateRedirect)
				{
					if (mObjectLinkArray.size() > 1)
					{
						if (AppState.LOGGING)
							Log.w(LOG_TAG, String.format("Found a redirect object link on an object (%s: %s) that has multiple links!", oid, title));
					}
					objectLinkToInterceptWith = objectLink;
					break;
				}
			}
		}
		//
		return objectLinkToInterceptWith;
	}


	
	private Date mPublicationStartDate;

	private Date mPublicationEndDate;
	
	//////
	//
	//
	// Object Hierarchy
	public void addChildObject(VenueSpecificObject vso)
	{
		// The child is appended without checking for duplicates, so adding it twice lists it
		// twice. The back-reference is set only when it is not already this object.
		this.mChildrenArray.add(vso);		
		if (vso.mParent != this)
		{
			// add reciprocal relationship
			vso.mParent = this;
			vso.mParentUid = this.oid;
		}
	}
	
	/**
	 * A no-op hook that subclasses can override.
	 */
	public void finalizeLinksInContext() {}
	
	private boolean tagListContainsTerm(String term)
	{
		boolean toRet = false;
		for (String tag : mTagArray)
		{
			// Case-insensitive substring match, so the term "art" matches the tag "Modern Art".
			if (tag.toLowerCase().contains(term.toLowerCase()))
			{
				toRet = true;
				break;
			}
		}
		return toRet;
	}
	
	public boolean matchesSearchTerm(String searchTerm)
	{
		boolean toRet = false;
		// True if the term appears, ignoring case, in the title, the description or any tag.
		if ((this.title.toLowerCase().contains(searchTerm.toLowerCase())) || (this.description.toLowerCase().contains(searchTerm.toLowerCase())) || (this.tagListContainsTerm(searchTerm)))
			toRet = true;
		//
		return toRet;
	}

	
	public boolean isPublished()
	{
		boolean toRet = false;
		Date now = Calendar.getInstance().getTime();
		// A null start or end date leaves that side of the window open. The comparisons are
		// strict, so the object is unpublished at exactly the start or end instant.
		if (((mPublicationStartDate == null) || (now.after(mPublicationStartDate))) && ((mPublicationEndDate == null) || (now.before(mPublicationEndDate))))
			toRet = true;
		//
		return toRet;
	}

	
	public String getUserNotes()
	{
		return mUserNotes;
	}
	
	public void setAndSaveUserNotes(String userNotes)
	{
		this.mUserNotes = userNotes;
		AppState.storePersistentObjectSerialized(this.oid + USER_NOTES_PERSISTENT_KEY, mUserNotes);
	}
	
	public int getUserRating()
	{
		return mUserRating;
	}

	public void setAndSaveUserRating(int rating)
	{
		this.mUserRating = rating;
		AppState.storePersistentObjectSerialized(this.oid + USER_RATING_PERSISTENT_KEY, Integer.toString(mUserRating));
	}

	private String getClassNameAsString()
	{
		return this.getClass().getSimpleName();
	}
	
	private void setUserRatingNotesParseObjectId(String parseObjectId)
	{
		this.mUserRatingAndNotesParseObjectId = parseObjectId;
		// Unlike the notes and rating keys, this one includes the subclass simple name. For
		// example, a subclass named Exhibit with oid 42 uses
		// "userRatingAndNotesParseObjectId:Exhibit:42", so different subclasses sharing an oid
		// keep separate ids.
		String userRatingAndNotesParseObjectIdKey = "userRatingAndNotesParseObjectId" + ":" + this.getClassNameAsString() + ":" + this.oid;
		AppState.storePersistentObjectSerialized(userRatingAndNotesParseObjectIdKey, this.mUserRatingAndNotesParseObjectId);
	}
	
	private String getUserRatingNotesParseObjectId()
	{
		String userRatingAndNotesParseObjectIdKey = "userRatingAndNotesParseObjectId" + ":" + this.getClassNameAsString() + ":" + this.oid;
		this.mUserRatingAndNotesParseObjectId = AppState.getPersistentObjectSerialized(userRatingAndNotesParseObjectIdKey);
		return this.mUserRatingAndNotesParseObjectId;
	}
	
	public void saveUserRatingAndNotesToServerInBackground()
	{
		ParseObject userRatingObject = null;
		// With a stored id, createWithoutData makes a reference to the existing remote record, so
		// the save updates it instead of making a new row.
		if (!TextUtils.isEmpty(this.getUserRatingNotesParseObjectId()))
		{
			userRatingObject = ParseObject.createWithoutData("UserRating", this.getUserRatingNotesParseObjectId());
			if (userRatingObject == null)
			{
				Log.e(LOG_TAG, "Failed to create userRatingObject with objectId = " + this.getUserRatingNotesParseObjectId());
			}
		}
		if (userRatingObject == null)
		{
			Log.i(LOG_TAG, "Creating first-time remote data...");
			userRatingObject = ParseObject.create("UserRating");
		}
		// Every field is rewritten on each save, including the venue's title, key and oid from the
		// global AppState.
		userRatingObject.put("userDeviceId", TWUtilities.getUniqueID(CyvaRaApplication.getContext()));
		userRatingObject.put("objectType", this.getClassNameAsString());
		userRatingObject.put("uid", this.oid);
		userRatingObject.put("title", this.title);
		userRatingObject.put("rating", this.mUserRating);
		userRatingObject.put("notes", this.mUserNotes);
		userRatingObject.put("deviceOS", "Android");
		
		userRatingObject.put("venueName", AppState.venue.title);
		userRatingObject.put("venueKey", AppState.serverVenueName);
		userRatingObject.put("venueUid", AppState.venue.oid);

		final ParseObject theUserRatingObject = userRatingObject;

		SaveCallback saveCallback = new SaveCallback()
		{
			@Override
			public void done(ParseException error)
			{
				if (error == null)
				{
					// On success, the object id is stored locally. A first-time create is then
					// updated by later saves.
					setUserRatingNotesParseObjectId(theUserRatingObject.getObjectId());
				}
				else{
					// A connection failure queues the same object with saveEventually instead of
					// retrying now.
					if (error.getCode() == ParseException.CONNECTION_FAILED)
					{
						// Possible internet connectivity problem, save eventually.
						theUserRatingObject.saveEventually();
					}
					else
					{
						// Any other error: if a stored object id exists,
						// clear it and try again (recursively) with a fresh object.
						if (!TextUtils.isEmpty(getUserRatingNotesParseObjectId()))
						{
							// Clearing the id first means the recursive call creates a fresh
							// object. If that also fails with a non-connection error, the id is
							// already empty and only the log branch below runs, so the retry
							// happens once.
							setUserRatingNotesParseObjectId("");
							saveUserRatingAndNotesToServerInBackground();
							if (AppState.debugMode)
								Log.e(LOG_TAG, "Error uploading date to Parse: " + error.getCode());
						}
					
						else
						{
							if (AppState.debugMode)
								Log.e(LOG_TAG, "Error uploading date to Parse: " + error.getCode());
	
						}
					}
				}
			}
		};
		//
		userRatingObject.saveInBackground(saveCallback);
	}	
}
