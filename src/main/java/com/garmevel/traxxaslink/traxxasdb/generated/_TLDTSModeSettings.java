/*
 * Stores the attributes of one TLDTSModeSettings record as named values in the inherited
 * attributeMap, together with a to-many link to TLDTSResults and a to-one link to TLDTSTournament.
 * The constructor seeds every attribute. Each attribute is then read through a boxed getter that
 * returns null on a type mismatch, or through a ...Value getter that substitutes 0 or false, and
 * it is written through setAttributeValue. Relationships are held as object-id arrays, and each
 * read resolves those ids again through the managed context.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.traxxasdb.TLDTSTournament;

import java.util.ArrayList;

public class _TLDTSModeSettings extends ManagedObject
{
	public final static String entityName = "TLDTSModeSettings";
	
	public final static String[] childNames = new String[] {};

	public _TLDTSModeSettings(String _objectId, ManagedObjectContext managedContext)
	{
		// The defaults are: booleans false, the time values and created 0.0f, stagingMode and
		// treeConfiguration 0, guid and name null. distance is 330.0f, the only non-zero default
		// seeded here.
		super(_objectId, managedContext);
		attributeMap.put("bracket", false);
 		attributeMap.put("created", 0.0f);
 		attributeMap.put("displayTime", 0.0f);
 		attributeMap.put("distance", 330.0f);
 		attributeMap.put("guid", null);
 		attributeMap.put("handStageTime", 0.0f);
 		attributeMap.put("handsFreeStageTime", 0.0f);
 		attributeMap.put("name", null);
 		attributeMap.put("practice", false);
 		attributeMap.put("preStageTime", 0.0f);
 		attributeMap.put("raceTime", 0.0f);
 		attributeMap.put("stagingMode", 0);
 		attributeMap.put("startTime", 0.0f);
 		attributeMap.put("treeConfiguration", 0);
 		attributeMap.put("visibleFile", false);
	}

	public Boolean get_bracket()
	{
		Object value = getAttributeValue("bracket");
		// Integer-stored flags are also read: 0 is false and any other integer is true, while
		// values of other types give null.
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : null;
	}
	public void set_bracket(Boolean _bracket)
	{
		setAttributeValue("bracket", _bracket);
	}

	public boolean get_bracketValue()
	{
		Object value = getAttributeValue("bracket");
		// In this primitive form, a null or unrecognised value falls back to false instead of
		// null.
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : false;
	}
	public Float get_created()
	{
		Object value = getAttributeValue("created");
		// Only a Float is recognised, so a number stored as another type, such as a Double, reads
		// as null here and as 0 in get_createdValue.
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_created(Float _created)
	{
		setAttributeValue("created", _created);
	}

	public float get_createdValue()
	{
		Object value = getAttributeValue("created");
		// The Float and int branches force unboxing, so the fallback 0 becomes 0.0f.
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Float get_displayTime()
	{
		Object value = getAttributeValue("displayTime");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_displayTime(Float _displayTime)
	{
		setAttributeValue("displayTime", _displayTime);
	}

	public float get_displayTimeValue()
	{
		Object value = getAttributeValue("displayTime");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Float get_distance()
	{
		Object value = getAttributeValue("distance");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_distance(Float _distance)
	{
		setAttributeValue("distance", _distance);
	}

	public float get_distanceValue()
	{
		Object value = getAttributeValue("distance");
		// A non-Float value reads as 0, not as the 330.0f seeded in the constructor.
		return (value instanceof Float) ? (Float)value : 0;
	}
	public String get_guid()
	{
		// The cast is direct, so a stored non-String value would raise ClassCastException, while
		// null passes through.
		return (String)getAttributeValue("guid");
	}
	public void set_guid(String _guid)
	{
		setAttributeValue("guid", _guid);
	}

	public Float get_handStageTime()
	{
		Object value = getAttributeValue("handStageTime");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_handStageTime(Float _handStageTime)
	{
		setAttributeValue("handStageTime", _handStageTime);
	}

	public float get_handStageTimeValue()
	{
		Object value = getAttributeValue("handStageTime");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Float get_handsFreeStageTime()
	{
		Object value = getAttributeValue("handsFreeStageTime");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_handsFreeStageTime(Float _handsFreeStageTime)
	{
		setAttributeValue("handsFreeStageTime", _handsFreeStageTime);
	}

	public float get_handsFreeStageTimeValue()
	{
		Object value = getAttributeValue("handsFreeStageTime");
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

	public Boolean get_practice()
	{
		Object value = getAttributeValue("practice");
		// The conversion is the same as bracket: for example, a stored Integer 2 reads as true.
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : null;
	}
	public void set_practice(Boolean _practice)
	{
		setAttributeValue("practice", _practice);
	}

	public boolean get_practiceValue()
	{
		Object value = getAttributeValue("practice");
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : false;
	}
	public Float get_preStageTime()
	{
		Object value = getAttributeValue("preStageTime");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_preStageTime(Float _preStageTime)
	{
		setAttributeValue("preStageTime", _preStageTime);
	}

	public float get_preStageTimeValue()
	{
		Object value = getAttributeValue("preStageTime");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Float get_raceTime()
	{
		Object value = getAttributeValue("raceTime");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_raceTime(Float _raceTime)
	{
		setAttributeValue("raceTime", _raceTime);
	}

	public float get_raceTimeValue()
	{
		Object value = getAttributeValue("raceTime");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Integer get_stagingMode()
	{
		Object value = getAttributeValue("stagingMode");
		// No range check is made, so any Integer, negative included, is returned as stored.
		return (value instanceof Integer) ? (Integer)value : null;
	}
	public void set_stagingMode(Integer _stagingMode)
	{
		setAttributeValue("stagingMode", _stagingMode);
	}

	public int get_stagingModeValue()
	{
		Object value = getAttributeValue("stagingMode");
		// A missing or non-Integer value yields 0, the same as the constructor default.
		return (value instanceof Integer) ? (Integer)value : 0;
	}
	public Float get_startTime()
	{
		Object value = getAttributeValue("startTime");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_startTime(Float _startTime)
	{
		setAttributeValue("startTime", _startTime);
	}

	public float get_startTimeValue()
	{
		Object value = getAttributeValue("startTime");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Integer get_treeConfiguration()
	{
		Object value = getAttributeValue("treeConfiguration");
		return (value instanceof Integer) ? (Integer)value : null;
	}
	public void set_treeConfiguration(Integer _treeConfiguration)
	{
		setAttributeValue("treeConfiguration", _treeConfiguration);
	}

	public int get_treeConfigurationValue()
	{
		Object value = getAttributeValue("treeConfiguration");
		// As with stagingMode, a non-Integer value falls back to 0.
		return (value instanceof Integer) ? (Integer)value : 0;
	}
	public Boolean get_visibleFile()
	{
		Object value = getAttributeValue("visibleFile");
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : null;
	}
	public void set_visibleFile(Boolean _visibleFile)
	{
		setAttributeValue("visibleFile", _visibleFile);
	}

	public boolean get_visibleFileValue()
	{
		Object value = getAttributeValue("visibleFile");
		// A stored Integer 0 reads as false and any other Integer reads as true.
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : false;
	}
	public TLDTSResults[] get_raceResults()
	{
		// A null or empty id array returns null. If ids exist but none resolve, an empty array is
		// returned instead. Ids whose lookup yields null are dropped, so three ids with one
		// unresolved give an array of two.
		ArrayList<TLDTSResults> results = null;
		String[] ids = getRelationshipArray("raceResults");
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
		// Raw ids are counted without being resolved, so the count can exceed the length of
		// get_raceResults.
		return (ids == null ? 0 : ids.length);
	}
	public void add_raceResultsObject(TLDTSResults object)
	{
		// object must be non-null, because its objectId is read directly.
		addRelationship("raceResults", object.objectId);
	}
	public void remove_raceResultsObject(TLDTSResults object)
	{
		// As with add, a null argument raises NullPointerException before any relationship call.
		removeRelationship("raceResults", object.objectId);
	}
	public TLDTSTournament get_tournament()
	{
		String[] ids = getRelationshipArray("tournament");
		// Only the first id is used, and no ids means no tournament.
		if (ids == null || ids.length == 0)
			return null;
		return (TLDTSTournament)_managedContext.getManagedObjectWithId(ids[0]);
	}
	public void set_tournamentObject(TLDTSTournament object)
	{
		// A null argument is routed to unset_tournamentObject instead of storing a null id.
		if (object == null)
			unset_tournamentObject();
		else
			setRelationship("tournament", object.objectId);
	}
	public void unset_tournamentObject()
	{
		// The null second argument is the form set_tournamentObject relies on when it is given
		// null.
		removeRelationship("tournament", null);
	}
}
