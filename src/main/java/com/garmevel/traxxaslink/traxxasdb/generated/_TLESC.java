/*
 * Wraps a stored ESC record with three text fields (name, partNumber, batteryRange), five integer
 * attributes (dangerTemp, warningTemp, minGaugeTemp, maxGaugeTemp, defaultGaugeID) and two flags
 * (isSmart, servoSwitchable). It also holds a to-many link to TLVehicleModel objects, kept as id
 * strings. Integer and flag attributes have a nullable boxed getter and a primitive getter that
 * substitutes 0 or false, while the string getters cast directly. Link getters resolve ids through
 * the shared managed context on every call, and the constructor seeds defaults for all ten
 * attributes.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

public class _TLESC extends ManagedObject
{
	public static final String entityName = "TLESC";
	public static final String childNames[] = {
	};

	//attributes
    //@property (nullable, nonatomic, retain) NSString *batteryRange
    public String get_batteryRange() {
        Object value = getAttributeValue("batteryRange");
        // No type check: a non-String value stored under batteryRange throws ClassCastException
        // rather than returning null.
        return (String) value;
    }
    public void set_batteryRange(String value) {
        setAttributeValue("batteryRange", value);
    }
    //@property (nullable, nonatomic, retain) int32_t dangerTemp
    public Integer get_dangerTemp() {
        Object value = getAttributeValue("dangerTemp");
        // Returns null for a missing or non-Integer value, so a caller can tell it apart from a
        // stored 0; get_dangerTempValue hides that difference.
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_dangerTemp(Integer value) {
        setAttributeValue("dangerTemp", value);
    }
    public int get_dangerTempValue() {
        Object value = getAttributeValue("dangerTemp");
        return value instanceof Integer ? (Integer) value : 0;
    }
    //@property (nullable, nonatomic, retain) int32_t defaultGaugeID
    public Integer get_defaultGaugeID() {
        Object value = getAttributeValue("defaultGaugeID");
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_defaultGaugeID(Integer value) {
        setAttributeValue("defaultGaugeID", value);
    }
    public int get_defaultGaugeIDValue() {
        Object value = getAttributeValue("defaultGaugeID");
        return value instanceof Integer ? (Integer) value : 0;
    }
    //@property (nullable, nonatomic, retain) NSNumber *isSmart
    public Boolean get_isSmart() {
        Object value = getAttributeValue("isSmart");
        // Accepts two storage forms: a Boolean is returned as is, and an Integer counts as true
        // when it is non-zero, so 1 or 2 give true and 0 gives false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Integer) {
            return ((Integer)value).intValue() != 0;
        }
        // Any other type, including a missing value, yields null; get_isSmartValue returns false
        // in the same case.
        return null;
    }
    public void set_isSmart(Boolean value) {
        setAttributeValue("isSmart", value);
    }
    public boolean get_isSmartValue() {
        Object value = getAttributeValue("isSmart");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Integer) {
            return ((Integer)value).intValue() != 0;
        }
        return false;
    }

    //@property (nullable, nonatomic, retain) int32_t maxGaugeTemp
    public Integer get_maxGaugeTemp() {
        Object value = getAttributeValue("maxGaugeTemp");
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_maxGaugeTemp(Integer value) {
        setAttributeValue("maxGaugeTemp", value);
    }
    public int get_maxGaugeTempValue() {
        Object value = getAttributeValue("maxGaugeTemp");
        return value instanceof Integer ? (Integer) value : 0;
    }
    //@property (nullable, nonatomic, retain) int32_t minGaugeTemp
    public Integer get_minGaugeTemp() {
        Object value = getAttributeValue("minGaugeTemp");
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_minGaugeTemp(Integer value) {
        setAttributeValue("minGaugeTemp", value);
    }
    public int get_minGaugeTempValue() {
        Object value = getAttributeValue("minGaugeTemp");
        return value instanceof Integer ? (Integer) value : 0;
    }
    //@property (nullable, nonatomic, retain) NSString *name
    public String get_name() {
        Object value = getAttributeValue("name");
        return (String) value;
    }
    public void set_name(String value) {
        setAttributeValue("name", value);
    }
    //@property (nullable, nonatomic, retain) NSString *partNumber
    public String get_partNumber() {
        Object value = getAttributeValue("partNumber");
        return (String) value;
    }
    public void set_partNumber(String value) {
        setAttributeValue("partNumber", value);
    }
    //@property (nullable, nonatomic, retain) NSNumber *servoSwitchable
    public Boolean get_servoSwitchable() {
        Object value = getAttributeValue("servoSwitchable");
        // Uses the same Boolean-or-Integer conversion as isSmart: an Integer 0 reads as false, any
        // other Integer as true, and other types as null.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Integer) {
            return ((Integer)value).intValue() != 0;
        }
        return null;
    }
    public void set_servoSwitchable(Boolean value) {
        setAttributeValue("servoSwitchable", value);
    }
    public boolean get_servoSwitchableValue() {
        Object value = getAttributeValue("servoSwitchable");
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Integer) {
            return ((Integer)value).intValue() != 0;
        }
        return false;
    }
    //@property (nullable, nonatomic, retain) int32_t warningTemp
    public Integer get_warningTemp() {
        Object value = getAttributeValue("warningTemp");
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_warningTemp(Integer value) {
        setAttributeValue("warningTemp", value);
    }
    public int get_warningTempValue() {
        Object value = getAttributeValue("warningTemp");
        return value instanceof Integer ? (Integer) value : 0;
    }

	// relationships
    //@property (nullable, nonatomic, retain) NSSet<TLVehicleModel *> *models
    public TLVehicleModel[] get_models() {
        String[] ids = getRelationshipArray("models");
        // An empty or missing link returns null rather than an empty array.
        if (ids == null || ids.length == 0) {
            return null;
        }

        ArrayList<TLVehicleModel> objects = new ArrayList<TLVehicleModel>();
        for (String objectId : ids) {
            TLVehicleModel obj = (TLVehicleModel)_managedContext.getManagedObjectWithId(objectId);
            // Unresolved ids are dropped, so the returned array can be shorter than
            // get_modelsCount: two stored ids with one unresolved give one model but a count of 2.
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new TLVehicleModel[0]);
    }
    public int get_modelsCount() {
        String[] ids = getRelationshipArray("models");
        // Counts stored ids without resolving any, and returns 0 when no id array exists.
        return ids == null ? 0 : ids.length;
    }
    public void add_modelsObject(TLVehicleModel object) {
        // Reads object.objectId directly, so a null argument throws NullPointerException; the same
        // holds for remove_modelsObject.
        addRelationship("models", object.objectId);
    }
    public void remove_modelsObject(TLVehicleModel object) {
        removeRelationship("models", object.objectId);
    }


	// Constructor
	public _TLESC(String objectId, ManagedObjectContext managedObjectContext)
	{
		super(objectId, managedObjectContext);

        // Sets defaults after super: null for the three strings, 0 for the five integers, and
        // false for both flags. The flags are stored as Boolean, so the Boolean branch of the flag
        // getters matches.
        attributeMap.put("batteryRange", null);
        attributeMap.put("dangerTemp", 0);
        attributeMap.put("defaultGaugeID", 0);
        attributeMap.put("isSmart", false);
        attributeMap.put("maxGaugeTemp", 0);
        attributeMap.put("minGaugeTemp", 0);
        attributeMap.put("name", null);
        attributeMap.put("partNumber", null);
        attributeMap.put("servoSwitchable", false);
        attributeMap.put("warningTemp", 0);
    }
}
