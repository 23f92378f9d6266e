package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;

import java.util.ArrayList;

/**
 * Calibration entity. It holds minimum, midpoint and maximum as Float and an Integer entityId. It
 * links to drive effects through two relationships, driveEffect and driveEffectRaw, which are
 * stored under separate keys.
 */
public class _TLCalibrationPoints extends ManagedObject {

	/**
	 Entity name for TLCalibrationPoints objects.
	 */
	public static final String entityName = "TLCalibrationPoints";
	
	/**
	 The names of the child entities of this entity.
	 */
	public static final String[] childNames = {
	};

	/**
	 * Defaults are boxed to match the getters. entityId uses the int literal 0, which becomes an
	 * Integer. The three bounds are cast to float so they box as Float and not Double.
	 */
	public _TLCalibrationPoints(String objectId, ManagedObjectContext managedContext) {
		super(objectId, managedContext);
		
		attributeMap.put("entityId", 0);
		attributeMap.put("maximum", (float) 0.0);
		attributeMap.put("midpoint", (float) 0.0);
		attributeMap.put("minimum", (float) 0.0);
	}

	/**
	 Returns the value of the <code>entityId</code> property of the receiver.
	 */
	public Integer get_entityId() {
		// Returns null when the stored value is not an Integer, for example a Long 5.
		Object value = getAttributeValue("entityId");
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>entityId</code> property of the receiver.
	 */
	public int get_entityIdValue() {
		Object value = getAttributeValue("entityId");
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 Sets the value of the <code>entityId</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_entityId(Integer value) {
		setAttributeValue("entityId", value);
	}

	/**
	 Returns the value of the <code>maximum</code> property of the receiver.
	 */
	public Float get_maximum() {
		Object value = getAttributeValue("maximum");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>maximum</code> property of the receiver.
	 */
	public float get_maximumValue() {
		// 0.0f here can mean either unset or a real zero. get_maximum returns null for a value
		// that is missing or not a Float.
		Object value = getAttributeValue("maximum");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>maximum</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_maximum(Float value) {
		setAttributeValue("maximum", value);
	}

	/**
	 Returns the value of the <code>midpoint</code> property of the receiver.
	 */
	public Float get_midpoint() {
		Object value = getAttributeValue("midpoint");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>midpoint</code> property of the receiver.
	 */
	public float get_midpointValue() {
		Object value = getAttributeValue("midpoint");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>midpoint</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_midpoint(Float value) {
		setAttributeValue("midpoint", value);
	}

	/**
	 Returns the value of the <code>minimum</code> property of the receiver.
	 */
	public Float get_minimum() {
		Object value = getAttributeValue("minimum");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>minimum</code> property of the receiver.
	 */
	public float get_minimumValue() {
		Object value = getAttributeValue("minimum");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>minimum</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_minimum(Float value) {
		setAttributeValue("minimum", value);
	}

	/**
	 Returns an array containing the driveEffect associated with the receiver.
	 */
	public TLDriveEffect[] get_driveEffect() {
		// Returns null rather than an empty array when there are no ids.
		String[] relatedIds = this.getRelationshipArray("driveEffect");
		if (relatedIds == null || relatedIds.length == 0) {
			return null;
		}
		ArrayList<TLDriveEffect> array = new ArrayList<TLDriveEffect>();
		for(String objectId: relatedIds) {
			// Unresolved ids are dropped, so the array length can be less than
			// get_driveEffectCount.
			TLDriveEffect object = (TLDriveEffect) _managedContext.getManagedObjectWithId(objectId);
			if (object != null) array.add(object);
		}
		return array.toArray(new TLDriveEffect[0]);
	}

	/**
	 Returns the number of driveEffect associated with the receiver.
	 */
	public int get_driveEffectCount() {
		String[] relatedIds = this.getRelationshipArray("driveEffect");
		return (relatedIds == null ? 0 : relatedIds.length);
	}

	/**
	 Adds the specified driveEffect object to the receiver.
	 @param value The object to be added to the receiver.
	 */
	public void add_driveEffectObject(TLDriveEffect value) {
		// value must not be null. Adding under driveEffect does not also add the object to
		// driveEffectRaw.
		this.addRelationship("driveEffect", value.objectId);
	}

	/**
	 Removes the specified driveEffect object from the receiver.
	 @param value The object to be removed from the receiver.
	 */
	public void remove_driveEffectObject(TLDriveEffect value) {
		this.removeRelationship("driveEffect", value.objectId);
	}

	/**
	 Returns an array containing the driveEffectRaw associated with the receiver.
	 */
	public TLDriveEffect[] get_driveEffectRaw() {
		// This reads the driveEffectRaw key, which is kept separately from driveEffect even though
		// both hold TLDriveEffect ids.
		String[] relatedIds = this.getRelationshipArray("driveEffectRaw");
		if (relatedIds == null || relatedIds.length == 0) {
			return null;
		}
		ArrayList<TLDriveEffect> array = new ArrayList<TLDriveEffect>();
		for(String objectId: relatedIds) {
			TLDriveEffect object = (TLDriveEffect) _managedContext.getManagedObjectWithId(objectId);
			// As above, ids that do not resolve are skipped rather than returned as null entries.
			if (object != null) array.add(object);
		}
		return array.toArray(new TLDriveEffect[0]);
	}

	/**
	 Returns the number of driveEffectRaw associated with the receiver.
	 */
	public int get_driveEffectRawCount() {
		String[] relatedIds = this.getRelationshipArray("driveEffectRaw");
		return (relatedIds == null ? 0 : relatedIds.length);
	}

	/**
	 Adds the specified driveEffectRaw object to the receiver.
	 @param value The object to be added to the receiver.
	 */
	public void add_driveEffectRawObject(TLDriveEffect value) {
		// Only this relationship's id list changes. A null value throws NullPointerException.
		this.addRelationship("driveEffectRaw", value.objectId);
	}

	/**
	 Removes the specified driveEffectRaw object from the receiver.
	 @param value The object to be removed from the receiver.
	 */
	public void remove_driveEffectRawObject(TLDriveEffect value) {
		this.removeRelationship("driveEffectRaw", value.objectId);
	}

}
