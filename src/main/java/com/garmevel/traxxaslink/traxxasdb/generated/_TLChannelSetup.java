/*
 * Holds one channel setup record as named values in the inherited attributeMap, plus a single link
 * to a TLVehicleModel. The constructor seeds a default for every attribute. Each numeric or flag
 * attribute then has three methods: a boxed getter that yields null on a type mismatch, a
 * primitive ...Value getter that falls back to 0 or false, and a setter that passes straight to
 * setAttributeValue. The model link is kept as relationship ids and resolved through the managed
 * context on each read.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

public class _TLChannelSetup extends ManagedObject
{
	public final static String entityName = "TLChannelSetup";
	
	public final static String[] childNames = new String[] {};

	public _TLChannelSetup(String _objectId, ManagedObjectContext managedContext)
	{
		// The superclass must be constructed before attributeMap can be filled. name starts as
		// null, the numeric settings and entityId start at zero, and settingReversed starts at
		// false.
		super(_objectId, managedContext);
		attributeMap.put("entityId", 0);
 		attributeMap.put("name", null);
 		attributeMap.put("settingHighEndPtPWM", 0.0f);
 		attributeMap.put("settingLowEndPtPWM", 0.0f);
 		attributeMap.put("settingMidPtPWM", 0.0f);
 		attributeMap.put("settingReversed", false);
 		attributeMap.put("settingSubTrimPWM", 0.0f);
 		attributeMap.put("settingTrimPWM", 0.0f);
	}

	public Integer get_entityId()
	{
		Object value = getAttributeValue("entityId");
		// Any stored value that is not an Integer, null included, comes back as null rather than
		// raising a cast error.
		return (value instanceof Integer) ? (Integer)value : null;
	}
	public void set_entityId(Integer _entityId)
	{
		setAttributeValue("entityId", _entityId);
	}

	public int get_entityIdValue()
	{
		Object value = getAttributeValue("entityId");
		// This is the same lookup as get_entityId, but a missing or non-Integer value becomes 0 so
		// callers get a usable primitive.
		return (value instanceof Integer) ? (Integer)value : 0;
	}
	public String get_name()
	{
		// The cast is direct, so null passes through while a stored non-String value would raise
		// ClassCastException.
		return (String)getAttributeValue("name");
	}
	public void set_name(String _name)
	{
		setAttributeValue("name", _name);
	}

	public Float get_settingHighEndPtPWM()
	{
		Object value = getAttributeValue("settingHighEndPtPWM");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_settingHighEndPtPWM(Float _settingHighEndPtPWM)
	{
		setAttributeValue("settingHighEndPtPWM", _settingHighEndPtPWM);
	}

	public float get_settingHighEndPtPWMValue()
	{
		Object value = getAttributeValue("settingHighEndPtPWM");
		// The ternary mixes Float and int, so the Float is unboxed and the fallback 0 widens to
		// 0.0f.
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Float get_settingLowEndPtPWM()
	{
		Object value = getAttributeValue("settingLowEndPtPWM");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_settingLowEndPtPWM(Float _settingLowEndPtPWM)
	{
		setAttributeValue("settingLowEndPtPWM", _settingLowEndPtPWM);
	}

	public float get_settingLowEndPtPWMValue()
	{
		Object value = getAttributeValue("settingLowEndPtPWM");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Float get_settingMidPtPWM()
	{
		Object value = getAttributeValue("settingMidPtPWM");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_settingMidPtPWM(Float _settingMidPtPWM)
	{
		setAttributeValue("settingMidPtPWM", _settingMidPtPWM);
	}

	public float get_settingMidPtPWMValue()
	{
		Object value = getAttributeValue("settingMidPtPWM");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Boolean get_settingReversed()
	{
		Object value = getAttributeValue("settingReversed");
		// An Integer is accepted as well as a Boolean: a stored 1 or -3 reads as true, 0 reads as
		// false, and a value of any other type gives null.
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : null;
	}
	public void set_settingReversed(Boolean _settingReversed)
	{
		setAttributeValue("settingReversed", _settingReversed);
	}

	public boolean get_settingReversedValue()
	{
		Object value = getAttributeValue("settingReversed");
		// The conversion is the same as get_settingReversed, but the last fallback is false
		// instead of null.
		return (value instanceof Boolean) ? (Boolean)value : (value instanceof Integer) ? (((Integer)value != 0) ? true : false) : false;
	}
	public Float get_settingSubTrimPWM()
	{
		Object value = getAttributeValue("settingSubTrimPWM");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_settingSubTrimPWM(Float _settingSubTrimPWM)
	{
		setAttributeValue("settingSubTrimPWM", _settingSubTrimPWM);
	}

	public float get_settingSubTrimPWMValue()
	{
		Object value = getAttributeValue("settingSubTrimPWM");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public Float get_settingTrimPWM()
	{
		Object value = getAttributeValue("settingTrimPWM");
		return (value instanceof Float) ? (Float)value : null;
	}
	public void set_settingTrimPWM(Float _settingTrimPWM)
	{
		setAttributeValue("settingTrimPWM", _settingTrimPWM);
	}

	public float get_settingTrimPWMValue()
	{
		Object value = getAttributeValue("settingTrimPWM");
		return (value instanceof Float) ? (Float)value : 0;
	}
	public TLVehicleModel get_model()
	{
		// Only the first id is used, and a null or empty id array means no model is linked.
		String[] ids = getRelationshipArray("model");
		if (ids == null || ids.length == 0)
			return null;
		return (TLVehicleModel)_managedContext.getManagedObjectWithId(ids[0]);
	}
	public void set_modelObject(TLVehicleModel object)
	{
		// A null argument clears the link rather than storing a null id.
		if (object == null)
			unset_modelObject();
		else
			setRelationship("model", object.objectId);
	}
	public void unset_modelObject()
	{
		// The null second argument is the form set_modelObject relies on when it is given null.
		removeRelationship("model", null);
	}
}
