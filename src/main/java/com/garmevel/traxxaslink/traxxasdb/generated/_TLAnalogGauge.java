package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;

/**
 * Analog gauge entity. It adds needle, face, background and scale attributes on top of TLGauge.
 * The instances and meetsRequirements relationships are kept as lists of object ids and resolved
 * through the managed context when read.
 */
public class _TLAnalogGauge extends TLGauge {

	/**
	 Entity name for TLAnalogGauge objects.
	 */
	public static final String entityName = "TLAnalogGauge";
	
	/**
	 The names of the child entities of this entity.
	 */
	public static final String[] childNames = { "TLAnalogColorGauge" };

	/**
	 * Every attribute gets a default here, so a new object has known values before anything is
	 * set. The keys are the same strings the accessors pass to getAttributeValue and
	 * setAttributeValue, so renaming one means renaming it in both places.
	 */
	public _TLAnalogGauge(String objectId, ManagedObjectContext managedContext) {
		super(objectId, managedContext);
		
		attributeMap.put("backgroundImagePath", null);
		// displayName starts as "Gauge", while name and typeName start as null.
		attributeMap.put("displayName", "Gauge");
		attributeMap.put("faceImagePath", null);
		attributeMap.put("faceMetricImagePath", null);
		// The float cast boxes these defaults as Float. A plain 0.0 would box as Double and fail
		// the instanceof Float checks, so the getters would return null and 0.0f.
		attributeMap.put("fullScaleAngle", (float) 0.0);
		attributeMap.put("fullScaleMetricAngle", (float) 0.0);
		attributeMap.put("fullScaleMetricValue", (float) 0.0);
		attributeMap.put("fullScaleValue", (float) 0.0);
		attributeMap.put("name", null);
		attributeMap.put("needleImagePath", null);
		// Unlike the other path attributes, rimPath starts as the string "0" rather than null.
		attributeMap.put("rimPath", "0");
		attributeMap.put("typeName", null);
		attributeMap.put("zeroScaleAngle", (float) 0.0);
		attributeMap.put("zeroScaleValue", (float) 0.0);
	}

	/**
	 Returns the value of the <code>faceMetricImagePath</code> property of the receiver.
	 */
	public String get_faceMetricImagePath() {
		Object value = getAttributeValue("faceMetricImagePath");
		// A null value is returned as null, but a stored value that is not a String throws
		// ClassCastException.
		return (String) value;
	}

	/**
	 Sets the value of the <code>faceMetricImagePath</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_faceMetricImagePath(String value) {
		setAttributeValue("faceMetricImagePath", value);
	}

	/**
	 Returns the value of the <code>fullScaleAngle</code> property of the receiver.
	 */
	public Float get_fullScaleAngle() {
		Object value = getAttributeValue("fullScaleAngle");
		// Any value that is not a Float, including null or a Double such as 90.0, gives null
		// instead of an exception.
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>fullScaleAngle</code> property of the receiver.
	 */
	public float get_fullScaleAngleValue() {
		// This primitive form turns a missing or non-Float value into 0.0f, so it cannot tell an
		// unset angle from a real zero. Use get_fullScaleAngle when that difference matters.
		Object value = getAttributeValue("fullScaleAngle");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>fullScaleAngle</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_fullScaleAngle(Float value) {
		setAttributeValue("fullScaleAngle", value);
	}

	/**
	 Returns the value of the <code>fullScaleMetricAngle</code> property of the receiver.
	 */
	public Float get_fullScaleMetricAngle() {
		Object value = getAttributeValue("fullScaleMetricAngle");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>fullScaleMetricAngle</code> property of the receiver.
	 */
	public float get_fullScaleMetricAngleValue() {
		Object value = getAttributeValue("fullScaleMetricAngle");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>fullScaleMetricAngle</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_fullScaleMetricAngle(Float value) {
		setAttributeValue("fullScaleMetricAngle", value);
	}

	/**
	 Returns the value of the <code>fullScaleMetricValue</code> property of the receiver.
	 */
	public Float get_fullScaleMetricValue() {
		Object value = getAttributeValue("fullScaleMetricValue");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>fullScaleMetricValue</code> property of the receiver.
	 */
	public float get_fullScaleMetricValueValue() {
		Object value = getAttributeValue("fullScaleMetricValue");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>fullScaleMetricValue</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_fullScaleMetricValue(Float value) {
		setAttributeValue("fullScaleMetricValue", value);
	}

	/**
	 Returns the value of the <code>fullScaleValue</code> property of the receiver.
	 */
	public Float get_fullScaleValue() {
		Object value = getAttributeValue("fullScaleValue");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>fullScaleValue</code> property of the receiver.
	 */
	public float get_fullScaleValueValue() {
		Object value = getAttributeValue("fullScaleValue");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>fullScaleValue</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_fullScaleValue(float value) {
		setAttributeValue("fullScaleValue", value);
	}

	/**
	 Returns the value of the <code>needleImagePath</code> property of the receiver.
	 */
	public String get_needleImagePath() {
		Object value = getAttributeValue("needleImagePath");
		return (String) value;
	}

	/**
	 Sets the value of the <code>needleImagePath</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_needleImagePath(String value) {
		setAttributeValue("needleImagePath", value);
	}

	/**
	 Returns the value of the <code>zeroScaleAngle</code> property of the receiver.
	 */
	public Float get_zeroScaleAngle() {
		Object value = getAttributeValue("zeroScaleAngle");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>zeroScaleAngle</code> property of the receiver.
	 */
	public float get_zeroScaleAngleValue() {
		Object value = getAttributeValue("zeroScaleAngle");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>zeroScaleAngle</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_zeroScaleAngle(Float value) {
		setAttributeValue("zeroScaleAngle", value);
	}

	/**
	 Returns the value of the <code>zeroScaleValue</code> property of the receiver.
	 */
	public Float get_zeroScaleValue() {
		Object value = getAttributeValue("zeroScaleValue");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>zeroScaleValue</code> property of the receiver.
	 */
	public float get_zeroScaleValueValue() {
		Object value = getAttributeValue("zeroScaleValue");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>zeroScaleValue</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_zeroScaleValue(Float value) {
		setAttributeValue("zeroScaleValue", value);
	}

	/**
	 Returns an array containing the instances associated with the receiver.
	 */
	@Override
	public TLGaugeInstance[] get_instances() {
		// Returns null rather than an empty array when no ids are stored, so callers must check
		// for null before iterating.
		String[] relatedIds = this.getRelationshipArray("instances");
		if (relatedIds == null || relatedIds.length == 0) {
			return null;
		}
		ArrayList<TLGaugeInstance> array = new ArrayList<TLGaugeInstance>();
		for(String objectId: relatedIds) {
			// Ids that no longer resolve in the context are skipped. The array can therefore be
			// shorter than get_instancesCount. An id that resolves to an object of another type
			// throws ClassCastException.
			TLGaugeInstance object = (TLGaugeInstance) _managedContext.getManagedObjectWithId(objectId);
			if (object != null) array.add(object);
		}
		return array.toArray(new TLGaugeInstance[0]);
	}

	/**
	 Returns the number of instances associated with the receiver.
	 */
	@Override
	public int get_instancesCount() {
		String[] relatedIds = this.getRelationshipArray("instances");
		// Counts the stored ids without loading any objects, including ids that would not resolve.
		return (relatedIds == null ? 0 : relatedIds.length);
	}

	/**
	 Adds the specified instances object to the receiver.
	 @param value The object to be added to the receiver.
	 */
	@Override
	public void add_instancesObject(TLGaugeInstance value) {
		// value must not be null, because its objectId is read here. Only the id is recorded.
		this.addRelationship("instances", value.objectId);
	}

	/**
	 Removes the specified instances object from the receiver.
	 @param value The object to be removed from the receiver.
	 */
	@Override
	public void remove_instancesObject(TLGaugeInstance value) {
		this.removeRelationship("instances", value.objectId);
	}

	/**
	 Returns an array containing the Dashboard Socket Requirements associated with the receiver.
	 */
	@Override
	public TLDashboardSocketRequirement[] get_meetsRequirements() {
		String[] relatedIds = this.getRelationshipArray("meetsRequirements");
		// The empty case gives null here too, not a zero-length array.
		if (relatedIds == null || relatedIds.length == 0) {
			return null;
		}
		ArrayList<TLDashboardSocketRequirement> array = new ArrayList<TLDashboardSocketRequirement>();
		for(String objectId: relatedIds) {
			// Unresolved requirement ids are dropped, so the array length and
			// get_meetsRequirementsCount can differ.
			TLDashboardSocketRequirement object = (TLDashboardSocketRequirement) _managedContext.getManagedObjectWithId(objectId);
			if (object != null) array.add(object);
		}
		return array.toArray(new TLDashboardSocketRequirement[0]);
	}

	/**
	 Returns the number of Dashboard Socket Requirements associated with the receiver.
	 */
	@Override
	public int get_meetsRequirementsCount() {
		String[] relatedIds = this.getRelationshipArray("meetsRequirements");
		return (relatedIds == null ? 0 : relatedIds.length);
	}

	/**
	 Adds the specified Dashboard Socket Requirement object to the receiver.
	 @param value The object to be added to the receiver.
	 */
	@Override
	public void add_meetsRequirementsObject(TLDashboardSocketRequirement value) {
		// Only objectId is stored. A null value throws NullPointerException before anything
		// changes.
		this.addRelationship("meetsRequirements", value.objectId);
	}

	/**
	 Removes the specified Dashboard Socket Requirement object from the receiver.
	 @param value The object to be removed from the receiver.
	 */
	@Override
	public void remove_meetsRequirementsObject(TLDashboardSocketRequirement value) {
		this.removeRelationship("meetsRequirements", value.objectId);
	}

}
