/*
 * Wraps one stored setting record: an integer entityId, an integer rawValue and a float realValue
 * held as keyed attributes in ManagedObject. It also holds a to-one link back to a TLDriveEffect,
 * stored as an id string and resolved through the managed context on each read. The constructor
 * seeds numeric defaults of 0 and 0.0f.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;

public class _TLDriveEffectSetting extends ManagedObject
{
	public static final String entityName = "TLDriveEffectSetting";
	public static final String childNames[] = {
	};

	//attributes
    //@property (nullable, nonatomic) int32_t entityId;
    public Integer get_entityId() {
        Object value = getAttributeValue("entityId");
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_entityId(Integer value) {
        setAttributeValue("entityId", value);
    }
    public int get_entityIdValue() {
        Object value = getAttributeValue("entityId");
        return value instanceof Integer ? (Integer) value : 0;
    }
    //@property (nullable, nonatomic) int32_t rawValue;
    public Integer get_rawValue() {
        Object value = getAttributeValue("rawValue");
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_rawValue(Integer value) {
        setAttributeValue("rawValue", value);
    }
    public int get_rawValueValue() {
        Object value = getAttributeValue("rawValue");
        return value instanceof Integer ? (Integer) value : 0;
    }
    //@property (nullable, nonatomic) float realValue;
    public Float get_realValue() {
        Object value = getAttributeValue("realValue");
        // Only an exact Float passes this check: a Double stored here makes this getter return
        // null and get_realValueValue return 0.0f.
        return value instanceof Float ? (Float) value : null;
    }
    public void set_realValue(Float value) {
        setAttributeValue("realValue", value);
    }
    public float get_realValueValue() {
        Object value = getAttributeValue("realValue");
        return value instanceof Float ? (Float) value : 0.0f;
    }

	// relationships
    //@property (nullable, nonatomic, retain) TLDriveEffect *driveEffect
    public TLDriveEffect get_driveEffect() {
        String[] ids = getRelationshipArray("driveEffect");
        // Reads just ids[0] and casts whatever the context returns for it to TLDriveEffect;
        // returns null when no id is stored.
        return (ids == null || ids.length == 0) ? null : (TLDriveEffect)_managedContext.getManagedObjectWithId(ids[0]);
    }
    public void set_driveEffectObject(TLDriveEffect value) {
        // Null detaches the effect by delegating to unset_driveEffectObject instead of reading
        // objectId from a null reference.
        if (value == null) {
            unset_driveEffectObject();
        } else {
            setRelationship("driveEffect", value.objectId);
        }
    }
    public void unset_driveEffectObject() {
        removeRelationship("driveEffect", null);
    }


	// Constructor
	public _TLDriveEffectSetting(String objectId, ManagedObjectContext managedObjectContext)
	{
		super(objectId, managedObjectContext);

        attributeMap.put("entityId", 0);
        attributeMap.put("rawValue", 0);
        // 0.0f is a Float literal, which matches the instanceof Float test in the realValue
        // getters; a plain 0.0 would be boxed as a Double and read back as null.
        attributeMap.put("realValue", 0.0f);
    }
}
