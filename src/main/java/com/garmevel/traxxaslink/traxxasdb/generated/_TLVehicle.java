package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLHWReceiver;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

/**
 * Generated entity wrapper for "TLVehicle". Model, receiver and selectedDashboard are to-one
 * relationships kept as id arrays, and only the first entry of each is read.
 */
public class _TLVehicle extends ManagedObject {
    public static final String entityName = "TLVehicle";
    public static final String[] childNames = new String[] {
    };
    public _TLVehicle(String objectId, ManagedObjectContext managedContext) {
        super(objectId, managedContext);
        // Defaults for a new vehicle: created is 0.0, firstTimeConnected is true, legacy is false
        // and the strings are null.
        attributeMap.put("created", (float)0.0);
        attributeMap.put("firstTimeConnected", true);
        attributeMap.put("guid", null);
        attributeMap.put("legacy", false);
        attributeMap.put("name", null);
        attributeMap.put("unique_id", null);
    }
    /** Attribute created will return the value or NULL if undefined. */
    public Float get_created() {
        Object obj = getAttributeValue("created");
        return (obj instanceof Float ? (Float)obj : null);
    }
    /** Attribute created will set the value. */
    public void set_created(Float newValue) {
        setAttributeValue("created", newValue);
    }
    /** Attribute created will return the value or (float)0.0 if the attribute value is currently NULL. */
    public float get_createdValue() {
        Object obj = getAttributeValue("created");
        return (obj instanceof Float ? (Float)obj : (float)0.0);
    }
    /** Attribute firstTimeConnected will return the value or NULL if undefined. */
    public Boolean get_firstTimeConnected() {
        Object obj = getAttributeValue("firstTimeConnected");
        // Accepts a Boolean or an Integer, so a value stored as 0 or 1 still reads correctly. Any
        // nonzero integer is true, and any other type gives null.
        return (obj instanceof Boolean ? (Boolean)obj : (obj instanceof Integer ? (Integer)obj != 0 : null));
    }
    /** Attribute firstTimeConnected will set the value. */
    public void set_firstTimeConnected(Boolean newValue) {
        setAttributeValue("firstTimeConnected", newValue);
    }
    /** Attribute firstTimeConnected will return the value or false if the attribute value is currently NULL. */
    public boolean get_firstTimeConnectedValue() {
        Object obj = getAttributeValue("firstTimeConnected");
        // Same conversion, but anything that is neither a Boolean nor a nonzero Integer gives
        // false.
        return (obj instanceof Boolean ? (Boolean)obj : (obj instanceof Integer && (Integer)obj != 0));
    }
    /** Attribute guid will return the value or NULL if undefined. */
    public String get_guid() {
        // There is no instanceof check here, so a non-String value stored under "guid" throws
        // ClassCastException.
        return (String)getAttributeValue("guid");
    }

    /** Attribute guid will set the value. */
    public void set_guid(String newValue) {
        setAttributeValue("guid", newValue);
    }
    /** Attribute legacy will return the value or NULL if undefined. */
    public Boolean get_legacy() {
        Object obj = getAttributeValue("legacy");
        return (obj instanceof Boolean ? (Boolean)obj : (obj instanceof Integer ? (Integer)obj != 0 : null));
    }
    /** Attribute legacy will set the value. */
    public void set_legacy(Boolean newValue) {
        setAttributeValue("legacy", newValue);
    }
    /** Attribute legacy will return the value or false if the attribute value is currently NULL. */
    public boolean get_legacyValue() {
        Object obj = getAttributeValue("legacy");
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
    /** Attribute unique_id will return the value or NULL if undefined. */
    public String get_unique_id() {
        return (String)getAttributeValue("unique_id");
    }

    /** Attribute unique_id will set the value. */
    public void set_unique_id(String newValue) {
        setAttributeValue("unique_id", newValue);
    }

    /**
     * Only the first stored id is used. With no id the result is null.
     */
    public TLVehicleModel get_model() {
        String [] objArray = getRelationshipArray("model");
        if (objArray == null || objArray.length == 0)
            return null;
        return (TLVehicleModel)_managedContext.getManagedObjectWithId(objArray[0]);
    }

    /**
     * Passing null clears the relationship instead of storing an id.
     */
    public void set_modelObject(TLVehicleModel obj) {
        if (obj == null)
            unset_modelObject();
        else
            setRelationship("model", obj.objectId);
    }

    public void unset_modelObject() {
        removeRelationship("model", null);
    }
    /**
     * Same pattern as model: only the first id is read, and null clears the link.
     */
    public TLHWReceiver get_receiver() {
        String [] objArray = getRelationshipArray("receiver");
        if (objArray == null || objArray.length == 0)
            return null;
        return (TLHWReceiver)_managedContext.getManagedObjectWithId(objArray[0]);
    }

    public void set_receiverObject(TLHWReceiver obj) {
        if (obj == null)
            unset_receiverObject();
        else
            setRelationship("receiver", obj.objectId);
    }

    public void unset_receiverObject() {
        removeRelationship("receiver", null);
    }
    /**
     * Same pattern again: only the first id is read, and null passed to the setter clears the
     * link.
     */
    public TLDashboard get_selectedDashboard() {
        String [] objArray = getRelationshipArray("selectedDashboard");
        if (objArray == null || objArray.length == 0)
            return null;
        return (TLDashboard)_managedContext.getManagedObjectWithId(objArray[0]);
    }

    public void set_selectedDashboardObject(TLDashboard obj) {
        if (obj == null)
            unset_selectedDashboardObject();
        else
            setRelationship("selectedDashboard", obj.objectId);
    }

    public void unset_selectedDashboardObject() {
        removeRelationship("selectedDashboard", null);
    }

}
