/*
 * Wraps a stored drive-effect record. It keeps an integer entityId and a name as keyed attributes
 * in ManagedObject. It also holds a to-one link to raw calibration points, a to-one link to
 * display calibration points and a to-many link to TLDriveEffectSetting objects, all kept as
 * arrays of id strings. Link getters resolve ids through the shared managed context, and link
 * setters only hand ids to the inherited relationship methods.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLCalibrationPoints;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;

import java.util.ArrayList;

public class _TLDriveEffect extends ManagedObject
{
	public static final String entityName = "TLDriveEffect";
	public static final String childNames[] = {
	};

	//attributes
    //@property (nullable, nonatomic) int32_t entityId;
    public Integer get_entityId() {
        Object value = getAttributeValue("entityId");
        // Returns null when the stored value is missing or is not an Integer, for instance a Long;
        // get_entityIdValue maps the same cases to 0.
        return value instanceof Integer ? (Integer) value : null;
    }
    public void set_entityId(Integer value) {
        setAttributeValue("entityId", value);
    }
    public int get_entityIdValue() {
        Object value = getAttributeValue("entityId");
        return value instanceof Integer ? (Integer) value : 0;
    }
    //@property (nullable, nonatomic, retain) NSString *name
    public String get_name() {
        Object value = getAttributeValue("name");
        // Plain cast: a non-String value stored under name throws ClassCastException.
        return (String) value;
    }
    public void set_name(String value) {
        setAttributeValue("name", value);
    }

	// relationships
    //@property (nullable, nonatomic, retain) TLCalibrationPoints *displayCalibrationPoints
    public TLCalibrationPoints get_displayCalibrationPoints() {
        String[] ids = getRelationshipArray("displayCalibrationPoints");
        // Uses only ids[0] and ignores any further ids. With no id stored it returns null;
        // otherwise it returns whatever the context yields for that id, cast to
        // TLCalibrationPoints.
        return (ids == null || ids.length == 0) ? null : (TLCalibrationPoints)_managedContext.getManagedObjectWithId(ids[0]);
    }
    public void set_displayCalibrationPointsObject(TLCalibrationPoints value) {
        // Null clears the link through the unset method instead of reading objectId from a null
        // reference.
        if (value == null) {
            unset_displayCalibrationPointsObject();
        } else {
            setRelationship("displayCalibrationPoints", value.objectId);
        }
    }
    public void unset_displayCalibrationPointsObject() {
        // Passes null as the id, while the to-many remove methods pass the one id to drop.
        removeRelationship("displayCalibrationPoints", null);
    }
    //@property (nullable, nonatomic, retain) NSSet<TLDriveEffectSetting *> *effectSetting
    public TLDriveEffectSetting[] get_effectSetting() {
        String[] ids = getRelationshipArray("effectSetting");
        // No ids gives null, not an empty array, so callers must check for null before iterating.
        if (ids == null || ids.length == 0) {
            return null;
        }

        ArrayList<TLDriveEffectSetting> objects = new ArrayList<TLDriveEffectSetting>();
        for (String objectId : ids) {
            TLDriveEffectSetting obj = (TLDriveEffectSetting)_managedContext.getManagedObjectWithId(objectId);
            // Unresolved ids are skipped, so three stored ids with one unresolved give a
            // two-element array while get_effectSettingCount reports 3.
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects.toArray(new TLDriveEffectSetting[0]);
    }
    public int get_effectSettingCount() {
        String[] ids = getRelationshipArray("effectSetting");
        return ids == null ? 0 : ids.length;
    }
    public void add_effectSettingObject(TLDriveEffectSetting object) {
        // A null argument throws NullPointerException on object.objectId.
        addRelationship("effectSetting", object.objectId);
    }
    public void remove_effectSettingObject(TLDriveEffectSetting object) {
        removeRelationship("effectSetting", object.objectId);
    }

    //@property (nullable, nonatomic, retain) TLCalibrationPoints *rawCalibrationPoints
    public TLCalibrationPoints get_rawCalibrationPoints() {
        String[] ids = getRelationshipArray("rawCalibrationPoints");
        return (ids == null || ids.length == 0) ? null : (TLCalibrationPoints)_managedContext.getManagedObjectWithId(ids[0]);
    }
    public void set_rawCalibrationPointsObject(TLCalibrationPoints value) {
        if (value == null) {
            unset_rawCalibrationPointsObject();
        } else {
            setRelationship("rawCalibrationPoints", value.objectId);
        }
    }
    public void unset_rawCalibrationPointsObject() {
        removeRelationship("rawCalibrationPoints", null);
    }


	// Constructor
	public _TLDriveEffect(String objectId, ManagedObjectContext managedObjectContext)
	{
		super(objectId, managedObjectContext);

        // Seeds the inherited attributeMap once super has run: entityId as Integer 0 and name as
        // null.
        attributeMap.put("entityId", 0);
        attributeMap.put("name", null);
    }
}
