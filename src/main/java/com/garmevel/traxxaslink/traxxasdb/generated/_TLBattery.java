package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

/**
 * Battery entity. It holds voltage thresholds, per-cell voltage limits, fill factors, gauge
 * temperature bounds, the cell count and a part number. Its models relationship stores vehicle
 * model ids. It has no child entities.
 */
public class _TLBattery extends ManagedObject {

	/**
	 Entity name for TLBattery objects.
	 */
	public static final String entityName = "TLBattery";
	
	/**
	 The names of the child entities of this entity.
	 */
	public static final String[] childNames = {
	};

	/**
	 * Every attribute gets a default here. Each getter checks for one exact boxed type, so the
	 * type of each default must match the type that attribute's getter expects.
	 */
	public _TLBattery(String objectId, ManagedObjectContext managedContext) {
		super(objectId, managedContext);
		
		// Temperatures, defaultGaugeID and numCells are read as Integer. The int literal 0
		// autoboxes to Integer, so their getters see 0 rather than null.
		attributeMap.put("dangerTemp", 0);
		attributeMap.put("defaultGaugeID", 0);
		// Voltage and factor attributes are read as Float, so their defaults are cast to float. An
		// Integer 0 placed here would make get_emptyVolts return null even though a value is
		// present.
		attributeMap.put("emptyVolts", (float) 0.0);
		attributeMap.put("fullFactor", (float) 0.0);
		attributeMap.put("fullVolts", (float) 0.0);
		attributeMap.put("holdFactor", (float) 0.0);
		attributeMap.put("lowFactor", (float) 0.0);
		attributeMap.put("lowVolts", (float) 0.0);
		attributeMap.put("maxCellVolts", (float) 0.0);
		attributeMap.put("maxGaugeTemp", 0);
		attributeMap.put("maxVolts", (float) 0.0);
		attributeMap.put("minCellVolts", (float) 0.0);
		attributeMap.put("minGaugeTemp", 0);
		attributeMap.put("minVolts", (float) 0.0);
		// name and partNumber start as null, so their getters return null until they are set.
		attributeMap.put("name", null);
		attributeMap.put("numCells", 0);
		attributeMap.put("partNumber", null);
		attributeMap.put("warningTemp", 0);
	}

	/**
	 Returns the value of the <code>dangerTemp</code> property of the receiver.
	 */
	public Integer get_dangerTemp() {
		Object value = getAttributeValue("dangerTemp");
		// Returns null when the value is missing or is not an Integer. For example, a Long 60 or a
		// Float 60.0f stored under dangerTemp gives null here.
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>dangerTemp</code> property of the receiver.
	 */
	public int get_dangerTempValue() {
		// Returns 0 both for an unset value and for a real zero. Compare with get_dangerTemp when
		// the difference matters.
		Object value = getAttributeValue("dangerTemp");
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 Sets the value of the <code>dangerTemp</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_dangerTemp(Integer value) {
		setAttributeValue("dangerTemp", value);
	}

	/**
	 Returns the value of the <code>defaultGaugeID</code> property of the receiver.
	 */
	public Integer get_defaultGaugeID() {
		Object value = getAttributeValue("defaultGaugeID");
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>defaultGaugeID</code> property of the receiver.
	 */
	public int get_defaultGaugeIDValue() {
		Object value = getAttributeValue("defaultGaugeID");
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 Sets the value of the <code>defaultGaugeID</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_defaultGaugeID(Integer value) {
		setAttributeValue("defaultGaugeID", value);
	}

	/**
	 Returns the value of the <code>emptyVolts</code> property of the receiver.
	 */
	public Float get_emptyVolts() {
		// The type check is strict. A value stored as the Double 3.7 rather than the Float 3.7f is
		// not a Float, so this returns null and get_emptyVoltsValue returns 0.0f.
		Object value = getAttributeValue("emptyVolts");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>emptyVolts</code> property of the receiver.
	 */
	public float get_emptyVoltsValue() {
		// A missing or wrongly typed value gives 0.0f here, the same as a stored zero.
		Object value = getAttributeValue("emptyVolts");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>emptyVolts</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_emptyVolts(Float value) {
		setAttributeValue("emptyVolts", value);
	}

	/**
	 Returns the value of the <code>fullFactor</code> property of the receiver.
	 */
	public Float get_fullFactor() {
		Object value = getAttributeValue("fullFactor");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>fullFactor</code> property of the receiver.
	 */
	public float get_fullFactorValue() {
		Object value = getAttributeValue("fullFactor");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>fullFactor</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_fullFactor(Float value) {
		setAttributeValue("fullFactor", value);
	}

	/**
	 Returns the value of the <code>fullVolts</code> property of the receiver.
	 */
	public Float get_fullVolts() {
		Object value = getAttributeValue("fullVolts");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>fullVolts</code> property of the receiver.
	 */
	public float get_fullVoltsValue() {
		Object value = getAttributeValue("fullVolts");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>fullVolts</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_fullVolts(Float value) {
		setAttributeValue("fullVolts", value);
	}

	/**
	 Returns the value of the <code>holdFactor</code> property of the receiver.
	 */
	public Float get_holdFactor() {
		Object value = getAttributeValue("holdFactor");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>holdFactor</code> property of the receiver.
	 */
	public float get_holdFactorValue() {
		Object value = getAttributeValue("holdFactor");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>holdFactor</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_holdFactor(Float value) {
		setAttributeValue("holdFactor", value);
	}

	/**
	 Returns the value of the <code>lowFactor</code> property of the receiver.
	 */
	public Float get_lowFactor() {
		Object value = getAttributeValue("lowFactor");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>lowFactor</code> property of the receiver.
	 */
	public float get_lowFactorValue() {
		Object value = getAttributeValue("lowFactor");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>lowFactor</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_lowFactor(Float value) {
		setAttributeValue("lowFactor", value);
	}

	/**
	 Returns the value of the <code>lowVolts</code> property of the receiver.
	 */
	public Float get_lowVolts() {
		Object value = getAttributeValue("lowVolts");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>lowVolts</code> property of the receiver.
	 */
	public float get_lowVoltsValue() {
		Object value = getAttributeValue("lowVolts");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>lowVolts</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_lowVolts(Float value) {
		setAttributeValue("lowVolts", value);
	}

	/**
	 Returns the value of the <code>maxCellVolts</code> property of the receiver.
	 */
	public Float get_maxCellVolts() {
		Object value = getAttributeValue("maxCellVolts");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>maxCellVolts</code> property of the receiver.
	 */
	public float get_maxCellVoltsValue() {
		Object value = getAttributeValue("maxCellVolts");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>maxCellVolts</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_maxCellVolts(Float value) {
		setAttributeValue("maxCellVolts", value);
	}

	/**
	 Returns the value of the <code>maxGaugeTemp</code> property of the receiver.
	 */
	public Integer get_maxGaugeTemp() {
		Object value = getAttributeValue("maxGaugeTemp");
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>maxGaugeTemp</code> property of the receiver.
	 */
	public int get_maxGaugeTempValue() {
		Object value = getAttributeValue("maxGaugeTemp");
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 Sets the value of the <code>maxGaugeTemp</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_maxGaugeTemp(Integer value) {
		setAttributeValue("maxGaugeTemp", value);
	}

	/**
	 Returns the value of the <code>maxVolts</code> property of the receiver.
	 */
	public Float get_maxVolts() {
		Object value = getAttributeValue("maxVolts");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>maxVolts</code> property of the receiver.
	 */
	public float get_maxVoltsValue() {
		Object value = getAttributeValue("maxVolts");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>maxVolts</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_maxVolts(Float value) {
		setAttributeValue("maxVolts", value);
	}

	/**
	 Returns the value of the <code>minCellVolts</code> property of the receiver.
	 */
	public Float get_minCellVolts() {
		Object value = getAttributeValue("minCellVolts");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>minCellVolts</code> property of the receiver.
	 */
	public float get_minCellVoltsValue() {
		Object value = getAttributeValue("minCellVolts");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>minCellVolts</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_minCellVolts(Float value) {
		setAttributeValue("minCellVolts", value);
	}

	/**
	 Returns the value of the <code>minGaugeTemp</code> property of the receiver.
	 */
	public Integer get_minGaugeTemp() {
		Object value = getAttributeValue("minGaugeTemp");
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>minGaugeTemp</code> property of the receiver.
	 */
	public int get_minGaugeTempValue() {
		Object value = getAttributeValue("minGaugeTemp");
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 Sets the value of the <code>minGaugeTemp</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_minGaugeTemp(Integer value) {
		setAttributeValue("minGaugeTemp", value);
	}

	/**
	 Returns the value of the <code>minVolts</code> property of the receiver.
	 */
	public Float get_minVolts() {
		Object value = getAttributeValue("minVolts");
		if (value instanceof Float)
		{
			return (Float) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>minVolts</code> property of the receiver.
	 */
	public float get_minVoltsValue() {
		Object value = getAttributeValue("minVolts");
		if (value instanceof Float)
		{
			return ((Float) value).floatValue();
		}
		return 0.0f;
	}
	
	/**
	 Sets the value of the <code>minVolts</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_minVolts(Float value) {
		setAttributeValue("minVolts", value);
	}

	/**
	 Returns the value of the <code>name</code> property of the receiver.
	 */
	public String get_name() {
		Object value = getAttributeValue("name");
		// A null value is returned as null, but a non-String value throws ClassCastException. The
		// numeric getters return null in that case instead.
		return (String) value;
	}

	/**
	 Sets the value of the <code>name</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_name(String value) {
		setAttributeValue("name", value);
	}

	/**
	 Returns the value of the <code>numCells</code> property of the receiver.
	 */
	public Integer get_numCells() {
		Object value = getAttributeValue("numCells");
		// With the Integer default of 0, this returns 0 rather than null until it is set.
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>numCells</code> property of the receiver.
	 */
	public int get_numCellsValue() {
		Object value = getAttributeValue("numCells");
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 Sets the value of the <code>numCells</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_numCells(Integer value) {
		setAttributeValue("numCells", value);
	}

	/**
	 Returns the value of the <code>partNumber</code> property of the receiver.
	 */
	public String get_partNumber() {
		Object value = getAttributeValue("partNumber");
		// Same cast rule as get_name: null passes through, and any other non-String value throws.
		return (String) value;
	}

	/**
	 Sets the value of the <code>partNumber</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_partNumber(String value) {
		setAttributeValue("partNumber", value);
	}

	/**
	 Returns the value of the <code>warningTemp</code> property of the receiver.
	 */
	public Integer get_warningTemp() {
		Object value = getAttributeValue("warningTemp");
		if (value instanceof Integer)
		{
			return (Integer) value;
		}
		return null;
	}

	/**
	 Returns the value of the <code>warningTemp</code> property of the receiver.
	 */
	public int get_warningTempValue() {
		Object value = getAttributeValue("warningTemp");
		if (value instanceof Integer)
		{
			return ((Integer) value).intValue();
		}
		return 0;
	}
	
	/**
	 Sets the value of the <code>warningTemp</code> property of the receiver to the specified value.
	 @param value The new value for the property.
	 */
	public void set_warningTemp(Integer value) {
		setAttributeValue("warningTemp", value);
	}

	/**
	 Returns an array containing the models associated with the receiver.
	 */
	public TLVehicleModel[] get_models() {
		// Returns null rather than an empty array when no model ids are stored.
		String[] relatedIds = this.getRelationshipArray("models");
		if (relatedIds == null || relatedIds.length == 0) {
			return null;
		}
		ArrayList<TLVehicleModel> array = new ArrayList<TLVehicleModel>();
		for(String objectId: relatedIds) {
			// Ids that do not resolve are skipped, so the array can be shorter than
			// get_modelsCount. An id that resolves to something other than a TLVehicleModel throws
			// ClassCastException.
			TLVehicleModel object = (TLVehicleModel) _managedContext.getManagedObjectWithId(objectId);
			if (object != null) array.add(object);
		}
		return array.toArray(new TLVehicleModel[0]);
	}

	/**
	 Returns the number of models associated with the receiver.
	 */
	public int get_modelsCount() {
		String[] relatedIds = this.getRelationshipArray("models");
		// Counts the raw stored ids, including ones that would not resolve, without loading any
		// objects.
		return (relatedIds == null ? 0 : relatedIds.length);
	}

	/**
	 Adds the specified models object to the receiver.
	 @param value The object to be added to the receiver.
	 */
	public void add_modelsObject(TLVehicleModel value) {
		// value must not be null, because its objectId is read before anything is stored.
		this.addRelationship("models", value.objectId);
	}

	/**
	 Removes the specified models object from the receiver.
	 @param value The object to be removed from the receiver.
	 */
	public void remove_modelsObject(TLVehicleModel value) {
		// value must not be null. Removal goes by objectId only.
		this.removeRelationship("models", value.objectId);
	}

}
