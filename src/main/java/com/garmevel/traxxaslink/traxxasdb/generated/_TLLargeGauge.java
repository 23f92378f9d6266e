/*
 * Holds the stored state of a large gauge. It inherits TLGauge, seeds the shared gauge defaults
 * plus an integer modeIndex, and exposes modeIndex through a nullable getter and a primitive
 * getter. The instances and meetsRequirements overrides store linked objects as id arrays, resolve
 * them through _managedContext on read, and skip ids that do not resolve.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;
import java.util.List;

public class _TLLargeGauge extends TLGauge {
    public static final String entityName = "TLLargeGauge";
    public static final String[] childNames = new String[] {  };

    public _TLLargeGauge(String objectId, ManagedObjectContext managedObjectContext) {
        // Defaults are written after super, so a fresh gauge starts with modeIndex 0 and the
        // shared gauge keys set here.
        super(objectId, managedObjectContext);
        attributeMap.put("backgroundImagePath", null);
        attributeMap.put("displayName", "Gauge");
        attributeMap.put("faceImagePath", null);
        attributeMap.put("modeIndex", 0);
        attributeMap.put("name", null);
        attributeMap.put("rimPath", "0");
        attributeMap.put("typeName", null);
    }

    /**
     * Returns null for a missing or non-Integer value, such as a stored Long; get_modeIndexValue
     * returns 0 for those cases.
     */
    public Integer get_modeIndex() {
        Object value = this.getAttributeValue("modeIndex");
        if (value instanceof Integer)
        {
            return (Integer) value;
        }

        return null;
    }

    public void set_modeIndex(Integer value) {
        this.setAttributeValue("modeIndex", value);
    }

    public int get_modeIndexValue() {
        Object numberValue = this.getAttributeValue("modeIndex");
        if (numberValue instanceof Integer)
        {
            return (Integer) numberValue;
        }

        return 0;
    }



    /**
     * Returns null when no ids are stored, and an empty array when ids exist but none resolve.
     */
    @Override
    public TLGaugeInstance[] get_instances() {
     String[] array =   this.getRelationshipArray("instances");

        if (array == null || array.length == 0) {
            return null;
        }

        List<TLGaugeInstance> objectList = new ArrayList<TLGaugeInstance>();

        for ( int i=0; i<array.length; i++) {
            TLGaugeInstance object = (TLGaugeInstance)_managedContext.getManagedObjectWithId(array[i]);
            if (object != null) {
                objectList.add(object);
            }
        }

        return objectList.toArray(new TLGaugeInstance[0]);
    }

    /**
     * Counts raw ids, including ones get_instances would skip.
     */
    @Override
    public int get_instancesCount() {
        String[] array = this.getRelationshipArray("instances");

        if (array == null) {
            return 0;
        }

        return array.length;
    }

    /**
     * Edits the instances id array by objectId, so object must be non-null.
     */
    @Override
    public void add_instancesObject(TLGaugeInstance object) {
        addRelationship("instances", object.objectId);
    }
    @Override
    public void remove_instancesObject(TLGaugeInstance object) {
        this.removeRelationship("instances", object.objectId);
    }





    /**
     * Same rules as get_instances, applied to meetsRequirements ids cast to
     * TLDashboardSocketRequirement.
     */
    @Override
    public TLDashboardSocketRequirement[] get_meetsRequirements() {
     String[] array =   this.getRelationshipArray("meetsRequirements");

        if (array == null || array.length == 0) {
            return null;
        }

        List<TLDashboardSocketRequirement> objectList = new ArrayList<TLDashboardSocketRequirement>();

        for ( int i=0; i<array.length; i++) {
            TLDashboardSocketRequirement object = (TLDashboardSocketRequirement)_managedContext.getManagedObjectWithId(array[i]);
            if (object != null) {
                objectList.add(object);
            }
        }

        return objectList.toArray(new TLDashboardSocketRequirement[0]);
    }

    /**
     * Counts stored ids, not resolved objects.
     */
    @Override
    public int get_meetsRequirementsCount() {
        String[] array = this.getRelationshipArray("meetsRequirements");

        if (array == null) {
            return 0;
        }

        return array.length;
    }

    /**
     * Edits by object.objectId, so a null object cannot be passed.
     */
    @Override
    public void add_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        addRelationship("meetsRequirements", object.objectId);
    }
    @Override
    public void remove_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        this.removeRelationship("meetsRequirements", object.objectId);
    }



}
