/*
 * Wraps one stored record of entity type TLGaugeInstance. It gives typed access to its integer
 * position attribute and to its links to dashboards, a gauge, a sensor instance and two warning
 * thresholds. Attribute reads and writes go through getAttributeValue and setAttributeValue, with
 * defaults seeded into the inherited attributeMap. Each link is kept as an array of object ids
 * that _managedContext resolves back into objects on read. The to-many dashboard link is edited
 * one id at a time, while to-one links are replaced with setRelationship and read from their first
 * stored id.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLWarningThresholdSetting;

import java.util.ArrayList;
import java.util.List;

public class _TLGaugeInstance extends ManagedObject {
    /**
     * entityName and the empty childNames array are public constants; nothing in this class reads
     * them.
     */
    public static final String entityName = "TLGaugeInstance";
    public static final String[] childNames = new String[] {  };

    public _TLGaugeInstance(String objectId, ManagedObjectContext managedObjectContext) {
        super(objectId, managedObjectContext);
        // Seeds position with 0 in attributeMap, before any set_position call.
        attributeMap.put("position", 0);
    }


    /**
     * Returns null rather than throwing when the stored value is missing or any non-Integer type,
     * such as a Long; get_positionValue maps those same cases to 0.
     */
    public Integer get_position() {
        Object value = this.getAttributeValue("position");
        if (value instanceof Integer)
        {
            return (Integer) value;
        }

        return null;
    }

    public void set_position(Integer value) {
        this.setAttributeValue("position", value);
    }

    /**
     * Primitive form: a stored 0 and an absent value both give 0, so callers cannot tell them
     * apart here.
     */
    public int get_positionValue() {
        Object numberValue = this.getAttributeValue("position");
        if (numberValue instanceof Integer)
        {
            return (Integer) numberValue;
        }

        return 0;
    }



    /**
     * Resolves each stored id through _managedContext and drops any that come back null. It
     * returns null when no ids are stored, but an empty array when ids exist and none resolve.
     */
    public TLDashboard[] get_dashboard() {
     String[] array =   this.getRelationshipArray("dashboard");

        if (array == null || array.length == 0) {
            return null;
        }

        List<TLDashboard> objectList = new ArrayList<>();

        for ( int i=0; i<array.length; i++) {
            TLDashboard object = (TLDashboard)_managedContext.getManagedObjectWithId(array[i]);
            if (object != null) {
                objectList.add(object);
            }
        }

        return objectList.toArray(new TLDashboard[0]);
    }

    /**
     * Counts stored ids, not resolved objects, so it can exceed the length of get_dashboard when
     * some ids no longer resolve.
     */
    public int get_dashboardCount() {
        String[] array = this.getRelationshipArray("dashboard");

        if (array == null) {
            return 0;
        }

        return array.length;
    }

    /**
     * Both add and remove work on object.objectId only, so object must be non-null.
     */
    public void add_dashboardObject(TLDashboard object) {
        addRelationship("dashboard", object.objectId);
    }
    public void remove_dashboardObject(TLDashboard object) {
        this.removeRelationship("dashboard", object.objectId);
    }

    /**
     * For this to-one link only the first stored id is used, and the cast assumes that id belongs
     * to a TLWarningThresholdSetting.
     */
    public  TLWarningThresholdSetting get_defaultWarningThreshold(){
        String[] array = this.getRelationshipArray("defaultWarningThreshold");
        if (array == null || array.length == 0) {
            return null;
        }

        return (TLWarningThresholdSetting) _managedContext.getManagedObjectWithId(array[0]);
    }

    /**
     * A null argument routes to unset_defaultWarningThresholdObject instead of storing a null id.
     */
    public void set_defaultWarningThresholdObject(TLWarningThresholdSetting object) {
        if (object == null) {
            this.unset_defaultWarningThresholdObject();
            return;
        }

        this.setRelationship("defaultWarningThreshold", object.objectId);
    }

    public void unset_defaultWarningThresholdObject() {
        // Passes a null id rather than the linked object's id, so the caller needs no reference to
        // the current threshold.
        this.removeRelationship("defaultWarningThreshold", null);
    }





    /**
     * Uses the same first-id lookup as get_defaultWarningThreshold, cast to TLGauge; returns null
     * when no gauge id is stored.
     */
    public  TLGauge get_gauge(){
        String[] array = this.getRelationshipArray("gauge");
        if (array == null || array.length == 0) {
            return null;
        }

        return (TLGauge) _managedContext.getManagedObjectWithId(array[0]);
    }

    public void set_gaugeObject(TLGauge object) {
        if (object == null) {
            this.unset_gaugeObject();
            return;
        }

        this.setRelationship("gauge", object.objectId);
    }

    public void unset_gaugeObject() {
        this.removeRelationship("gauge", null);
    }





    public  TLSensorInstance get_sensorInstance(){
        String[] array = this.getRelationshipArray("sensorInstance");
        if (array == null || array.length == 0) {
            return null;
        }

        return (TLSensorInstance) _managedContext.getManagedObjectWithId(array[0]);
    }

    /**
     * A null argument clears the link through unset_sensorInstanceObject instead of setting it.
     */
    public void set_sensorInstanceObject(TLSensorInstance object) {
        if (object == null) {
            this.unset_sensorInstanceObject();
            return;
        }

        this.setRelationship("sensorInstance", object.objectId);
    }

    public void unset_sensorInstanceObject() {
        this.removeRelationship("sensorInstance", null);
    }





    /**
     * This link is kept separately from defaultWarningThreshold, so each can point at a different
     * TLWarningThresholdSetting or be unset on its own.
     */
    public  TLWarningThresholdSetting get_userWarningThreshold(){
        String[] array = this.getRelationshipArray("userWarningThreshold");
        if (array == null || array.length == 0) {
            return null;
        }

        return (TLWarningThresholdSetting) _managedContext.getManagedObjectWithId(array[0]);
    }

    public void set_userWarningThresholdObject(TLWarningThresholdSetting object) {
        if (object == null) {
            this.unset_userWarningThresholdObject();
            return;
        }

        this.setRelationship("userWarningThreshold", object.objectId);
    }

    public void unset_userWarningThresholdObject() {
        this.removeRelationship("userWarningThreshold", null);
    }






}
