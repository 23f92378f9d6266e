/*
 * Stores one TLDTSRacer record as named attribute values, with to-many links to TLDTSResults and
 * to TLDTSTournament. The constructor seeds each attribute. Float attributes have boxed getters
 * that return null on a type mismatch and ...Value getters that return 0, while string and image
 * attributes are cast directly. Both links are kept as id arrays and resolved through the managed
 * context on every read, dropping ids that do not resolve.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;

import java.util.ArrayList;

public class _TLDTSRacer extends ManagedObject
{
	public final static String entityName = "TLDTSRacer";
	
	public final static String[] childNames = new String[] {};

	public _TLDTSRacer(String _objectId, ManagedObjectContext managedContext)
	{
		super(_objectId, managedContext);
		// The time-like values start at 0.0f, while the strings and image start as null.
		attributeMap.put("created", 0.0f);
 		attributeMap.put("creatorGuid", null);
 		attributeMap.put("dialInTime", 0.0f);
 		attributeMap.put("email", null);
 		attributeMap.put("guid", null);
 		attributeMap.put("image", null);
 		attributeMap.put("modified", 0.0f);
 		attributeMap.put("name", null);
	}

	public Float get_created()
	{
		Object value = getAttributeValue("created");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_created(Float _created)
	{
		setAttributeValue("created", _created);
	}

	public float get_createdValue()
	{
		Object value = getAttributeValue("created");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public String get_creatorGuid()
	{
		// The cast is direct, so a non-String value raises ClassCastException, while null is
		// returned unchanged.
		return (String)getAttributeValue("creatorGuid");
	}
	public void set_creatorGuid(String _creatorGuid)
	{
		setAttributeValue("creatorGuid", _creatorGuid);
	}

	public Float get_dialInTime()
	{
		Object value = getAttributeValue("dialInTime");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_dialInTime(Float _dialInTime)
	{
		setAttributeValue("dialInTime", _dialInTime);
	}

	public float get_dialInTimeValue()
	{
		Object value = getAttributeValue("dialInTime");
		// A non-Float value, null included, yields 0.0f.
		return (value instanceof Float) ? (Float)value : 0;
	}
	public String get_email()
	{
		return (String)getAttributeValue("email");
	}
	public void set_email(String _email)
	{
		setAttributeValue("email", _email);
	}

	public String get_guid()
	{
		return (String)getAttributeValue("guid");
	}
	public void set_guid(String _guid)
	{
		setAttributeValue("guid", _guid);
	}

	public byte[] get_image()
	{
		// The stored array is returned through a plain cast, so null yields null and any non-array
		// value raises ClassCastException.
		return (byte[])getAttributeValue("image");
	}
	public void set_image(byte[] _image)
	{
		setAttributeValue("image", _image);
	}

	public Float get_modified()
	{
		Object value = getAttributeValue("modified");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_modified(Float _modified)
	{
		setAttributeValue("modified", _modified);
	}

	public float get_modifiedValue()
	{
		Object value = getAttributeValue("modified");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public String get_name()
	{
		return (String)getAttributeValue("name");
	}
	public void set_name(String _name)
	{
		setAttributeValue("name", _name);
	}

	public TLDTSResults[] get_raceResults()
	{
		ArrayList<TLDTSResults> results = null;
		String[] ids = getRelationshipArray("raceResults");
		// Without ids the result is null rather than an empty array. Unresolved ids are skipped,
		// so two ids with one unresolved give a one-element array.
		if (ids == null || ids.length == 0)
			return null;
		results = new ArrayList<TLDTSResults>();
		for (String id : ids)
		{
			TLDTSResults object = (TLDTSResults)_managedContext.getManagedObjectWithId(id);
			if (object != null)
				results.add(object);
		}
		return results.toArray(new TLDTSResults[0]);
	}
	public int get_raceResultsCount()
	{
		String[] ids = getRelationshipArray("raceResults");
		// Ids are counted unresolved, so the count may be larger than the array from
		// get_raceResults.
		return (ids == null ? 0 : ids.length);
	}
	public void add_raceResultsObject(TLDTSResults object)
	{
		// object must be non-null, because its objectId is dereferenced directly.
		addRelationship("raceResults", object.objectId);
	}
	public void remove_raceResultsObject(TLDTSResults object)
	{
		removeRelationship("raceResults", object.objectId);
	}
	public TLDTSTournament[] get_tournaments()
	{
		ArrayList<TLDTSTournament> results = null;
		String[] ids = getRelationshipArray("tournaments");
		// This follows the same rule as get_raceResults: null when there are no ids, an empty
		// array when ids exist but none resolve.
		if (ids == null || ids.length == 0)
			return null;
		results = new ArrayList<TLDTSTournament>();
		for (String id : ids)
		{
			TLDTSTournament object = (TLDTSTournament)_managedContext.getManagedObjectWithId(id);
			if (object != null)
				results.add(object);
		}
		return results.toArray(new TLDTSTournament[0]);
	}
	public int get_tournamentsCount()
	{
		String[] ids = getRelationshipArray("tournaments");
		// The count of raw tournament ids is not checked against what resolves.
		return (ids == null ? 0 : ids.length);
	}
	public void add_tournamentsObject(TLDTSTournament object)
	{
		// object must be non-null, because its objectId is read without a check.
		addRelationship("tournaments", object.objectId);
	}
	public void remove_tournamentsObject(TLDTSTournament object)
	{
		removeRelationship("tournaments", object.objectId);
	}
}
