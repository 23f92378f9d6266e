/*
 * Wraps a stored digital gauge as a subclass of TLGauge. It seeds its own attribute defaults and
 * overrides the TLGauge relationship methods for instances and met requirements. Each override
 * reads the id array for its key and resolves the ids through _managedContext, skipping any that
 * resolve to null. Counts come from the raw id arrays, so they can exceed the length of the
 * resolved arrays.
 */
package com.garmevel.traxxaslink.traxxasdb.generated;

import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocketRequirement;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;

import java.util.ArrayList;

public class _TLDigitalGauge extends TLGauge {

    public static final String entityName = "TLDigitalGauge";

    public static final String[] childNames = new String[]{};

    /**
     * These puts run after super(...) returns, so they are applied after anything the TLGauge
     * constructor sets up.
     */
    public _TLDigitalGauge(String id, ManagedObjectContext context) {
        super(id, context);

        attributeMap.put("backgroundImagePath", null);
        // displayName defaults to the string "Gauge" and rimPath to the string "0", not to a
        // number. The remaining string attributes start as null.
        attributeMap.put("displayName", "Gauge");
        attributeMap.put("faceImagePath", null);
        attributeMap.put("name", null);
        attributeMap.put("rimPath", "0");
        attributeMap.put("typeName", null);

    }

    /**
     * Returns null when no instance ids are stored. Ids the context cannot resolve are skipped, so
     * the array can be shorter than get_instancesCount.
     */
    @Override
    public TLGaugeInstance[] get_instances() {
        String[] objectIds = getRelationshipArray("instances");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLGaugeInstance> objects = new ArrayList<TLGaugeInstance>();
        for (String objectId : objectIds) {
            TLGaugeInstance object = (TLGaugeInstance) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLGaugeInstance[] returnArray = new TLGaugeInstance[objects.size()];
        return objects.toArray(returnArray);
    }

    @Override
    public int get_instancesCount() {
        String[] objectIds = getRelationshipArray("instances");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    /**
     * A null argument throws NullPointerException when objectId is read.
     */
    @Override
    public void add_instancesObject(TLGaugeInstance object) {
        addRelationship("instances", object.objectId);
    }

    @Override
    public void remove_instancesObject(TLGaugeInstance object) {
        removeRelationship("instances", object.objectId);
    }

    /**
     * Follows the same pattern under "meetsRequirements": with ids {"r1","r2"} and r2 unresolved,
     * the result is a one-element array while get_meetsRequirementsCount returns 2.
     */
    @Override
    public TLDashboardSocketRequirement[] get_meetsRequirements() {
        String[] objectIds = getRelationshipArray("meetsRequirements");
        if (objectIds == null || objectIds.length == 0) {
            return null;
        }

        ArrayList<TLDashboardSocketRequirement> objects = new ArrayList<TLDashboardSocketRequirement>();
        for (String objectId : objectIds) {
            TLDashboardSocketRequirement object = (TLDashboardSocketRequirement) _managedContext.getManagedObjectWithId(objectId);
            if (object != null) {
                objects.add(object);
            }
        }

        TLDashboardSocketRequirement[] returnArray = new TLDashboardSocketRequirement[objects.size()];
        return objects.toArray(returnArray);
    }

    @Override
    public int get_meetsRequirementsCount() {
        String[] objectIds = getRelationshipArray("meetsRequirements");
        return (objectIds == null) ? 0 : objectIds.length;
    }

    @Override
    public void add_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        addRelationship("meetsRequirements", object.objectId);
    }

    @Override
    public void remove_meetsRequirementsObject(TLDashboardSocketRequirement object) {
        removeRelationship("meetsRequirements", object.objectId);
    }
}
