package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

/**
 * Generated entity wrapper for "TLWarningThresholdSetting". It holds a threshold plus two to-one
 * links to gauge instances, defaultGauge and userGauge, which are read and set independently.
 */
public class _TLWarningThresholdSetting extends ManagedObject {
    public static final String entityName = "TLWarningThresholdSetting";
    public static final String[] childNames = new String[] {
    };
    public _TLWarningThresholdSetting(String objectId, ManagedObjectContext managedContext) {
        super(objectId, managedContext);
        attributeMap.put("enabled", false);
        // Unlike the other string attributes in these entities, name starts as "User Setting"
        // rather than null, so get_name returns that text on a fresh object.
        attributeMap.put("name", "User Setting");
        attributeMap.put("thresholdValue", (float)0.0);
    }
    /** Attribute enabled will return the value or NULL if undefined. */
    public Boolean get_enabled() {
        Object obj = getAttributeValue("enabled");
        // Accepts a Boolean or an Integer. Nonzero integers read as true, and any other type reads
        // as null.
        return (obj instanceof Boolean ? (Boolean)obj : (obj instanceof Integer ? (Integer)obj != 0 : null));
    }
    /** Attribute enabled will set the value. */
    public void set_enabled(Boolean newValue) {
        setAttributeValue("enabled", newValue);
    }
    /** Attribute enabled will return the value or false if the attribute value is currently NULL. */
    public boolean get_enabledValue() {
        Object obj = getAttributeValue("enabled");
        return (obj instanceof Boolean ? (Boolean)obj : (obj instanceof Integer && (Integer)obj != 0));
    }
    /** Attribute name will return the value or NULL if undefined. */
    public String get_name() {
        return (String)getAttributeValue("name");
    }

    /** Attribute name will set the value. */
    public void set_name(String newValue) {
        setAttributeValue("name", newValue);
    }
    /** Attribute thresholdValue will return the value or NULL if undefined. */
    public Float get_thresholdValue() {
        Object obj = getAttributeValue("thresholdValue");
        return (obj instanceof Float ? (Float)obj : null);
    }
    /** Attribute thresholdValue will set the value. */
    public void set_thresholdValue(Float newValue) {
        setAttributeValue("thresholdValue", newValue);
    }
    /** Attribute thresholdValue will return the value or (float)0.0 if the attribute value is currently NULL. */
    public float get_thresholdValueValue() {
        Object obj = getAttributeValue("thresholdValue");
        // Falls back to 0.0 for null or any non-Float value, so here a missing threshold cannot be
        // told apart from a real 0.0.
        return (obj instanceof Float ? (Float)obj : (float)0.0);
    }

    public TLGaugeInstance get_defaultGauge() {
        String [] objArray = getRelationshipArray("defaultGauge");
        if (objArray == null || objArray.length == 0)
            return null;
        return (TLGaugeInstance)_managedContext.getManagedObjectWithId(objArray[0]);
    }

    /**
     * Passing null clears the link through unset_defaultGaugeObject.
     */
    public void set_defaultGaugeObject(TLGaugeInstance obj) {
        if (obj == null)
            unset_defaultGaugeObject();
        else
            setRelationship("defaultGauge", obj.objectId);
    }

    public void unset_defaultGaugeObject() {
        removeRelationship("defaultGauge", null);
    }
    public TLGaugeInstance get_userGauge() {
        String [] objArray = getRelationshipArray("userGauge");
        if (objArray == null || objArray.length == 0)
            return null;
        return (TLGaugeInstance)_managedContext.getManagedObjectWithId(objArray[0]);
    }

    /**
     * Passing null clears the link through unset_userGaugeObject.
     */
    public void set_userGaugeObject(TLGaugeInstance obj) {
        if (obj == null)
            unset_userGaugeObject();
        else
            setRelationship("userGauge", obj.objectId);
    }

    public void unset_userGaugeObject() {
        removeRelationship("userGauge", null);
    }

}
