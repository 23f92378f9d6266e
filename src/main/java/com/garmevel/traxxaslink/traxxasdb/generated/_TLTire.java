package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.ArrayList;

/**
 * Generated entity wrapper for "TLTire". Attributes live in the inherited attributeMap under the
 * string keys used here, and relationships are stored as arrays of object ids.
 */
public class _TLTire extends ManagedObject {
    public static final String entityName = "TLTire";
    public static final String[] childNames = new String[] {
    };
    public _TLTire(String objectId, ManagedObjectContext managedContext) {
        super(objectId, managedContext);
        // Seeds the defaults, so a new tire starts with 0.0 for both floats and null for both
        // strings.
        attributeMap.put("correctionFactor", (float)0.0);
        attributeMap.put("diameter", (float)0.0);
        attributeMap.put("name", null);
        attributeMap.put("partNumber", null);
    }
    /** Attribute correctionFactor will return the value or NULL if undefined. */
    public Float get_correctionFactor() {
        Object obj = getAttributeValue("correctionFactor");
        // Only a Float counts. A stored value of any other numeric type reads as null here and as
        // 0.0 from get_correctionFactorValue.
        return (obj instanceof Float ? (Float)obj : null);
    }
    /** Attribute correctionFactor will set the value. */
    public void set_correctionFactor(Float newValue) {
        setAttributeValue("correctionFactor", newValue);
    }
    /** Attribute correctionFactor will return the value or (float)0.0 if the attribute value is currently NULL. */
    public float get_correctionFactorValue() {
        Object obj = getAttributeValue("correctionFactor");
        return (obj instanceof Float ? (Float)obj : (float)0.0);
    }
    /** Attribute diameter will return the value or NULL if undefined. */
    public Float get_diameter() {
        Object obj = getAttributeValue("diameter");
        return (obj instanceof Float ? (Float)obj : null);
    }
    /** Attribute diameter will set the value. */
    public void set_diameter(Float newValue) {
        setAttributeValue("diameter", newValue);
    }
    /** Attribute diameter will return the value or (float)0.0 if the attribute value is currently NULL. */
    public float get_diameterValue() {
        Object obj = getAttributeValue("diameter");
        return (obj instanceof Float ? (Float)obj : (float)0.0);
    }
    /** Attribute name will return the value or NULL if undefined. */
    public String get_name() {
        return (String)getAttributeValue("name");
    }

    /** Attribute name will set the value. */
    public void set_name(String newValue) {
        setAttributeValue("name", newValue);
    }
    /** Attribute partNumber will return the value or NULL if undefined. */
    public String get_partNumber() {
        return (String)getAttributeValue("partNumber");
    }

    /** Attribute partNumber will set the value. */
    public void set_partNumber(String newValue) {
        setAttributeValue("partNumber", newValue);
    }

    /**
     * Returns null, not an empty array, when no ids are stored. Ids that the context does not
     * resolve to an object are skipped, so the result can be shorter than get_modelsCount.
     */
    public TLVehicleModel[] get_models() {
        String[] objArray = getRelationshipArray("models");
        if (objArray == null || objArray.length == 0)
            return null;
        ArrayList<TLVehicleModel> arrayList = new ArrayList<TLVehicleModel>();
        for (String i : objArray) {
            TLVehicleModel obj = (TLVehicleModel)_managedContext.getManagedObjectWithId(i);
            if (obj != null)
                arrayList.add(obj);
        }
        return arrayList.toArray(new TLVehicleModel[0]);
    }
    public int get_modelsCount() {
        String[] objArray = getRelationshipArray("models");
        // Counts stored ids, including any that would not resolve to an object.
        return (objArray == null ? 0 : objArray.length);
    }

    public void add_modelsObject(TLVehicleModel obj) {
        // obj must be non-null, since its objectId is what gets stored.
        addRelationship("models", obj.objectId);
    }

    public void remove_modelsObject(TLVehicleModel obj) {
        removeRelationship("models", obj.objectId);
    }

}
